/*
 * Static file helpers that copy class path resources, files and zip entries, compare file contents
 * and create directories. Every copy goes through copyStream, which creates the parent
 * directories, replaces any existing file and closes the stream. Most helpers rethrow IOException
 * as UncheckedIOException.
 */
package com.gluonhq.gvmbuild;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileOps {

    /**
     * Created when the class first loads; a failure there surfaces as ExceptionInInitializerError.
     */
    private static final Path tmpDir = ensureDir(Paths.get(System.getProperty("java.io.tmpdir")), "gvmbuild");

    public static Path ensureDir(Path parent, String name) {
        try {
            return Files.createDirectories(parent.resolve(name));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public static Path copyResourceToTmp(String resource) {
        // The resource name is kept as a relative path, so "a/b.txt" lands at gvmbuild/a/b.txt
        // under the temporary directory.
        return copyResource(resource, tmpDir.resolve(resource));
    }

    /**
     * Copies a resource from the class path to the destination, creating its parent directories.
     */
    public static Path copyResource(String resource, Path destination) {
        // The leading "/" makes the lookup absolute on the class path rather than relative to this
        // package.
        InputStream is = FileOps.class.getResourceAsStream("/" + resource);
        if (is == null) {
            throw new IllegalArgumentException("Resource " + resource + " not found on the class path");
        }
        try {
            copyStream(is, destination);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return destination;
    }

    public static void copyFile(Path source, Path destination) {
        try {
            copyStream(Files.newInputStream(source), destination);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public static void copyStream(InputStream is, Path destination) throws IOException {
        Files.createDirectories(destination.toAbsolutePath().getParent());
        try (is) {
            Files.copy(is, destination, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static void unzip(Path zip, Path destination) {
        try (ZipFile zf = new ZipFile(zip.toFile())) {
            // Entries become files, with their parents created on demand, so zips without
            // directory entries unpack too.
            for (ZipEntry ze : zf.stream().toArray(ZipEntry[]::new)) {
                Path target = destination.resolve(ze.getName());
                if (ze.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    copyStream(zf.getInputStream(ze), target);
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public static boolean identicalFiles(Path file1, Path file2) {
        try {
            return identicalFiles(Files.newInputStream(file1), file2);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public static boolean identicalFiles(InputStream is, Path file) throws IOException {
        try (is) {
            // Reads both sides fully into memory; the stream is closed even when reading fails.
            return Arrays.equals(is.readAllBytes(), Files.readAllBytes(file));
        }
    }
}

/*
 * Collects the compile settings through setters, then execute checks that the main class file is
 * in a class path folder or jar, writes a text object recording those settings, and writes
 * objects0 listing that object's path.
 */
package com.gluonhq.gvmbuild;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.zip.ZipFile;

/**
 * STAND-IN for the GVM ahead-of-time compiler, which can't be had here. It checks that the main
 * class is on the class path and writes one stand-in object that records what it was asked to
 * compile, and the object list (objects0) that the link reads. It compiles nothing.
 */
public class AotCompiler {

    private String[] forceLinkClasses;
    private Path bootClasspath;
    private List<Path> classpath;
    private String architecture;
    private Path tempDir;
    private String mainClass;

    public void setForceLinkClasses(String[] forceLinkClasses) {
        this.forceLinkClasses = forceLinkClasses;
    }

    public void setBootClasspath(Path bootClasspath) {
        this.bootClasspath = bootClasspath;
    }

    public void setLogLevel(Level level) {
    }

    public void setClasspath(List<Path> classpath) {
        this.classpath = classpath;
    }

    public void setArchitecture(String architecture) {
        this.architecture = architecture;
    }

    public void setTempDir(Path tempDir) {
        this.tempDir = tempDir;
    }

    public void setMainClass(String mainClass) {
        this.mainClass = mainClass;
    }

    public void execute() {
        String classFile = mainClass + ".class";
        if (classpath.stream().noneMatch(p -> contains(p, classFile))) {
            throw new IllegalArgumentException("AotCompiler: main class " + mainClass + " not found on the class path");
        }
        try {
            Path object = tempDir.resolve(mainClass.replace('/', '.') + ".o");
            List<String> record = new ArrayList<>(List.of("stand-in object, " + architecture,
                    "main class: " + mainClass, "boot class path: " + bootClasspath));
            classpath.forEach(p -> record.add("class path: " + p));
            Arrays.stream(forceLinkClasses).sorted().forEach(c -> record.add("force link: " + c));
            Files.write(object, record);
            Files.write(tempDir.resolve("objects0"), List.of(object.toString()));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private static boolean contains(Path entry, String classFile) {
        if (Files.isDirectory(entry)) {
            return Files.exists(entry.resolve(classFile));
        }
        try (ZipFile jar = new ZipFile(entry.toFile())) {
            return jar.getEntry(classFile) != null;
        } catch (IOException ex) {
            return false;
        }
    }
}

/*
 * Compiles the HelloFX sample once, copies its src/ios into a fresh folder per test, and drives
 * BosonAppBuilder's build, createIpa and launch methods against those folders, checking the files
 * written under build/gvm. Every project folder lives in one temp folder shared by the whole
 * class, so each test must pass newProject a name no other test uses. Log output is checked by
 * swapping System.err in logOf. The simulator tests read and delete a per-user folder of device
 * folders, each named by its UDID and holding name, state, apps and launches entries.
 */
package com.gluonhq.gvmbuild;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs the jobs as a build plugin does, on a copy of the sample in example/hello. Needs the
 * stand-ins: stubs/bin on PATH and the generated runtime on the class path (see the README).
 */
class BosonAppBuilderTest {

    /**
     * toAbsolutePath resolves against the working directory, so the tests must run from the
     * project root for these paths to reach example/hello and target.
     */
    static final Path SAMPLE = Paths.get("example/hello").toAbsolutePath();
    static final Path CLASSES = Paths.get("target/sample-classes").toAbsolutePath();
    /**
     * buildSample derives the controls and graphics jars from this path with String.replace, which
     * changes every "base", so the word must appear only in the file name.
     */
    static final String JAR = Paths.get("target/openjfx/javafx-base-21.0.12-linux.jar").toAbsolutePath().toString();
    static final Path SIMULATORS = Paths.get(System.getenv("HOME"), ".gvm-simulators");

    @TempDir
    static Path projects;

    /**
     * Runs once before any test; the null streams make javac use System.in, out and err, and a
     * result of 0 means the compile succeeded with the three JavaFX jars on the class path.
     */
    @BeforeAll
    static void buildSample() throws IOException {
        String controls = JAR.replace("base", "controls");
        String graphics = JAR.replace("base", "graphics");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", CLASSES.toString(),
                "-cp", String.join(File.pathSeparator, JAR, controls, graphics),
                SAMPLE.resolve("src/main/java/hello/HelloFX.java").toString()));
    }

    /**
     * @return a new project folder that holds the sample's src/ios
     */
    static Path newProject(String name) throws IOException {
        Path dir = projects.resolve(name);
        // Files.walk also yields the folders themselves, so only regular files are copied; the
        // list is collected first because copyFile throws IOException, which a forEach lambda
        // can't.
        try (Stream<Path> files = Files.walk(SAMPLE.resolve("src/ios"))) {
            for (Path p : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Relativizing against SAMPLE keeps the src/ios prefix, e.g.
                // example/hello/src/ios/Default-Info.plist becomes app/src/ios/Default-Info.plist,
                // which is the file buildErrorPaths later deletes.
                FileOps.copyFile(p, dir.resolve(SAMPLE.relativize(p)));
            }
        }
        return dir;
    }

    /**
     * Each call returns a new builder with the shared settings; tests then override single
     * options, such as logLevel("debug") or jarDependencies(null), before building.
     */
    static BosonAppBuilder builder(Path rootDir, String appId) {
        return new BosonAppBuilder().logLevel("info").rootDir(rootDir.toString()).appId(appId).appName("HelloFX")
                .classesDirs(List.of(CLASSES.toFile()))
                .resourcesDirs(List.of(SAMPLE.resolve("src/main/resources").toFile()))
                .jarDependencies(List.of(JAR));
    }

    /**
     * Runnable can't throw checked exceptions, and the jobs passed to logOf throw IOException.
     */
    interface Job {
        void run() throws Exception;
    }

    /**
     * @return what the job logged
     */
    static String logOf(Job job) throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The autoflushing stream sends each log line into the buffer as soon as it is written.
        System.setErr(new PrintStream(log, true));
        try {
            job.run();
        } finally {
            // Restoring in finally keeps later tests logging to the real stream even when the job
            // throws; the exception then propagates and the captured log is dropped.
            System.setErr(err);
        }
        return log.toString();
    }

    @Test
    void buildMakesTheApp() throws Exception {
        Path project = newProject("app");
        String log = logOf(() -> builder(project, "hello.HelloFX").logLevel("debug")
                .forcelinkClasses(List.of("hello.HelloFX")).build());
        Path app = project.resolve("build/gvm/HelloFX.app");

        // The "debug" level is expected to show up as FINE in the log.
        assertTrue(log.contains("[FINE] Building BosonApp"), log);
        // Info.plist must be written in binary form, whose files begin with the bytes "bplist".
        assertTrue(new String(Files.readAllBytes(app.resolve("Info.plist"))).startsWith("bplist"));
        NSDictionary info = (NSDictionary) PropertyListParser.parse(app.resolve("Info.plist").toFile());
        // This checks key order, so the builder must keep CFBundleVersion first when it writes the
        // dictionary.
        assertEquals("CFBundleVersion", info.allKeys()[0]);
        assertEquals("com.example.hello", info.get("CFBundleIdentifier").toString());
        assertEquals("iphoneos12.1", info.get("DTSDKName").toString());
        assertEquals("1010", info.get("DTXcode").toString());
        for (String file : List.of("Default-375w-667h@2x~iphone.png", "hello/hello.css", "jar/javafx-base-21.0.12-linux.jar",
                "com/sun/javafx/scene/control/skin/modena/modena.css", "lib/tzdb.dat", "lib/security/java.security",
                "sun/text/resources/ubidi.icu", "com/sun/prism/es2/glsl/main.vert", "java/lang/uniName.dat")) {
            assertTrue(Files.exists(app.resolve(file)), file);
        }
        String binary = Files.readString(app.resolve("HelloFX"));
        // The main class reaches the compiler as hello/HelloFX, and its object is named by turning
        // slashes back into dots, giving hello.HelloFX.o.
        for (String input : List.of("obj/main.o", "obj/AppDelegate.o", "aotOutput/hello.HelloFX.o", "lib/libgvm7.a")) {
            assertTrue(binary.contains("input: " + project.resolve("build/gvm").resolve(input)), input);
        }
        assertTrue(Files.readString(project.resolve("build/gvm/aotOutput/hello.HelloFX.o")).contains("force link: hello.HelloFX"));
    }

    @Test
    void createIpaSignsTheApp() throws Exception {
        Path dir = newProject("ipa");
        BosonAppBuilder builder = builder(dir, "hello.HelloFX");
        builder.build();
        Path signedApp = dir.resolve("build/gvm/HelloFX.app");
        // Deleting the executable means the later check only passes if createIpa writes it again.
        Files.delete(signedApp.resolve("HelloFX"));

        builder.createIpa();

        assertTrue(Files.exists(signedApp.resolve("HelloFX")));
        NSDictionary entitlements = (NSDictionary) PropertyListParser.parse(dir.resolve("build/gvm/tmp/Entitlements.plist").toFile());
        assertEquals(true, entitlements.get("get-task-allow").toJavaObject());
        // The prefix comes from the provisioning profile, followed by a dot and appId
        // (hello.HelloFX), not by CFBundleIdentifier (com.example.hello).
        assertEquals("ABCDE12345.hello.HelloFX", entitlements.get("application-identifier").toString());
        assertTrue(Files.exists(signedApp.resolve("embedded.mobileprovision")));
        String signature = Files.readString(signedApp.resolve("_CodeSignature/CodeResources"));
        // This is the 40-hex-digit identity that codesignApp's pattern takes from the security
        // find-identity output.
        assertTrue(signature.contains("identity: 0A1B2C3D4E5F60718293A4B5C6D7E8F901234567"), signature);
        // The profile is listed in the signature only because codesignApp copies it into the app
        // before running codesign.
        assertTrue(signature.contains("./embedded.mobileprovision"), signature);
    }

    @Test
    void buildErrorPaths() throws Exception {
        Path project = newProject("errors");
        // A null list of jar dependencies still has to produce an executable.
        builder(project, "hello.HelloFX").jarDependencies(null).build();
        assertTrue(Files.exists(project.resolve("build/gvm/HelloFX.app/HelloFX")));

        // The dotted appId is reported with slashes, as the compiler sees it.
        Exception ex = assertThrows(IllegalArgumentException.class, () -> builder(project, "hello.Missing").build());
        assertTrue(ex.getMessage().contains("hello/Missing not found on the class path"), ex.getMessage());

        String missing = project.resolve("missing.jar").toString();
        ex = assertThrows(RuntimeException.class, () -> builder(project, "hello.HelloFX").jarDependencies(List.of(missing)).build());
        assertTrue(ex.getMessage().contains(missing), ex.getMessage());
        ex = assertThrows(IOException.class, () -> builder(project, "hello.HelloFX").nativeLibs(List.of(missing)).build());
        assertTrue(ex.getCause().getMessage().contains("Can't create binary"), ex.getCause().getMessage());

        // All five builds reuse the same project folder; removing Info.plist's source last keeps
        // it from breaking the earlier cases.
        Files.delete(project.resolve("src/ios/Default-Info.plist"));
        ex = assertThrows(IOException.class, () -> builder(project, "hello.HelloFX").build());
        assertTrue(ex.getMessage().contains("Could not process property list"), ex.getMessage());
    }

    /**
     * Scans the device folders in listing order and returns the folder name of the first whose
     * trimmed name file matches, or null; Files.list throws when the folder doesn't exist.
     */
    static String simulatorUdid(String name) throws IOException {
        try (Stream<Path> devices = Files.list(SIMULATORS)) {
            for (Path device : devices.collect(Collectors.toList())) {
                if (Files.readString(device.resolve("name")).trim().equals(name)) {
                    return device.getFileName().toString();
                }
            }
        }
        return null;
    }

    static void resetSimulators() throws IOException {
        if (Files.exists(SIMULATORS)) {
            try (Stream<Path> files = Files.walk(SIMULATORS)) {
                // Reverse order puts each path ahead of its parent, e.g. X/name before X, so
                // folders are already empty when File.delete reaches them; File.delete returns
                // false instead of throwing.
                files.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
            }
        }
    }

    /**
     * After the folder is deleted, getSimUdid is expected to find iPhone 6's UDID; once another
     * device is booted, that one wins.
     */
    @Test
    void getSimUdidPicksBootedThenIPhone6() throws Exception {
        resetSimulators();
        String udid = BosonAppBuilder.getSimUdid();
        assertEquals(simulatorUdid("iPhone 6"), udid);

        String other = simulatorUdid("iPhone XR");
        assertEquals(0, new ProcessBuilder("xcrun", "simctl", "boot", other).start().waitFor());
        assertEquals(other, BosonAppBuilder.getSimUdid());

        resetSimulators();
        // An existing but empty folder, unlike the missing one at the start, holds no devices, so
        // the lookup gives null.
        Files.createDirectories(SIMULATORS);
        assertNull(BosonAppBuilder.getSimUdid());
        // launchOnSimulator must log and return rather than throw, and must stop before using the
        // app path, which doesn't exist.
        String log = logOf(() -> builder(projects, "hello.HelloFX").launchOnSimulator("HelloFX.app"));
        assertTrue(log.contains("No iOS simulator launched, and couldn't find iPhone 6"), log);
        resetSimulators();
    }

    @Test
    void launchOnSimulatorInstallsAndLaunches() throws Exception {
        Path dir = newProject("sim");
        BosonAppBuilder builder = builder(dir, "hello.HelloFX");
        builder.build();
        resetSimulators();

        builder.launchOnSimulator(dir.resolve("build/gvm/HelloFX.app").toString());

        Path device = SIMULATORS.resolve(simulatorUdid("iPhone 6"));
        assertEquals("Booted", Files.readString(device.resolve("state")).trim());
        assertTrue(Files.exists(device.resolve("apps/com.example.hello/HelloFX")));
        // Apps are installed and launched under CFBundleIdentifier, not appId.
        assertEquals("com.example.hello", Files.readString(device.resolve("launches")).trim());
    }

    @Test
    void launchOnDeviceWithoutDevice() throws Exception {
        // With no device connected, launchOnDevice must log and return before touching the app
        // path.
        String log = logOf(() -> builder(projects, "hello.HelloFX").launchOnDevice("HelloFX.app"));
        assertTrue(log.contains("No iOS devices connected to this system. Exit install procedure"), log);
    }

    @Test
    void optionsPlistCrossesTheNativeBridge() throws Exception {
        MobileDeviceBridge bridge = MobileDeviceBridge.instance;
        // init is called before any other bridge method.
        bridge.init();
        NSDictionary options = new NSDictionary();
        options.put("PackageType", "Developer");
        byte[] b = BinaryPropertyListWriter.writeToArray(options);
        // Round-trips the options: binary plist bytes into the native side and back, so equality
        // shows that nothing is lost in the crossing.
        assertEquals(options, bridge.getValueFromPlist(bridge.getPlistPointer(b, 0, b.length).getPointer(0)));
    }

    @Test
    void loggingFormatsOnlyWithArguments() throws Exception {
        String log = logOf(() -> {
            LoggingSupport.setLevel(Level.INFO);
            LoggingSupport.logDebug("hidden");
            // With no arguments the text must be printed as it is; passed through String.format,
            // "% a" would be read as a conversion with no argument to fill it.
            LoggingSupport.logInfo("100% as it is");
            LoggingSupport.logSevere(new IOException("cause"), "file '%s' failed", "x");
        });
        assertFalse(log.contains("hidden"), log);
        assertTrue(log.contains("100% as it is"), log);
        assertTrue(log.contains("file 'x' failed"), log);
    }
}

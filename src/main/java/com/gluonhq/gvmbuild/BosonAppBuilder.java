/*
 * Builds an iOS app bundle for a Java/JavaFX program and can install and start it on a device or a
 * simulator. build() compiles the Objective-C launcher sources with clang and writes Info.plist.
 * It then copies assets, resources, module content and JVM config into build/gvm/<appName>.app,
 * runs the AOT compiler over the boot, JavaFX and application classpaths, and links everything
 * with clang++ into the app binary. The fluent setters must run before build(), and build() must
 * run before createIpa or a device launch, because those read the directories and bundleId that
 * build fills in. Device deployment goes through the mobileDeviceBridge using lockdown sessions,
 * an AFC upload to /PublicStaging, an installation-proxy upgrade and a debugserver connection for
 * IO. Simulator launch finds a UDID through xcrun simctl and runs a bundled launcher.
 */
package com.gluonhq.gvmbuild;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import jnr.ffi.Pointer;

/**
 * Holds per-build state: the setters fill the configuration fields, build() derives the output
 * directories and bundleId, and launchOnDevice sets devicePointer and the local app paths used by
 * install and launch.
 */
public class BosonAppBuilder extends BosonAppSupport {

    // DeviceId related constructs
    private MobileDeviceBridge mobileDeviceBridge = MobileDeviceBridge.instance;
    // Pointer to the current Apple Mobile Device, which is used by some APIs in the
    // mobileDeviceBridge


    Pointer devicePointer;
    // path where the app resides locally
    private String localPath;

    /**
     * Set by launchOnDevice from its launchDir. Its parent is the base that uploaded paths are
     * relativized against, so the bundle directory itself appears under /PublicStaging on the
     * device.
     */
    private Path localAppPath;

    /**
     * Each name is loaded as a <name>.zip resource, cached under modulePath and unzipped there.
     * Adding a name here does not put it on the AOT classpath, because aotCompile lists the JavaFX
     * directories by hand.
     */
    private static final String[] JAVAFX_MODULES = {"javafx.base", "javafx.graphics", "javafx.controls", "javafx.web", "javafx.fxml"};
    /**
     * Each name is loaded as a <name>.jmod resource, cached in bootClasspath and unzipped to
     * bootClasspath/<name>. aotCompile expects a classes directory under each of these, with
     * java.base as the boot classpath and the rest listed explicitly, so a new entry also needs a
     * line there.
     */
    private static final String[] BASE_MODULES = {"java.base", "java.logging", "java.xml", "java.sql", "java.security.jgss",
                                          "java.security.sasl","java.management","java.desktop", "java.datatransfer"};
    /**
     * Class patterns always handed to the AOT compiler. getAllForcelinkClasses merges them with
     * the developer's list in a set, so a pattern given by both appears once.
     */
    private static final String[] DEFAULT_FORCE_LINK_CLASSES = {
            "jdk.internal.**.*",
            "java.lang.reflect.*",
            "java.security.**.*",
            "java.lang.invoke.**.*",
            "java.sql.**.*",
            "java.util.concurrent.atomic.**.*",
            "com.gluonhq.**.*",
            "sun.security.**.*",
            "sun.util.**.*",
            "sun.nio.**.*",
            "sun.reflect.**.*",
            "sun.net.**.*",
            "sun.text.**.*",
            "java.net.**.*",
            "javax.json.**.*",
            "javax.crypto.**.*",
            "com.sun.**.*",
            "javafx.**.*"};
    /**
     * Each name becomes lib<name>.a, copied from resources into libDir and linked with
     * -Wl,-all_load. The vm name is appended at link time, so the default "gvm7" adds libgvm7.a.
     */
    private static final String[] LIB_DEPENDENCIES = {"gc", "java", "zip", "jimage", "verify", "net",
            "nio", "fdlibm", "javafx_font", "javafx_iio",  "glass", "prism_common", "prism_es2",
             "javafx_ios_webnode"};

    public static final String ARCH_X86_64 = "x86_64";


    /**
     * Only the exact string "x86_64" counts as simulator. Any other arch, for example "arm64",
     * selects the device sysroot in devOpts.
     */
    private boolean isSimulator(){
        return ARCH_X86_64.equals(arch);
    }
    // Default vm
    private String vm = "gvm7";

    // Default xcode sdk path
    private String xcode = "/Applications/Xcode.app/Contents/Developer/Platforms/iPhoneOS.platform/Developer/SDKs/iPhoneOS.sdk";
    // Default architecture is x86_64
    private String arch = ARCH_X86_64;

    private String appName;
    /**
     * Has no setter. processInfoPlist sets it from CFBundleIdentifier, and launchInternal uses it
     * to find the installed app. It stays null if the template lacks that key or build() was never
     * run on this instance.
     */
    private String bundleId;
    // Location of your boson project root dir
    private Path rootDir;
    // Location of the generated build dir
    private Path buildDir;
    // Location of the generated destinations for all output dirs

    private Path gvmDir;

    /**
     * Given to AotCompiler as its temp dir. generateBinary then reads the object list file
     * objects0 from here.
     */
    private Path aotOutputDir;
    private Path appDir;
    private Path appJarDir;
    private Path appLibDir;
    /**
     * appDir/<appName>, the Mach-O output path passed to clang++ with -o.
     */
    private Path applicationBinary;
    /**
     * Static libraries copied by generateLibDependencyArgs land here, and the link adds this
     * directory with -L.
     */
    private Path libDir;
    /**
     * Receives main.o and AppDelegate.o from compile and release.symbols from copySymbols, all
     * read by the link step.
     */
    private Path objDir;

    /**
     * Created in build() from the xcode SDK path. processInfoPlist reads the DT* platform and
     * Xcode values from it, so it must exist before that call.
     */
    private XcodeUtil xcodeUtil;

    private ProvisioningProfile provisioningProfile = null;
    // List of forcelink classes specified by the developer
    private List<String> additionalForceLinkClasses;
    // Additional jar dependencies specified by the developer
    private List<String> jarDependencies;
    // Prebuilt libs needed to link to
    private List<String> nativeLibs;
    // directories containing application classes
    private List<File> classesDirs;
    // directories and jar files containing resources required for the application
    private List<File> resourcesDirs;


    // where javafx classes reside and should be copied to
    private static final Path bootClasspath;
    /**
     * ~/.gvm/modules, a cache shared by every build on the machine. Module archives kept here are
     * compared with fresh copies in moduleNeedsUpdate so unchanged ones are not unzipped again.
     */
    private static final Path modulePath;
    /**
     * These JavaFX directories are created once by the static initializer and passed to the AOT
     * compiler as classpath entries in a fixed order.
     */
    private static final Path javafxBaseClasspath;
    private static final Path javafxGraphicsClasspath;
    private static final Path javafxFXMLClasspath;
    private static final Path javafxWebClasspath;
    private static final Path javafxControlsClasspath;


    /**
     * The match ignores case: "info" gives INFO and "debug" gives FINEST, so "DEBUG" also gives
     * FINEST. Any other text gives WARNING, and null leaves the current level untouched.
     */
    public BosonAppBuilder logLevel(String lvlString) {
        if (lvlString==null) return this;
        switch (lvlString.toLowerCase()) {
            case "info":
                setLogLevel(Level.INFO);
                break;
            case "debug":
                setLogLevel(Level.FINEST);
                break;
            default:
                setLogLevel(Level.WARNING);
        }
        return this;
    }

    /**
     * Sets the level globally through LoggingSupport. aotCompile passes the same level on to the
     * AOT compiler.
     */
    private void setLogLevel(Level l){
        LoggingSupport.setLevel(l);
    }
    public BosonAppBuilder arch(String arch){
        this.arch = arch;
        return this;
    }

    /**
     * Required. build() throws NullPointerException without it. Every output and template path is
     * resolved against it.
     */
    public BosonAppBuilder rootDir(String rootDir){
        this.rootDir = Paths.get(rootDir);
        return this;
    }
    /**
     * Used as the main class for AOT compilation, where dots become slashes (com.example.Main
     * becomes com/example/Main). It is also used for the entitlements in createIpa.
     */
    public BosonAppBuilder appId(String appId){
        this.appId = appId;
        return this;
    }

    public BosonAppBuilder appName(String appName){
        this.appName = appName;
        return this;
    }
    /**
     * Selects the VM static library linked in: the value v adds lib<v>.a.
     */
    public BosonAppBuilder vm(String vm){
        this.vm = vm;
        return this;
    }

    /**
     * Must be non-null before build(), since aotCompile maps it to paths without a null check.
     */
    public BosonAppBuilder classesDirs(List<File> classesDirs){
        this.classesDirs = classesDirs;
        return this;
    }
    /**
     * Optional. null skips local resources, and entries that do not exist on disk are skipped
     * silently.
     */
    public BosonAppBuilder resourcesDirs(List<File> resourcesDirs){
        this.resourcesDirs = resourcesDirs;
        return this;
    }
    /**
     * Optional. Paths containing "jfxrt" are not copied into the bundle but still go on the AOT
     * classpath.
     */
    public BosonAppBuilder jarDependencies(List<String> deps){
        this.jarDependencies = deps;
        return this;
    }
    public BosonAppBuilder forcelinkClasses(List<String> additionalForceLinkClasses){
        this.additionalForceLinkClasses = additionalForceLinkClasses;
        return this;
    }
    /**
     * Paths are linked as given with -Wl,-all_load. They are neither copied nor checked for
     * existence.
     */
    public BosonAppBuilder nativeLibs(List<String> nativeLibs){
        this.nativeLibs = nativeLibs;
        return this;
    }


    /**
     * Creates the build/gvm tree under rootDir and the bundle directories inside <appName>.app. It
     * must run before compile, the copy steps and generateBinary, which all write into these
     * paths. tmpDir is also placed under gvm here.
     */
    private void setDirectoryNames(){
        buildDir = FileOps.ensureDir(rootDir, "build");
        gvmDir = FileOps.ensureDir(buildDir, "gvm");
        appDir = FileOps.ensureDir(gvmDir, appName + ".app");
        appJarDir = FileOps.ensureDir(appDir, "jar");
        appLibDir = FileOps.ensureDir(appDir, "lib");
        libDir = FileOps.ensureDir(gvmDir, "lib");
        objDir = FileOps.ensureDir(gvmDir, "obj");
        tmpDir = FileOps.ensureDir(gvmDir, "tmp");
        aotOutputDir = FileOps.ensureDir(gvmDir, "aotOutput");
        applicationBinary = appDir.resolve(appName);
    }

    /**
     * Reads the template src/ios/Default-Info.plist, overrides the platform, SDK and Xcode keys,
     * and writes a binary Info.plist into appDir. While doing so it records bundleId. Any failure,
     * including a missing template, is logged and rethrown as IOException, which stops build().
     */
    private void processInfoPlist() throws IOException{

        try {
            NSDictionaryEx dict = new NSDictionaryEx(rootDir.resolve("src/ios/Default-Info.plist").toFile());

            dict.put("DTPlatformName", xcodeUtil.getPlatformName());
            dict.put("DTSDKName", xcodeUtil.getSDKName());
            dict.put("MinimumOSVersion", "6.0");
            dict.put("CFBundleSupportedPlatforms", new NSArray(new NSObject[] {new NSString("iPhoneOS") } ));
            dict.put("DTPlatformVersion", xcodeUtil.getPlatformVersion());
            dict.put("DTPlatformBuild", xcodeUtil.getPlatformBuild());
            dict.put("DTSDKBuild", xcodeUtil.getPlatformBuild());
            dict.put("DTXcode", xcodeUtil.getDTXCode());
            dict.put("DTXcodeBuild", xcodeUtil.getDTXCodeBuild());
            // CFBundleVersion is put into the new dictionary before any other key. Removing it
            // from dict means the loop below only copies the remaining keys.
            NSDictionaryEx orderedDict = new NSDictionaryEx();
            orderedDict.put("CFBundleVersion", dict.get("CFBundleVersion"));
            dict.remove("CFBundleVersion");
            dict.getKeySet().forEach(k ->{
                orderedDict.put(k,  dict.get(k));
            });
            orderedDict.saveAsBinary(appDir.resolve("Info.plist"));
            // Reads the dictionary just saved. When CFBundleIdentifier is present its string form
            // becomes bundleId, and each entry is logged at debug level.
            orderedDict.getEntrySet().forEach(e ->{
                if (e.getKey().equals("CFBundleIdentifier")){
                    System.out.println("BUNDLE ID = " + e.getValue().toString());
                    bundleId = e.getValue().toString();
                }
                LoggingSupport.logDebug("Info.plist Entry: " + e);
            });
        } catch (Exception ex ){
            LoggingSupport.logSevere(ex, "Could not process property list");
            throw new IOException("Could not process property list", ex);
        }
    }

    /**
     * Order matters. xcodeUtil and the directories come first because every later step reads them.
     * release.symbols and the copied modules must exist before generateBinary, which runs the AOT
     * compiler and then links main.o, AppDelegate.o and the AOT objects. An IOException or
     * RuntimeException from any step ends the build with the bundle partly written.
     */
    public void build() throws IOException {
        LoggingSupport.logDebug("Building BosonApp");
        Objects.requireNonNull(rootDir,"Can't build without rootdir");

        xcodeUtil = new XcodeUtil(xcode);
        setDirectoryNames();


        // compile main.m and AppDelegate
        compile("main");
        // generateBinary links these two objects by fixed names, so both compile calls are needed
        // even when only one source changed.
        compile("AppDelegate");

        // process info.plist from template

        processInfoPlist();
        //copy default png
        Files.copy(rootDir.resolve("src/ios/assets/Default-375w-667h@2x~iphone.png"), appDir.resolve("Default-375w-667h@2x~iphone.png"), StandardCopyOption.REPLACE_EXISTING);

        // Each of these copy steps writes into appDir, which must already exist from
        // setDirectoryNames.
        copyLocalResources();
        copyAssets();

        copySymbols();

        copyBaseModules();
        copyJavaFXModules();
        copyLibResources();

        copyJarDependencies();

        copyJvmConf();

        generateBinary();

    }

    /**
     * The sysroot paths are fixed to the default Xcode install location. The xcode field does not
     * feed into these two option lists.
     */
    private List<String> simOpts = Collections.singletonList("-isysroot/Applications/Xcode.app/Contents/Developer/Platforms/iPhoneSimulator.platform/Developer/SDKs/iPhoneSimulator.sdk");
    private List<String> devOpts = Collections.singletonList("-isysroot/Applications/Xcode.app/Contents/Developer/Platforms/iPhoneOS.platform/Developer/SDKs/iPhoneOS.sdk");
    static {
        String userdir = System.getProperty("user.home");
        Path gvmHome =  FileOps.ensureDir(Paths.get(userdir), ".gvm");
        LoggingSupport.logDebug("Created GVM IN " + gvmHome.toAbsolutePath());
        modulePath = gvmHome.resolve("modules");

        bootClasspath = FileOps.ensureDir(modulePath, "boot");
        javafxBaseClasspath = FileOps.ensureDir(modulePath, "javafx.base");
        javafxGraphicsClasspath = FileOps.ensureDir(modulePath, "javafx.graphics");
        javafxFXMLClasspath = FileOps.ensureDir(modulePath, "javafx.fxml");
        javafxWebClasspath = FileOps.ensureDir(modulePath, "javafx.web");

        javafxControlsClasspath = FileOps.ensureDir(modulePath, "javafx.controls");

    }



    /**
     * Copies <name>.m and AppDelegate.h from resources into the temp area and runs clang to
     * produce objDir/<name>.o for the current arch. GVM_X86_64 is defined for every arch. Output
     * is merged into this process's output, and any non-zero exit throws RuntimeException.
     */
    void compile(String name) throws IOException{
        LoggingSupport.logDebug("Compile " + name);
        Path fileSrc = FileOps.copyResourceToTmp(name + ".m");
        FileOps.copyResourceToTmp("AppDelegate.h");
        String fileO = objDir.resolve(name + ".o").toString();
        ProcessArgs args = new ProcessArgs("clang", "-xobjective-c","-c",
                "-fPIC", "-arch",arch, "-DGVM_X86_64", "-Werror", "-Wno-error=unused-command-line-argument", "-o" + fileO);
        args.addAll(isSimulator() ? simOpts : devOpts);
        args.addAll("-miphoneos-version-min=8.0", "-m64", fileSrc.toAbsolutePath().toString());
        ProcessBuilder pb = new ProcessBuilder(args.toList());
        LoggingSupport.logDebug("PB = " + pb.toString());
        LoggingSupport.logDebug("PBlist = " + pb.command());
        StringBuffer sb = new StringBuffer();
        for (String arg : pb.command()){
            sb.append(arg).append(" ");
        }
        LoggingSupport.logDebug("command to compile " + name + ": " + sb);
        pb.redirectErrorStream(true);
        Process p = pb.start();
        mergeProcessOutput(p.getInputStream());
        // If waitFor is interrupted, result stays -1, so the check below still treats the compile
        // as failed.
        int result =  -1;
        try {
            result = p.waitFor();
        } catch (InterruptedException ex) {
            LoggingSupport.logSevere(ex, "compiling " + name + " got interrupted. ");
        }
        LoggingSupport.logDebug("Compiling " + name + " results in " + result);
        if (result != 0){
            throw new RuntimeException("Compilation failed, exit");
        }
    }
    /**
     * The link step passes this file to -exported_symbols_list, so it must be copied before
     * generateBinary runs.
     */
    private void copySymbols() throws IOException{
        FileOps.copyResource("release.symbols.boson", objDir.resolve("release.symbols"));
    }

    /**
     * Copies each jar into appDir/jar by file name only. Two jars with the same name from
     * different directories collide: lib/a/x.jar and lib/b/x.jar both go to jar/x.jar, and the
     * later copy replaces the earlier one. The first failed copy aborts with RuntimeException.
     */
    private void copyJarDependencies() {
        LoggingSupport.logDebug("SET JAR DEPENDENCIES for " + jarDependencies);
        if (jarDependencies == null) {
            LoggingSupport.logDebug("JAR DEPENDENCIES AREN'T SET - skipping copy");
            return;
        }
        jarDependencies.stream()
                .filter(s -> !s.contains("jfxrt"))
                .forEach(s -> {
                    Path orig = Paths.get(s);
                    try {
                        Files.copy(orig, appJarDir.resolve(orig.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                        LoggingSupport.logDebug("name = " + orig.getFileName().toString());
                    } catch (Throwable ex) {
                        LoggingSupport.logSevere(ex, "Failed to copy jar dependencies");
                        throw new RuntimeException("Failed to copy jar dependency " + orig, ex);
                    }
                });
        LoggingSupport.logDebug("Done copying jar deps");
    }

    /**
     * Runs the AOT compiler and then links with clang++. The inputs are the object list from
     * aotOutputDir, the exported symbols file, the sysroot, system libraries, frameworks, all
     * static libraries, and finally main.o and AppDelegate.o. A non-zero exit raises IOException,
     * which the catch below wraps in a second IOException along with any other error.
     */
    private void generateBinary() throws IOException{
        aotCompile();
        ProcessBuilder pb = new ProcessBuilder();
        // -filelist reads the object names from the objects0 file that the AOT compiler writes
        // into its temp dir. -exported_symbols_list keeps the listed symbols while -dead_strip
        // removes unreferenced code.
        ProcessArgs args = new ProcessArgs("clang++", "-w",
                "-o" + applicationBinary,
                "-ObjC",
                "-Wl,-filelist," + aotOutputDir + "/objects0",
                "-Wl,-exported_symbols_list," + objDir + "/release.symbols",
                "-arch", arch, "-mios-version-min=8.0",
                "-Wl,-no_implicit_dylibs", "-Wl,-dead_strip",
                "-fPIC");
        args.addAll( isSimulator() ? simOpts : devOpts );
        args.addAll("-L" + libDir, "-lpthread", "-ldl", "-lm", "-lz", "-lstdc++" );
        args.addAll("-Wl,-framework,Foundation", "-Wl,-framework,UIKit","-Wl,-framework,CoreGraphics" ,
                "-Wl,-framework,MobileCoreServices", "-Wl,-framework,OpenGLES", "-Wl,-framework,CoreText",
                "-Wl,-framework,ImageIO", "-Wl,-framework,UserNotifications",
                "-Wl,-framework,CoreBluetooth", "-Wl,-framework,CoreLocation",
                "-Wl,-framework,CoreMedia", "-Wl,-framework,AVFoundation", "-Wl,-framework,Accelerate",
                "-Wl,-framework,CoreVideo", "-Wl,-framework,QuartzCore");

        // The static library arguments go after the frameworks and before the two launcher
        // objects.
        for (String s : generateLibDependencyArgs()){
            LoggingSupport.logDebug("Adding dependency " + s + " to " + args );
            args.add(s);
        }

        args.add(objDir + "/main.o");
        args.add(objDir + "/AppDelegate.o");
        pb.command(args.toList());
        try {
            StringBuffer sb = new StringBuffer();
            for (String arg : pb.command()){
                sb.append(arg).append(" ");
            }
            LoggingSupport.logDebug("final command to generate binary = " + sb);
            pb.redirectErrorStream(true);
            Process p = pb.start();
            mergeProcessOutput(p.getInputStream());
            int result = p.waitFor();
            LoggingSupport.logDebug("Done compiling, result =  " + result);
            if (result != 0){
                throw new IOException("Can't create binary. See above for more info.");
            }
        } catch (Throwable ex){
            LoggingSupport.logSevere(ex, "Failed to generate the binary");
            throw new IOException("Failed to generate the binary", ex);
        }
    }

    /**
     * Parses the output of `xcrun simctl list devices`. The first line with "Booted" after its
     * first character returns the text between its first "(" and first ")". Otherwise, lines not
     * marked unavailable whose parenthesised text is over 10 characters are stored by name, and
     * the "iPhone 6" entry is returned, or null if there is none. Errors, including a Booted line
     * without parentheses where substring fails, are logged and give null.
     */
    public static String getSimUdid() throws IOException {
        String answer = null;

        try {

            Map<String,String> devices = new HashMap<>();
            ProcessBuilder pb = new ProcessBuilder("xcrun", "simctl", "list", "devices");
            pb.redirectErrorStream(true);
            Process p = pb.start();
            String line;
            try (InputStream stream = p.getInputStream();
                 BufferedReader br = new BufferedReader(new InputStreamReader(stream))) {
                while ((line = br.readLine()) != null) {
                    int openIndex = line.indexOf("(")+1;
                    int closeIndex = line.indexOf(")");
                    if (line.indexOf("Booted") > 0) {
                        answer = line.substring(openIndex, closeIndex);
                        return answer;
                    }

                    else if (!line.contains("unavailable") && openIndex > 0 && (closeIndex > openIndex + 10)) {
                        // openIndex points just past "(", so openIndex - 2 cuts off the space and
                        // the parenthesis. For "    iPhone 6 (<udid>) (Shutdown)" the name is
                        // "iPhone 6". When several runtimes list the same name, the last one read
                        // wins in the map.
                        String name = line.substring(0, openIndex - 2).trim();
                        String id = line.substring(openIndex, closeIndex);
                        devices.put(name, id);
                    }
                }
            }
            if (devices.size() > 0) {
                String iPhone6Udid = devices.get("iPhone 6");
                if (iPhone6Udid == null) {
                    LoggingSupport.logDebug("devices = " + devices);
                }
                else {
                    answer = iPhone6Udid;
                }
            }
        } catch (Throwable ex){
            LoggingSupport.logSevere(ex, "Error retrieving Sim UDID");
        }
        return answer;
    }

    /**
     * Relinks the binary, which reruns AOT compilation, and then signs appDir with entitlements
     * for appId. It relies on build() having set the directories on this same instance.
     */
    public void createIpa() throws IOException {

        LoggingSupport.logDebug("Creating IPA...");
        generateBinary();
        LoggingSupport.logDebug("Signing IPA...");
        codesignApp(getOrCreateEntitlementsPList(true, appId), appDir);

    }

    /**
     * Initializes the bridge and uses the first connected device, logging if there are several.
     * With no device it logs and returns without throwing. launchDir becomes both localPath and
     * localAppPath before install() and launch(), which read those fields.
     */
    public void launchOnDevice(String launchDir) throws IOException {

        LoggingSupport.logDebug("Install app on device with launchdir = " + launchDir);
        mobileDeviceBridge.init();

        String[] devices = mobileDeviceBridge.getDeviceIds();

        if (devices.length == 0) {
            LoggingSupport.logSevere("No iOS devices connected to this system. Exit install procedure");
            return;
        }
        if (devices.length > 1) {
            LoggingSupport.logSevere("Multiple iOS devices connected to this system: "
                + String.join(", ", devices)
                + ". We'll use the first one.");
        }
        String deviceId = devices[0];
        devicePointer = mobileDeviceBridge.getDevice(deviceId);

        localPath = launchDir;

        localAppPath = Paths.get(localPath);

        install();
        launch();

        LoggingSupport.logInfo("App is installed on the device");

    }

    /**
     * Returns early when no simulator UDID is found. Otherwise it copies the simlauncher resource,
     * marks it executable, waits five seconds, and runs it with the UDID and app path until it
     * exits. Errors are logged and not thrown.
     */
    public void launchOnSimulator(String launchDir) throws IOException {
        String simUdid = getSimUdid();
        System.err.println("ERR: Launch simulator on simudid: " + simUdid + " and launchDir = " + launchDir);
        LoggingSupport.logDebug("OUT: Launch simulator on simudid: " + simUdid + " and launchDir = " + launchDir);
        if (simUdid == null){
            LoggingSupport.logSevere("No iOS simulator launched, and couldn't find iPhone 6");
            return;
        }
        try {
            Path target  = FileOps.copyResourceToTmp("simlauncher");
            if (!Files.isExecutable(target)){
                target.toFile().setExecutable(true);
            }
            Thread.sleep(5000);

            String cmd = target.toAbsolutePath().toString();
            LoggingSupport.logDebug("cmd = " + cmd);
            ProcessBuilder pb = new ProcessBuilder(cmd, "--udid=" + simUdid, "--app-path=" + launchDir);
            LoggingSupport.logDebug("PB = " + pb);
            pb.redirectErrorStream(true);
            LoggingSupport.logDebug("start process...");
            Process p = pb.start();
            mergeProcessOutput(p.getInputStream());
            p.waitFor();
        } catch (Throwable ex){
            LoggingSupport.logSevere(ex, "[GENERAL ERROR]");
        }
    }

    /**
     * Copies each bundled library into libDir and returns one force-load linker argument per
     * library. With the default vm the list ends in libgvm7.a, and "gc" yields
     * "-Wl,-all_load,<libDir>/libgc.a". Developer nativeLibs are appended after the bundled ones.
     */
    private List<String> generateLibDependencyArgs() throws IOException {
        List<String> libs = new ArrayList<String>(Arrays.asList(LIB_DEPENDENCIES));
        libs.add(vm);
        List<String> answer = libs.stream().map(name -> {
            String libName = "lib" + name + ".a";
            Path destination = FileOps.copyResource(libName, libDir.resolve(libName) );
            return "-Wl,-all_load," + destination;
        }).collect(Collectors.toList());

        if (nativeLibs != null){
            answer.addAll(nativeLibs.stream().map(name -> "-Wl,-all_load," + name).collect(Collectors.toList()));
        }
        LoggingSupport.logDebug("generated libs are will contain: "+ answer);
        return answer;
    }

    /**
     * Returns the union of the defaults and any developer patterns. Going through a HashSet drops
     * duplicates and does not keep any particular order.
     */
    private String[] getAllForcelinkClasses() {
        Set<String> forcelinkClasses = new HashSet<>(Arrays.asList(DEFAULT_FORCE_LINK_CLASSES));
        if (additionalForceLinkClasses != null) {
            LoggingSupport.logDebug("Additional forcelink classes found - using defaults only");
            forcelinkClasses.addAll(additionalForceLinkClasses);
        } else {
            LoggingSupport.logDebug("No additional forcelink classes found - using defaults only");
        }
        return forcelinkClasses.toArray(new String[0]);
    }

    /**
     * Configures and runs the AOT compiler. java.base classes form the boot classpath. The
     * classpath holds the other base module class directories, the JavaFX cache directories, the
     * app class directories and then any jar dependencies, including jfxrt ones. Output goes to
     * aotOutputDir, where generateBinary picks it up.
     */
    void aotCompile() {
        AotCompiler compiler = new AotCompiler();

        compiler.setForceLinkClasses(getAllForcelinkClasses());

        compiler.setBootClasspath(
                bootClasspath.resolve("java.base").resolve("classes"));
        List<Path> cp = new ArrayList<Path>();

        cp.add(bootClasspath.resolve("java.logging").resolve("classes"));
        cp.add(bootClasspath.resolve("java.security.jgss").resolve("classes"));
        cp.add(bootClasspath.resolve("java.security.sasl").resolve("classes"));
        cp.add(bootClasspath.resolve("java.xml").resolve("classes"));
        cp.add(bootClasspath.resolve("java.sql").resolve("classes"));
        cp.add(bootClasspath.resolve("java.desktop").resolve("classes"));
        cp.add(bootClasspath.resolve("java.management").resolve("classes"));

        cp.add(bootClasspath.resolve("java.datatransfer").resolve("classes"));

        cp.add(javafxBaseClasspath);
        cp.add(javafxGraphicsClasspath);
        cp.add(javafxControlsClasspath);
        cp.add(javafxFXMLClasspath);
        cp.add(javafxWebClasspath);

        cp.addAll(classesDirs.stream().map(File::toPath).collect(Collectors.toList()));
        if (jarDependencies != null) cp.addAll(jarDependencies.stream().map(s -> Paths.get(s)).collect(Collectors.toList()));

        LoggingSupport.logDebug("cp = " + cp);
        compiler.setLogLevel(LoggingSupport.getLevel());
        compiler.setClasspath(cp);
        compiler.setArchitecture(arch);
        compiler.setTempDir(aotOutputDir);
        compiler.setMainClass(appId.replace('.', '/'));
        compiler.execute();
    }

    private void copyBaseModules() throws IOException {
        for (String module : BASE_MODULES){
            copyBaseModule(module);
        }
    }

    private void copyJavaFXModules() throws IOException {
        for (String module : JAVAFX_MODULES){
            copyModule(module);
        }
    }

    /**
     * Returns false only when the cached module exists and FileOps reports it identical to the
     * fresh copy. A missing or changed cache returns true, and the caller then recopies and unzips
     * it.
     */
    private boolean moduleNeedsUpdate(Path originalModule, Path newModule){
        if (Files.exists(originalModule)){
            LoggingSupport.logDebug("Module exists...");
            if (FileOps.identicalFiles(newModule, originalModule)){
                LoggingSupport.logDebug("Destination module found with same signature... skipping");
                return false;
            } else {
                LoggingSupport.logDebug("Module signature changed - copying a new one.");
            }
        } else {
            LoggingSupport.logDebug("Module file '%s' does not exist... copying.", originalModule.getFileName());
        }
        return true;
    }

    /**
     * Extracts the jmod resource to tmp and always copies its non-class entries into appDir,
     * before the cache check, so the bundle gets them on every build. The shared cache in
     * bootClasspath is refreshed and unzipped to bootClasspath/<module> only when
     * moduleNeedsUpdate says so.
     */
    private void copyBaseModule(String moduleName) throws IOException{
        LoggingSupport.logDebug("Copying module '%s' ...", moduleName);
        String moduleFileName = moduleName + ".jmod";
        Path tmpModule  = FileOps.copyResourceToTmp(moduleFileName);
        Path originalModule = bootClasspath.resolve(moduleFileName);
        explodeZipResourceToAppDir(tmpModule);
        if (moduleNeedsUpdate(originalModule, tmpModule)) {
            FileOps.copyFile(tmpModule, originalModule);
            FileOps.unzip(originalModule, bootClasspath.resolve(moduleName));
        }

    }
    /**
     * Caches <module>.zip in modulePath and unzips it into modulePath itself when it is new or
     * changed. The resource pass below then reads the cached copy, so it runs even when nothing
     * was unzipped.
     */
    private void copyModule(String moduleName) throws IOException{
        LoggingSupport.logDebug("Copying javafx module '%s'...", moduleName);
        String moduleFileName = moduleName + ".zip";
        Path tmpModule  = FileOps.copyResourceToTmp(moduleFileName);
        Path originalModule = modulePath.resolve(moduleFileName);
        if (moduleNeedsUpdate(originalModule, tmpModule)) {
            FileOps.copyFile(tmpModule, originalModule);
            FileOps.unzip(originalModule, modulePath);
        }
        // only css and properties files are copied into the app
        explodeZipResources(originalModule, 1);
    }

    /**
     * Copies only .css and .properties entries into appDir. When stripLevel is positive,
     * everything up to the first separator is dropped, so exactly one leading component goes
     * whatever the value: "javafx.controls/a/b.css" lands at appDir/a/b.css. A failed copy is
     * logged and the remaining entries are still processed.
     */
    private void explodeZipResources(Path name, int stripLevel) throws IOException {

        LoggingSupport.logDebug("Explode zip source  for " + name);
        ZipFile zf = new ZipFile(name.toFile());
        zf.stream().forEach(ze ->{
            if (ze.getName().endsWith(".class") || ze.isDirectory()) return;
            String fn = ze.getName();
            if (fn.endsWith(".css") || fn.endsWith(".properties")){
                if (stripLevel>0) {
                    int s = ze.getName().indexOf(File.separator);
                    if (s > 0) fn = fn.substring(s + 1);
                }
                try {
                    FileOps.copyStream(zf.getInputStream(ze), appDir.resolve(fn));
                } catch (IOException ex) {
                    LoggingSupport.logSevere(ex, "Failed to explode zip resources from " + name);

                }
            }

        });
    }
    /**
     * Writes each non-directory entry to appDir minus its first path component, so "x/a/b.txt"
     * goes to appDir/a/b.txt, while an entry with no separator keeps its name. A file is written
     * only when the target is missing or differs. .class files are never written. A comparison
     * failure leaves overwrite false and skips the entry. Every error is logged and none is
     * thrown.
     */
    private void explodeZipResourceToAppDir(Path name){
        try (ZipFile zf = new ZipFile(name.toFile())){
            zf.stream().forEach(ze -> {
                if (ze.isDirectory()) return;
                String fn = ze.getName();
                int s = ze.getName().indexOf(File.separator);
                if (s > 0) fn = fn.substring(s + 1);
                Path resPath = appDir.resolve(fn);
                boolean overwrite = false;
                try {
                    overwrite = !Files.exists(resPath) || !FileOps.identicalFiles(zf.getInputStream(ze), resPath);
                } catch (IOException ex) {
                    LoggingSupport.logSevere(ex,"Failed loading zip entry content " + ze.getName());
                }
                if (overwrite && !resPath.toString().endsWith(".class")) {
                    try {
                        LoggingSupport.logDebug("COPY " +resPath.toString());
                        FileOps.copyStream(zf.getInputStream(ze), resPath);
                    } catch (IOException ex) {
                        LoggingSupport.logSevere(ex,"Failed loading zip entry content " + ze.getName());
                    }
                }
            });
        } catch (Throwable ex){
            LoggingSupport.logSevere(ex, "Failed loading zip " + name);
        }
    }


    /**
     * Copies each resources directory into appDir. One failing directory is logged and the others
     * are still copied.
     */
    private void copyLocalResources(){
        if (resourcesDirs!=null) {
            resourcesDirs.stream().map(File::toPath).forEach(p -> {
                try {
                    copyLocalResource(p);
                } catch (IOException ex) {
                    LoggingSupport.logSevere(ex,"Failed copying local resources " + p);
                }
            });
        }
    }
    /**
     * Mirrors the regular files under resourcePath into appDir at the same relative path, so
     * <dir>/img/a.png becomes appDir/img/a.png. A path that does not exist is skipped.
     */
    private void copyLocalResource(Path resourcePath) throws IOException {
        if (resourcePath.toFile().exists()) {
            Files.walk(resourcePath)
                    .filter(p -> !Files.isDirectory(p))
                    .forEach(sourcePath -> {
                        Path targetPath = appDir.resolve(resourcePath.relativize(sourcePath));
                        FileOps.copyFile(sourcePath, targetPath);
                    });
        }
    }

    /**
     * Mirrors every file of src/ios/assets into the bundle root. That directory must exist,
     * otherwise Files.walk throws and build() stops.
     */
    private void copyAssets() throws IOException{
        Path resourcePath = rootDir.resolve("src/ios/assets");

        Files.walk(resourcePath).filter(p -> !Files.isDirectory(p))
                .forEach(p -> {
                    Path targetPath = appDir.resolve(resourcePath.relativize(p));
                    FileOps.copyFile(p, targetPath);
                });
    }

    /**
     * conf.zip is unpacked into the bundle root and security.zip into appDir/lib.
     */
    private void copyJvmConf(){
        LoggingSupport.logDebug("copy JVM conf files");
        Path tempZip = FileOps.copyResourceToTmp("conf.zip");
        FileOps.unzip(tempZip, appDir);
        LoggingSupport.logDebug("copy JVM security files");
        Path tempSecurityZip = FileOps.copyResourceToTmp("security.zip");
        FileOps.unzip(tempSecurityZip, appLibDir);
    }

    /**
     * tzdb.dat goes into the bundle's lib directory. The ICU and Quantum files are placed at their
     * package paths under appDir. The frags and gls archives are unpacked into appDir and their
     * temporary copies deleted.
     */
    private void copyLibResources() throws IOException {
        FileOps.copyResource("tzdb.dat", appLibDir.resolve("tzdb.dat"));
        FileOps.copyResource("ubidi.icu", appDir.resolve("sun/text/resources/ubidi.icu"));
        FileOps.copyResource("QuantumMessagesBundle.properties", appDir.resolve("com/sun/javafx/tk/quantum/QuantumMessagesBundle.properties"));
        Path tempZip = FileOps.copyResourceToTmp("frags.zip");
        FileOps.unzip(tempZip, appDir);
        Files.deleteIfExists(tempZip);
        tempZip = FileOps.copyResourceToTmp("gls.zip");
        FileOps.unzip(tempZip, appDir);
        Files.deleteIfExists(tempZip);
    }

    /**
     * Needs devicePointer and localAppPath from launchOnDevice. Steps run in order: prepare,
     * upload the bundle to /PublicStaging, then ask the installation proxy to install it from
     * there.
     */
    public void install() throws IOException {
        getOptions();
        LoggingSupport.logDebug("Installing app with id " + appId + " and local path = " + localPath);
        prepareInstall(localAppPath);
        lockDown();
        uploadInternal();
        installInternal();
    }

    public void launch() throws IOException {
        launchInternal();
    }


    /**
     * Opens a lockdown session, starts the AFC service and recreates the local bundle tree under
     * /PublicStaging. Paths are relativized to the bundle's parent, so My.app/Info.plist goes to
     * /PublicStaging/My.app/Info.plist. The finally blocks free the AFC client and then the
     * lockdown client even if the walk fails.
     */
    private void uploadInternal() throws IOException {

        System.out.println("UploadInternal start");
        Pointer lockdownClientPointer = lockDown();
        try {
            Pointer lockdownServiceDescriptorPointer = mobileDeviceBridge.startService(lockdownClientPointer, "com.apple.afc");
            final Pointer afcClientPointer = mobileDeviceBridge.newAfcClient(devicePointer, lockdownServiceDescriptorPointer);
            try {
                String targetPath = "/PublicStaging";

                // One 64 KiB buffer is reused for every file, which works because the tree walk
                // visits files one at a time.
                byte[] buffer = new byte[65536];

                mobileDeviceBridge.makeDirectory(afcClientPointer, targetPath);
                Path root = localAppPath.getParent();

                System.out.println("START WALKING filetree in uploadInternal");
                Files.walkFileTree(localAppPath, new SimpleFileVisitor<Path>() {

                    @Override
                    public FileVisitResult preVisitDirectory(Path p, BasicFileAttributes att) {
                        LoggingSupport.logDebug("uploadInternal, visitDir " + p);
                        Path relativize = root.relativize(p);
                        String deviceDir = toAbsoluteDevicePath(targetPath, relativize);
                        mobileDeviceBridge.makeDirectory(afcClientPointer, deviceDir);
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFile(Path p, BasicFileAttributes att) throws IOException {
                        String deviceFile = toAbsoluteDevicePath(targetPath, root.relativize(p));
                        try {
                            // Symbolic links are recreated on the device with the same target text
                            // and are not followed. Regular files are streamed in buffer-sized
                            // chunks.
                            if (Files.isSymbolicLink(p)) {
                                Path linkTargetPath = Files.readSymbolicLink(p);
                                mobileDeviceBridge.makeSymLink(afcClientPointer, linkTargetPath.toString(), deviceFile);
                            } else if (Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)) {

                                long fd = mobileDeviceBridge.fileOpen(afcClientPointer, deviceFile, 3);
                                // The device file handle is closed in finally even when a read or
                                // write fails part-way.
                                try (InputStream input = Files.newInputStream(p)) {
                                    int n = 0;
                                    while ((n = input.read(buffer)) != -1) {
                                        mobileDeviceBridge.writeBytes(afcClientPointer, fd, buffer, n);
                                    }
                                } finally {
                                    mobileDeviceBridge.fileClose(afcClientPointer, fd);
                                }
                            }
                        } catch (Exception ex) {
                            // The failure is logged and rethrown, which ends the tree walk. The
                            // outer finally blocks still free both clients.
                            LoggingSupport.logSevere(ex, "Unable to write file '%s' to mobileDevice", p);
                            throw ex;
                        }
                        return FileVisitResult.CONTINUE;
                    }
                });
                System.out.println("DONE WALKING filetree in uploadInternal");
            } finally {
                System.out.println("uploadInternal will now free client with pointer " + afcClientPointer);
                mobileDeviceBridge.freeAfcClient(afcClientPointer);
                System.out.println("uploadInternal did now free client with pointer " + afcClientPointer);
            }
        } finally {
            System.out.println("uploadInternal will now free lockdownpointer " + lockdownClientPointer);
            unlock(lockdownClientPointer);
            System.out.println("uploadInternal did now free lockdownpointer " + lockdownClientPointer);
        }
        System.out.println("uploadInternal done");

    }


    /**
     * Creates a new lockdown client on each call. Every caller must release it through unlock.
     */
    private Pointer lockDown() {
        return mobileDeviceBridge.lockdownClient(devicePointer, "mylockdownlabel");
    }

    private void unlock(Pointer p) {
        mobileDeviceBridge.unlockClient(p);
    }

    /**
     * Starts the installation proxy and requests an upgrade from /PublicStaging/<bundle dir name>,
     * the same place uploadInternal wrote to. The callback only logs the command and status. A
     * fixed ten-second sleep is the only wait between the request and freeing the proxy client and
     * lockdown session.
     */
    private void installInternal() throws IOException {
        Pointer lockdownClientPointer = lockDown();
        try {
            Pointer lockdownServiceDescriptorPointer = mobileDeviceBridge.startService(lockdownClientPointer, "com.apple.mobile.installation_proxy");
            Pointer newInstProxyClientPointer = mobileDeviceBridge.newInstProxyClient(devicePointer, lockdownServiceDescriptorPointer);
            try {
                String path = "/PublicStaging/" + localAppPath.getFileName().toString();
                LoggingSupport.logDebug("PATH = " + path);

                IDevice.InstproxyStatusCallback statusCallback = new IDevice.InstproxyStatusCallback() {
                    @Override
                    public void call(Pointer command, Pointer status, Pointer userData) {
                        LoggingSupport.logDebug("CALLBACK CALLED!");
                        try {
                            NSObject vCommand = mobileDeviceBridge.getValueFromPlist(command);
                            LoggingSupport.logDebug("COMMAND = " + vCommand.toJavaObject());
                            NSObject vStatus = mobileDeviceBridge.getValueFromPlist(status);
                            LoggingSupport.logDebug("STATUS = " + vStatus.toJavaObject());
                        } catch (IOException ex) {
                            LoggingSupport.logSevere(ex, "Failed to get value from plist in IDevice.InstproxyStatusCallback");
                        }
                    }
                };

                LoggingSupport.logDebug("Callback created at " + statusCallback);
                mobileDeviceBridge.instProxyUpgrade(newInstProxyClientPointer, path, getOptions(), statusCallback, null);

                LoggingSupport.logDebug("sleep now");
                System.err.println("sleep now");
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException ex) {
                    LoggingSupport.logSevere(ex, "Error during app install");
                }
            } finally {
                System.out.println("free instProxyClientPointer at " + newInstProxyClientPointer);
                mobileDeviceBridge.freeInstProxyClient(newInstProxyClientPointer);
                System.out.println("freed instProxyClientPointer at " + newInstProxyClientPointer);
            }

        } finally {
            System.out.println("free lockdownclientpointer at " + lockdownClientPointer);
            unlock(lockdownClientPointer);
            System.out.println("freed lockdownclientpointer at " + lockdownClientPointer);
            LoggingSupport.logDebug("installInternal done");
        }

    }

    /**
     * Waits one second, looks up the installed app path by bundleId, and logs the device versions.
     * It then starts debugserver, connects to its port and hands the connection to DeviceIO to
     * reroute IO, releasing the lockdown client at the end.
     */
    private void launchInternal() throws IOException {

        try {
            Thread.sleep(1000);
        } catch (InterruptedException ex) {

            LoggingSupport.logSevere(ex, "Failed to launch the app");
        }
        // get the debug port
        Pointer lockDown = lockDown();
        String appPath = getAppPath(lockDown, bundleId);
        Object productVersion = mobileDeviceBridge.getValue(lockDown, null, "ProductVersion");
        LoggingSupport.logDebug("PV = " + productVersion);

        Object buildVersion = mobileDeviceBridge.getValue(lockDown, null, "BuildVersion");
        LoggingSupport.logDebug("BV = " + buildVersion);

        Pointer lockdownServiceDescriptorPointer = mobileDeviceBridge.startService(lockDown, "com.apple.debugserver");
        Pointer lockdownServiceDescriptor = lockdownServiceDescriptorPointer.getPointer(0);

        // The port is read as the first 16 bits of the service descriptor and masked to unsigned.
        // A stored 0xF000 reads as the short -4096 and becomes 61440.
        int port = lockdownServiceDescriptor.getShort(0) & 0xffff;

        LoggingSupport.logDebug("DEBUG PORT at " + port);

        Pointer connectionPointer = mobileDeviceBridge.connectDevice(devicePointer, port);
        LoggingSupport.logDebug("connectPointer: " + connectionPointer);
        DeviceIO deviceIO = new DeviceIO(connectionPointer, appPath);
        deviceIO.rerouteIO();
        unlock(lockDown);
    }

    /**
     * Strip directory separator
     *
     * @param s A string
     * @return The input string but without all directory separators at the end
     */
    private String stripDirSep(String s) {
        // Walks back over trailing '/' characters: "/PublicStaging//" gives "/PublicStaging" and
        // "///" gives the empty string.
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == '/') {
            end--;
        }
        return s.substring(0, end);
    }

    /**
     * Return the device path for a file placed below a given root directory on the device.
     *
     * @param root The root directory on the device
     * @param path The relative path for the file
     * @return The root joined with the file path, using / as a separator
     */
    private String toAbsoluteDevicePath(String root, Path path) {
        // With root "/PublicStaging" and path My.app/Info.plist the result is
        // "/PublicStaging/My.app/Info.plist". An empty relative path, such as the walk root's
        // parent relativized to itself, gives the root alone.
        String child = toRelativeDevicePath(path);
        return stripDirSep(root) + (child.length() > 0 ? "/" + toRelativeDevicePath(path) : "");
    }

    /**
     * Joins the name elements with '/' whatever the local separator is. Any root component is left
     * out, so an absolute path /a/b becomes "a/b".
     */
    private String toRelativeDevicePath(Path path) {
        StringBuilder sb = new StringBuilder();
        int count = path.getNameCount();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append('/');
            }
            sb.append(path.getName(i));
        }
        return sb.toString();
    }

    /**
     * Encodes {PackageType: Developer} as a binary plist and hands the bytes to the bridge, which
     * returns a native plist pointer. The value at offset 0 of that pointer is read back only for
     * logging. Each call builds a new plist.
     */
    private Pointer getOptions() throws IOException {
        LoggingSupport.logDebug("getting options...");
        NSDictionary dict = new NSDictionary();
        dict.put("PackageType", "Developer");
        byte[] b = BinaryPropertyListWriter.writeToArray(dict);
        LoggingSupport.logDebug("bytes for options has size " + b.length);
        Pointer plistPointer = mobileDeviceBridge.getPlistPointer(b, 0, b.length);

        LoggingSupport.logDebug("pointer for list = " + plistPointer);
        NSObject readBack = mobileDeviceBridge.getValueFromPlist(plistPointer.getPointer(0));
        LoggingSupport.logDebug("REVERSE POINTER: " + readBack);
        return plistPointer;
    }

    /**
     * Opens an installation proxy client on the given lockdown session and asks it for the app
     * path of bundleId. When none is found it lists the installed apps through the bridge and
     * throws IOException, so a null bundleId or an uninstalled app stops the launch here.
     */
    private String getAppPath(Pointer lockDownPointer, String bundleId) throws IOException {
        LoggingSupport.logDebug("search apppath for " + bundleId);
        Pointer servicePointer = mobileDeviceBridge.startService(lockDownPointer, "com.apple.mobile.installation_proxy");
        Pointer newInstProxyClientPointer = mobileDeviceBridge.newInstProxyClient(devicePointer, servicePointer);

        String path = mobileDeviceBridge.getAppPath(newInstProxyClientPointer, bundleId);
        if (path == null){
            mobileDeviceBridge.listApps(newInstProxyClientPointer );
            LoggingSupport.logSevere("Path not found, exit now");
            throw new IOException("Path not found for " + bundleId);
        }

        LoggingSupport.logDebug("path = " + path);

        return path;
    }

}

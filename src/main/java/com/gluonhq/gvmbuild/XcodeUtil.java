/*
 * Runs xcrun once per fact when constructed, so a missing tool or an unknown SDK fails there, and
 * the getters only format the stored strings.
 */
package com.gluonhq.gvmbuild;

import java.io.IOException;
import java.nio.file.Paths;

/**
 * The Xcode and SDK facts that Info.plist records, as xcrun tells them.
 */
public class XcodeUtil {

    private final String platformName;
    private final String sdkVersion;
    private final String platformVersion;
    private final String platformBuild;
    private final String xcodeVersion;
    private final String xcodeBuild;

    public XcodeUtil(String sdkPath) throws IOException {
        String platformPath = xcrun("--sdk", sdkPath, "--show-sdk-platform-path");
        // ".../iPhoneOS.platform" becomes "iphoneos", which getSDKName joins with the SDK version,
        // for example "iphoneos12.1".
        platformName = Paths.get(platformPath).getFileName().toString().replace(".platform", "").toLowerCase();
        sdkVersion = xcrun("--sdk", sdkPath, "--show-sdk-version");
        platformVersion = xcrun("--sdk", sdkPath, "--show-sdk-platform-version");
        platformBuild = xcrun("--sdk", sdkPath, "--show-sdk-build-version");
        // "Xcode 10.1", then "Build version 10B61"
        String[] version = xcrun("xcodebuild", "-version").split("\\s+");
        // Relies on word positions: the second word is the version and the last word is the build.
        xcodeVersion = version[1];
        xcodeBuild = version[version.length - 1];
    }

    private static String xcrun(String... args) throws IOException {
        ProcessArgs command = new ProcessArgs("xcrun");
        command.addAll(args);
        return command.run();
    }

    public String getPlatformName() {
        return platformName;
    }

    public String getSDKName() {
        return platformName + sdkVersion;
    }

    public String getPlatformVersion() {
        return platformVersion;
    }

    public String getPlatformBuild() {
        return platformBuild;
    }

    /**
     * @return the Xcode version as DTXcode has it: 10.1 gives 1010, 9.4.1 gives 0941
     */
    public String getDTXCode() {
        // Appending ".0.0" ensures at least three parts, so "12" becomes "12.0.0" and gives
        // "1200"; a non-numeric major part throws NumberFormatException.
        String[] parts = (xcodeVersion + ".0.0").split("\\.");
        return String.format("%02d%s%s", Integer.parseInt(parts[0]), parts[1], parts[2]);
    }

    public String getDTXCodeBuild() {
        return xcodeBuild;
    }
}

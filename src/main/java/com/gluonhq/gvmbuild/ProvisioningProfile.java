/*
 * Reads the XML plist embedded in each installed profile to get the team prefix and the app id
 * pattern. find checks the files in sorted path order and returns the first whose pattern matches
 * the bundle id.
 */
package com.gluonhq.gvmbuild;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A provisioning profile installed in ~/Library/MobileDevice/Provisioning Profiles.
 */
public class ProvisioningProfile {

    private final Path path;
    private final String appIdPrefix;
    private final String appIdPattern;

    ProvisioningProfile(Path path) throws IOException {
        this.path = path;
        // the plist sits as text inside the profile's signed envelope
        String content = new String(Files.readAllBytes(path), StandardCharsets.ISO_8859_1);
        // Both markers must be present; without them substring throws before the try below.
        String plist = content.substring(content.indexOf("<?xml"), content.indexOf("</plist>") + "</plist>".length());
        try {
            NSDictionary dict = (NSDictionary) PropertyListParser.parse(plist.getBytes(StandardCharsets.ISO_8859_1));
            appIdPrefix = ((NSArray) dict.get("ApplicationIdentifierPrefix")).objectAtIndex(0).toString();
            String appId = ((NSDictionary) dict.get("Entitlements")).get("application-identifier").toString();
            // For the identifier "ABCDE12345.com.example.*" and prefix "ABCDE12345", the +1 also
            // drops the dot, leaving "com.example.*".
            appIdPattern = appId.substring(appIdPrefix.length() + 1);
        } catch (Exception ex) {
            throw new IOException("Could not read provisioning profile " + path, ex);
        }
    }

    /**
     * @return the first installed profile whose application identifier matches the bundle id, or null
     */
    public static ProvisioningProfile find(String bundleId) throws IOException {
        Path dir = Paths.get(System.getProperty("user.home"), "Library", "MobileDevice", "Provisioning Profiles");
        if (!Files.isDirectory(dir)) {
            return null;
        }
        List<Path> files;
        try (Stream<Path> list = Files.list(dir)) {
            files = list.filter(p -> p.toString().endsWith(".mobileprovision")).sorted().collect(Collectors.toList());
        }
        for (Path file : files) {
            // A profile that can't be read throws, which ends the whole search.
            ProvisioningProfile profile = new ProvisioningProfile(file);
            if (profile.matches(bundleId)) {
                return profile;
            }
        }
        return null;
    }

    boolean matches(String bundleId) {
        // A trailing "*" matches by prefix: "com.example.*" accepts "com.example.app", and a lone
        // "*" accepts any bundle id.
        return appIdPattern.equals(bundleId) ||
                (appIdPattern.endsWith("*") && bundleId.startsWith(appIdPattern.substring(0, appIdPattern.length() - 1)));
    }

    public String getAppIdPrefix() {
        return appIdPrefix;
    }

    public Path getPath() {
        return path;
    }
}

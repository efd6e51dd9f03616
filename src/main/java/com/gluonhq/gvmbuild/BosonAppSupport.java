package com.gluonhq.gvmbuild;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BosonAppSupport {

    // the id of the app
    protected String appId;
    // where temporary build files go
    protected Path tmpDir;

    private ProvisioningProfile profile;

    /**
     * Prints the output of a started process, until it closes its output.
     */
    protected void mergeProcessOutput(InputStream is) {
        new BufferedReader(new InputStreamReader(is)).lines().forEach(System.out::println);
    }

    /**
     * Writes the entitlements plist for the app, with the application identifier of the provisioning
     * profile that matches it.
     * @return its path
     */
    protected Path getOrCreateEntitlementsPList(boolean getTaskAllow, String bundleId) throws IOException {
        profile = ProvisioningProfile.find(bundleId);
        if (profile == null) {
            throw new IOException("No provisioning profile found for " + bundleId);
        }
        Path entitlements = tmpDir.resolve("Entitlements.plist");
        NSDictionary dict = new NSDictionary();
        dict.put("application-identifier", profile.getAppIdPrefix() + "." + bundleId);
        dict.put("get-task-allow", getTaskAllow);
        PropertyListParser.saveAsXML(dict, entitlements.toFile());
        return entitlements;
    }

    /**
     * Embeds the provisioning profile found for the entitlements, and signs the app with the first
     * valid code signing identity.
     */
    protected void codesignApp(Path entitlements, Path appDir) throws IOException {
        String identities = new ProcessArgs("security", "find-identity", "-v", "-p", "codesigning").run();
        Matcher m = Pattern.compile("\\d+\\) ([0-9A-F]{40}) ").matcher(identities);
        if (!m.find()) {
            throw new IOException("No valid code signing identity found");
        }
        FileOps.copyFile(profile.getPath(), appDir.resolve("embedded.mobileprovision"));
        LoggingSupport.logDebug(new ProcessArgs("codesign", "--force", "--sign", m.group(1),
                "--entitlements", entitlements.toString(), appDir.toString()).run());
    }

    /**
     * Signs the app, for a device to install it.
     */
    protected void prepareInstall(Path appDir) throws IOException {
        codesignApp(getOrCreateEntitlementsPList(true, appId), appDir);
    }
}

package com.miredor.fortigate;

import java.util.Hashtable;

/**
 * The licensed settings of this installation, read from the user certificate through
 * LicenseVerifier; they never come from a settings file.
 */
public final class FeatureConfig {

    private static final Hashtable settings = new Hashtable();

    /**
     * Reads the feature from the user certificate. It runs before the licence check, so a missing
     * or unreadable certificate leaves the feature empty and the check reports its error code.
     */
    public static void load() {
        try {
            settings.put("feature", LicenseVerifier.getCertificateField("feature"));
        } catch (Exception e) {
            settings.put("feature", "");
        }
    }

    public static String get(String name) {
        return (String) settings.get(name);
    }
}

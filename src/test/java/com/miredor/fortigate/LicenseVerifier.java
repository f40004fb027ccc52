package com.miredor.fortigate;

/**
 * Test-only stand-in for the licence check; it is never on the runtime classpath. Test classes
 * come first on the test classpath, so the program's own code runs behind the check here with
 * the feature and licensee a test sets.
 */
public final class LicenseVerifier {

    public static volatile String feature = "ENTERPRISE";
    public static volatile String licensee = "Test Licensee";

    public static void verifyCertificate() {
    }

    public static String getCertificateField(String name) {
        if (name.equals("feature")) {
            return feature;
        }
        return name.equals("licensee") ? licensee : null;
    }
}

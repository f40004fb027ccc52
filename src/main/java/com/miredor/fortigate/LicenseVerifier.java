package com.miredor.fortigate;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks the user certificate against a pinned vendor certificate and against the expected product
 * and module names, then ends the JVM with status 1 if any check failed.
 */
public final class LicenseVerifier {

        static String productName = "SA";
        static String moduleName = "FORTIGATE";
        static String vendorCertFile = "vendor.cer";
        static String userCertFile = "user.cer";
        /**
         * This is the lowercase hex MD5 of the vendor.cer file bytes, compared as a string, so it
         * must stay 32 lowercase hex digits.
         */
        static String expectedMd5 = "8e15ddae5db0bbb4835c58ac7befb7bd";

        /*
        *   Succesful operation goes through without problems.
        *   For unsuccessful operation, errorCode will be set to one
        *   of the values noted below and the program exits.
        */
        public static void verifyCertificate() {
        int errorCode = 0;
        X509Certificate userCert = null;
        X509Certificate vendorCert = null;
        byte[] certData = null;
        StringBuffer md5 = new StringBuffer();

        /* Load vendor certificate */
        try {
            FileInputStream certFile = new FileInputStream(vendorCertFile);
            try {
            certData = new byte[certFile.available()];
            certFile.read(certData);
            certFile.close();
            } catch (IOException e) {
            /* 1: failed to read vendor certificate file */
            errorCode = 1;
            }
        } catch (FileNotFoundException e) {
            /* 2: vendor certificate file does not exist */
            errorCode = 2;
        }
        // Without the vendor certificate's bytes no later check can run.
        if (certData == null) {
            exitOnError(errorCode);
        }

        /* Check the MD5 fingerprint of vendor certificate */
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] hash = messageDigest.digest(certData);
            for (int i = 0; i < hash.length; i++) {
                // Masking with 0xFF maps negative bytes to 0..255. For example, byte 0x0A gives
                // "a", which is padded below to "0a" so every byte takes two digits.
                String output = Integer.toHexString(hash[i] & 0xFF);
                if (output.length() == 1) {
                    md5.append("0");
                }
                md5.append(output);
            }
        } catch (Exception e) {
            /* 3: failed to retrieve vendor certificate md5 */
            errorCode = 3;
        }

        // The check hashes the raw file bytes, so a differently encoded copy of the same
        // certificate does not match.
        if (!expectedMd5.equals(md5.toString())) {
            /* 4: invalid vendor certificate */
            errorCode = 4;
        }

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            userCert = (X509Certificate) cf.generateCertificate(new FileInputStream(userCertFile));
            vendorCert = (X509Certificate) cf.generateCertificate(new FileInputStream(vendorCertFile));
        } catch (Exception e) {
            /* 5: failed to load user or vendor certificate */
            errorCode = 5;
        }
        if (userCert == null || vendorCert == null) {
            exitOnError(errorCode);
        }

        try {
            userCert.checkValidity();
        } catch (CertificateNotYetValidException e) {
            /* 6: user certificate is not yet valid */
            errorCode = 6;
        } catch (CertificateExpiredException e) {
            /* 7: user certificate is expired */
            errorCode = 7;
        }

        // The user certificate's signature is checked with the vendor certificate's key, so the
        // user certificate must be signed by the vendor's key.
        PublicKey key = vendorCert.getPublicKey();
        try {
            userCert.verify(key);
        } catch (CertificateException e) {
            /* 8: failed to verify user certificate */
            errorCode = 8;
        } catch (InvalidKeyException e) {
            /* 9: failed to verify user certificate */
            errorCode = 9;
        } catch (SignatureException e) {
            /* 10: failed to verify user certificate */
            errorCode = 10;
        } catch (NoSuchAlgorithmException e) {
            /* 11: failed to verify user certificate */
            errorCode = 11;
        } catch (NoSuchProviderException e) {
            /* 12: failed to verify user certificate */
            errorCode = 12;
        }
        // Each call to getCertificateField reads and parses user.cer again.
        if (getCertificateField("cn").equals("invalid")) {
            /* 13: illegal user certificate */
            errorCode = 13;
        } else {  // getCertificateField("cn").equals("valid")
            if (!getCertificateField("product").equals(productName)) {
            /* 14: product does not match */
                errorCode = 14;
            }
            if (!getCertificateField("module").equals(moduleName)) {
            /* 15: module does not match */
            errorCode = 15;
            }
        }
        // Every failing check overwrites errorCode, so the printed code is the last check that
        // failed. All checks that can run run before the exit.
        exitOnError(errorCode);
    }

    private static void exitOnError(int errorCode) {
        if (errorCode != 0) {
            System.out.println("Certificate verfication error code: " + errorCode);
            System.exit(1);
        }
    }
    
    /**
     * For "cn" this returns "valid" or "invalid". For "product", "module", "feature" and
     * "licensee" it returns that part of the CN. It returns null for any other name, when the
     * subject has no CN, or when the CN does not match.
     */
    public static String getCertificateField(String name) {
        X509Certificate userCert = null;
        
        // The CN must read product-module-feature: licensee. For example, "SA-FORTIGATE-X: Some
        // Name" gives product SA, module FORTIGATE and feature X. Since \w excludes '-', the first
        // three parts cannot contain hyphens.
        Pattern pattern = Pattern.compile("(\\w+)-(\\w+)-(\\w+):\\s+(.+)");
        Hashtable fieldInfo = new Hashtable();
        Hashtable certNameTokens = new Hashtable();
        
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            userCert = (X509Certificate) cf.generateCertificate(new FileInputStream(userCertFile));
        } catch (Exception e) {
        }
            
        // The subject is split on ',' and '=', so a value containing either character is cut
        // short. Only leading spaces of keys are removed, and a repeated key keeps its last value.
        String [] tokens = userCert.getSubjectDN().getName().split(",");
        for(int i = 0; i < tokens.length; i++) {
            String [] fields = tokens[i].split("=");
            certNameTokens.put(fields[0].replaceAll("^\\s+", ""), fields[1]);
        }
            
        if (certNameTokens.containsKey("CN")) {
            Matcher matcher = pattern.matcher((String)certNameTokens.get("CN"));
            if (matcher.matches()) {
                fieldInfo.put("cn", "valid");
                fieldInfo.put("product", matcher.group(1));
                fieldInfo.put("module", matcher.group(2));
                fieldInfo.put("feature", matcher.group(3));
                fieldInfo.put("licensee", matcher.group(4));
            } else {
                fieldInfo.put("cn", "invalid");
            }
        }
            
        if (fieldInfo.containsKey(name)) {
            return (String)fieldInfo.get(name);
        }
        return null;
    }
}

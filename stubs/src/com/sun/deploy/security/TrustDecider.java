/*
 * Stand-in for the Java Plug-in's trust decision on a signed jar: the stand-in user
 * trusts a signer whose certificates are all valid today.
 */
package com.sun.deploy.security;

import java.security.CodeSource;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

public class TrustDecider {

    public static boolean isAllPermissionGranted(CodeSource codeSource) {
        Certificate[] certificates = codeSource.getCertificates();
        if (certificates == null || certificates.length == 0)
            return false;
        try {
            for (Certificate certificate : certificates)
                ((X509Certificate) certificate).checkValidity();
        } catch (GeneralSecurityException | ClassCastException e) {
            System.out.println("TrustDecider: not trusted, " + e);
            return false;
        }
        return true;
    }
}

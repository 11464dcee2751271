/*
 * Static helpers for uids and X.509 certificates. The class initializer calls Crypto.init once,
 * before any helper is first used.
 */
package io.aldaza.security;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x500.style.IETFUtils;
import org.spongycastle.cert.jcajce.JcaX509CertificateHolder;

@SuppressWarnings("WeakerAccess")
public final class SecurityUtil {

    static {
        Crypto.init();
    }

    public static String stripHashTagIfExists(String uid) {
        // Removes only one leading '#': "#bob" gives "bob" and "##bob" gives "#bob". A null uid
        // throws NullPointerException.
        return uid.startsWith("#") ? uid.substring(1) : uid;
    }

    public static String getCommonName(X509Certificate certificate) throws CertificateEncodingException {
        // Takes the first CN of the subject. A subject without a CN leaves the array empty and
        // throws ArrayIndexOutOfBoundsException.
        return IETFUtils.valueToString(
                new JcaX509CertificateHolder(certificate).getSubject().getRDNs(BCStyle.CN)[0].getFirst().getValue());
    }

    public static X509Certificate convertPEMToCertificate(String pem) throws CertificateException, NoSuchProviderException {
        // Throws NoSuchProviderException when no provider named "SC" is registered.
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509", "SC");
        return (X509Certificate) certificateFactory.generateCertificate(
                new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
    }
}

/*
 * Turns a list of Base64 strings into X509Certificate objects, one factory parsing each entry in
 * turn; the result array keeps the input order and length, so an empty list yields an empty array.
 */
package io.aldaza.security;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import org.spongycastle.util.encoders.Base64;

public class CertificateParser {

    public static X509Certificate[] parseCertificates(List<String> certificates) throws CertificateException, NoSuchProviderException {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");

        X509Certificate[] parsedCertificates = new X509Certificate[certificates.size()];

        for(int i = 0; i< certificates.size(); i++) {
            try (ByteArrayInputStream inputStream = new ByteArrayInputStream(Base64.decode(certificates.get(i)))) {
                parsedCertificates[i] = (X509Certificate) certificateFactory.generateCertificate(inputStream);
            } catch (IOException | CertificateException e) {
                // Any decoding or parsing failure stops the whole batch and is wrapped, so callers
                // see a single CertificateException with the original as its cause.
                throw new CertificateException(e);
            }
        }
        return parsedCertificates;
    }
}

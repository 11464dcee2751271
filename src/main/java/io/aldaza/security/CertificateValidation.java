/*
 * Verifies that each certificate in the chain is signed by the next one's key, has the trust
 * manager check the chain as a client chain, and returns the first certificate.
 */
package io.aldaza.security;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.X509TrustManager;

@SuppressWarnings("WeakerAccess")
public class CertificateValidation {

    public static X509Certificate validate(X509TrustManager trustManager, X509Certificate[] certs) throws CertificateException {

        List<? extends X509Certificate> certList = Arrays.asList(certs);

        // With three certificates, i takes 0 and 1, so index 0 is checked against index 1's key
        // and index 1 against index 2's. The last certificate's own signature is not checked here.
        for (int i = 0; i + 1 < certList.size(); i++) {
            try {
                certList.get(i).verify(certList.get(i + 1).getPublicKey());
            } catch (Exception e) {
                throw new CertificateException();
            }
        }

        trustManager.checkClientTrusted(certs, "ECDSA");

        return certList.get(0);
    }
}

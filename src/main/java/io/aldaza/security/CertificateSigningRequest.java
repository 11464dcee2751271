/*
 * Creates a fresh elliptic-curve key pair and a PKCS#10 certificate signing request for it, signed
 * by the pair's private key and rendered as PEM text. The constructor does all the work once.
 * Afterwards the object only hands out the keys, the uid and, through toString, the PEM string, so
 * the private key stays with the request it belongs to.
 */
package io.aldaza.security;

import java.io.IOException;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.security.auth.x500.X500Principal;

import org.spongycastle.openssl.jcajce.JcaPEMWriter;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

@SuppressWarnings("WeakerAccess")
public class CertificateSigningRequest {

    private static final String SIGN_ALG = "SHA256withECDSA";

    private static final String CSR_FIELDS = "";

    private KeyPair keyPair;

    private String uid;

    private String pemRepresentation;

    public CertificateSigningRequest(String uid) throws GeneralSecurityException {
        keyPair = KeyAgreement.getKeyPair();
        this.uid = SecurityUtil.stripHashTagIfExists(uid);
        // createCSR strips the hash tag itself, so passing the raw uid here gives the same subject
        // as the stored one.
        pemRepresentation = createCSR(keyPair, uid);
    }

    private static String createCSR(KeyPair keyPair, String uid) {
          try {

            // The stripped uid becomes the CN value of the subject. X500Principal throws
            // IllegalArgumentException if the result is not a valid distinguished name.
            String fieldsAndValues = "CN=" + SecurityUtil.stripHashTagIfExists(uid) + CSR_FIELDS;

            ContentSigner signGen = new JcaContentSignerBuilder(SIGN_ALG).setProvider("SC").build(keyPair.getPrivate());

            PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(new X500Principal(fieldsAndValues), keyPair.getPublic());
            return toPEM(builder.build(signGen));
        } catch (OperatorCreationException|IOException e) {
            // Checked builder and encoding failures become an unchecked SecurityException carrying
            // only a fixed message.
            throw new SecurityException("Couldn't create CSR.");
        }
    }

    private static String toPEM(PKCS10CertificationRequest csr) throws IOException {
        StringWriter output = new StringWriter();
        JcaPEMWriter pemWriter = new JcaPEMWriter(output);
        pemWriter.writeObject(csr);
        // Closing flushes the buffered PEM writer into the StringWriter; reading the buffer before
        // this could return incomplete text.
        pemWriter.close();
        return output.getBuffer().toString();
    }

    public PrivateKey getPrivateKey() {
        return keyPair.getPrivate();
    }

    public PublicKey getPublicKey() {
        return keyPair.getPublic();
    }

    public String getUID() {
        return uid;
    }

    @Override
    public String toString() {
        return pemRepresentation;
    }
}

/*
 * Unit-tests the security primitives without any server. The cases are symmetric encryption with
 * its tamper check, password key derivation and its salt length, symmetry of key agreement, ECDSA
 * signing, certificate signing requests, certificate parsing, and chain validation through a trust
 * manager. Certificates are built in memory with the SC provider's builders, either self-signed by
 * selfSigned or issued by a trusted CA certificate.
 */
package io.aldaza.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.util.Date;
import java.util.List;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.BasicConstraints;
import org.spongycastle.asn1.x509.Extension;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.crypto.CryptoException;
import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.openssl.PEMParser;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.util.encoders.Base64;

class SecurityTest {

    /**
     * Makes a one-minute certificate with serial one whose subject and issuer are both CN=cn,
     * signed by its own EC key pair from KeyAgreement.
     */
    static X509Certificate selfSigned(String cn) throws Exception {
        KeyPair keyPair = KeyAgreement.getKeyPair();
        X500Name name = new X500Name("CN=" + cn);
        Date now = new Date();
        return new JcaX509CertificateConverter().setProvider("SC").getCertificate(
                new JcaX509v3CertificateBuilder(name, BigInteger.ONE, now, new Date(now.getTime() + 60000), name, keyPair.getPublic())
                        .build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider("SC").build(keyPair.getPrivate())));
    }

    @Test
    void encryptionRoundTripsAndRefusesAChangedByte() throws Exception {
        byte[] key = Crypto.generateKey();
        byte[] data = "secret".getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = Crypto.encrypt(key, data);

        assertArrayEquals(data, Crypto.decrypt(key, encrypted));
        // Flipping the lowest bit of the last ciphertext byte must make decrypt throw
        // InvalidCipherTextException rather than return altered data.
        encrypted[encrypted.length - 1] ^= 1;
        assertThrows(InvalidCipherTextException.class, () -> Crypto.decrypt(key, encrypted));
    }

    @Test
    void passwordKeysNeedA256ByteSalt() throws Exception {
        // A 256-byte salt gives a 32-byte key, while a 255-byte salt makes generateKeyFromPassword
        // throw CryptoException.
        assertEquals(32, Crypto.generateKeyFromPassword(new byte[256], "password").length);
        assertThrows(CryptoException.class, () -> Crypto.generateKeyFromPassword(new byte[255], "password"));
    }

    @Test
    void keyAgreementGivesBothSidesTheSameKey() throws Exception {
        KeyPair alice = KeyAgreement.getKeyPair();
        KeyPair bob = KeyAgreement.getKeyPair();

        // Both sides pass keys in encoded form, own private key with the other's public key, and
        // the two results must be equal byte for byte.
        assertArrayEquals(
                KeyAgreement.doKeyAgreement(bob.getPublic().getEncoded(), alice.getPrivate().getEncoded()),
                KeyAgreement.doKeyAgreement(alice.getPublic().getEncoded(), bob.getPrivate().getEncoded()));
    }

    @Test
    void signaturesVerifyOnlyForTheSignedData() throws Exception {
        KeyPair keyPair = KeyAgreement.getKeyPair();
        // Signs the bytes 1, 2 and expects the same signature to fail once the second byte becomes
        // 3.
        byte[] signature = SignUtil.signData(new byte[] {1, 2}, (ECPrivateKey) keyPair.getPrivate());

        assertTrue(SignUtil.verifySignature(new byte[] {1, 2}, signature, (ECPublicKey) keyPair.getPublic()));
        assertFalse(SignUtil.verifySignature(new byte[] {1, 3}, signature, (ECPublicKey) keyPair.getPublic()));
    }

    @Test
    void signingRequestCarriesTheUidWithoutHashTag() throws Exception {
        // The uid "#alice" gives UID "alice" and subject CN=alice, so the leading hash sign is
        // dropped, and toString must yield PEM text that PEMParser reads back as a PKCS#10
        // request.
        CertificateSigningRequest csr = new CertificateSigningRequest("#alice");
        PKCS10CertificationRequest request = (PKCS10CertificationRequest) new PEMParser(new StringReader(csr.toString())).readObject();

        assertEquals("alice", csr.getUID());
        assertEquals(new X500Name("CN=alice"), request.getSubject());
        // The request must be signed by the key held in its own SubjectPublicKeyInfo.
        assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider("SC").build(request.getSubjectPublicKeyInfo())));
    }

    @Test
    void certificatesParseFromBase64AndAChainMustVerify() throws Exception {
        X509Certificate alice = selfSigned("alice");
        X509Certificate other = selfSigned("other");

        // parseCertificates takes Base64 DER strings and must return an equal certificate whose
        // common name reads back as "alice".
        X509Certificate[] parsed = CertificateParser.parseCertificates(List.of(Base64.toBase64String(alice.getEncoded())));
        assertEquals(alice, parsed[0]);
        assertEquals("alice", SecurityUtil.getCommonName(parsed[0]));

        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the JDK's default trust anchors, which contain
        // neither self-signed test certificate.
        factory.init((java.security.KeyStore) null);
        X509TrustManager trustManager = (X509TrustManager) factory.getTrustManagers()[0];
        // Two unrelated self-signed certificates form no chain, so validate must throw
        // CertificateException.
        assertThrows(CertificateException.class, () -> CertificateValidation.validate(trustManager, new X509Certificate[] {alice, other}));
    }

    @Test
    void aLeafFirstChainIsCheckedFromItsLeafUpToTheTrustedIssuer() throws Exception {
        // kdc is a CA certificate (basicConstraints true) and signs the leaf, whose validity ended
        // a minute ago, so the chain fails at the leaf even though its issuer is trusted.
        KeyPair kdcKeys = KeyPairGenerator.getInstance("EC").generateKeyPair();
        X500Name kdcName = new X500Name("CN=kdc");
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withECDSA").setProvider("SC").build(kdcKeys.getPrivate());
        long now = System.currentTimeMillis();
        X509Certificate kdc = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(kdcName, BigInteger.ONE, new Date(now), new Date(now + 60000), kdcName, kdcKeys.getPublic())
                        .addExtension(Extension.basicConstraints, true, new BasicConstraints(true)).build(signer));
        X509Certificate expired = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(kdcName, BigInteger.TWO,
                new Date(now - 120000), new Date(now - 60000), new X500Name("CN=alice"), KeyAgreement.getKeyPair().getPublic()).build(signer));
        // A trust store whose only entry is kdc, so any trust in the chain comes from that one
        // certificate.
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null, null);
        trustStore.setCertificateEntry("kdc", kdc);
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trustStore);

        assertThrows(CertificateException.class,
                () -> CertificateValidation.validate((X509TrustManager) factory.getTrustManagers()[0], new X509Certificate[] {expired, kdc}));
    }
}

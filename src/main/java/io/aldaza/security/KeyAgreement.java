/*
 * Generates secp256k1 key pairs and derives an ECDH shared secret from one side's encoded private
 * key and the other side's encoded public key. All of it goes through the SC provider, which the
 * static block makes sure is registered.
 */
package io.aldaza.security;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.spongycastle.jce.ECNamedCurveTable;

@SuppressWarnings("WeakerAccess")
public final class KeyAgreement {

    static {
        Crypto.init();
    }

    public static byte[] doKeyAgreement(byte[] encPublicKey, byte[] encPrivateKey) throws GeneralSecurityException {
        KeyFactory keyFactory = KeyFactory.getInstance("EC", "SC");
        javax.crypto.KeyAgreement keyAgreement = javax.crypto.KeyAgreement.getInstance("ECDH", "SC");
        // The private key (PKCS#8 bytes) must start the agreement before the peer's public key
        // (X.509 bytes) is applied as the single, last phase.
        keyAgreement.init(keyFactory.generatePrivate(new PKCS8EncodedKeySpec(encPrivateKey)));
        keyAgreement.doPhase(keyFactory.generatePublic(new X509EncodedKeySpec(encPublicKey)), true);
        return keyAgreement.generateSecret("AES256").getEncoded();
    }

    public static KeyPair getKeyPair() throws GeneralSecurityException {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC", "SC");
        keyPairGenerator.initialize(ECNamedCurveTable.getParameterSpec("secp256k1"), new SecureRandom());
        return keyPairGenerator.generateKeyPair();
    }
}

/*
 * Signs and verifies byte arrays with ECDSA over SHA-256, using the provider registered by the
 * static block. A signature made by signData with a private key checks true in verifySignature
 * with the matching public key and the same data.
 */
package io.aldaza.security;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

import org.spongycastle.crypto.CryptoException;
import org.spongycastle.operator.OperatorCreationException;

@SuppressWarnings("WeakerAccess")
public class SignUtil {

    static {
        Crypto.init();
    }

    public static boolean verifySignature(byte[] data, byte[] signature, ECPublicKey publicSigningKey) throws
            NoSuchProviderException, NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        Signature ecdsaVerify = Signature.getInstance("SHA256withECDSA", "SC");
        ecdsaVerify.initVerify(publicSigningKey);
        ecdsaVerify.update(data);
        // Returns false for a well-formed signature that does not match; a malformed signature
        // encoding can instead throw SignatureException.
        return ecdsaVerify.verify(signature);
    }

    public static byte[] signData(byte[] data, ECPrivateKey privateKey) throws CryptoException, OperatorCreationException, NoSuchProviderException, NoSuchAlgorithmException, InvalidKeyException, SignatureException {
            Signature ecdsaSign = Signature.getInstance("SHA256withECDSA", "SC");
            ecdsaSign.initSign(privateKey);
            ecdsaSign.update(data);
            return ecdsaSign.sign();
    }
}

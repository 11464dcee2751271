/*
 * Provides AES-GCM encryption with random 32-byte nonces, random key and nonce generation, a
 * salted SHA-256 password hash for keys, and loading of an EC key pair stored in encrypted form.
 * The shorter encrypt and decrypt overloads fill in the default 128-bit tag and no associated
 * data, then delegate to the five-argument versions. The two-argument pair also puts the nonce in
 * front of the ciphertext and splits it off again. The static initializer registers the crypto
 * provider before any method runs.
 */
package io.aldaza.security;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.spongycastle.crypto.CryptoException;
import org.spongycastle.crypto.InvalidCipherTextException;
import org.spongycastle.crypto.engines.AESFastEngine;
import org.spongycastle.crypto.modes.GCMBlockCipher;
import org.spongycastle.crypto.params.AEADParameters;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.jce.provider.BouncyCastleProvider;

@SuppressWarnings("WeakerAccess")

public final class Crypto {

    static {
        init();
    }

    public static void init() {
        // The provider is added only when none named SC is registered, so the repeated calls from
        // several classes' static blocks don't add it twice.
        if (Security.getProvider("SC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private static final int NONCE_LENGTH = 32;
    private static final int KEY_LENGTH = 32;
    /**
     * Tag length is given in bits, so GCM appends 16 bytes of authentication tag to each
     * ciphertext.
     */
    private static final int TAG_LENGTH = 128;

    public static byte[] generateNonce() {
        return generateRandom(NONCE_LENGTH);
    }

    public static byte[] generateKey() {
        return generateRandom(KEY_LENGTH);
    }

    public static byte[] generateRandom(int length) {
        SecureRandom rand = new SecureRandom();
        byte[] key = new byte[length];
        rand.nextBytes(key);
        return key;
    }

    public static byte[] encrypt(byte[] key, byte[] data) throws InvalidCipherTextException {
        // Each call draws a fresh random nonce, which is not secret and travels in the output. For
        // example, 10 bytes of data give 26 bytes of ciphertext and tag, returned as 58 bytes with
        // the nonce.
        byte[] nonce = generateNonce();
        byte[] cipherText = encrypt(key, data, nonce);
        return concat(nonce, cipherText);
    }

    public static byte[] encrypt(byte[] key, byte[] data, byte[] nonce) throws InvalidCipherTextException {
        return encrypt(key, data, nonce, TAG_LENGTH);
    }

    public static byte[] encrypt(byte[] key, byte[] data, byte[] nonce, int macSize) throws InvalidCipherTextException {
        return encrypt(key, data, nonce, macSize, null);
    }

    public static byte[] encrypt(byte[] key, byte[] data, byte[] nonce, int macSize, byte[] aad) throws InvalidCipherTextException {
        GCMBlockCipher encryptCipher = new GCMBlockCipher(new AESFastEngine());

        encryptCipher.init(true, new AEADParameters(new KeyParameter(key), macSize, nonce));

        // The buffer is sized for the data plus the tag, since doFinal writes the remaining bytes
        // and the tag after what processBytes wrote.
        byte[] cipherText = new byte[encryptCipher.getOutputSize(data.length)];

        // Associated data is authenticated but not encrypted. Decryption must be given the same
        // bytes, or doFinal rejects the tag.
        if (null != aad) {
            encryptCipher.processAADBytes(aad, 0, aad.length);
        }

        int cipherLength = encryptCipher.processBytes(data, 0, data.length, cipherText, 0);
        encryptCipher.doFinal(cipherText, cipherLength);

        return cipherText;
    }

    public static byte[] decrypt(byte[] key, byte[] nonceAndCipherText) throws InvalidCipherTextException {
        // Expects the layout from encrypt(key, data): the first 32 bytes are the nonce and the
        // rest is ciphertext with tag. Input shorter than 32 bytes makes the array size negative
        // and throws.
        byte[] nonce = new byte[Crypto.NONCE_LENGTH];
        byte[] cipherText = new byte[nonceAndCipherText.length - nonce.length];

        System.arraycopy(nonceAndCipherText, 0, nonce, 0, NONCE_LENGTH);
        System.arraycopy(nonceAndCipherText, nonce.length, cipherText, 0, nonceAndCipherText.length - nonce.length);
        return decrypt(key, cipherText, nonce);
    }

    public static byte[] decrypt(byte[] key, byte[] cipherText, byte[] nonce) throws InvalidCipherTextException {
        return decrypt(key, cipherText, nonce, TAG_LENGTH);
    }

    public static byte[] decrypt(byte[] key, byte[] cipherText, byte[] nonce, int macSize) throws InvalidCipherTextException {
        return decrypt(key, cipherText, nonce, macSize, null);
    }

    public static byte[] decrypt(byte[] key, byte[] cipherText, byte[] nonce, int macSize, byte[] aad) throws
            InvalidCipherTextException {
        GCMBlockCipher decryptCipher = new GCMBlockCipher(new AESFastEngine());

        decryptCipher.init(false, new AEADParameters(new KeyParameter(key), macSize, nonce));

        if (null != aad) {
            decryptCipher.processAADBytes(aad, 0, aad.length);
        }

        // When decrypting, the output size leaves out the tag, so 26 bytes in give a 10-byte
        // buffer.
        byte[] data = new byte[decryptCipher.getOutputSize(cipherText.length)];

        int cipherLength = decryptCipher.processBytes(cipherText, 0, cipherText.length, data, 0);
        // doFinal checks the tag and throws InvalidCipherTextException when the key, nonce,
        // associated data or ciphertext don't match.
        decryptCipher.doFinal(data, cipherLength);

        return data;
    }

    public static byte[] generateKeyFromPassword(byte[] salt, String cryptoKeyPassword) throws IOException,
            CryptoException {

        // The salt must be exactly 256 bytes. The key is SHA-256 over the UTF-8 password followed
        // by the salt, which gives 32 bytes, the same as KEY_LENGTH.
        if (salt.length != 256) {
            throw new CryptoException("Salt length should be 256");
        }

        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA256");
            sha256.update(cryptoKeyPassword.getBytes("UTF-8"));
            sha256.update(salt);
            return sha256.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new SecurityException("Can not generate secret key from password: " + e.getMessage());
        }
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] ab = new byte[first.length + second.length];
        System.arraycopy(first, 0, ab, 0, first.length);
        System.arraycopy(second, 0, ab, first.length, second.length);
        return ab;
    }

    public static KeyPair keyPairFromEncryptedBytes(byte[] privateEncrypted, byte[] publicEncrypted, byte[] key) throws
            InvalidKeySpecException, InvalidCipherTextException, NoSuchProviderException {

        // Both blobs must be in the nonce-prefixed format from encrypt(key, data). The private
        // blob holds PKCS#8 bytes and the public blob X.509 SubjectPublicKeyInfo bytes.
        byte[] rawPrivateKey = decrypt(key, privateEncrypted);
        byte[] rawPublicKey = decrypt(key, publicEncrypted);

        try {
            KeyFactory keyFactory = KeyFactory.getInstance("EC", "SC");

            PrivateKey privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(rawPrivateKey));
            PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(rawPublicKey));

            return new KeyPair(publicKey, privateKey);

        } catch (NoSuchAlgorithmException e) {
            throw new InvalidKeySpecException("Can not construct private key from read data: " + e.getMessage());
        }
    }
}

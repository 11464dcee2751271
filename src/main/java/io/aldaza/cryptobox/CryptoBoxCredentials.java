/*
 * Holds one user's credentials: a uid, a key pair used for key agreement, an EC signing key with
 * its certificate chain, a trust manager, and the storage they came from. At construction it signs
 * the encoded public key of the key pair with the signing key. load rebuilds an instance from
 * storage in three steps (key pair, keystore entry, trust store) and turns each failure into a
 * CryptoBoxCredentialsException naming the step. save writes the signing entry into a new BKS
 * keystore and then stores the key pair, using the same alias and password that load reads back.
 */
package io.aldaza.cryptobox;

import io.aldaza.security.SignUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.interfaces.ECPrivateKey;
import java.util.Arrays;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.spongycastle.crypto.CryptoException;
import org.spongycastle.operator.OperatorCreationException;

public final class CryptoBoxCredentials {
    private final String uid;
    private final KeyPair cryptoKeyPair;
    private final ECPrivateKey privateSigningKey;
    private final Certificate[] certificateChain;
    /**
     * Computed once in the constructor from the key pair's encoded public key.
     */
    private final byte[] cryptoPublicKeySignature;
    private final X509TrustManager trustManager;
    private final CryptoBoxStorage storage;

    /**
     * All fields are assigned before signing; if signing fails the constructor throws, so no
     * instance without a signature is ever returned.
     */
    public CryptoBoxCredentials(String uid,
                                KeyPair cryptoKeyPair,
                                ECPrivateKey privateSigningKey,
                                Certificate[] certificateChain,
                                X509TrustManager trustManager,
                                CryptoBoxStorage storage) throws CryptoBoxCredentialsException {
        this.uid = uid;

        this.cryptoKeyPair     = cryptoKeyPair;
        this.privateSigningKey = privateSigningKey;

        this.certificateChain = certificateChain;

        this.trustManager = trustManager;
        this.storage = storage;
        try {
            this.cryptoPublicKeySignature = SignUtil.signData(cryptoKeyPair.getPublic().getEncoded(), privateSigningKey);
        } catch (CryptoException |
                 NoSuchAlgorithmException |
                 InvalidKeyException |
                 SignatureException |
                 OperatorCreationException |
                 NoSuchProviderException e) {
            throw new CryptoBoxCredentialsException("Could not sign crypto public key. (%s)", e.getMessage());
        }
    }

    /**
     * Each step wraps its own failure with a step-specific message, so a failing key pair load
     * stops before the keystore or trust store is touched.
     */
    public static CryptoBoxCredentials load(String uid,
                                            String password,
                                            PropertyStore propertyStore,
                                            CryptoBoxStorage storage) throws CryptoBoxCredentialsException {
        KeyPair cryptoKeyPair;

        // Load key pair
        try {
            cryptoKeyPair = storage.loadKeys(uid, password);
        } catch (CryptoBoxStorage.StorageException e) {
            throw new CryptoBoxCredentialsException("Could not load key pair. (%s)", e.getMessage());
        }

        // Load signing key
        ECPrivateKey privateSigningKey;
        Certificate[] certificateChain;
        try {
            KeyStore keyStore = storage.loadKeyStore(uid, password);
            // The signing key entry is protected by the same password as the keystore and is read
            // under SIGNING_KEY_ALIAS, the same alias save writes to.
            privateSigningKey = (ECPrivateKey) keyStore.getKey(propertyStore.SIGNING_KEY_ALIAS, password.toCharArray());
            certificateChain  = keyStore.getCertificateChain(propertyStore.SIGNING_KEY_ALIAS);
        } catch (GeneralSecurityException | CryptoBoxStorage.StorageException e) {
            throw new CryptoBoxCredentialsException("Could not load key store. (%s)", e.getMessage());
        }

        // Load trust store
        X509TrustManager trustManager;
        try {
            // The trust manager factory uses the platform default algorithm and is initialized
            // from the trust store in storage; the first manager it returns is used.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(storage.loadTrustStore());
            trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
        } catch (GeneralSecurityException | CryptoBoxStorage.StorageException e) {
            throw new CryptoBoxCredentialsException("Could not load trust store. (%s)", e.getMessage());
        }

        return new CryptoBoxCredentials(uid, cryptoKeyPair, privateSigningKey, certificateChain, trustManager, storage);
    }

    public void save(String password, PropertyStore propertyStore) throws CryptoBoxCredentialsException {
        try {
            // A BKS keystore from the SpongyCastle provider; load(null, null) initializes it
            // empty, which KeyStore requires before an entry can be set.
            KeyStore keyStore = KeyStore.getInstance("BKS", "SC");
            keyStore.load(null,null);
            keyStore.setKeyEntry(propertyStore.SIGNING_KEY_ALIAS, privateSigningKey, password.toCharArray(), certificateChain);
            // The keystore is written before the key pair, so a failure saving the keystore leaves
            // the key pair unstored.
            storage.saveKeyStore(keyStore, uid, password);
            storage.storeKeys(cryptoKeyPair, uid, password);
        } catch (GeneralSecurityException | IOException | CryptoBoxStorage.StorageException e) {
            throw new CryptoBoxCredentialsException(e);
        }
    }

    public String getUID() {
        return uid;
    }

    public ECPrivateKey getPrivateSigningKey() {
        return privateSigningKey;
    }

    public byte[] getCryptoPublicKey() { return cryptoKeyPair.getPublic().getEncoded(); }

    /**
     * Returns the encoded private key, which CryptoBox passes to key agreement and to DecryptBox.
     */
    public byte[] getCryptoPrivateKey() { return cryptoKeyPair.getPrivate().getEncoded(); }

    public byte[] getCryptoPublicKeySignature(){
        // Returns a copy, so changes to the returned array leave the stored signature unchanged.
        return Arrays.copyOf(cryptoPublicKeySignature, cryptoPublicKeySignature.length);
    }

    public Certificate[] getCertificateChain() {
        // Returns the held array itself, not a copy as the signature getter does.
        return certificateChain;
    }

    public X509TrustManager getTrustManager() { return trustManager; }
}

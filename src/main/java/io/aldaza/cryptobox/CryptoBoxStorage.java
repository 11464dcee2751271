/*
 * Storage contract for a user's keystore, password-protected key pair and the shared trust store,
 * looked up by uid. Implementations report failures through the nested StorageException.
 */
package io.aldaza.cryptobox;

import java.security.KeyPair;
import java.security.KeyStore;

public interface CryptoBoxStorage {

    KeyStore loadKeyStore(String uid, String password) throws StorageException;

    KeyStore saveKeyStore(KeyStore keyStore, String uid, String password) throws StorageException;

    // Crypto
    KeyPair loadKeys(String uid, String password) throws StorageException;

    void storeKeys(KeyPair keyPair, String uid, String password) throws StorageException;

    // Trust store
    KeyStore loadTrustStore() throws StorageException;

    class StorageException extends Exception {
        public StorageException(String s) {
            super(s);
        }
    }
}

/*
 * Keeps a user's key material on the file system for the CryptoBoxStorage contract. Keystores are
 * read and written as BKS files named after the uid. A key pair is kept as two separate files,
 * each encrypted with a key derived from the password and a per-uid salt file. Paths come from the
 * PropertyStore passed in; getKeyPath and getKeyStorePath build canonical file names, and the
 * extension constants are appended to them. The salt is created on first use and reused
 * afterwards, so storeKeys and loadKeys must see the same salt file for the derived key to match.
 * Checked failures are rethrown as StorageException.
 */
package io.aldaza.cryptobox;

import io.aldaza.security.Crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.SecureRandom;

import org.lukhnos.nnio.file.Files;
import org.lukhnos.nnio.file.Paths;

public class CryptoBoxFileStorage implements CryptoBoxStorage {
    static {
        // Runs once when the class loads, so Crypto is set up before any method here uses it or
        // asks for the "SC" provider.
        Crypto.init();
    }

    /**
     * Appended directly to the ".key" path with no dot, so uid u1 gives u1.keypriv, u1.keypub and
     * u1.keysalt.
     */
    private static final String PRIVATE_KEY_EXTENSION = "priv";
    private static final String PUBLIC_KEY_EXTENSION = "pub";
    private static final String SALT_EXTENSION = "salt";

    private final PropertyStore propertyStore;

    public CryptoBoxFileStorage(PropertyStore propertyStore){
        this.propertyStore = propertyStore;
    }

    @Override
    public KeyStore loadTrustStore() throws StorageException {
        try{
            String path = propertyStore.TRUST_STORE;
            String password = propertyStore.TRUST_STORE_PASSWORD;
            try (InputStream inputStream = new FileInputStream(path)) {
                // The trust store is read as BKS from the "SC" provider. A missing file or a wrong
                // password surfaces as a StorageException that carries only the cause's message.
                KeyStore keyStore = KeyStore.getInstance("BKS", "SC");
                keyStore.load(inputStream, password.toCharArray());
                return keyStore;
            }
        } catch (IOException | GeneralSecurityException e) {
            throw new StorageException(e.getMessage());
        }
    }

    @Override
    public KeyStore loadKeyStore(String uid, String password) throws StorageException {
        String path = null;
        try {
            path = getKeyStorePath(uid, propertyStore);
            try (InputStream inputStream = new FileInputStream(path)) {
                KeyStore keyStore = KeyStore.getInstance("BKS", "SC");
                keyStore.load(inputStream, password.toCharArray());
                return keyStore;
            }
        } catch (Exception e) {
            throw new StorageException(e.getMessage());
        }
    }

    @Override
    public KeyStore saveKeyStore(KeyStore keyStore, String uid, String password) throws StorageException {
        String path = null;
        try {
            path = getKeyStorePath(uid, propertyStore);
            File file = new File(path);
            // Parent directories are created on the first save. createNewFile does nothing when
            // the file already exists, and the stream then truncates it.
            if(file.getParentFile() != null && !file.getParentFile().exists()){
                file.getParentFile().mkdirs();
            }
            file.createNewFile();
            try (OutputStream outputStream = new FileOutputStream(file)) {
                keyStore.store(outputStream, password.toCharArray());
                return keyStore;
            }
        } catch (Exception e) {
            throw new StorageException(e.getMessage());
        }
    }

    @Override
    public KeyPair loadKeys(String uid, String password) throws StorageException {
        KeyPair keyPair;
        try {
            String cryptoKeyPath                    = getKeyPath(uid, propertyStore);

            byte[] privateEncrypted = load(cryptoKeyPath + PRIVATE_KEY_EXTENSION);
            byte[] publicEncrypted  = load(cryptoKeyPath + PUBLIC_KEY_EXTENSION);

            // Salt and password must be the ones storeKeys used, otherwise the derived PBE key
            // differs from the one that encrypted these bytes.
            byte[] salt   = getSalt(cryptoKeyPath);
            byte[] PBEKey = Crypto.generateKeyFromPassword(salt, password);

            keyPair = Crypto.keyPairFromEncryptedBytes(
                            privateEncrypted,
                            publicEncrypted,
                            PBEKey);

        } catch (Exception e) {
            throw new StorageException(e.getMessage());
        }

        return keyPair;
    }

    @Override
    public void storeKeys(KeyPair keyPair, String uid, String password) throws StorageException {
        try {
            String cryptoKeyPath = getKeyPath(uid, propertyStore);
            // Each half is encrypted separately and getSalt is called twice. The second call reads
            // the salt file that the first call may have just created, so both halves use the same
            // key.
            createFile(cryptoKeyPath + PRIVATE_KEY_EXTENSION);
            try (FileOutputStream fos = new FileOutputStream(cryptoKeyPath + PRIVATE_KEY_EXTENSION)) {
                fos.write(
                        Crypto.encrypt(Crypto.generateKeyFromPassword(getSalt(cryptoKeyPath), password),
                                keyPair.getPrivate().getEncoded()));
            }

            createFile(cryptoKeyPath + PUBLIC_KEY_EXTENSION);
            try (FileOutputStream fos = new FileOutputStream(cryptoKeyPath + PUBLIC_KEY_EXTENSION)) {
                fos.write(
                        Crypto.encrypt(Crypto.generateKeyFromPassword(getSalt(cryptoKeyPath), password),
                                keyPair.getPublic().getEncoded()));
            }
        } catch (Exception e) {
            throw new StorageException(e.getMessage());
        }
    }

    // Utility

    private static String getKeyStorePath(String uid, PropertyStore propertyStore) throws IOException {
        // Canonical path of KDI_KEY_STORES_PATH/uid.jks.
        return new File(propertyStore.KDI_KEY_STORES_PATH, uid + ".jks").getCanonicalPath();
    }

    private static String getKeyPath(String uid, PropertyStore propertyStore) throws IOException {
        return new File(propertyStore.KEY_PATH, uid + ".key").getCanonicalPath();
    }

    private static byte[] getSalt(String path) throws IOException {
        // The salt is always 256 bytes. The loop keeps reading until the buffer is full, because a
        // single read may return fewer bytes.
        byte[] salt = new byte[256];

        try (FileInputStream fis = new FileInputStream(path + SALT_EXTENSION)) {

            for (int read = 0; read != salt.length; ) {
                read += fis.read(salt, read, salt.length - read);
            }

        } catch (FileNotFoundException e) {
            // No salt file yet, so a random salt is generated and written, letting later calls
            // with the same path derive the same key.
            new SecureRandom().nextBytes(salt);

            createFile(path + SALT_EXTENSION);
            try (FileOutputStream fos = new FileOutputStream(path + SALT_EXTENSION)) {
                fos.write(salt);
            }
        }

        return salt;
    }

    private static void createFile(String path) throws IOException {
        File file = new File(path);

        // Creates only the file and any missing parent directories. An existing file is left alone
        // for the caller's stream to overwrite.
        if (!file.exists()) {
            if (file.getParentFile() != null && !file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }

            file.createNewFile();
        }
    }

    private static byte[] load(String path) throws IOException {
        byte[] data;
        try (FileInputStream fis = new FileInputStream(path)) {
            // The buffer is sized from the file length and then filled with repeated reads, since
            // one read may return less than requested.
            data = new byte[(int) Files.size(Paths.get(path))];

            for (int read = 0; read != data.length; ) {
                read += fis.read(data, read, data.length - read);
            }
        }

        return data;
    }


}

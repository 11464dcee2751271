package io.aldaza.cryptobox.cache;

import io.aldaza.security.publickeylookup.PublicKeyLookupException;

import java.security.cert.X509Certificate;

/**
 * Public keys and certificates of other users, kept so that each is not looked up for every message.
 */
public interface CryptoCache {

    boolean hasPublicLongtermEncryptionKey(String uid);

    byte[] getPublicLongtermEncryptionKey(String uid);

    byte[] waitForPublicLongtermEncryptionKey(String uid) throws PublicKeyLookupException;

    X509Certificate getCertificate(String uid) throws PublicKeyLookupException;
}

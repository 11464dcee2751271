/*
 * Caches lookup responses per uid, together with the time each was fetched. An entry counts as
 * fresh until expiration milliseconds have passed. Both waitForPublicLongtermEncryptionKey and
 * getCertificate go through lookup, which refetches absent or stale entries, while
 * getPublicLongtermEncryptionKey only reads what is stored. All map access is synchronized on the
 * instance, so the two maps change together.
 */
package io.aldaza.cryptobox.cache;

import io.aldaza.security.publickeylookup.PublicKeyLookup;
import io.aldaza.security.publickeylookup.PublicKeyLookupException;
import io.aldaza.security.publickeylookup.PublicKeyLookupResponse;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the PKI server's answers for a uid during the expiration time (milliseconds).
 */
public class PublicKeyLookupCryptoCache implements CryptoCache {
    private final long expiration;
    private final PublicKeyLookup publicKeyLookup;

    private final Map<String, PublicKeyLookupResponse> responses = new HashMap<>();
    private final Map<String, Long> fetched = new HashMap<>();

    public PublicKeyLookupCryptoCache(long expiration, PublicKeyLookup publicKeyLookup) {
        this.expiration = expiration;
        this.publicKeyLookup = publicKeyLookup;
    }

    @Override
    public synchronized boolean hasPublicLongtermEncryptionKey(String uid) {
        Long time = fetched.get(uid);
        // With expiration 60000 and a fetch at time 1000, the entry is fresh through 60999 and
        // stale at 61000. A zero or negative expiration makes every entry stale.
        return time != null && System.currentTimeMillis() - time < expiration;
    }

    @Override
    public synchronized byte[] getPublicLongtermEncryptionKey(String uid) {
        PublicKeyLookupResponse response = responses.get(uid);
        // Freshness is not checked here, so an expired response's key is still returned.
        return response == null ? null : response.getECKey();
    }

    @Override
    public byte[] waitForPublicLongtermEncryptionKey(String uid) throws PublicKeyLookupException {
        return lookup(uid).getECKey();
    }

    @Override
    public X509Certificate getCertificate(String uid) throws PublicKeyLookupException {
        return lookup(uid).getCertificate();
    }

    /**
     * The lock is held across fetch, so concurrent callers wait for one lookup instead of fetching
     * twice. If fetch throws, neither map changes.
     */
    private synchronized PublicKeyLookupResponse lookup(String uid) throws PublicKeyLookupException {
        if (!hasPublicLongtermEncryptionKey(uid)) {
            responses.put(uid, publicKeyLookup.fetch(uid));
            fetched.put(uid, System.currentTimeMillis());
        }
        return responses.get(uid);
    }
}

/*
 * Wraps an Outbox messaging client so that outgoing payloads are encrypted for each recipient and
 * incoming traffic goes through a DecryptBox first. The constructor builds everything in a fixed
 * order: property store and storage, public key lookup, credentials (loaded, or registered and
 * saved), outbox, hooks, notifier, key cache, then the DecryptBox attached to the outbox. put runs
 * on a Worker and takes the recipient's public key from the cache. It derives a key from that
 * public key and this box's private key, encrypts the JSON form of the payload, and sends the
 * Base64 result. Caller inboxes are held by the notifier rather than the outbox, and sign/verify
 * use the stored signing key and the cached certificates.
 */
package io.aldaza.cryptobox;

import io.norvimex.outbox.Callback;
import io.norvimex.outbox.Filter;
import io.norvimex.outbox.Hooks;
import io.norvimex.outbox.Inbox;
import io.norvimex.outbox.Log;
import io.norvimex.outbox.Notifier;
import io.norvimex.outbox.Outbox;
import io.norvimex.outbox.OutboxAPI;
import io.norvimex.outbox.Util;
import io.norvimex.outbox.Values;
import io.aldaza.cryptobox.cache.CryptoCache;
import io.aldaza.cryptobox.cache.PublicKeyLookupCryptoCache;
import io.aldaza.security.Crypto;
import io.aldaza.security.KeyAgreement;
import io.aldaza.security.SignUtil;
import io.aldaza.security.publickeylookup.PublicKeyLookup;
import io.aldaza.security.publickeylookup.PublicKeyLookupException;
import io.aldaza.util.Worker;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.interfaces.ECPublicKey;

import org.spongycastle.crypto.CryptoException;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.util.encoders.Base64;

public class CryptoBox implements OutboxAPI {
    private final PropertyStore propertyStore;
    private final Outbox outbox;
    private final Hooks hooks;
    private final Notifier notifier;

    private final PublicKeyLookup publicKeyLookup;
    /**
     * Holds this box's uid, key-agreement key pair and signing key; every encrypt, sign and start
     * call reads from it.
     */
    private final CryptoBoxCredentials cryptoBundle;
    private final CryptoCache cache;

    private final DecryptBox decryptBox;
    private final CryptoBoxStorage storage;

    public CryptoBox(String uid, String password, String propertyStorePath, CryptoBoxStorage storage)
            throws CryptoBoxCredentialsException, PublicKeyLookupException, IOException, GeneralSecurityException {
        this(uid, password, PropertyStore.load(propertyStorePath), storage);
    }

    /**
     * Order matters: publicKeyLookup must exist before initCryptoBoxCredentials and initCache use
     * it, and cryptoBundle, notifier and cache must be set before initDecryptBox reads them.
     */
    public CryptoBox(String uid, String password, PropertyStore propertyStore, CryptoBoxStorage storage)
                        throws CryptoBoxCredentialsException, PublicKeyLookupException, IOException, GeneralSecurityException {
        this.propertyStore   = propertyStore;
        this.storage         = storage;
        this.publicKeyLookup = new PublicKeyLookup(propertyStore, storage);
        this.cryptoBundle    = initCryptoBoxCredentials(uid, password);
        this.outbox          = Outbox.newInstance();
        this.hooks           = new Hooks();
        this.notifier        = new Notifier(hooks, outbox);
        this.cache           = initCache();
        this.decryptBox      = initDecryptBox();

        // Host and port come from the property store; setOptions and setAPIKeys can override these
        // later.
        this.outbox.setOptions(Values
                .init()
                .set("host", this.propertyStore.BACKEND_IP)
                .set("port", this.propertyStore.BACKEND_PORT));

        this.outbox.setAPIKeys(
                this.propertyStore.PUBLIC_API_KEY,
                this.propertyStore.PRIVATE_API_KEY);
    }

    /**
     * Any CryptoBoxCredentialsException from load is taken to mean no stored credentials, so the
     * uid is registered through the public key lookup and the result is saved under the same
     * password, which lets the next construction load it. Failures from register or save propagate
     * to the constructor.
     */
    private CryptoBoxCredentials initCryptoBoxCredentials(String uid, String password)
            throws CryptoBoxCredentialsException, PublicKeyLookupException {
        try {
            return CryptoBoxCredentials.load(uid, password, propertyStore, storage);
        }
        catch (CryptoBoxCredentialsException e){
            CryptoBoxCredentials cryptoBoxCredentials = this.publicKeyLookup.register(uid, password);
            cryptoBoxCredentials.save(password, propertyStore);
            return cryptoBoxCredentials;
        }
    }

    private CryptoCache initCache(){
        return new PublicKeyLookupCryptoCache(propertyStore.CACHE_EXPIRATION, this.publicKeyLookup);
    }

    private DecryptBox initDecryptBox(){
        DecryptBox decryptBox = new DecryptBox(cryptoBundle.getCryptoPrivateKey(), notifier, cache);
        // DecryptBox is attached to the outbox itself, while inboxes passed to attachInbox are
        // registered on the notifier that DecryptBox was given.
        outbox.attachInbox(new DecryptBox.DecryptFilter(), decryptBox);
        return decryptBox;
    }

    @Override
    public void put(final String to, final Values payload) {
        put(to, payload, null);
    }

    @Override
    public void put(final String to, final Values payload, final Values options) {
        put(to, payload, options, null);
    }

    @Override
    public void put(final String to, final Values payload, final Values options, final Inbox inbox) {
        put(to, payload, options, inbox, null);
    }

    /**
     * Returns at once; the lookup, key agreement, encryption and send all run later on a Worker,
     * so the caller gets no exception from them. Any failure goes to cbFail when one is given, and
     * is logged otherwise.
     */
    public void put(final String to, final Values payload, final Values options, final Inbox inbox, final CryptoFailureCallback cbFail) {
        if(inbox != null) {
            throw new IllegalArgumentException("Custom inbox not available in this version.");
        }

        Worker.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    final byte[] othersPubKey;

                    // A cached key is used when present; otherwise
                    // waitForPublicLongtermEncryptionKey is called, on the worker thread rather
                    // than the caller's.
                    if (cache.hasPublicLongtermEncryptionKey(to)) {
                        othersPubKey = cache.getPublicLongtermEncryptionKey(to);
                    } else {
                        othersPubKey = cache.waitForPublicLongtermEncryptionKey(to);
                    }

                    // The symmetric key comes from the recipient's long-term public key together
                    // with this box's encoded private key.
                    byte[] key = KeyAgreement.doKeyAgreement(
                            othersPubKey,
                            cryptoBundle.getCryptoPrivateKey());

                    // The payload is serialized to JSON and UTF-8 encoded before encryption; the
                    // ciphertext is Base64 encoded so it can travel as a string value next to the
                    // VERSION tag.
                    byte[] data = Crypto.encrypt(key, Util.JSONStringify(payload).getBytes(StandardCharsets.UTF_8));
                    Values encryptedPayload = Values
                            .init()
                            .set("CIPHER_TEXT", Base64.toBase64String(data))
                            .set("VERSION", "0.2.0");

                    // The caller's options are passed to the outbox unchanged, and only the
                    // encrypted wrapper is sent.
                    outbox.put(to, encryptedPayload, options);

                } catch (Exception e) {
                    if (cbFail != null) {
                        cbFail.onFail(e);
                    } else {
                        Log.log(Log.LVL_ERROR, Log.CTX_LOCAL, "Could not encrypt message: " + e.getMessage());
                    }
                }
            }
        });
    }

    @Override
    public void attachInbox(final Inbox inbox) {
        attachInbox(null, inbox);
    }

    @Override
    public void attachInbox(final Filter filter, final Inbox inbox) {
        // A null filter is passed through as given by the one-argument overload.
        notifier.addInbox(filter, inbox);
    }

    @Override
    public void detachInbox(final Inbox inbox) {
        detachInbox(null, inbox);
    }

    @Override
    public void detachInbox(final Filter filter, final Inbox inbox) {
        // Notifier.removeInbox takes the inbox first and the filter second, the reverse of this
        // method's parameters.
        notifier.removeInbox(inbox, filter);
    }

    /**
     * Each start variant starts history first and then listens on this box's own uid; they differ
     * only in the arguments given to startHistory.
     */
    public void start() {
        outbox.startHistory("1");
        outbox.listen(cryptoBundle.getUID());
    }

    public void start(String ticket) {
        outbox.startHistory(ticket);
        outbox.listen(cryptoBundle.getUID());
    }

    public void start(String ticket, Callback save) {
        outbox.startHistory(ticket, save);
        outbox.listen(cryptoBundle.getUID());
    }

    @Override
    public void startHistory() {
        outbox.startHistory();
    }

    @Override
    public void startHistory(String ticket) {
        outbox.startHistory(ticket);
    }

    @Override
    public void startHistory(String ticket, Callback save) {
        outbox.startHistory(ticket, save);
    }

    @Override
    public void stopHistory() {
        outbox.stopHistory();
    }

    @Override
    public void fetchHistory() {
        outbox.fetchHistory();
    }

    @Override
    public void resume() {
        outbox.resume();
    }

    @Override
    public void resign() {
        outbox.resign();
    }

    @Override
    public void publish(String to, Values payload, Values options, Inbox inbox) {
        throw new RuntimeException("Not implemented.");
    }

    @Override
    public void publish(String to, Values payload, Values options) {
        throw new RuntimeException("Not implemented.");
    }

    @Override
    public void listen(String tag) {
        throw new RuntimeException("Not implemented.");
    }

    @Override
    public void listen(String ephemeral, String persistent) {
        throw new RuntimeException("Not implemented.");
    }

    @Override
    public void subscribe(String tag, String subject) {
        throw new RuntimeException("Not implemented.");
    }

    @Override
    public void subscribe(String tag, String subject, Callback callback) {
        throw new RuntimeException("Not implemented.");
    }

    @Override
    public void unsubscribe(String tag, String subject) {
        throw new RuntimeException("Not implemented.");
    }

    @Override
    public void unsubscribe(String tag, String subject, Callback callback) {
        throw new RuntimeException("Not implemented.");
    }

    @Override
    public String hashIfTag(String tag) {
        throw new RuntimeException("Not implemented.");
    }

    /**
     * Replaces the keys set from the property store in the constructor.
     */
    @Override
    public void setAPIKeys(String publicKey, String privateKey) {
        outbox.setAPIKeys(publicKey, privateKey);
    }

    @Override
    public void setOptions(Values options){
        outbox.setOptions(options);
    }

    @Override
    public Hooks hooks() {
        return hooks;
    }

    public String getUID() {
        return cryptoBundle.getUID();
    }

    /**
     * Exposes the same cache that put and verify use, so entries added through it affect both.
     */
    public CryptoCache getCryptoCache(){
        return cache;
    }

    /**
     * Decodes the Base64 input, signs the raw bytes with the private signing key, and returns the
     * signature in Base64.
     */
    public String sign(String b64Data)
            throws CryptoException, OperatorCreationException, NoSuchProviderException, NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        byte[] data      = Base64.decode(b64Data);
        byte[] signature = SignUtil.signData(data, cryptoBundle.getPrivateSigningKey());
        return Base64.toBase64String(signature);
    }

    /**
     * The public key comes from the cached certificate for uid. Provider, algorithm, key or
     * signature errors, and a key that is not an ECPublicKey, all return false, while
     * PublicKeyLookupException and CertificateException still propagate.
     */
    public boolean verify(String b64Data, String b64Signature, String uid)
            throws PublicKeyLookupException, CertificateException {
        byte[] data      = Base64.decode(b64Data);
        byte[] signature = Base64.decode(b64Signature);
        try {
            return SignUtil.verifySignature(data, signature,
                    (ECPublicKey) cache.getCertificate(uid).getPublicKey());
        } catch (NoSuchProviderException | NoSuchAlgorithmException | InvalidKeyException | SignatureException | ClassCastException e) {
            return false;
        }
    }
}

/*
 * Receives payloads that carry a CIPHER_TEXT field and turns them back into plain messages for the
 * notifier. It derives a shared key from the sender's public encryption key, which the cache waits
 * for under the "from" option, and this user's private key. It then decrypts the Base64 text,
 * parses the result as JSON and passes it on with the original options. DecryptFilter decides
 * which payloads reach call. A failure in lookup, key agreement, decoding, decryption or parsing
 * is logged at error level, and that message is dropped.
 */
package io.aldaza.cryptobox;

import io.norvimex.outbox.Filter;
import io.norvimex.outbox.Inbox;
import io.norvimex.outbox.Log;
import io.norvimex.outbox.Notifier;
import io.norvimex.outbox.Preset;
import io.norvimex.outbox.Util;
import io.norvimex.outbox.Values;
import io.aldaza.cryptobox.cache.CryptoCache;
import io.aldaza.security.Crypto;
import io.aldaza.security.KeyAgreement;

import java.nio.charset.StandardCharsets;

import org.spongycastle.util.encoders.Base64;

/**
 * Decrypts what CryptoBox.put encrypted, and hands the plain payload to the CryptoBox's own inboxes.
 */
public class DecryptBox implements Inbox {
    private final byte[] cryptoPrivateKey;
    private final Notifier notifier;
    private final CryptoCache cache;

    public DecryptBox(byte[] cryptoPrivateKey, Notifier notifier, CryptoCache cache) {
        this.cryptoPrivateKey = cryptoPrivateKey;
        this.notifier = notifier;
        this.cache = cache;
    }

    @Override
    public void call(Values payload, Values options, Preset callback) {
        try {
            byte[] othersPubKey = cache.waitForPublicLongtermEncryptionKey(options.getString("from"));
            // Each side combines its own private key with the other's public key, so the sender
            // and this call reach the same key without either sending it.
            byte[] key = KeyAgreement.doKeyAgreement(othersPubKey, cryptoPrivateKey);
            byte[] data = Crypto.decrypt(key, Base64.decode(payload.getString("CIPHER_TEXT")));

            notifier.notify(Values.init(Util.JSONParse(new String(data, StandardCharsets.UTF_8))), options);
        } catch (Exception e) {
            Log.log(Log.LVL_ERROR, Log.CTX_LOCAL, "Could not decrypt message: " + e.getMessage());
        }
    }

    public static class DecryptFilter implements Filter {
        @Override
        public boolean call(Values payload, Values options) {
            return payload.has("CIPHER_TEXT");
        }
    }
}

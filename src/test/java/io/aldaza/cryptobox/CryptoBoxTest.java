/*
 * Exercises CryptoBox end to end against the MessagingBackend and PkiServer that StandIns starts
 * once in a temporary folder. It covers four cases: the first opening registers a uid and writes
 * its key files while later openings load them, messages travel encrypted and arrive decrypted at
 * attached inboxes, a put to an unknown uid fails through its callback or the log, and signatures
 * check against both signer and data. All tests share one StandIns, whose folders keep keys
 * between tests, and each test uses its own uids.
 */
package io.aldaza.cryptobox;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.norvimex.outbox.Inbox;
import io.norvimex.outbox.Outbox;
import io.norvimex.outbox.Values;
import io.aldaza.util.Worker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongycastle.util.encoders.Base64;

class CryptoBoxTest {
    @TempDir
    static Path dir;
    static StandIns standIns;

    @BeforeAll
    static void start() throws Exception {
        standIns = new StandIns(dir);
    }

    @AfterAll
    static void stop() throws Exception {
        standIns.close();
    }

    /**
     * Reloads the settings file on each call, so every CryptoBox gets its own storage object over
     * the same folders.
     */
    private static CryptoBox open(String uid, String password) throws Exception {
        return new CryptoBox(uid, password, standIns.settingsPath, new CryptoBoxFileStorage(PropertyStore.load(standIns.settingsPath)));
    }

    /**
     * Gives up after ten seconds and returns null, so a lost message fails the following assertion
     * instead of hanging the test.
     */
    private static Values next(BlockingQueue<Values> queue) throws InterruptedException {
        return queue.poll(10, TimeUnit.SECONDS);
    }

    @Test
    void openingRegistersOnceThenLoadsTheSavedKeys() throws Exception {
        CryptoBox first = open("#opener", "password");
        assertTrue(new File(standIns.settings.KDI_KEY_STORES_PATH, "#opener.jks").exists());
        assertTrue(new File(standIns.settings.KEY_PATH, "#opener.keypriv").exists());

        CryptoBox again = open("#opener", "password");  // registering again would be refused by the PKI
        String data = Base64.toBase64String("data".getBytes());
        // The reopened instance's signature verifies under #opener, which shows that it loaded the
        // registered keys rather than making new ones.
        assertTrue(first.verify(data, again.sign(data), "#opener"));
        CryptoBoxStorage storage = new CryptoBoxFileStorage(standIns.settings);
        assertArrayEquals(CryptoBoxCredentials.load("#opener", "password", standIns.settings, storage).getCryptoPublicKey(),
                again.getCryptoCache().waitForPublicLongtermEncryptionKey("#opener"));

        // A wrong password must fail to open the saved keys; only the fact that an exception is
        // thrown is checked.
        assertThrows(Exception.class, () -> open("#opener", "wrong password"));

        // Once the private key file is gone, CryptoBoxCredentials.load throws its own exception
        // type.
        assertTrue(new File(standIns.settings.KEY_PATH, "#opener.keypriv").delete());
        assertThrows(CryptoBoxCredentialsException.class, () -> CryptoBoxCredentials.load("#opener", "password", standIns.settings, storage));
    }

    @Test
    void messagesCrossEncryptedAndArriveDecrypted() throws Exception {
        CryptoBox alice = open("#alice", "alice's password");
        CryptoBox bob = open("#bob", "bob's password");
        List<String> savepoints = new CopyOnWriteArrayList<>();
        // Starts from savepoint "1", and the callback records each savepoint string it is given in
        // args[0].
        bob.start("1", (error, args) -> savepoints.add((String) args[0]));
        alice.start();
        BlockingQueue<Values> received = new LinkedBlockingQueue<>();
        Inbox inbox = (payload, options, preset) -> received.add(payload);
        bob.attachInbox(inbox);

        Outbox wire = Outbox.newInstance();  // listens as "#bob" too, without decrypting
        wire.setAPIKeys(standIns.settings.PUBLIC_API_KEY, standIns.settings.PRIVATE_API_KEY);
        wire.setOptions(Values.init("host", standIns.settings.BACKEND_IP).set("port", standIns.settings.BACKEND_PORT));
        BlockingQueue<Values> crossed = new LinkedBlockingQueue<>();
        // Only payloads with CIPHER_TEXT enter this queue, so it shows the form in which messages
        // travel to #bob.
        wire.attachInbox((payload, options) -> payload.has("CIPHER_TEXT"), (payload, options, preset) -> crossed.add(payload));
        wire.listen("#bob");

        alice.put("#bob", Values.init("text", "hello bob"));
        assertEquals("hello bob", next(received).getString("text"));
        Values encrypted = next(crossed);
        // The wire form carries only CIPHER_TEXT and VERSION, and its text must not contain the
        // plain words.
        assertEquals(Set.of("CIPHER_TEXT", "VERSION"), encrypted.keySet());
        assertFalse(encrypted.toString().contains("hello bob"));
        assertFalse(savepoints.isEmpty());

        // The wire still sees the second message arrive, so the empty one-second poll afterwards
        // shows that the inbox was removed and that the message is not just late.
        bob.detachInbox(inbox);
        alice.put("#bob", Values.init("text", "unheard"));
        next(crossed);
        assertNull(received.poll(1, TimeUnit.SECONDS));

        CompletableFuture<Exception> failure = new CompletableFuture<>();
        alice.put("#nobody", Values.init("text", "lost"), null, null, failure::complete);
        assertEquals("unknown uid", failure.get(10, TimeUnit.SECONDS).getMessage());
        PrintStream err = System.err;
        // The put without a failure callback logs its error, so error-level logging in all
        // contexts is sent into captured for that one call.
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        Outbox.setLogLevelAndContexts(Outbox.LOG_LVL_ERROR, Outbox.LOG_CTX_ALL);
        try {
            alice.put("#nobody", Values.init("text", "lost"));  // no failure callback: the failure is logged
            // Worker runs tasks one at a time in submission order, so the latch opens only after
            // every task queued before it, including any that the put queued.
            CountDownLatch done = new CountDownLatch(1);
            Worker.submit(done::countDown);
            done.await(10, TimeUnit.SECONDS);
        } finally {
            // Resets the log level and contexts and restores System.err, even when the put throws.
            Outbox.setLogLevelAndContexts(Outbox.LOG_LVL_ERROR, 0);
            System.setErr(err);
        }
        assertTrue(captured.toString().contains("Could not encrypt message: unknown uid"));
        // A put with an empty payload and an answer inbox is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> alice.put("#bob", Values.init(), null, inbox));

        alice.resign();
        bob.resign();
        wire.resign();
    }

    @Test
    void signaturesVerifyForTheSignerAndTheDataOnly() throws Exception {
        CryptoBox signer = open("#signer", "password");
        open("#other", "password");
        String data = Base64.toBase64String("contract".getBytes());
        String signature = signer.sign(data);

        // Verification is bound to both the data and the signer's uid: the same signature fails
        // for changed data and for #other.
        assertTrue(signer.verify(data, signature, "#signer"));
        assertFalse(signer.verify(Base64.toBase64String("changed".getBytes()), signature, "#signer"));
        assertFalse(signer.verify(data, signature, "#other"));
    }
}

/*
 * Runs Outbox instances against a MessagingBackend started fresh on a free port for each test with
 * the shared test keys. Cases cover configuration checks, put and publish, filtered inboxes,
 * answers, groups, history and savepoints, discarded messages, resign and resume, hooks, tag
 * hashing and log filtering. Each outbox made by the outbox helper is recorded, so stop resigns it
 * before closing the backend. Delivery is observed through queues filled by inboxes and polled for
 * ten seconds, so a lost message shows up as null.
 */
package io.norvimex.outbox;

import static io.norvimex.outbox.UtilTest.PUBLIC;
import static io.norvimex.outbox.UtilTest.SECRET;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.MessagingBackend;

class OutboxTest {
    private MessagingBackend backend;
    private final List<Outbox> outboxes = new ArrayList<>();

    @BeforeEach
    void startBackend() throws Exception {
        // Port 0 lets the backend pick its port, which the outbox helper reads back with getPort.
        backend = new MessagingBackend("127.0.0.1", 0, PUBLIC, SECRET);
    }

    @AfterEach
    void stop() throws Exception {
        outboxes.forEach(Outbox::resign);
        backend.close();
    }

    private Outbox outbox(String tag) {
        Outbox outbox = Outbox.newInstance();
        outbox.setAPIKeys(PUBLIC, SECRET);
        outbox.setOptions(Values.init("host", "127.0.0.1").set("port", backend.getPort()));
        outboxes.add(outbox);
        // With a tag the outbox starts listening at once; null leaves it unstarted, so the caller
        // can call put early, attach inboxes or start history first.
        if (tag != null) {
            outbox.listen(tag);
        }
        return outbox;
    }

    /** Payloads carrying "text" that reach the outbox's inboxes, with their options in "options". */
    private static BlockingQueue<Values> received(Outbox outbox) {
        BlockingQueue<Values> received = new LinkedBlockingQueue<>();
        outbox.attachInbox((payload, options) -> payload.has("text"),
                (payload, options, preset) -> received.add(new Values(payload).set("options", options)));
        return received;
    }

    private static Values text(String text) {
        return Values.init("text", text);
    }

    private static Values next(BlockingQueue<Values> queue) throws InterruptedException {
        return queue.poll(10, TimeUnit.SECONDS);
    }

    private static String nextText(BlockingQueue<?> queue) throws InterruptedException {
        Values values = (Values) queue.poll(10, TimeUnit.SECONDS);
        // Null when nothing arrived within ten seconds, so the assertion that compares the text
        // fails without a NullPointerException.
        return values == null ? null : values.getString("text");
    }

    @Test
    void configurationRefusesBadKeysHostsAndPorts() {
        Outbox outbox = Outbox.newInstance();
        // An API key "short", an empty host and port 0 are each refused with a separate exception
        // type from Util.
        assertThrows(Util.BadlyFormedAPIKeyException.class, () -> outbox.setAPIKeys("short", SECRET));
        assertThrows(Util.BadlyFormedHostException.class, () -> outbox.setOptions(Values.init("host", "")));
        assertThrows(Util.BadlyFormedPortException.class, () -> outbox.setOptions(Values.init("port", 0)));
    }

    @Test
    void putAndPublishReachTheListeningTag() throws Exception {
        Outbox alice = outbox(null);
        // put before listen fails with "Outbox not started.", so listening is what starts an
        // outbox here.
        Util.OutboxException notStarted = assertThrows(Util.OutboxException.class, () -> alice.put("#bob", text("early")));
        assertEquals("Outbox not started.", notStarted.getMessage());
        alice.listen("#alice");
        BlockingQueue<Values> bob = received(outbox("#bob"));

        alice.put("#bob", text("one"));
        alice.publish("#bob", text("two"), Values.init("kind", "news"));

        Values one = next(bob);
        assertEquals("one", one.getString("text"));
        // The receiver's options carry the sender's tag as "from" and, as "origin", the value that
        // hashIfTag gives for that tag.
        assertEquals("#alice", one.getString("options.from"));
        assertEquals(alice.hashIfTag("#alice"), one.getString("options.origin"));
        Values two = next(bob);
        assertEquals("two", two.getString("text"));
        // publish adds the fields of its third argument to the receiver's options, here "kind".
        assertEquals("news", two.getString("options.kind"));
    }

    @Test
    void inboxesGetWhatTheirFilterPassesUntilDetached() throws Exception {
        Outbox alice = outbox("#alice");
        Outbox bob = outbox("#bob");
        BlockingQueue<Values> all = received(bob);
        BlockingQueue<Values> urgent = new LinkedBlockingQueue<>();
        Inbox inbox = (payload, options, preset) -> urgent.add(payload);
        bob.attachInbox((payload, options) -> payload.has("urgent"), inbox);

        alice.put("#bob", text("plain"));
        alice.put("#bob", text("urgent").set("urgent", true));
        // Waiting for the urgent message before detaching keeps the detach from overtaking its
        // delivery.
        assertEquals("urgent", nextText(urgent));
        bob.detachInbox(inbox);
        alice.put("#bob", text("urgent again").set("urgent", true));

        // The unfiltered queue gets all three messages in order, while urgent stays empty after
        // detaching even though "urgent again" passes its filter.
        assertEquals(List.of("plain", "urgent", "urgent again"), List.of(nextText(all), nextText(all), nextText(all)));
        assertTrue(urgent.isEmpty());
    }

    @Test
    void anAnswerReachesTheInboxOfTheMessage() throws Exception {
        Outbox alice = outbox("#alice");
        Outbox bob = outbox("#bob");
        // preset answers the message that reached this inbox.
        bob.attachInbox((payload, options) -> payload.has("text"),
                (payload, options, preset) -> preset.put(text("pong")));
        BlockingQueue<Values> answers = new LinkedBlockingQueue<>();
        Values options = new Values();

        // put fills the passed options with a "tik", which the answer carries back as "re"; the
        // answer reaches this inbox with "from" set to the answering tag.
        alice.put("#bob", text("ping"), options, (payload, answer, preset) -> answers.add(new Values(payload).set("options", answer)));

        Values answer = next(answers);
        assertEquals("pong", answer.getString("text"));
        assertEquals(options.getString("tik"), answer.getString("options.re"));
        assertEquals("#bob", answer.getString("options.from"));
    }

    @Test
    void groupMembersGetWhatIsPutToTheGroupUntilTheyLeave() throws Exception {
        Outbox alice = outbox("#alice");
        Outbox bob = outbox("#bob");
        BlockingQueue<Values> received = received(bob);
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        // Subscribe and unsubscribe report through this callback: a null error is queued as "ok",
        // any other error is queued as it is.
        Callback callback = (error, args) -> results.add(error == null ? "ok" : error);

        bob.subscribe("#bob", "#news", callback);
        assertEquals("ok", results.poll(10, TimeUnit.SECONDS));
        alice.put("#news", text("news"));
        assertEquals("news", nextText(received));

        bob.unsubscribe("#bob", "#news", callback);
        assertEquals("ok", results.poll(10, TimeUnit.SECONDS));
        // Had "missed" been delivered, it would be queued ahead of "direct", so receiving "direct"
        // next shows the group message did not arrive.
        alice.put("#news", text("missed"));
        alice.put("#bob", text("direct"));
        assertEquals("direct", nextText(received));

        // A second unsubscribe from a group already left reports an OutboxException.
        bob.unsubscribe("#bob", "#news", callback);
        assertInstanceOf(Util.OutboxException.class, results.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void historyArrivesInOrderAndResumesFromASavepoint() throws Exception {
        Outbox alice = outbox("#alice");
        // Both messages are put before anything listens as #bob, so bob can receive them only
        // through history.
        alice.put("#bob", text("first"));
        alice.put("#bob", text("second"));
        Outbox bob = outbox(null);
        List<String> saved = new ArrayList<>();
        // The callback receives each savepoint as a string in args[0].
        bob.startHistory(Outbox.HISTORY_ALL, (error, args) -> saved.add((String) args[0]));
        BlockingQueue<Values> received = received(bob);
        bob.listen("#bob");

        assertEquals("first", nextText(received));
        assertEquals("second", nextText(received));
        String savepoint = bob.getCurrentSavepoint();
        // The current savepoint equals the last one reported through the callback.
        assertEquals(savepoint, saved.get(saved.size() - 1));

        // After stopHistory new messages still arrive, but no further savepoints are reported.
        bob.stopHistory();
        int calls = saved.size();
        alice.put("#bob", text("third"));
        assertEquals("third", nextText(received));
        assertEquals(calls, saved.size());

        Outbox later = outbox(null);
        // A new outbox started from that savepoint receives "third" first, the message put after
        // it was taken.
        later.startHistory(savepoint);
        BlockingQueue<Values> laterReceived = received(later);
        later.listen("#bob");
        assertEquals("third", nextText(laterReceived));
    }

    @Test
    void discardedMessagesComeBackWithFetchHistory() throws Exception {
        Outbox alice = outbox("#alice");
        Outbox bob = outbox("#bob");
        BlockingQueue<Values> received = received(bob);
        alice.put("#bob", text("connected"));
        assertEquals("connected", nextText(received));

        // While discarding is on, incoming messages are dropped; fetchHistory after turning it off
        // brings the dropped one back.
        bob.debugSetDiscardIncomingMessages(true);
        alice.put("#bob", text("discarded"));
        assertNull(received.poll(3, TimeUnit.SECONDS));  // the probe 2 s after connecting is discarded too

        bob.debugSetDiscardIncomingMessages(false);
        bob.fetchHistory();
        assertEquals("discarded", nextText(received));
    }

    @Test
    void whatIsPutWhileResignedArrivesAfterResume() throws Exception {
        Outbox alice = outbox("#alice");
        Outbox bob = outbox("#bob");
        BlockingQueue<Values> received = received(bob);
        alice.put("#bob", text("before"));
        assertEquals("before", nextText(received));

        bob.resign();
        alice.put("#bob", text("while resigned"));
        // Nothing reaches bob while he is resigned; resume then delivers the message put in the
        // meantime.
        assertNull(received.poll(1, TimeUnit.SECONDS));

        bob.resume();
        assertEquals("while resigned", nextText(received));
    }

    @Test
    void hooksChangeWhatIsSentAndReceived() throws Exception {
        Outbox alice = outbox("#alice");
        Outbox bob = outbox("#bob");
        BlockingQueue<Values> received = received(bob);
        // Each hook passes its changed payload or values, with the options, on through callback
        // with a null error.
        Hook afterPut = (payload, options, callback) -> callback.call(null, payload.set("afterPut", true), options);
        alice.hooks().afterPut(null, afterPut);
        // Values changed by beforeSend and afterReceive land in the receiver's options rather than
        // the payload, as the "options." keys below show.
        alice.hooks().beforeSend(null, (values, options, callback) -> callback.call(null, values.set("beforeSend", true), options));
        bob.hooks().afterReceive(null, (values, options, callback) -> callback.call(null, values.set("afterReceive", true), options));
        // beforeNotify runs only for payloads that carry afterPut, so once afterPut is
        // unregistered beforeNotify is skipped as well.
        bob.hooks().beforeNotify((payload, options) -> payload.has("afterPut"),
                (payload, options, callback) -> callback.call(null, payload.set("beforeNotify", true), options));

        alice.put("#bob", text("hooked"));
        Values hooked = next(received);
        assertEquals(List.of(true, true, true, true), List.of(hooked.getBoolean("afterPut"), hooked.getBoolean("beforeNotify"),
                hooked.getBoolean("options.beforeSend"), hooked.getBoolean("options.afterReceive")));

        // Unregistering takes the hook type, the same null filter and the same Hook instance that
        // were used to register it.
        alice.hooks().unregisterHook(Hooks.HOOK_AFTER_PUT, null, afterPut);
        alice.put("#bob", text("plain"));
        Values plain = next(received);
        assertFalse(plain.has("afterPut"));
        assertFalse(plain.has("beforeNotify"));
    }

    @Test
    void tagsHashUnderTheSecretAndUidsPassAsTheyAre() throws Exception {
        Outbox outbox = outbox(null);
        String tag = Outbox.createUniqueTag();
        assertTrue(Util.isTag(tag));
        assertNotEquals(tag, Outbox.createUniqueTag());

        // Recomputes the expected uid: "~" followed by the hex HMAC-SHA1 of the tag under the
        // secret key.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(SECRET.getBytes("UTF-8"), "HmacSHA1"));
        String uid = "~" + Hex.encodeHexString(mac.doFinal(tag.getBytes("UTF-8")));
        assertEquals(uid, outbox.hashIfTag(tag));
        // A value already in the "~" form comes back unchanged, while a plain word that is neither
        // tag nor uid throws.
        assertEquals(uid, outbox.hashIfTag(uid));
        assertThrows(Util.OutboxException.class, () -> outbox.hashIfTag("word"));
    }

    @Test
    void logLinesAtTheLevelInTheContextsReachSlf4j() {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            Hooks hooks = new Hooks();  // a hook registration logs at INFO in the UNDEFINED context
            // Only the first registration matches both level and context: the second logs at INFO,
            // below WARN, and the third is in UNDEFINED while only LOCAL is enabled.
            Outbox.setLogLevelAndContexts(Outbox.LOG_LVL_INFO, Outbox.LOG_CTX_UNDEFINED);
            hooks.afterPut(null, null);
            Outbox.setLogLevelAndContexts(Outbox.LOG_LVL_WARN, Outbox.LOG_CTX_ALL);
            hooks.beforeSend(null, null);
            Outbox.setLogLevelAndContexts(Outbox.LOG_LVL_INFO, Outbox.LOG_CTX_LOCAL);
            hooks.afterReceive(null, null);
        } finally {
            // Resets the log level and contexts and restores System.err, even if a registration
            // throws.
            Outbox.setLogLevelAndContexts(Outbox.LOG_LVL_ERROR, 0);
            System.setErr(err);
        }
        assertTrue(captured.toString().contains("Registering hook: afterPut."));
        assertFalse(captured.toString().contains("beforeSend"));
        assertFalse(captured.toString().contains("afterReceive"));
    }
}

/*
 * Tests Messenger through its package-visible fields, using instances from newTestable that point
 * at port 1. Incoming values are fed in with appendCache or _onInput and read back with
 * getClearCache, which returns what is ready for delivery in order. Other tests cover ack pruning
 * of the send queue, writes that fail or have no socket, closing the socket from another thread,
 * and joining an EventLoop that has ended.
 */
package io.norvimex.outbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

class MessengerTest {
    /**
     * Tokens are doubles because decoded packets carry numbers as doubles, as the set of 2 read
     * back as 2.0 shows below.
     */
    private static Values tok(int tok) {
        return Values.init("tok", (double) tok);
    }

    @Test
    void deliversOnlyAContinuousSequenceAfterTheSet() {
        Messenger messenger = Messenger.newTestable("localhost", 1);

        // Trace: tok 3 waits with no set; set 2 then releases set and tok 3, leaving sequence 3;
        // tok 2 and tok 3 are not above 3 and are dropped; tok 5 waits for the gap at 4; tok 4
        // releases 4 and 5, leaving sequence 5.
        messenger.appendCache(tok(3));
        assertEquals(List.of(), messenger.getClearCache(), "waits for a set");

        messenger.appendCache(Values.init("set", 2.0));
        assertEquals(List.of(Values.init("set", 2.0), tok(3)), messenger.getClearCache());
        assertEquals(3, messenger.getSequence());

        messenger.appendCache(tok(2));
        messenger.appendCache(tok(3));
        assertEquals(List.of(), messenger.getClearCache(), "drops old tokens");

        messenger.appendCache(tok(5));
        assertEquals(List.of(), messenger.getClearCache(), "holds back a gap");
        messenger.appendCache(tok(4));
        assertEquals(List.of(tok(4), tok(5)), messenger.getClearCache());
        assertEquals(5, messenger.getSequence());
    }

    @Test
    void aSetTakesItsPlaceByItsValueBesideAPacketWithoutToken() {
        Messenger messenger = Messenger.newTestable("localhost", 1);
        // A packet with neither tok nor set comes back together with the set that follows it, the
        // error first.
        messenger.appendCache(Values.init("error", "bad access"));
        messenger.appendCache(Values.init("set", 2.0));

        assertEquals(List.of(Values.init("error", "bad access"), Values.init("set", 2.0)), messenger.getClearCache());
    }

    @Test
    void aPacketCutOffByADropIsNotContinuedAfterTheReconnect() {
        Messenger messenger = Messenger.newTestable("localhost", 1);
        String packet = Util.toPacket(Values.init("set", 2), UtilTest.PUBLIC, "secret");
        // Only the first 20 characters arrive before the drop; onConnect must discard that
        // fragment, so that the full packet sent afterwards parses alone into one set.
        messenger._onInput(packet.substring(0, 20));

        messenger.onConnect();
        messenger._onInput(packet);

        assertEquals(List.of(Values.init("set", 2.0)), messenger.getClearCache());
    }

    @Test
    void anAckPrunesItsMessageFromTheQueue() {
        Messenger messenger = Messenger.newTestable("localhost", 1);
        // position counts queued messages already written; the ack for tik 1 removes that message,
        // lowers position from 2 to 1 and gives nothing to deliver.
        messenger.queue.add(Values.init("tik", "1"));
        messenger.queue.add(Values.init("tik", "2"));
        messenger.position = 2;

        messenger.appendCache(Values.init("ack", "1"));

        assertEquals(List.of(Values.init("tik", "2")), messenger.queue);
        assertEquals(1, messenger.position);
        assertEquals(List.of(), messenger.getClearCache());
    }

    @Test
    void aWriteWithoutASocketFreesTheWriterAndKeepsTheMessage() throws Exception {
        Messenger messenger = Messenger.newTestable("localhost", 1);  // never connected: no socket
        messenger.queue.add(Values.init("tik", "1"));

        // The posted task runs after anything write queued on the event loop, so awaiting it lets
        // the flags be read once the attempt is over.
        messenger.write();
        CountDownLatch written = new CountDownLatch(1);
        messenger.getEventLoop().post(written::countDown);
        written.await();

        assertFalse(messenger.writerFlag);
        assertEquals(List.of(Values.init("tik", "1")), messenger.queue);
    }

    @Test
    void aFailedWriteLeavesItsMessageUnsent() throws Exception {
        Messenger messenger = Messenger.newTestable("localhost", 1);
        messenger.queue.add(Values.init("tik", "1"));

        CountDownLatch written = new CountDownLatch(1);
        messenger.getEventLoop().post(() -> {
            // Runs on the event loop thread; with the connection refused the write fails, so
            // position stays 0 and writerFlag is cleared.
            messenger.wrapper.connect("localhost", 1);  // refused: the socket never gets a stream to write to
            messenger.write();
            written.countDown();
        });
        written.await();

        assertEquals(0, messenger.position);
        assertFalse(messenger.writerFlag);
    }

    @Test
    void closingFromAnotherThreadClosesTheSocket() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            Messenger messenger = Messenger.newTestable("localhost", server.getLocalPort());
            messenger.wrapper.connect("localhost", server.getLocalPort());
            Socket accepted = server.accept();
            // The ten-second read timeout makes the read below throw instead of blocking if the
            // socket stays open.
            accepted.setSoTimeout(10000);

            // close is called from the test thread, not from the messenger's event loop.
            messenger.wrapper.close();

            accepted.getInputStream().readAllBytes();  // ends at the close; times out while the socket stays open
        }
    }

    @Test
    void joiningALoopThatHasEndedReturns() throws Exception {
        EventLoop loop = new EventLoop();
        loop.runInBackground();
        loop.exit();
        // exit works asynchronously; polling until thread is null makes sure the loop has ended
        // before join is tried.
        while (loop.thread != null) {
            Thread.sleep(10);
        }

        loop.join();
    }
}

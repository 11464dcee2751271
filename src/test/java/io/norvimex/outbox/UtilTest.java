/*
 * Tests Util's packet functions, its HTTP request rendering and its 16-bit pack/unpack, and also
 * tests ApiClient's parsing of answers. The packets are signed with the shared PUBLIC and SECRET
 * pair, and a packet must round-trip unchanged, be refused under a wrong secret, and be refused
 * after one character is altered.
 */
package io.norvimex.outbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class UtilTest {
    static final String PUBLIC = "0123456789abcdef0123456789abcdef";
    static final String SECRET = "fedcba9876543210fedcba9876543210";

    @Test
    void packetsRoundTripOnlyUnderTheirSecretAndUnchanged() {
        Values message = Values.init("text", "a text longer than a line of wrapped Base64: " + "x".repeat(100));
        String packet = Util.toPacket(message, PUBLIC, SECRET);

        // The packet is five characters longer than the length that getPacketLength reports.
        assertEquals(packet.length() - 5, Util.getPacketLength(packet));
        String body = Util.stripMetaInfo(packet);
        assertEquals(PUBLIC, Util.peekPublic(body));
        assertEquals(message, Util.fromPacket(body, SECRET));
        // Opening the packet with the wrong secret must give null rather than throw.
        assertNull(Util.fromPacket(body, PUBLIC));

        char[] changed = body.toCharArray();
        // The character is flipped to 'B' when it is already 'A', so it always changes.
        changed[body.length() - 3] = changed[body.length() - 3] == 'A' ? 'B' : 'A';
        assertNull(Util.fromPacket(new String(changed), SECRET));
    }

    @Test
    void anApiRequestIsOneRequestLineHoweverLongItsPacket() {
        String request = Util.renderHTTPRequest(Values.init("text", "x".repeat(100)), PUBLIC, SECRET, "localhost:1");

        assertFalse(request.substring(0, request.indexOf("\r\n")).contains("\n"));
    }

    @Test
    void packAndUnpackCoverSixteenBits() {
        // The values are the lowest, a mixed value and the highest that fit in 16 bits.
        for (long n : new long[] {0, 1, 0x1234, 65535}) {
            assertEquals(n, Util.unpack(Util.pack(n)));
        }
    }

    @Test
    void apiClientReadsContentLengthAndChunkedAnswersInPieces() {
        ApiClient client = ApiClient.newTestable("localhost", 1);
        String body = Util.sign(Util.encode(Values.init("result", "success")), PUBLIC, "secret");

        String plain = "HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
        // The first chunk's size "a" is hex for 10, and the empty last chunk "0" ends the body.
        String chunked = "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                + "a\r\n" + body.substring(0, 10) + "\r\n"
                + Integer.toHexString(body.length() - 10) + "\r\n" + body.substring(10) + "\r\n0\r\n\r\n";
        for (String answer : new String[] {plain, chunked}) {
            // The answer is split after 30 characters, mid-header, so the client must buffer the
            // partial input.
            client._onInput(answer.substring(0, 30));
            client._onInput(answer.substring(30));
            List<Object> clear = client.getClearCache();
            // The second pass also expects exactly one answer, so getClearCache must empty the
            // cache.
            assertEquals(List.of(Values.init("result", "success")), clear);
        }
    }
}

/*
 * STAND-IN for the Norvimex messaging back end, which cannot be had here. A small working server written from
 * what io.norvimex.outbox sends and expects; it is not the real service. State lives in memory only.
 *
 * One TCP port serves both channels, told apart by their first byte: Messenger frames ('0', Util.putMetaInfo of
 * Util.toPacket) and ApiClient's HTTP requests ("GET /packet/<signed>?format=packet").
 */
package standin;

import io.norvimex.outbox.Messenger;
import io.norvimex.outbox.Outbox;
import io.norvimex.outbox.Util;
import io.norvimex.outbox.Values;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MessagingBackend implements Closeable {
    private static final Values BAD_ACCESS = Values.init("error", "bad access");

    private final String publik;
    private final String secret;
    private final ServerSocket serverSocket;

    private final Map<String, List<Values>> streams = new HashMap<>();     // uid -> its messages, the first has tok 2
    private final Map<String, Set<String>> groups = new HashMap<>();       // parent uid -> member uids
    private final Map<String, Set<OutputStream>> bound = new HashMap<>();  // uid -> connections receiving for it

    public MessagingBackend(String host, int port, String publik, String secret) throws IOException {
        this.publik = publik;
        this.secret = secret;
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getByName(host));

        new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> serve(socket), "backend-connection").start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "backend-acceptor").start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void serve(Socket socket) {
        String uid = null;
        OutputStream out = null;
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            out = s.getOutputStream();
            for (int first = in.read(); first != -1; first = in.read()) {
                if (first == '0') {
                    uid = onFrame(out, uid, read(in, (int) Util.unpack(read(in, 4))));
                } else {
                    StringBuilder request = new StringBuilder().append((char) first);
                    while (request.indexOf("\r\n\r\n", request.length() - 4) < 0) {
                        request.append(read(in, 1));
                    }
                    onRequest(out, request.toString());
                }
            }
        } catch (IOException e) {
            // dropped
        }
        synchronized (this) {
            bound.getOrDefault(uid, new HashSet<>()).remove(out);
        }
    }

    private static String read(InputStream in, int length) throws IOException {
        byte[] bytes = in.readNBytes(length);
        if (bytes.length < length) {
            throw new EOFException();
        }
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    /** The signed request, or null when its public key is unknown or its HMAC fails. */
    private Values open(String signed) {
        return publik.equals(Util.peekPublic(signed)) ? Values.init(Util.fromPacket(signed, secret)) : null;
    }

    /** Handles one Messenger frame; returns the uid the connection receives for. */
    private synchronized String onFrame(OutputStream out, String uid, String packet) {
        Values request = open(packet);
        if (request == null) {
            send(out, BAD_ACCESS);
        } else if (Messenger.ACT_BIND.equals(request.getString(Messenger.KEY_ACTION))) {
            uid = request.getString("uid");
            bound.computeIfAbsent(uid, k -> new HashSet<>()).add(out);
            int fetch = request.getInt(Messenger.ACT_FETCH);
            int set = fetch == Integer.parseInt(Outbox.HISTORY_NONE) ? stream(uid).size() + 1 : Math.max(fetch, 1);
            send(out, Values.init("set", set));
            sendAfter(out, uid, set);
        } else if (request.has("tik")) {
            send(out, Values.init("ack", request.getString("tik")));
            String target = request.getString("target");
            deliver(target, request, uid);
            for (String member : groups.getOrDefault(target, new HashSet<>())) {
                deliver(member, request, uid);
            }
        } else if (request.has(Messenger.ACT_FETCH) && uid != null) {
            sendAfter(out, uid, request.getInt(Messenger.ACT_FETCH));
        }
        return uid;
    }

    private List<Values> stream(String uid) {
        return streams.computeIfAbsent(uid, k -> new ArrayList<>());
    }

    private void deliver(String uid, Values message, String origin) {
        Values copy = new Values(message);
        copy.put("tok", stream(uid).size() + 2);
        copy.put("origin", origin);
        stream(uid).add(copy);
        for (OutputStream out : bound.getOrDefault(uid, new HashSet<>())) {
            send(out, copy);
        }
    }

    private void sendAfter(OutputStream out, String uid, int tok) {
        List<Values> stream = stream(uid);
        for (int i = Math.max(tok - 1, 0); i < stream.size(); i++) {
            send(out, stream.get(i));
        }
    }

    private void send(OutputStream out, Values values) {
        write(out, Util.toPacket(values, publik, secret));
    }

    private static void write(OutputStream out, String bytes) {
        try {
            out.write(bytes.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        } catch (IOException e) {
            // the connection's reader sees the drop
        }
    }

    /** Handles one API request: unit.group and unit.break. */
    private synchronized void onRequest(OutputStream out, String request) {
        int start = request.indexOf("/packet/") + "/packet/".length();
        int end = request.indexOf("?format=packet");
        Values api = start <= end ? open(request.substring(start, end)) : null;

        Values answer = BAD_ACCESS;
        if (api != null) {
            Set<String> members = groups.computeIfAbsent(api.getString(Outbox.API_PARENT), k -> new HashSet<>());
            String action = api.getString(Outbox.API_ACTION);
            String failure = null;
            if (Outbox.API_SUBSCRIBE.equals(action)) {
                members.add(api.getString(Outbox.API_UID));
            } else if (!Outbox.API_UNSUBSCRIBE.equals(action)) {
                failure = "unknown action";
            } else if (!members.remove(api.getString(Outbox.API_UID))) {
                failure = "not in group";
            }
            answer = Values.init(Outbox.API_RESULT, failure == null ? Outbox.API_SUCCESS : Outbox.API_FAILURE)
                    .set(Outbox.API_RESPONSE, failure)
                    .set("re", api.getString("seq"));
        }
        String body = Util.sign(Util.encode(answer), publik, secret);
        write(out, "HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
    }
}

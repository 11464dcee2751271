/*
 * Parses HTTP responses from received text and sends messages as rendered HTTP requests on top of
 * Transport. getLength picks Content-Length or chunked framing and sets chunked, which decapitate,
 * getPacket and getBuffer then read together with the inherited length, so it must run first.
 * Incoming messages go through the before-notify hook to the notifier, and outgoing ones go
 * through the before-send hook to put.
 */
package io.norvimex.outbox;

import java.util.List;

public class ApiClient extends Transport {
    protected boolean chunked = false;

    public static ApiClient newTestable(String host, int port) {
        return new ApiClient(host, port);
    }

    public ApiClient(String host, int port) {
        super(null, null, host, port, "public", "secret", "user");
    }

    public ApiClient(Notifier notifier, Hooks hooks, String host, int port, String publik, String secret, String user) {
        super(notifier, hooks, host, port, publik, secret, user);
    }

    @Override
    public void onInput(String bytes) {
        super.onInput(bytes);

        // Each object from getClearCache is wrapped, and any that Values.init returns null for is
        // skipped.
        List<Object> clear = getClearCache();
        for (Object object : clear) {
            Values payload = Values.init(object);
            if (payload != null) {
                hooks.performHook(hooks.HOOK_BEFORE_NOTIFY, payload, Values.init("endpoint", this), new Callback() {
                    final public void call(Throwable error, Object... args) {
                        notifier.notify((Values) args[0], (Values) args[1]);
                    }
                });
            }
        }
    }

    @Override
    public void onConnect() {
        Log.log(Log.LVL_INFO, Log.CTX_NETWORK, "REST connected!");
        super.onConnect();
    }

    public void add(Values values) {
        // subject always becomes user and overwrites any given value, while a myseq the caller
        // already set is kept.
        values.put("subject", user);
        if (!values.containsKey("myseq")) {
            values.put("myseq", Util.unique() + "");
        }

        hooks.performHook(hooks.HOOK_BEFORE_SEND, values, Values.init("endpoint", this), new Callback() {
            final public void call(Throwable error, Object... args) {
                // Queues whatever the hook passes as its first argument.
                put(args[0]);
            }
        });
    }

    protected String encode(Object message) {
        return Util.renderHTTPRequest(message, publik, secret, (host + ":" + port));
    }

    protected Object decode(String bytes) {
        return Values.init(Util.fromPacket(bytes, secret));
    }

    protected int getLength(String bytes) {
        int length = Util.getContentLength(bytes);
        // A positive Content-Length means a plain body. Otherwise the chunked end is searched for;
        // if that is not positive either, chunked keeps its previous value and the non-positive
        // length is returned.
        if (0 < length) {
            chunked = false;
        } else {
            length = Util.getEndOfChunkedTransferEncoding(bytes);
            if (0 < length) {
                chunked = true;
            }
        }

        return length;
    }

    protected String decapitate(String bytes) {
        int before = bytes.length();

        bytes = Util.stripHeaders(bytes);
        if (chunked) {
            // For a chunked body, length shrinks by the header size removed: 120 characters before
            // and 80 after lowers length by 40.
            length -= (before - bytes.length());
        }

        return bytes;
    }

    protected String getPacket(String bytes) {
        String packet = bytes.substring(0, length);
        if (chunked) {
            packet = Util.decodeChunkedTransferEncoding(packet);
        }

        return packet;
    }

    protected String getBuffer(String bytes) {
        if (chunked) {
            // A chunked body skips seven characters beyond length.
            return bytes.substring(length + 7);
        } else {
            return bytes.substring(length);
        }
    }
}

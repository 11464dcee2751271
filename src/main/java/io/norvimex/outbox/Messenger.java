package io.norvimex.outbox;

import java.util.LinkedList;
import java.util.List;

/**
 * This class is more than a simple transport. It is specific to the Norvimex API. It needs to know how to interpret
 * each payload, by providing logic to bind to the queue and fetch messages from it.
 *
 * @see Transport
 */
public class Messenger extends Transport {
    public static final String KEY_ACTION = "action";
    public static final String ACT_BIND = "bind";
    public static final String ACT_FETCH = "fetch";

    public interface Progress {
        public void on();
    }

    protected boolean initializing = true;
    protected Progress progress = null;

    public static Messenger newTestable(String host, int port) {
        return new Messenger(host, port);
    }

    public Messenger(String host, int port) {
        this(null, null, host, port, "public", "secret", "user");
    }

    public Messenger(Notifier notifier, Hooks hooks, String host, int port, String publik, String secret, String user) {
        super(notifier, hooks, host, port, publik, secret, user);
    }

    /**
     * Get the last read sequence
     */
    public int getSequence() {
        return sequence;
    }

    /**
     * Set the last read sequence.
     * @param seq
     */
    public void setSequence(int seq) {
        sequence = seq;
    }

    public void onProgress(Progress progress) {
        this.progress = progress;
    }

    public void fetch() {
        add(Values.init(ACT_FETCH, sequence));
    }

    public void add(Values values) {
        Log.log(Log.LVL_INFO, Log.CTX_LOCAL, "Will perform hook: before send.");

        // args[0] holds the payload as left by the before-send hooks.
        hooks.performHook(hooks.HOOK_BEFORE_SEND, values, null, new Callback() {
            public void call(Throwable error, Object... args) {
                put(args[0]);
            }
        });
    }

    /**
     * Runs the after-put hooks, then stores the resulting payload under "payload" in the resulting options and adds
     * those.
     */
    public void add(Values payload, Values options) {
        Log.log(Log.LVL_INFO, Log.CTX_LOCAL, "Will perform hook: after put.");

        hooks.performHook(hooks.HOOK_AFTER_PUT, payload, options, new Callback() {
            public void call(Throwable error, Object... args) {
                // args[1] holds the options after the hook. The payload is nested under "payload"
                // and the whole map then goes through before-send.
                Values values = (Values) args[1];
                values.put("payload", args[0]);

                add(values);
            }
        });
    }

    /**
     * Puts one bind, carrying the uid and current sequence, at the head of the queue and drops
     * older binds. Resetting position to 0 rewrites the whole queue after a reconnect.
     */
    protected void restartWriteQueue() {
        Values bind = Values.init();
        bind.put(KEY_ACTION, ACT_BIND);
        bind.put("uid", user);

        bind.put(ACT_FETCH, sequence);

        for (int i = 0; i < queue.size(); i++) {
            if (ACT_BIND.equals(((Values) queue.get(i)).getString(KEY_ACTION))) {
                // The i-- keeps the index on the element that shifted into the removed slot.
                queue.remove(i--);
            }
        }

        queue.add(0, bind);
        position = 0;
        write();
    }

    /**
     * Packets without ack are kept sorted by tok, or by set when tok is 0. A duplicate key
     * replaces the cached entry only if the new packet has set, and is otherwise dropped. With
     * keys 3 and 5, key 4 is inserted at index 1. A packet with ack only prunes the queue.
     */
    protected void appendCache(Object object) {
        Values values = (Values) object;

        final String ack = values.getString("ack");

        int tok = values.getInt("tok");
        if (tok == 0) tok = values.getInt("set");

        if (ack == null) {
            int i;
            for (i = 0 ; i < cache.size(); i++) {
                Values v = (Values) cache.get(i);
                int t = v.getInt("tok");
                if (t == 0) t = v.getInt("set");

                if (tok == t) {
                    if (values.getInt("set") != 0) {
                        cache.remove(i);
                        cache.add(i, object);
                    }
                    return;
                } else if (tok < t) {
                    break;
                }
            }
            cache.add(i, object);
        } else {
            pruneQueue(ack);
        }
    }

    /**
     * Removes every entry with this tik. Position drops by one for each removal before it, so it
     * still points at the same next entry.
     */
    protected void pruneQueue(String tik) {
        for (int i = 0; i < queue.size(); i++) {
            if (tik.equals(((Values) queue.get(i)).getString("tik"))) {
                // Remove from current collection
                queue.remove(i);

                // Adjust the position if needed
                if (i < position) {
                    position--;
                }

                // Set guard to expectation before loop
                i--;
            }
        }
    }

    public void truncateQueue() {
        // Only entries before position are checked. Those without tik are dropped, while those
        // with tik stay until an ack prunes them.
        for (int i = 0; i < position; i++) {
            if (((Values) queue.get(i)).getString("tik") == null) {
                // Remove from current collection
                queue.remove(i);

                // Adjust the position
                position--;

                // Set guard to expectation before loop
                i--;
            }
        }
    }

    protected List<Object> getClearCache() {
        return getClearContinousSequence();
    }

    /**
     * While initializing, entries without set are skipped until one with set fixes the sequence.
     * After that, entries at or below the sequence are discarded and a gap stops the walk. The
     * next entry advances the sequence to its "to" if nonzero. Example: with sequence 4 and cached
     * tok 3, 5 and 7, 3 is dropped, 5 is released making the sequence 5, and 7 waits.
     */
    protected List<Object> getClearContinousSequence() {
        List<Object> list = new LinkedList<Object>();
        for (int i = 0; i < cache.size(); i++) {
            Object object = cache.get(i);
            Values values = (Values) object;
            int tok = values.getInt("tok");
            int set = 0;
            if (tok == 0) set = tok = values.getInt("set");

            // Entries with neither tok nor set are released without touching the sequence.
            if (tok != 0 || set != 0) {
                // If we are initializing with pending packets, wait for one with the tail token
                if (initializing && set == 0) {
                    continue;
                // We got the tail, grab that sequence and cancel initialize where we are at.
                } else if (initializing && set != 0) {
                    sequence = set;
                    initializing = false;
                // We are ready for business let's clear the cache
                } else {
                    if (tok <= sequence) {
                        // The token was too small, let's grab the next message
                        cache.remove(i--);
                        continue;
                    } else if (tok != sequence + 1) {
                        // Not the next in line, let's wait for that, since we expect our next read
                        // to represent a sequence continuing from our current token
                        break;
                    } else {
                        // The token was exactly the message after our sequence, let's try to pull the next after that
                        int to = values.getInt("to");     // Range starting from "tok" up until "to"
                        if (to != 0) {
                            // If there is a token tail, then we should update at that point
                            sequence = to;
                        } else {
                            sequence++;
                        }
                    }
                }

                if (tok == sequence + 1) {
                    sequence++; // We can read the next too, so make the next the current sequence number
                }
            }

            list.add(object);
            // Released entries leave the cache in the same pass, and i-- keeps the index aligned.
            cache.remove(i--);
        }

        // Fires at most once per call, and only when something was released.
        if (progress != null && !list.isEmpty()) {
            progress.on();
        }

        return list;
    }

    /**
     * Each released packet goes through the after-receive hook with this messenger as "endpoint".
     * The result is split into its "payload", defaulting to empty, and the remaining metadata
     * passed as options to before-notify. A null result is dropped.
     */
    protected void share() {
        List<Object> clear = getClearCache();
        for (Object object : clear) {
            Values values = (Values) object;
            Log.log(Log.LVL_INFO, Log.CTX_LOCAL, "Will perform hook: after receive.");

            hooks.performHook(hooks.HOOK_AFTER_RECEIVE, values, Values.init("endpoint", this), new Callback() {
                public void call(Throwable error, Object... args1) {
                    Values metadata = (Values) args1[0];
                    if (metadata != null) {
                        Values payload = metadata.getValues("payload");
                        if (payload == null) {
                            payload = new Values();
                        }
                        metadata.remove("payload");

                        Log.log(Log.LVL_INFO, Log.CTX_LOCAL, "Will perform hook: before notify.");

                        // Give the hook the payload with the remaining metadata as options
                        hooks.performHook(hooks.HOOK_BEFORE_NOTIFY, payload, metadata, new Callback() {
                            public void call(Throwable error, Object... args2) {
                                notifier.notify((Values) args2[0], (Values) args2[1]);
                            }
                        });
                    }
                }
            });
        }
    }

    protected String encode(Object message) {
        return Util.toPacket(message, publik, secret);
    }
    protected Object decode(String bytes) {
        return Values.init(Util.fromPacket(bytes, secret));
    }

    protected int getLength(String bytes) {
        return Util.getPacketLength(bytes);
    }
    protected String decapitate(String bytes) {
        return Util.stripMetaInfo(bytes);
    }

    protected String getPacket(String bytes) {
        return bytes.substring(0, length);
    }

    protected String getBuffer(String bytes) {
        return bytes.substring(length);
    }

    @Override
    public void onInput(String bytes) {
        // The first input after a connect marks the link live and starts one probe.
        if (!connected) {
            Log.log(Log.LVL_INFO, Log.CTX_NETWORK, "Message service connected.");
            cancel();
            connected = true;
            resetProbe();
        }
        super.onInput(bytes);

        Log.log(Log.LVL_INFO, Log.CTX_NETWORK,"Got input.");
        share();
    }

    @Override
    public void onConnect() {
        Log.log(Log.LVL_INFO, Log.CTX_NETWORK,"From IOListener: connect");
        // Discards any partial packet from the previous connection before the queue is rewritten.
        buffer = "";
        length = -1;
        restartWriteQueue();
    }

    @Override
    public void onDrop() {
        connected = false;
        super.onDrop();
    }

    protected long lastProbe = 0;
    protected void resetProbe() {
        // Posts a single fetch with the current sequence 2000 ms later if still connected. Nothing
        // here posts the probe again.
        getEventLoop().post(2000, new Runnable() {
            public void run() {
                if (connected && lastProbe <= System.currentTimeMillis() + 2000) {
                    lastProbe = System.currentTimeMillis();

                    Values fetch = Values.init();
                    fetch.put(Messenger.ACT_FETCH, sequence);
                    add(fetch);
                }
            }
        });
    }
}

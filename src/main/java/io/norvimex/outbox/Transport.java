/*
 * Keeps a reconnecting stream connection open through an IOWrapper and its event loop. Incoming
 * text is buffered, cut into framed packets by the subclass hooks, decoded, and held in a cache
 * that callers drain with getClearCache. Outgoing objects are queued by put and sent one at a
 * time; each send starts only after the previous write callback reports success. Reconnect
 * attempts come from "loopers" scheduled on the event loop, and the parity of looperCount decides
 * which looper may keep retrying. The work that start, stop and put do is posted to the event loop
 * rather than run on the caller's thread.
 */
package io.norvimex.outbox;

import java.util.LinkedList;
import java.util.List;

/**
 * Subclasses supply the wire format through the six abstract hooks at the end; this class only
 * drives buffering, framing order, queueing and reconnects.
 */
public abstract class Transport
implements IOListener
{
    protected Notifier notifier;
    protected Hooks  hooks;
    protected String host;
    protected int    port;
    protected String publik;
    protected String secret;
    protected String user;

    /**
     * Received text not yet consumed; it may hold a partial frame or several pipelined frames.
     */
    protected String               buffer          = "";
    /**
     * Body length of the frame being assembled, taken from getLength; -1 means its header has not
     * been parsed yet.
     */
    protected int                  length          = -1;
    /**
     * Outgoing objects in send order; entries before position have already been written.
     */
    protected List<Object>         queue;
    /**
     * Index of the next queue entry to write; truncateQueue sets it back to 0 after each
     * successful write.
     */
    protected int                  position        = 0;
    /**
     * Decoded incoming objects waiting for getClearCache to drain them.
     */
    protected List<Object>         cache;
    protected int                  sequence        = 0;
    protected IOWrapper            wrapper;
    /**
     * -1 means stopped. An even value means no looper owns reconnection, and an odd value is the
     * id of the looper that owns it.
     */
    protected int                  looperCount     = -1;
    /**
     * Set while a write is in flight, so that at most one write callback chain runs at a time.
     */
    protected boolean              writerFlag      = false;
    protected boolean              connected       = false;

    /**
     * Process-wide counters: total characters received and number of packets handed to decode.
     */
    volatile public static int     _stat_used_     = 0;
    volatile public static int     _stat_msgs_     = 0;
    protected boolean              debugDiscardIncomingMessages;
    public void debugSetDiscardIncomingMessages(boolean doit) { this.debugDiscardIncomingMessages = doit; }


    public Transport(final Notifier notifier, final Hooks hooks, final String host, final int port, final String publik, final String secret, final String user)
    {
        super();

        this.cache                       = new LinkedList<Object>();
        this.queue                       = new LinkedList<Object>();
        this.wrapper                     = new IOWrapper(this);
        this.debugDiscardIncomingMessages = false;

        this.notifier = notifier;
        this.hooks    = hooks;
        this.host     = host;
        this.port     = port;
        this.publik   = publik;
        this.secret   = secret;
        this.user     = user;
    }


    public EventLoop getEventLoop()
    {
        return this.wrapper.getEventLoop();
    }


    /**
     * Copies the cache, then empties it, so each decoded object reaches exactly one caller.
     */
    protected List<Object> getClearCache()
    {
        List<Object> temp = new LinkedList<Object>(this.cache);
        this.cache.clear();
        return temp;
    }




    /* ON INPUT */

    @Override
    public void onInput(final String bytes)
    {
        this._onInput(bytes);
    }


    public void _onInput(final String bytes)
    {
        // Counts characters of the String as received, not bytes on the wire.
        _stat_used_ = _stat_used_ + bytes.length();

        Log.log(Log.LVL_VERBOSE, Log.CTX_NETWORK, "Input (full length " + bytes.length() + "): " + Log.cut(bytes));

        /* Append the incoming data to our buffer */
        this.buffer = this.buffer + bytes;

        /* Cycle thru the buffer in a loop for pulling pipelined requests */

        int offset = 0;

// offset only controls exit: it is set to the buffer length once no complete frame remains, so a
// chunk holding three frames yields three packets in one call.
while (offset < this.buffer.length())
{
        // A header is parsed only when no frame is pending. decapitate removes it only when
        // getLength returned a usable length, so an incomplete header stays in the buffer for the
        // next input.
        if (this.length <= 0) { this.length = this.getLength(this.buffer); if (0 <= this.length) { this.buffer = this.decapitate(this.buffer); } }
        // Waits until the buffer holds the whole body; with length 20 and only 12 buffered
        // characters, the else branch ends the loop and keeps the 12 characters.
        if (0 < this.length && this.length <= this.buffer.length())
        {
            String packet = this.getPacket(this.buffer);
            this.buffer = this.getBuffer(this.buffer);
            // Resets so that the next pass parses a fresh header from the remainder.
            this.length = -1;

            /* This message will go nowhere - used for testing */
            if (this.debugDiscardIncomingMessages == true)
            {
                offset = 0;
            }
            else
            {
                // Peeks at the packet's "error" field purely to log rejected API keys; the packet
                // is still decoded and cached below.
                if ("bad access".equals(TypeTest.any(Util.decode(packet), "error"))) { Log.log(Log.LVL_VERBOSE, Log.CTX_NETWORK, "BAD ACCESS (API keys)"); }

                Transport._stat_msgs_++;
                Object object = this.decode(packet);
                // A null result from decode is dropped, so nothing is cached for it.
                if (object != null)
                {
                    this.appendCache(object);
                }
            }
        }
        else
        {
            offset = this.buffer.length();
        }
}
    }


    protected void appendCache(Object object)
    {
        this.cache.add(object);
    }




    /* CONNECTION STATE HANDLING - IOLISTENER */

    @Override
    public void onConnect()
    {
        Log.log(Log.LVL_VERBOSE, Log.CTX_NETWORK, "From IOListener: connect");

        // Discards leftovers from the previous connection so that stale partial frames are not
        // joined to new data.
        this.buffer = "";
        this.length = -1;

        // Makes looperCount even, which invalidates the current looper's id so its scheduled retry
        // aborts instead of opening a second connection.
        this.cancel();
        this.connected = true;
        // Flushes anything put while disconnected.
        this.write();
    }


    @Override
    public void onDrop()
    {
        Log.log(Log.LVL_INFO, Log.CTX_NETWORK, "From IOListener: drop");

        this.connected = false;
        // Starts a fresh looper; it claims ownership only if no other looper holds it.
        this.loop();
    }




    /* START AND STOP */

    public void start()
    {
        this.wrapper.getEventLoop().runInBackground();
        // onset must run before loop, otherwise looperCount is still -1, claim fails and nothing
        // connects.
        this.wrapper.getEventLoop().post( new Runnable() { public void run() { Transport.this.onset(); Transport.this.loop(); } });
    }

    public void stop()
    {
        // reset runs first so that any later loop() call, such as one from a drop caused by close,
        // finds looperCount -1 and cannot claim.
        this.wrapper.getEventLoop().post( new Runnable() { public void run() { Transport.this.reset(); Transport.this.close(); } });
    }




    /* IO BASIC */

    protected void open()
    {
        Log.log(Log.LVL_INFO, Log.CTX_NETWORK, "Trying to connect.");
        this.wrapper.connect(this.host, this.port);
    }


    protected void close()
    {
        this.wrapper.close();
    }




    /* IO MACROS */

    protected void loop()
    {
        this.loop(0, 0);
    }


    /**
     * id 0 means a new looper that still has to claim an id; a rescheduled looper passes its
     * claimed id and the iteration count.
     */
    protected void loop(final int id, final int it)
    {
        /* The looper runs whenever its id equals this.looperCount
         * Only one looper will try to connect at one time. */

        Log.log(Log.LVL_VERBOSE, Log.CTX_NETWORK, "Looper " + id + ", iteration: " + it);

        int identity = id;

        /* Claim the loop only on the first iteration */
        if (identity == 0)
        {
            Log.log(Log.LVL_VERBOSE, Log.CTX_NETWORK, "Looper " + identity + ", first iteration, try to claim loop");
            // Returns -2 when another looper owns the loop or the transport is stopped; -2 never
            // equals looperCount, so owner rejects it.
            identity = this.claim();
        }

        if (!this.owner(identity))
        {
            Log.log(Log.LVL_VERBOSE, Log.CTX_NETWORK, "Looper " + identity + ", im not owner, aborting");
            return;
        }
        else
        {
            Log.log(Log.LVL_VERBOSE, Log.CTX_NETWORK, "Looper " + identity + ", I am owner, will open and post next loop");
        }

        // Each owning iteration attempts a connection, until onConnect's cancel makes this id
        // stale.
        this.open();

        /* Retry later with a growing delay */
        final int claimed = identity;
        // The int cast applies to the power before multiplying, so the delay is
        // floor(1.1^it)*1000: 1000 for it 0 to 7, 2000 at it 8 (1.1^8 is about 2.14).
        this.wrapper.getEventLoop().post( (int)Math.pow(1.1, it) * 1000, new Runnable() { public void run() { Transport.this.loop(claimed, it + 1); } } );
    }




    /* OUTPUT - CACHE AND QUEUE AND WRITE */

    public void put(final Object object)
    {
        this.wrapper.getEventLoop().post( new Runnable()
        {
            public void run()
            {
                // The queue is only changed on the event loop, so put may be called from any
                // thread without touching it directly.
                Transport.this.queue.add(object);
                // When disconnected the object just waits; onConnect's write sends it later.
                if (Transport.this.connected) { Transport.this.write(); }
            }
        });
    }


    protected void write()
    {
        // Returns at once if another write is in flight; that write's success callback calls write
        // again and reaches this object.
        if (!this.take()) { return; }

        if (this.position < this.queue.size())
        {
            Object object = this.queue.get(this.position);
            String bytes = this.encode(object);

            // The callback must release the flag with give on every path, or all later writes
            // would stop.
            this.wrapper.write(bytes, new IOWrapper.Callback()
            {
                @Override
                public void invoke(final Throwable error)
                {
                    if (error == null)
                    {
                        Log.log(Log.LVL_INFO, Log.CTX_NETWORK, "Did write.");
                        // Advancing before truncateQueue removes exactly the entry just sent.
                        Transport.this.position++;
                        Transport.this.truncateQueue();
                        Transport.this.give();
                        // Chains to the next queued object, so one write call drains the whole
                        // queue while writes keep succeeding.
                        Transport.this.write();
                    }
                    else
                    {
                        // On failure the object stays at position and is resent by the next write,
                        // for example after a reconnect.
                        Transport.this.give();
                    }
                }
            });
        }
        else
        {
            // Nothing left to send, so the flag is released for the next put.
            this.give();
        }
    }


    protected void truncateQueue()
    {
        // Removes the sent prefix from the underlying list through the subList view.
        this.queue.subList(0, this.position).clear();
        this.position = 0;
    }




    /* LOOP CONTROL */

    protected void cancel()
    {
        /* Jump to an even number */
        if (-1 < this.looperCount)
        {
            // An odd count gains 1 and an even count is unchanged; for example 3 becomes 4, so a
            // looper holding id 3 stops at its next owner check.
            this.looperCount = this.looperCount + (this.looperCount % 2);
        }
    }


    protected int claim()
    {
        // Claims only when running and unowned: 0 becomes 1 and 4 becomes 5, while an odd count or
        // -1 yields -2.
        if (-1 < this.looperCount && (this.looperCount % 2 == 0))
        {
            this.looperCount++;
            return this.looperCount;
        }
        else
        {
            return -2;
        }
    }


    protected boolean owner(final int id)
    {
        return (id == this.looperCount);
    }


    protected void onset()
    {
        // Enables claiming; called on the event loop before the first loop.
        this.looperCount = 0;
    }


     protected void reset()
    {
        this.looperCount = -1;
    }




    /* WRITER LOCK */

    protected boolean take()
    {
        if (!this.writerFlag)
        {
            this.writerFlag = true;
            return true;
        }
        else
        {
            return false;
        }
    }


    protected void give()
    {
        this.writerFlag = false;
    }




    /**
     * Turns one queued object into the string handed to the wrapper.
     */
    protected abstract String encode(final Object object);
    /**
     * Turns one extracted packet body into an object; a null result is not cached.
     */
    protected abstract Object decode(final String bytes);
    /**
     * Reads the body length from the head of the buffer; a negative result means the header is not
     * complete yet.
     */
    protected abstract int getLength(final String buffer);
    /**
     * Removes the header that getLength just read, leaving the body at the start of the buffer.
     */
    protected abstract String decapitate(final String buffer);
    /**
     * Returns the first frame's body from a buffer that holds at least length characters.
     */
    protected abstract String getPacket(final String buffer);
    /**
     * Returns the buffer with that first body removed, keeping any following frames.
     */
    protected abstract String getBuffer(final String buffer);
}

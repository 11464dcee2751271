/*
 * Puts an AsyncSocket behind a private EventLoop so that the socket field is read and changed only
 * on the loop thread. Every public operation goes through runOrPost, and socket events are posted
 * back to the loop before they reach the IOListener, so listener calls run on the loop thread in
 * posting order. connect closes any previous socket first, and close queues the socket close ahead
 * of stopping the loop.
 */
package io.norvimex.outbox;

import java.util.LinkedList;
import java.util.List;

public class IOWrapper {
    private EventLoop loop;
    private IOListener listener;
    private AsyncSocket socket = null;
    private List<Pair<String, Callback>> queue = new LinkedList<Pair<String, Callback>>();

    public interface Callback {
        public void invoke(Throwable e);
    }

    public IOWrapper(IOListener listener) {
        this.listener = listener;
        // Each wrapper owns its loop thread, which keeps running until close stops it.
        loop = new EventLoop();
        loop.runInBackground();
    }

    public EventLoop getEventLoop() {
        return loop;
    }

    public void connect(final String host, final int port) {
        loop.runOrPost(new Runnable() {
            public void run() {
                // Already on the loop thread here, so the old socket is closed inline before it is
                // replaced.
                doClose();

                socket = new AsyncSocket();
                socket.connect(host, port, new AsyncSocket.ConnectCallback() {
                    @Override
                    public void call(Throwable e, Object... args) {
                        if (e != null) {
                            // The listener hears onConnect only for a successful connect.
                            return; // a failed attempt is not a connection
                        }
                        loop.post(new Runnable() {
                            public void run() {
                                listener.onConnect();
                            }
                        });
                    }
                }, new AsyncSocket.DropCallback() {
                    @Override
                    public void call(Throwable e, Object... args) {
                        // Clearing the socket makes any later write report "Not connected" until a
                        // new connect.
                        doClose();

                        loop.post(new Runnable() {
                            public void run() {
                                listener.onDrop();
                            }
                        });
                    }
                }, new AsyncSocket.ReadCallback() {
                    @Override
                    public void call(Throwable e, final Object... args) {
                        loop.post(new Runnable() {
                            public void run() {
                                // The read callback is expected to pass the received text as its
                                // first argument.
                                listener.onInput((String) args[0]);
                            }
                        });
                    }
                });
            }
        });
    }

    public void write(final String bytes, final Callback callback) {
        loop.runOrPost(new Runnable() {
            public void run() {
                // The socket is null before any connect and after a close or drop.
                if (socket != null) {
                    socket.write(bytes, new AsyncSocket.WriteCallback() {
                        @Override
                        public void call(Throwable e, Object... args) {
                            callback.invoke(e);
                        }
                    });
                } else {
                    callback.invoke(new IllegalStateException("Not connected.")); // releases the writer, keeps the queue
                }
            }
        });
    }


    public void close() {
        // Called on the loop thread, this closes at once; from any other thread it posts the close
        // ahead of the exit below.
        doClose();
        loop.runOrPost(new Runnable() {
            public void run() {
                getEventLoop().exit(); // after doClose, which off the loop is only queued
            }
        });
    }

    private void doClose() {
        loop.runOrPost(new Runnable() {
            public void run() {
                if (socket != null) {
                    socket.close();
                    socket = null;
                }
            }
        });
    }

    public class Pair<A, B> {
        public final A first;
        public final B second;

        public Pair(A first, B second) {
            this.first = first;
            this.second = second;
        }
    }
}

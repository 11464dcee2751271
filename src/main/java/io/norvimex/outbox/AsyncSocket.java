/*
 * Runs one TCP connection on its own thread and delivers received text through callbacks. connect
 * stores the address and callbacks and starts the thread. run connects, reports success, reads
 * until end of stream, an error or close, and then calls the drop callback. write sends on the
 * caller's thread and needs out, which run creates; before that, write reports the failure through
 * its callback.
 */
package io.norvimex.outbox;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

public class AsyncSocket extends Thread {
    private String url;
    /**
     * timeout is the connect timeout in milliseconds.
     */
    private int port, timeout = 10000;
    private DropCallback dropCallback;
    private ReadCallback readCallback;
    private ConnectCallback connectCallback;

    private BufferedReader in;
    private BufferedWriter out;
    private Socket socket;
    private boolean running = true;

    public void connect(String url, int port, ConnectCallback connectCallback, DropCallback dropCallback, ReadCallback readCallback) {
        this.url = url;
        this.port = port;
        this.connectCallback = connectCallback;
        this.dropCallback = dropCallback;
        this.readCallback = readCallback;

        // Thread.start allows one call, so each instance connects only once.
        start();
    }

    public interface ConnectCallback {
        void call(Throwable error, Object... args);
    }

    public interface DropCallback {
        void call(Throwable error, Object... args);
    }

    public interface ReadCallback {
        void call(Throwable error, Object... args);
    }

    public void run() {
        Exception error = null;

        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(url, port), timeout);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

            connectCallback.call(null);

            while (running) {
                char[] cbuf = new char[8192];

                // Blocks until up to 8192 characters arrive, and each read is handed over as one
                // string, so a message may be split across calls.
                int length = in.read(cbuf, 0, cbuf.length);
                if (length == -1) {
                    throw new Exception("End of stream.");
                }

                String bytes = new String(Arrays.copyOfRange(cbuf, 0, length));
                readCallback.call(null, bytes);
            }
        } catch (Exception e) {
            // After close, running is false and the exception from the closed socket is not kept.
            if (running) {
                error = e;
            }
        } finally {
            try {
                socket.close();
                out.close();
                in.close();
            } catch (Exception ignore) { }
        }

        dropCallback.call(null);
    }

    public interface WriteCallback {
        void call(Throwable error, Object... args);
    }
    public void write(String data, WriteCallback callback) {
        try {
            out.write(data);
            out.flush();

            callback.call(null);
        } catch (Exception e) {
            callback.call(e);
        }
    }

    public void close() {
        try {
            // Cleared before closing so that run treats the resulting read failure as a requested
            // stop.
            running = false;
            if (socket != null) {
                socket.close();
            }
        }
        catch (IOException e) { }
    }
}

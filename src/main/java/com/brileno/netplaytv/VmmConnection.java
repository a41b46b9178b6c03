/*
 * Handles one connection's lifetime. start runs the connect and the blocking read loop on the
 * caller's executor, send queues writes on a private single-thread executor, and close ends both.
 * The volatile flags are shared between those threads and the caller's. closing is set by
 * whichever side ends the link first, so at most one onError reaches the callback. An instance is
 * single-use, because close shuts its writer executor down for good.
 */
package com.brileno.netplaytv;

import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * TCP link to the Virtual Matrix Manager. start connects on the given executor, calls onComplete,
 * then hands each reply line (split at '\r' or '\n', empty pieces skipped) to onResult. The VMM
 * closing the link gives onError(null), a failure onError(e).
 */
public class VmmConnection {
    private static final String TAG = "VmmConnection";
    private final String host;
    private final int port;
    private final int timeout;
    private final TaskCallback callback;
    /**
     * A single thread keeps writes in the order of the send calls.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    /**
     * Written on the executor thread and read by close and the writer thread, hence volatile.
     */
    private volatile Socket socket;
    private volatile OutputStream out;
    private volatile boolean connecting;
    private volatile boolean connected;
    /**
     * Once true it is never cleared; it gates all error reporting.
     */
    private volatile boolean closing;

    /**
     * host is an InetAddress.toString(), such as "/192.168.1.5" or "name/192.168.1.5"; the address
     * after the slash is used.
     */
    public VmmConnection(String host, int port, int timeout, TaskCallback callback) {
        this.host = host.substring(host.lastIndexOf('/') + 1);
        this.port = port;
        this.timeout = timeout;
        this.callback = callback;
    }

    public void start(Executor executor) {
        // Set before the task is queued, so isConnecting is true at once, even before the executor
        // runs the task.
        connecting = true;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    socket = new Socket();
                    // The timeout bounds only the connect, in milliseconds; no read timeout is
                    // set, so readReplies blocks until data, end of stream or close.
                    socket.connect(new InetSocketAddress(host, port), timeout);
                    // Closed while connecting: no events.
                    if (closing) {
                        socket.close();
                        return;
                    }
                    // out is set before connected and onComplete, so a send queued from onComplete
                    // finds a stream.
                    out = socket.getOutputStream();
                    connected = true;
                    connecting = false;
                    callback.onComplete();
                    readReplies(socket.getInputStream());
                    // The VMM closed the link.
                    if (!closing) {
                        // Reached only when close has not run. Setting closing first means that,
                        // if onError throws, the catch below does not report a second time.
                        closing = true;
                        connected = false;
                        callback.onError(null);
                    }
                } catch (Exception e) {
                    connecting = false;
                    connected = false;
                    // Errors caused by close shutting the socket stay silent, because close sets
                    // closing first.
                    if (!closing) {
                        closing = true;
                        Log.d(TAG, "Connection to " + host + ":" + port + " failed " + e);
                        callback.onError(e);
                    }
                }
            }
        });
    }

    private void readReplies(InputStream in) throws Exception {
        StringBuilder line = new StringBuilder();
        byte[] buffer = new byte[4096];
        int count;
        // read returns -1 at end of stream, so the loop ends there or on an exception.
        while ((count = in.read(buffer)) > 0) {
            String text = new String(buffer, 0, count, StandardCharsets.UTF_8);
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                // For "OK\r\n" only one "OK" is delivered: the \n after \r meets an empty line and
                // is skipped.
                if (c == '\r' || c == '\n') {
                    if (line.length() > 0) {
                        String result = line.toString();
                        line.setLength(0);
                        callback.onResult(result);
                    }
                } else {
                    line.append(c);
                }
            }
        }
    }

    /**
     * Writes the text as given, on the connection's own writer thread, so callers may send from
     * the UI thread.
     */
    public void send(final String text) {
        // Before the connect completes, out is still null, so the write fails and only a log line
        // results; nothing is kept for later. After close, execute rejects new tasks.
        writer.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    out.write(text.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } catch (Exception e) {
                    Log.d(TAG, "Send failed " + e);
                }
            }
        });
    }

    public void close() {
        closing = true;
        connected = false;
        connecting = false;
        // shutdown lets writes that are already queued run, but accepts no new ones.
        writer.shutdown();
        try {
            // Closing the socket ends a pending connect or read on the executor thread, which then
            // finishes without events because closing is already set.
            if (socket != null)
                socket.close();
        } catch (Exception e) {
            Log.d(TAG, "Close failed " + e);
        }
    }

    public boolean isConnecting() {
        return connecting;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * True once the link is closed or lost.
     */
    public boolean isClosing() {
        return closing;
    }
}

/*
 * Stands in for the VMM over a real loopback socket, so screens under test talk to it as usual. An
 * accept thread hands each connection to its own serve thread, which answers every command and
 * then queues it. next() takes from that queue while keeping the main looper running, so a test
 * can assert each command in order. Replies set with reply() sit in a concurrent map that the
 * serve threads read. close() must run after each test to free port 9092.
 */
package com.brileno.netplaytv;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The VMM, played by the test: a server on 127.0.0.1:9092 that records each '\r'-ended command
 * and answers with its echo, "OK" and the lines given for it.
 */
public class FakeVmm implements Closeable {
    private final ServerSocket server = new ServerSocket();
    private final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
    private final Map<String, List<String>> replies = new ConcurrentHashMap<>();
    private final List<Socket> clients = new CopyOnWriteArrayList<>();

    public FakeVmm() throws IOException {
        // Address reuse lets the next test bind the same port right after the previous one closed
        // it.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", 9092));
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    clients.add(client);
                    Thread serve = new Thread(() -> serve(client));
                    serve.setDaemon(true);
                    serve.start();
                }
            } catch (IOException e) {
                // closed
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public FakeVmm reply(String command, String... lines) {
        replies.put(command, List.of(lines));
        return this;
    }

    private void serve(Socket client) {
        try (InputStream in = client.getInputStream(); OutputStream out = client.getOutputStream()) {
            StringBuilder command = new StringBuilder();
            int c;
            while ((c = in.read()) >= 0) {
                if (c != '\r') {
                    command.append((char) c);
                    continue;
                }
                String text = command.toString();
                command.setLength(0);
                // For example, after reply("Q", "a") a received "Q\r" is answered "Q\rOK\ra\r". A
                // command with no reply set gets only its echo and OK.
                StringBuilder answer = new StringBuilder(text + "\rOK\r");
                for (String line : replies.getOrDefault(text, List.of()))
                    answer.append(line).append('\r');
                out.write(answer.toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
                // The command is queued only after its answer is flushed, so when next() returns a
                // command its answer has already gone out.
                commands.add(text);
            }
        } catch (IOException e) {
            // the screen closed the link
        }
    }

    /** The next command that a screen sent, while the main looper runs. */
    public String next() {
        return Host.waitFor(commands::poll);
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (Socket client : clients)
            client.close();
    }
}

/*
 * Stands in for the console: a loopback server socket accepts any number of connections on a
 * daemon thread. Each connection is read on its own daemon thread into one shared queue of packet
 * texts. Each packet starts with a two-byte length that counts itself, and only the text after it
 * is queued. send writes to the most recently accepted client, so a test must wait for the app to
 * connect before answering.
 */
package com.velneza.panicbuttonhd;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** A console socket of the test's own on 127.0.0.1: it records what the app sends and answers only when told. */
public class FakeConsole implements AutoCloseable {
    /**
     * Port 0 lets the system pick a free port, and the backlog is 50.
     */
    final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /**
     * Counts accepted sockets, so a test can see reconnects.
     */
    public final AtomicInteger connections = new AtomicInteger();
    /**
     * The latest accepted socket; earlier ones are still read but no longer answered. Volatile
     * because the accept thread writes it and the test thread reads it.
     */
    volatile Socket client;

    public FakeConsole() throws IOException {
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    // accept throws once close shuts the server, which ends this loop.
                    Socket socket = server.accept();
                    connections.incrementAndGet();
                    client = socket;
                    Thread reader = new Thread(() -> read(socket));
                    reader.setDaemon(true);
                    reader.start();
                }
            } catch (IOException ignored) {
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void read(Socket socket) {
        try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
            while (true) {
                // The big-endian length includes its own two bytes: a length of 7 leaves 5 bytes
                // of text.
                byte[] packet = new byte[in.readUnsignedShort() - 2];
                in.readFully(packet);
                received.add(new String(packet, StandardCharsets.ISO_8859_1));
            }
        } catch (IOException ignored) {
        }
    }

    /** The next packet (after the length bytes) whose text contains one of the tags, skipping others; null after the wait. */
    public String next(long waitMillis, String... tags) throws InterruptedException {
        long end = System.currentTimeMillis() + waitMillis;
        String packet;
        // Waits only for the time still left. Packets that match no tag are taken off the queue
        // and lost.
        while ((packet = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            for (String tag : tags) {
                if (packet.contains(tag)) return packet;
            }
        }
        return null;
    }

    public void send(String line) throws IOException {
        OutputStream out = client.getOutputStream();
        // Connection splits what it reads on CR and LF, so each line arrives at the app as one
        // message.
        out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    @Override
    public void close() throws IOException {
        server.close();
        // Closing the server ends the accept loop, and closing the client ends its reader.
        if (client != null) client.close();
    }
}

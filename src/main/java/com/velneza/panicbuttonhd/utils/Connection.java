package com.velneza.panicbuttonhd.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * One TCP socket to the console. connect and send block the calling thread; reading has a
 * thread of its own, which hands every line of text it reads to the handler.
 */
public class Connection {

    public interface ConnectionHandler {
        void onConnected(boolean status);

        void onSent(boolean status);

        void onRead(char[] data);
    }

    private static final int CONNECT_TIMEOUT = 5000;

    private final Socket socket = new Socket();
    private final ConnectionHandler handler;

    public Connection(ConnectionHandler handler) {
        this.handler = handler;
    }

    public boolean connect(String host, int port) {
        try {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
        } catch (Exception e) {
            close();
            return false;
        }

        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read();
            }
        }, "console-reader");
        reader.setDaemon(true);
        reader.start();
        return true;
    }

    public boolean isConnected() {
        return socket.isConnected() && !socket.isClosed();
    }

    public boolean send(byte[] data) {
        try {
            OutputStream out = socket.getOutputStream();
            out.write(data);
            out.flush();
            return true;
        } catch (IOException e) {
            close();
            return false;
        }
    }

    private void read() {
        byte[] buffer = new byte[2048];
        try {
            InputStream in = socket.getInputStream();
            int count;
            while ((count = in.read(buffer)) > 0) {
                // One read may hold several console lines; each goes on by itself.
                String text = new String(buffer, 0, count, StandardCharsets.ISO_8859_1);
                for (String line : text.split("[\r\n]+")) {
                    if (!line.isEmpty()) {
                        handler.onRead(line.toCharArray());
                    }
                }
            }
        } catch (IOException ignored) {
        }
        // The console closed the link or the socket was closed here.
        close();
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}

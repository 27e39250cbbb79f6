/*
 * Stand-in for the monitoring console server (the "pult"), which is not part of this project and
 * is not rebuilt here: a plain server for trying the app on this machine.
 *
 *   java stubs/console/ConsoleServer.java PORT [VERSION]
 *
 * Listens on 127.0.0.1:PORT, reads the app's GT-300 packets (2 length bytes, "P7", name, text)
 * and prints each text. It answers a version request (AT+GTVER:Version) with +RESP:GTVER,VERSION
 * (default 52) and an alarm (+RESP:GTSOS or +RESP:GTTESTSOS) by accepting it: AT+GTTRI=<name>,...
 * with field 4 = 30. The operator types on standard input: "cancel" sends field 4 = 43200 to end
 * the alarm, "rto" asks for the track end (AT+GTRTO).
 */
package console;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConsoleServer {

    private final int version;
    /** Each connected app under the name in its packets. */
    private final Map<Socket, String> clients = new ConcurrentHashMap<>();

    public ConsoleServer(int version) {
        this.version = version;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        ConsoleServer server = new ConsoleServer(args.length > 1 ? Integer.parseInt(args[1]) : 52);
        ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("console listening on 127.0.0.1:" + port);
        Thread operator = new Thread(server::readOperator, "operator");
        operator.setDaemon(true);
        operator.start();
        while (true) {
            Socket client = socket.accept();
            System.out.println("app connected from " + client.getRemoteSocketAddress());
            new Thread(() -> server.serve(client), "app").start();
        }
    }

    void serve(Socket client) {
        clients.put(client, "");
        try (DataInputStream in = new DataInputStream(client.getInputStream())) {
            while (true) {
                int length = in.readUnsignedShort();
                byte[] rest = new byte[length - 2];
                in.readFully(rest);
                String packet = new String(rest, StandardCharsets.ISO_8859_1);
                // "P7", then the name, then the text, which begins with '+' or "AT+".
                int textStart = packet.indexOf('+');
                if (packet.startsWith("AT", textStart - 2)) textStart -= 2;
                String text = packet.substring(textStart);
                String name = packet.substring(2, textStart);
                clients.put(client, name);
                System.out.println("<- " + text);
                answer(client, name, text);
            }
        } catch (IOException e) {
            System.out.println("app disconnected");
        } finally {
            clients.remove(client);
        }
    }

    private void answer(Socket client, String name, String text) throws IOException {
        if (text.startsWith("AT+GTVER")) {
            send(client, "+RESP:GTVER," + version);
        } else if (text.startsWith("+RESP:GTSOS") || text.startsWith("+RESP:GTTESTSOS")) {
            send(client, "AT+GTTRI=" + name + ",0000,0000,1,30,0001");
        }
    }

    void readOperator() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                for (Map.Entry<Socket, String> client : clients.entrySet()) {
                    if (line.trim().equals("cancel")) {
                        send(client.getKey(), "AT+GTTRI=" + client.getValue() + ",0000,0000,1,43200,0002");
                    } else if (line.trim().equals("rto")) {
                        send(client.getKey(), "AT+GTRTO=" + client.getValue() + ",0003");
                    }
                }
            }
        } catch (IOException ignored) {
        }
    }

    private static void send(Socket client, String text) throws IOException {
        System.out.println("-> " + text);
        OutputStream out = client.getOutputStream();
        out.write((text + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }
}

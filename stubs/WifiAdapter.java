package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a Wi-Fi OBD-II adapter, not the device itself: it listens on 127.0.0.1 and answers
 * each command in the adapter's form, ending with the '>' prompt. Run it with
 * java stubs/WifiAdapter.java [port]; port 0 takes a free one.
 */
public class WifiAdapter implements AutoCloseable {
    private final ServerSocket server;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private int counter = 0;

    public WifiAdapter(int port) throws IOException {
        server = new ServerSocket(port, 4, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    clients.add(client);
                    new Thread(() -> serve(client), "adapter client").start();
                }
            } catch (IOException closed) {
                // The server socket was closed.
            }
        }, "adapter");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() { return server.getLocalPort(); }

    /**
     * Reads each command up to '\r' and writes its answer.
     */
    private void serve(Socket client) {
        try (Socket socket = client) {
            InputStream input = socket.getInputStream();
            OutputStream output = socket.getOutputStream();
            StringBuilder line = new StringBuilder();
            int value;
            while ((value = input.read()) >= 0) {
                if (value != '\r') { line.append((char) value); continue; }
                String reply = answer(line.toString().replace(" ", "").toUpperCase(Locale.ROOT));
                output.write((reply + "\r\r>").getBytes(StandardCharsets.US_ASCII));
                output.flush();
                line.setLength(0);
            }
        } catch (IOException closed) {
            // The app or close() ended the connection.
        }
    }

    /**
     * A hex request answers its mode plus 0x40, its remaining bytes, then two data bytes that
     * change with every request.
     */
    synchronized String answer(String command) {
        if (command.equals("ATZ") || command.equals("ATI")) return "ELM327 v1.5";
        if (command.startsWith("AT")) return "OK";
        if (!command.matches("([0-9A-F]{2})+")) return "?";
        StringBuilder reply = new StringBuilder(String.format("%02X", Integer.parseInt(command.substring(0, 2), 16) + 0x40));
        for (int index = 2; index < command.length(); index += 2) reply.append(' ').append(command, index, index + 2);
        counter++;
        return reply.append(String.format(" %02X %02X", (counter >> 8) & 0xFF, counter & 0xFF)).toString();
    }

    /**
     * Closes the listening socket and every open connection, as an adapter that loses power.
     */
    @Override
    public void close() throws IOException {
        server.close();
        for (Socket client : clients) client.close();
    }

    public static void main(String[] args) throws Exception {
        WifiAdapter adapter = new WifiAdapter(args.length > 0 ? Integer.parseInt(args[0]) : 35000);
        System.out.println("Адаптер слушает 127.0.0.1:" + adapter.port());
        Thread.currentThread().join();
    }
}

// Stand-in for the broker server, which can't be had here: a TLS server on port 9245 that registers one phone
// and relays a technician's lines to it. Run from the project's root: java stubs/broker/Broker.java CLIENT_ID PASSWORD
// Each line typed, "Command|technicianId|value|value...", goes to the registered phone as one frame; each frame
// from the phone is printed decoded as "Command|clientId|value|value...".
package broker;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.function.Consumer;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class Broker implements AutoCloseable {
    public static final int PORT = 9245;
    private static final String KEY_STORE = "stubs/broker/broker.p12";
    private static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();

    private final String clientId;
    private final String password;
    private final Consumer<String> out;
    private final SSLServerSocket server;
    private volatile Socket phone;

    public Broker(String clientId, String password, Consumer<String> out) throws Exception {
        this.clientId = clientId;
        this.password = password;
        this.out = out;

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEY_STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);

        server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        Thread acceptor = new Thread(this::acceptLoop, "Broker-Accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java stubs/broker/Broker.java CLIENT_ID PASSWORD");
            System.exit(2);
        }
        try (Broker broker = new Broker(args[0], args[1], System.out::println)) {
            System.out.println("broker listening on port " + PORT + " for " + args[0]);
            BufferedReader technician = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = technician.readLine()) != null) {
                if (!line.isBlank()) {
                    broker.send(line.trim());
                }
            }
        }
    }

    // "Command|technicianId|value|value..." to the registered phone.
    public void send(String line) throws IOException {
        String[] parts = line.split("\\|", -1);
        Socket current = phone;
        if (current == null || parts.length < 2) {
            out.accept("not sent (no phone registered, or no technician id): " + line);
            return;
        }
        String values = String.join("\u001F", Arrays.asList(parts).subList(2, parts.length));
        writeFrame(current, parts[0] + "|" + parts[1] + "|" + encode(values));
    }

    // Drops the registered phone's connection, as a broker restart would.
    public void disconnectPhone() throws IOException {
        Socket current = phone;
        if (current != null) {
            current.close();
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        disconnectPhone();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread reader = new Thread(() -> serve(socket), "Broker-Connection");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException ex) {
                if (!server.isClosed()) {
                    out.accept("accept failed: " + ex.getMessage());
                }
            }
        }
    }

    private void serve(Socket socket) {
        String peer = String.valueOf(socket.getRemoteSocketAddress());
        out.accept("connected " + peer);
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                String[] frame = readFrame(in).split("\\|", 3);
                String command = frame[0];
                String sender = frame.length > 1 ? frame[1] : "";
                String values = frame.length > 2 ? decode(frame[2]) : "";
                out.accept(command + "|" + sender + (values.isEmpty() ? "" : "|" + values.replace('\u001F', '|')));
                if (command.equals("DataRegister")) {
                    if (!sender.equals(clientId) || !values.equals(password)) {
                        writeFrame(socket, "Register|" + sender + "|" + encode("Failed"));
                        out.accept("registration refused for " + sender);
                        return;
                    }
                    phone = socket;
                    writeFrame(socket, "Register|" + sender + "|" + encode("Success"));
                    out.accept("registered " + sender);
                }
            }
        } catch (IOException ex) {
            // The phone or this broker closed the connection.
        } finally {
            if (phone == socket) {
                phone = null;
            }
            out.accept("disconnected " + peer);
        }
    }

    // A 4-byte little-endian length, then that many bytes of UTF-8.
    private static String readFrame(DataInputStream in) throws IOException {
        byte[] length = new byte[4];
        in.readFully(length);
        byte[] payload = new byte[ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt()];
        in.readFully(payload);
        return new String(payload, StandardCharsets.UTF_8);
    }

    private static void writeFrame(Socket socket, String payload) throws IOException {
        byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
        DataOutputStream output = new DataOutputStream(socket.getOutputStream());
        synchronized (socket) {
            output.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(bytes.length).array());
            output.write(bytes);
            output.flush();
        }
    }

    private static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String decode(String text) {
        return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
    }
}

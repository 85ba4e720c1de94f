package solnotra.zpe.zen;

import solnotra.zpe.core.ZPERuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A client of a {@link ZENServer}: sends YASS code a line at a time and reads the replies.
 */
public class ZENClient {

    private final String host;
    private final String key;
    private final int port;

    private Socket socket;
    private BufferedReader in;
    private PrintWriter out;
    private String greeting;

    /**
     * A client for a server without a key.
     *
     * @param host    the server's host
     * @param port    the server's port
     * @param runtime the caller's runtime (requests run on the server, so the client needs none)
     */
    public ZENClient(String host, int port, ZPERuntimeEnvironment runtime) {
        this(host, null, port, runtime);
    }

    /**
     * A client for a server started with a key.
     *
     * @param host    the server's host
     * @param key     the server's key, or null for none
     * @param port    the server's port
     * @param runtime the caller's runtime (requests run on the server, so the client needs none)
     */
    public ZENClient(String host, String key, int port, ZPERuntimeEnvironment runtime) {
        this.host = host;
        this.key = key;
        this.port = port;
    }

    /**
     * Connects to the server and reads its greeting.
     *
     * @throws IOException if the server cannot be reached
     */
    public void openConnection() throws IOException {
        socket = new Socket(host, port);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
        greeting = receive();
    }

    /**
     * Sends YASS code to the server.
     *
     * @param cmd the code
     * @return the reply: what the code printed followed by its return value, or null on failure
     * (no connection, or a reply that cannot be read, as with a wrong key)
     */
    public Object sendZPECommand(String cmd) {
        try {
            out.println(ZENServer.encodeLine(cmd, key));
            return receive();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Connects, prints the greeting, then sends each line typed on standard input until {@code exit},
     * printing each reply.
     *
     * @throws IOException if the server cannot be reached or standard input cannot be read
     */
    public void openPersistentConnection() throws IOException {
        openConnection();
        System.out.println(greeting == null ? "The server's greeting could not be read." : greeting);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null && !line.equals("exit")) {
            Object reply = sendZPECommand(line);
            System.out.println(reply == null ? "Failure." : reply);
        }
        socket.close();
    }

    /**
     * Reads one line from the server.
     *
     * @return its message, or null at the end of the connection or when it cannot be read
     */
    private String receive() throws IOException {
        String line = in.readLine();
        return line == null ? null : ZENServer.decodeLine(line, key);
    }
}

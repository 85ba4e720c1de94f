package solnotra.zpe.zen;

import solnotra.zpe.core.RunningInstance;
import solnotra.zpe.core.YASSCompiler;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.interfaces.ZPEType;

import javax.crypto.Cipher;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.Base64;

/**
 * The ZEN network server. Each line a client sends is YASS code, run in that client's own runtime;
 * the reply line is what the code printed followed by its return value. Lines are encoded with
 * {@link #encodeLine} and read with {@link #decodeLine}, which the client uses too.
 */
public class ZENServer {

    /**
     * Held while code runs with System.out captured, since System.out is shared by every thread.
     */
    private static final Object OUTPUT_LOCK = new Object();

    private volatile ServerSocket serverSocket;

    /**
     * Listens on the port and serves each client on a thread of its own until the server is stopped.
     *
     * @param port            the port to listen on
     * @param permissionLevel the permission level requests run at
     * @param password        the key lines are encrypted with, or null for plain text
     * @param prependFile     a file of code run in each client's runtime before its requests, or null
     * @throws IOException if the port cannot be opened or the file read, or when the server is stopped
     */
    public void Start(int port, int permissionLevel, String password, String prependFile) throws IOException {
        String prepend = prependFile == null ? null : Files.readString(Path.of(prependFile));
        serverSocket = new ServerSocket(port);
        while (true) {
            Socket client = serverSocket.accept();
            Thread t = new Thread(() -> serve(client, permissionLevel, password, prepend));
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * Closes the listening socket, which ends {@link #Start}.
     *
     * @throws IOException if the socket cannot be closed
     */
    public void stop() throws IOException {
        serverSocket.close();
    }

    /**
     * Greets one client, then answers each of its lines until it disconnects.
     */
    private static void serve(Socket client, int permissionLevel, String password, String prepend) {
        try (client;
             BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8), true)) {
            ZPERuntimeEnvironment rt = new ZPERuntimeEnvironment(permissionLevel);
            if (prepend != null) {
                runCaptured(rt, prepend, false);
            }
            out.println(encodeLine(RunningInstance.getServerMessageProperty(), password));

            String line;
            while ((line = in.readLine()) != null) {
                String code = decodeLine(line, password);
                String reply = code == null ? "The request could not be read." : runCaptured(rt, code, true);
                out.println(encodeLine(reply, password));
            }
        } catch (IOException e) {
            ZPE.log("ZENServer: " + e.getMessage());
        }
    }

    /**
     * Runs code in a runtime while capturing what it prints. exit() ends the code only; any other
     * error ends it with the error's message added to the output.
     *
     * @param rt        the runtime to run the code in
     * @param code      the YASS code
     * @param withValue whether the code's return value (when not null) is added to the output
     * @return what the code printed, without a final line break, then its value or error message
     */
    static String runCaptured(ZPERuntimeEnvironment rt, String code, boolean withValue) {
        synchronized (OUTPUT_LOCK) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            PrintStream console = System.out;
            String end = "";
            System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
            try {
                ZPEType value = rt.runCode(code, null);
                if (withValue && value != null) {
                    end = value.toString();
                }
            } catch (ExitHalt e) {
                // exit() only ends this code.
            } catch (Exception e) {
                end = e.getMessage() != null ? e.getMessage() : e.toString();
            } finally {
                System.setOut(console);
            }
            return buffer.toString(StandardCharsets.UTF_8).replaceFirst("\\R$", "") + end;
        }
    }

    /**
     * Makes the protocol line of a message: its UTF-8 bytes, AES-encrypted when there is a key, in Base64.
     *
     * @param text the message
     * @param key  the password the AES key is made from (SHA-256), or null for none
     * @return the line, without a line break
     */
    public static String encodeLine(String text, String key) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        try {
            if (key != null) {
                bytes = YASSCompiler.crypt(Cipher.ENCRYPT_MODE, key, bytes);
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Reads a protocol line made by {@link #encodeLine}.
     *
     * @param line the line
     * @param key  the password, or null for none
     * @return the message, or null when the line cannot be read with this key
     */
    public static String decodeLine(String line, String key) {
        try {
            byte[] bytes = Base64.getDecoder().decode(line);
            if (key != null) {
                bytes = YASSCompiler.crypt(Cipher.DECRYPT_MODE, key, bytes);
            }
            // A strict decoder, so that bytes decrypted with a wrong key are refused.
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
            return null;
        }
    }
}

/*
 * Tests .ywp web pages, the ZEN server and client, and daemon mode, mostly by running the CLI or
 * by driving the classes directly. Server tests bind a free loopback port, start a ZENServer on a
 * daemon thread and retry a client connection until it is accepted. The `server` field carries the
 * last started server to the after-each hook that stops it. `captured` swaps the global System
 * streams for one call and returns what was printed.
 */
package solnotra.zpe.zen;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import solnotra.CliRunner;
import solnotra.zpe.core.RunningInstance;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Web pages (-w and the Velocity module), the ZEN server and client (-n) and the runtime daemon (-l).
 */
class WebAndNetworkTest {

    /**
     * JUnit gives each test a fresh folder, and file() writes into it.
     */
    @TempDir
    Path dir;

    /**
     * Holds the server most recently started by connect, so stopServer can stop it after each
     * test.
     */
    private ZENServer server;

    @AfterEach
    void stopServer() throws IOException {
        // Stays null in tests that never call connect.
        if (server != null) {
            server.stop();
        }
    }

    private String file(String name, String text) throws IOException {
        // Returns the written file's path as text so it can be passed as a command-line argument.
        return Files.writeString(dir.resolve(name), text).toString();
    }

    /** Starts a server on a free loopback port and connects a client to it. */
    private ZENClient connect(String serverKey, String clientKey, int level, String prepend) throws Exception {
        int port;
        // Binding port 0 lets the system choose a free port, and the socket is closed at once so
        // the server can bind that number.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The lambda needs an effectively final local, so the new server is kept both here and in
        // the field.
        ZENServer started = server = new ZENServer();
        Thread t = new Thread(() -> {
            try {
                // Start serves on this thread so connect can go on, and an IOException simply ends
                // the thread.
                started.Start(port, level, serverKey, prepend);
            } catch (IOException e) {
                // stopped
            }
        });
        // A daemon thread does not keep the JVM alive after the tests end.
        t.setDaemon(true);
        t.start();
        ZENClient client = new ZENClient("127.0.0.1", clientKey, port, null);
        // The server may not be listening yet, so the client tries up to 51 times, 100 ms apart,
        // and rethrows the last failure.
        for (int i = 0; ; i++) {
            try {
                client.openConnection();
                return client;
            } catch (IOException e) {
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** Runs with standard input and output replaced, giving what was printed. */
    private static String captured(String stdin, Runnable r) {
        PrintStream out = System.out;
        InputStream in = System.in;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        System.setIn(new ByteArrayInputStream(stdin.getBytes(StandardCharsets.UTF_8)));
        try {
            r.run();
        } finally {
            System.setOut(out);
            System.setIn(in);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    @Test
    void webPageSharesOneRuntime() throws Exception {
        // $x is set in the first block and read in the second, giving 1*3 and 2*3, so both blocks
        // share one runtime.
        String page = file("page.ywp", "<p><?yass $x = 3 ?></p><ul><?yass for each ([1, 2] as $v)\n"
                + "print(\"<li>\" + ($v * $x) + \"</li>\")\nend for ?></ul>");
        CliRunner.Result r = CliRunner.run(CliRunner.newHome(), "", "-w", page);
        assertEquals(0, r.exit, r.err);
        // Carriage returns are dropped so the check also holds where lines end in \r\n.
        assertTrue(r.out.replace("\r", "").contains("<p></p><ul><li>3</li>\n<li>6</li></ul>"), r.out);
    }

    @Test
    void failingBlockLeavesItsMessageAndTheNextBlockRuns() {
        String page = new ZENWebParser(3).parse("a<?yass print(1 + ) ?>b<?yass print(\"ok\") ?>", new HashMap<>());
        // The failing block's error text falls between a and b, and (?s) lets it span lines.
        assertTrue(page.matches("(?s)a.+bok"), page);
    }

    @Test
    void hostExampleRunsTheModule() throws Exception {
        String page = file("host.ywp", "<?yass set_header(\"X-Test\", \"yes\")\n"
                + "print($_GET[\"a\"] + $_POST[\"b\"] + $_SERVER[\"REMOTE_ADDRESS\"] + $_HEADERS[\"Host\"]) ?>");
        String out = captured("", () -> {
            try {
                // The host class sits in the unnamed package, which a named package cannot import,
                // so it is found by reflection.
                Class.forName("VelocityHostExample").getMethod("main", String[].class)
                        .invoke(null, (Object) new String[]{page, "a=1", "b=2"});
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(out.contains("Status: 200"), out);
        assertTrue(out.contains("X-Test: yes"), out);
        assertTrue(out.contains("X-Powered-By: ZPE/YASS 1.13.6"), out);
        assertTrue(out.contains("12127.0.0.1127.0.0.1"), out);
    }

    @Test
    void serverRunsRequestsAfterThePrependFile() throws Exception {
        ZENClient client = connect(null, null, 3, file("pre.yas", "function twice($n)\nreturn $n * 2\nend function"));
        assertEquals("42", client.sendZPECommand("print(twice(21))"));
        // exit() ends the request after print(1), so print(2) never runs.
        assertEquals("1", client.sendZPECommand("print(1)\nexit()\nprint(2)"));
        // A syntax error gives a non-empty reply, and the next request still runs.
        assertNotEquals("", client.sendZPECommand("print(1 + )"));
        assertEquals("5", client.sendZPECommand("print(5)"));
    }

    @Test
    void serverLevelRefusesHigherFunctions() throws Exception {
        Object reply = connect(null, null, 1, null).sendZPECommand("print(run_command(\"echo hi\"))");
        assertFalse(reply.toString().startsWith("hi"), reply.toString());
    }

    @Test
    void cliServerKeepsALockedLevelAndClientExitsWithItsStatus() throws Exception {
        java.io.File home = CliRunner.newHome();
        // The properties file fixes level 1 while the server is started with -level 5, and the
        // refusal below shows level 1 holds.
        Files.writeString(home.toPath().resolve("zpe/zpe.properties"), "HAS_INSTALLED_LIBRARY=true\nPERMISSION_LEVEL=1\n");
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Setting user.home makes the child JVM read the properties written above, and its output
        // is thrown away.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home, "-cp",
                System.getProperty("java.class.path"), "solnotra.zpe.core.ZPEMain", "-n", "" + port, "-k", "key", "-level", "5")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            for (int i = 0; ; i++) {
                try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) {
                    break;
                } catch (IOException e) {
                    if (i == 100) {
                        throw e;
                    }
                    Thread.sleep(100);
                }
            }
            CliRunner.Result r = CliRunner.run(home, "", "-n", "" + port, "-h", "127.0.0.1", "-k", "key", "-r", "print(run_command(\"echo hi\"))");
            assertTrue(r.out.contains("needs permission level 3"), r.toString());
            // A key the server does not accept makes the client exit with status 1.
            assertEquals(1, CliRunner.run(home, "", "-n", "" + port, "-h", "127.0.0.1", "-k", "wrong", "-r", "print(1)").exit);
        } finally {
            server.destroy();
        }
    }

    @Test
    void keyMustMatch() throws Exception {
        assertEquals("42", connect("key", "key", 3, null).sendZPECommand("print(2 * 21)"));
        // A mismatched key gives a null reply.
        assertNull(connect("key", "wrong", 3, null).sendZPECommand("print(2 * 21)"));
    }

    @Test
    void persistentConnectionSendsLinesUntilExit() throws Exception {
        ZENClient client = connect(null, null, 3, null);
        String out = captured("print(1)\nprint(2)\nexit\nprint(3)\n", () -> {
            try {
                client.openPersistentConnection();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        // The server message comes first, and lines after exit are never sent.
        assertEquals(RunningInstance.getServerMessageProperty() + "\n1\n2\n", out.replace("\r", ""));
    }

    @Test
    void daemonGoesOnAfterAnError() throws Exception {
        // Under -l each stdin line runs in turn, so bad( reports to stderr and print(2) still
        // runs.
        CliRunner.Result r = CliRunner.run(CliRunner.newHome(), "print(1)\nbad(\nprint(2)\n", "-l");
        assertTrue(r.out.replace("\r", "").endsWith("\n1\n2\n"), r.out);
        assertFalse(r.err.isBlank());
    }
}

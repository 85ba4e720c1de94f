/*
 * Starts one local HTTP server over a folder under target/online that holds online source files,
 * zule packages and update files, then points one shared home's ONLINE_PATH, ZULE_PATH and
 * UPDATE_PATH at it. Tests then drive -o, --zule and --update through the CLI. The server, folder
 * and home are static and shared, so files a test writes stay in place for later tests; each
 * update test writes the json it needs before it runs.
 */
package solnotra.zpe.core;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import solnotra.CliRunner;
import solnotra.zpe.online.OnlineServicesStandIn;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.spi.ToolProvider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * -o, --zule and --update against the online services stand-in on a free loopback port.
 */
class OnlineTest {

    /**
     * The online file whose SHA-1 hex is its id in listings and downloads.
     */
    static final String HELLO = "function hello()\n  return \"hi\"\nend function\n";
    static HttpServer server;
    static File dir;
    static File home;

    static void write(String name, String text) throws Exception {
        File f = new File(dir, name);
        // Creates subfolders such as online/ and zule/ before writing.
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
    }

    static void set(File home, String key, String value) throws Exception {
        // Sets a property through the CLI and asserts exit 0, so a failed setting stops setup at
        // once.
        assertEquals(0, CliRunner.run(home, "", "-p", "-k", key, "-v", value).exit);
    }

    static CliRunner.Result zpe(String stdin, String... args) throws Exception {
        return CliRunner.run(home, stdin, args);
    }

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory(Files.createDirectories(Path.of("target", "online")), "stand-in").toFile();
        write("online/hello.yas", HELLO);
        write("online/sums.yas", "function add($a, $b)\n  return $a + $b\nend function\n");
        write("zule/greet.yas", "// Says hello\nfunction greet($n)\n  return \"Hello \" + $n\nend function\n");
        write("update/zpe.jar", "served jar");
        // Port 0 lets the server take a free port, read back to build the base URL.
        server = OnlineServicesStandIn.start(0, dir);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        home = CliRunner.newHome();
        set(home, "ONLINE_PATH", base + "/online");
        set(home, "ZULE_PATH", base + "/zule");
        set(home, "UPDATE_PATH", base + "/update");
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    static String hash() throws Exception {
        // Hashes the UTF-8 bytes of HELLO as lowercase hex, the form the -o listing prints.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(HELLO.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void listsOnlineFiles() throws Exception {
        CliRunner.Result r = zpe("", "-o");
        String out = r.out;
        // -o with no argument lists each file as name => hash and writes nothing to stderr.
        assertTrue(out.contains("hello => " + hash()) && r.err.isEmpty(), r.toString());
        assertTrue(out.contains("sums => "), out);
    }

    @Test
    void downloadsOnlineFile() throws Exception {
        // -o with a hash prints the file's source and stores it as a compiled library in
        // zpe/libraries.
        assertTrue(zpe("", "-o", hash()).out.contains("return \"hi\""));
        assertTrue(new File(home, "zpe/libraries/hello.yex").isFile());
        assertFalse(zpe("", "-o", hash(), "-f").out.contains("hello"));
        // An unknown hash reports a connection error.
        assertTrue(zpe("", "-o", "nohash").err.contains("There was an error connecting to ZPE Online."));
    }

    @Test
    void zuleListInstallImport() throws Exception {
        // The listing shows each package name with the comment from its first line.
        assertTrue(zpe("", "--zule", "list").out.contains("greet - Says hello"));
        assertEquals(0, zpe("", "--zule", "install", "greet").exit);
        File script = new File(home, "uses.yas");
        Files.writeString(script.toPath(), "import \"greet\"\nprint(greet(\"Sam\"))\n");
        // After install, a script can import greet by name.
        assertTrue(zpe("", script.getPath()).out.contains("Hello Sam"));
    }

    @Test
    void zuleUnknownPackage() throws Exception {
        // Installing an unknown package exits with 1.
        assertEquals(1, zpe("", "--zule", "install", "missing").exit);
    }

    @Test
    void updateReplacesJar() throws Exception {
        write("update/version.json", "{\"version\": \"99.0.0\", \"name\": \"Test\"}");
        File app = Files.createTempDirectory(Path.of("target", "online"), "app").toFile();
        File jar = new File(app, "zpe.jar");
        // Packs the built classes into a jar, then runs ZPEMain in a separate JVM with that jar
        // first on the class path and user.home set to the shared home.
        ToolProvider.findFirst("jar").get().run(System.out, System.err, "cf", jar.getPath(), "-C", "target/classes", ".");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home, "-Djava.awt.headless=true",
                "-cp", jar + File.pathSeparator + System.getProperty("java.class.path"),
                "solnotra.zpe.core.ZPEMain", "--update").redirectErrorStream(true).start();
        // Answers y to the download prompt; afterwards the jar holds exactly the served bytes.
        p.getOutputStream().write("y\n".getBytes());
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
        assertTrue(out.contains("Version 99.0.0 (\"Test\") is now available"), out);
        assertEquals("served jar", Files.readString(jar.toPath()));
    }

    @Test
    void updateSameVersion() throws Exception {
        write("update/version.json", "{\"version\": \"1.13.6\", \"name\": \"Same\"}");
        // This served version is reported as the latest with nothing to update, and -f still
        // offers it for download.
        assertTrue(zpe("", "--update").out.contains("No updates are available at this time. The latest version is 1.13.6 (Same)."));
        assertTrue(zpe("n\n", "--update", "-f").out.contains("Version 1.13.6 (\"Same\") is available to download."));
    }

    @Test
    void updateNightly() throws Exception {
        write("update/nightly.json", "{\"version\": \"99.1.0\", \"name\": \"Nightly\"}");
        // -n reads nightly.json instead of version.json.
        assertTrue(zpe("n\n", "--update", "-n").out.contains("Version 99.1.0 (\"Nightly\")"));
    }

    @Test
    void updateMalformedAnswer() throws Exception {
        // The JSON is cut short; the update still exits 0, logs that the answer could not be read
        // and reports no updates.
        write("update/version.json", "{\"version\": \"99.0.0\"");
        CliRunner.Result r = zpe("", "--update");
        assertEquals(0, r.exit);
        assertTrue(r.err.contains("could not be read"), r.err);
        assertTrue(r.out.contains("No updates are available"));
    }

    @Test
    void unreachableServer() throws Exception {
        int port;
        // Opening and closing a socket yields a port with nothing listening on it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // A separate home keeps the shared home's UPDATE_PATH pointing at the running server.
        File other = CliRunner.newHome();
        set(other, "UPDATE_PATH", "http://127.0.0.1:" + port + "/update");
        CliRunner.Result r = CliRunner.run(other, "", "--update");
        assertEquals(0, r.exit);
        assertTrue(r.err.contains("could not be reached"), r.err);
        assertTrue(r.out.contains("No updates are available"));
    }
}

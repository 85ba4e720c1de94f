package solnotra.zpe.online;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPEString;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the maker's online services (ZPE Online, the ZULE package repository and the ZPE
 * updater), which cannot be had. It serves a folder on 127.0.0.1 only, and computes every answer
 * from the folder's files:
 * <ul>
 * <li>/online/list and /online/get?hash=H from online/*.yas (hash: SHA-1 of the text)</li>
 * <li>/zule/list and /zule/get?name=N from zule/*.yas (description: the first comment line)</li>
 * <li>/update (or /update?nightly=true) from update/version.json (or update/nightly.json), with
 * "url" added when missing, and /update/zpe.jar from update/zpe.jar</li>
 * </ul>
 * Usage: {@code java -cp target/zpe.jar solnotra.zpe.online.OnlineServicesStandIn PORT FOLDER}
 */
public class OnlineServicesStandIn {

    /**
     * Starts the stand-in from the command line.
     *
     * @param args the port and the folder to serve
     * @throws IOException if the port cannot be bound
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: OnlineServicesStandIn PORT FOLDER");
            System.exit(1);
        }
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Online services stand-in serving " + new File(args[1]).getAbsolutePath() + " on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * Starts serving a folder on 127.0.0.1.
     *
     * @param port   the port, 0 for any free one
     * @param folder the folder holding online/, zule/ and update/
     * @return the running server
     * @throws IOException if the port cannot be bound
     */
    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, folder);
            } catch (Exception e) {
                send(exchange, 500, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    /**
     * Answers one request.
     */
    private static void handle(HttpExchange exchange, File folder) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        ZenithJSONParser json = new ZenithJSONParser();
        byte[] answer = null;

        switch (path) {
            case "/online/list", "/zule/list" -> {
                boolean online = path.startsWith("/online");
                List<Map<String, String>> list = new ArrayList<>();
                for (File f : listScripts(new File(folder, online ? "online" : "zule"))) {
                    Map<String, String> item = new LinkedHashMap<>();
                    String text = Files.readString(f.toPath());
                    item.put("name", baseName(f));
                    item.put(online ? "hash" : "description", online ? sha1(text) : firstComment(text));
                    list.add(item);
                }
                answer = json.jsonEncode(list).getBytes(StandardCharsets.UTF_8);
            }
            case "/online/get" -> {
                for (File f : listScripts(new File(folder, "online"))) {
                    if (sha1(Files.readString(f.toPath())).equals(query.get("hash"))) {
                        answer = Files.readAllBytes(f.toPath());
                    }
                }
            }
            case "/zule/get" -> {
                for (File f : listScripts(new File(folder, "zule"))) {
                    if (baseName(f).equals(query.get("name"))) {
                        answer = Files.readAllBytes(f.toPath());
                    }
                }
            }
            case "/update" -> {
                File f = new File(folder, "update/" + ("true".equals(query.get("nightly")) ? "nightly.json" : "version.json"));
                if (f.isFile()) {
                    String text = Files.readString(f.toPath());
                    // A file that does not decode to an object is served as it is.
                    try {
                        ZPEType value = json.jsonDecode(text, false);
                        if (value instanceof ZPEMap map && !map.containsKey(new ZPEString("url"))) {
                            map.put(new ZPEString("url"), new ZPEString("http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/update/zpe.jar"));
                            text = json.jsonEncode(map);
                        }
                    } catch (Exception e) {
                        System.err.println(f + " is not valid JSON: " + e.getMessage());
                    }
                    answer = text.getBytes(StandardCharsets.UTF_8);
                }
            }
            case "/update/zpe.jar" -> {
                File f = new File(folder, "update/zpe.jar");
                if (f.isFile()) {
                    answer = Files.readAllBytes(f.toPath());
                }
            }
            default -> {
            }
        }

        if (answer == null) {
            send(exchange, 404, ("Not found: " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, answer);
        }
    }

    /**
     * Sends an answer and closes the exchange.
     */
    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Splits a query such as {@code hash=abc&nightly=true} into its decoded parameters.
     */
    private static Map<String, String> parseQuery(String query) {
        Map<String, String> out = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return out;
    }

    /**
     * The .yas files of a folder, sorted by name (none when the folder is missing).
     */
    private static List<File> listScripts(File dir) {
        File[] files = dir.listFiles((d, n) -> n.endsWith(".yas"));
        if (files == null) {
            return new ArrayList<>();
        }
        Arrays.sort(files);
        return Arrays.asList(files);
    }

    /**
     * The file name without .yas.
     */
    private static String baseName(File f) {
        return f.getName().substring(0, f.getName().length() - 4);
    }

    /**
     * The text of the first comment line of a script, or "" when there is none. ZenithJSONParser
     * writes strings without escaping, so double quotes and backslashes are left out.
     */
    private static String firstComment(String text) {
        for (String line : text.split("\\R")) {
            line = line.trim();
            if (line.startsWith("//") || line.startsWith("/*")) {
                line = line.substring(2).replace("*/", "");
                return line.replace("\"", "").replace("\\", "").trim();
            }
        }
        return "";
    }

    /**
     * The SHA-1 of a text (UTF-8) as lower-case hexadecimal.
     */
    private static String sha1(String text) throws NoSuchAlgorithmException {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }
}

package solnotra.zpe.core;

import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.exceptions.CompileException;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPEString;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Access to ZPE Online (RunningInstance.ONLINE_PATH): lists the public files and downloads one
 * as a compiled library. Also holds the download used by ZULEPackageManager and ZPEUpdater.
 */
public class ZPEOnline {

    /**
     * Lists all public files.
     *
     * @return a list of maps, each with a name and a hash
     * @throws ZPERuntimeException    if ZPE Online cannot be reached
     * @throws MalformedJSONException if the answer is not a JSON list
     */
    public static ZPEList listAllFiles() throws ZPERuntimeException, MalformedJSONException {
        ZPEType list = new ZenithJSONParser().jsonDecode(download(RunningInstance.ONLINE_PATH + "/list"), false);
        if (!(list instanceof ZPEList)) {
            throw new MalformedJSONException("ZPE Online did not answer with a list.");
        }
        return (ZPEList) list;
    }

    /**
     * Downloads a public file and compiles it into the library directory as name.yex, so that it
     * can be imported.
     *
     * @param hash the hash of the file, as listAllFiles gives it
     * @return a map with the code and the name of the file
     * @throws ZPERuntimeException    if the file cannot be downloaded or is not in the list
     * @throws MalformedJSONException if the list is not a JSON list
     * @throws CompileException       if the file cannot be compiled
     */
    public static Map<String, String> downloadAndCompileLibraryFile(String hash) throws ZPERuntimeException, MalformedJSONException, CompileException {
        // The hash is URL-encoded so characters like "&" or spaces cannot break the query. The
        // code is downloaded before the list is fetched, so this makes two requests.
        String code = download(RunningInstance.ONLINE_PATH + "/get?hash=" + URLEncoder.encode(hash, StandardCharsets.UTF_8));

        String name = null;
        for (ZPEType item : listAllFiles()) {
            // When the hash is listed more than once, the last entry's name wins.
            if (item instanceof ZPEMap map && new ZPEString(hash).equals(map.get(new ZPEString("hash")))) {
                // String.valueOf turns a missing name into the text "null", so name stays null
                // only when no entry matched.
                name = String.valueOf(map.get(new ZPEString("name")));
            }
        }
        if (name == null) {
            throw new ZPERuntimeException("ZPE Online does not list a file with the hash " + hash + ".");
        }
        // Compiled as a library (not executable) to LIBRARY_IMPORT_DIRECTORY + name + ".yex",
        // where imports find it.
        ZPEKit.compile(code, RunningInstance.LIBRARY_IMPORT_DIRECTORY + name + ".yex", name, "ZPE Online", false);

        Map<String, String> output = new HashMap<>();
        output.put("code", code);
        output.put("name", name);
        return output;
    }

    /**
     * Downloads the bytes at a URL.
     *
     * @param url the URL
     * @return the body of a successful (200) answer
     * @throws ZPERuntimeException if the URL cannot be reached or the answer is not 200
     */
    static byte[] downloadBytes(String url) throws ZPERuntimeException {
        try {
            // Addresses such as file: or ftp: are refused; https passes, as its connection is an
            // HttpURLConnection too.
            if (!(URI.create(url).toURL().openConnection() instanceof HttpURLConnection connection)) {
                throw new ZPERuntimeException(url + " is not an HTTP address.");
            }
            // 10 s to connect and 30 s for each read: the read limit applies between reads, not to
            // the whole download.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            // Only 200 counts; any other status, including other 2xx codes and redirects not
            // followed, fails.
            if (connection.getResponseCode() != 200) {
                throw new ZPERuntimeException(url + " answered " + connection.getResponseCode() + ".");
            }
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            }
        } catch (IOException | IllegalArgumentException e) {
            throw new ZPERuntimeException(url + " could not be reached (" + e.getMessage() + ").");
        }
    }

    /**
     * Downloads the text (UTF-8) at a URL.
     *
     * @param url the URL
     * @return the text of a successful answer
     * @throws ZPERuntimeException if the URL cannot be reached or the answer is not 200
     */
    static String download(String url) throws ZPERuntimeException {
        // Always decoded as UTF-8, whatever charset the answer declares.
        return new String(downloadBytes(url), StandardCharsets.UTF_8);
    }
}

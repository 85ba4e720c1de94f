package solnotra.zpe.core;

import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPEString;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Checks RunningInstance.UPDATE_PATH for a newer version of ZPE and installs it. The answer is a
 * JSON object with a version, a name and the url of the new zpe.jar.
 */
public class ZPEUpdater {

    private ZPEMap answer = null;
    private boolean checked = false;
    /**
     * Records which kind of version was last asked for, so runUpdate asks again when the kind
     * differs.
     */
    private boolean checkedNightly = false;

    /**
     * Asks the update service for the latest version. When it cannot be reached or its answer
     * cannot be read, a message is printed and no update is available.
     *
     * @param nightly true to ask for the nightly version
     */
    public void checkForUpdate(boolean nightly) {
        checked = true;
        checkedNightly = nightly;
        // Cleared first, so a failed check leaves no update instead of an old answer.
        answer = null;
        String url = RunningInstance.UPDATE_PATH;
        if (nightly) {
            // Uses & when the path already has a query, and ? otherwise.
            url += (url.contains("?") ? "&" : "?") + "nightly=true";
        }
        String text;
        try {
            text = ZPEOnline.download(url);
        } catch (ZPERuntimeException e) {
            System.err.println("The ZPE update service could not be reached: " + e.getMessage());
            return;
        }
        try {
            ZPEType value = new ZenithJSONParser().jsonDecode(text, false);
            if (value instanceof ZPEMap map) {
                answer = map;
                return;
            }
        } catch (Exception e) {
            ZPE.log(e.getMessage());
        }
        System.err.println("The answer of the ZPE update service could not be read.");
    }

    /**
     * Tells whether the latest version is newer than this one (1.13.6 and the build number).
     * Checks the stable version first when nothing has been checked yet.
     *
     * @return true if an update is available
     */
    public boolean isUpdateAvailable() {
        if (!checked) {
            checkForUpdate(false);
        }
        return answer != null && compareVersions(getUpdateVersionNumber(), "1.13.6." + ZPE.getBuildVersion()) > 0;
    }

    /**
     * @return the latest version number, "" when unknown
     */
    public String getUpdateVersionNumber() {
        return getAnswer("version");
    }

    /**
     * @return the latest version name, "" when unknown
     */
    public String getUpdateVersionName() {
        return getAnswer("name");
    }

    /**
     * Downloads the latest version and puts it in place of EXECUTABLE_PATH/zpe.jar.
     *
     * @param nightly true to install the nightly version
     * @throws Exception if there is no answer with a url or the download or the move fails
     */
    public void runUpdate(boolean nightly) throws Exception {
        if (!checked || checkedNightly != nightly) {
            checkForUpdate(nightly);
        }
        String url = getAnswer("url");
        if (url.isEmpty()) {
            throw new ZPERuntimeException("The ZPE update service gave no download.");
        }
        byte[] jar = ZPEOnline.downloadBytes(url);

        // Written beside it first and then moved, so a running zpe.jar is never half written.
        Path target = new File(RunningInstance.EXECUTABLE_PATH, "zpe.jar").toPath();
        Path temporary = target.resolveSibling("zpe.jar.download");
        try {
            Files.write(temporary, jar);
            // With ATOMIC_MOVE, the move fails rather than copying when the file system cannot
            // move atomically.
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move there is nothing to delete; after a failure this removes the
            // partial download.
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * A value of the answer as text, "" when there is none.
     */
    private String getAnswer(String key) {
        ZPEType value = answer == null ? null : answer.get(new ZPEString(key));
        return value == null ? "" : value.toString();
    }

    /**
     * Compares two version numbers by their numbers, such as 1.14.0 and 1.13.6.5; missing parts
     * count as 0.
     *
     * @return a negative number, 0 or a positive number as a is older, the same or newer than b
     */
    static int compareVersions(String a, String b) {
        String[] x = a.replaceAll("^\\D+", "").split("\\D+");
        String[] y = b.replaceAll("^\\D+", "").split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // BigInteger, so very long parts do not overflow. An empty string splits to one empty
            // part, which counts as 0.
            BigInteger p = i < x.length && !x[i].isEmpty() ? new BigInteger(x[i]) : BigInteger.ZERO;
            BigInteger q = i < y.length && !y[i].isEmpty() ? new BigInteger(y[i]) : BigInteger.ZERO;
            if (p.compareTo(q) != 0) {
                return p.compareTo(q);
            }
        }
        return 0;
    }
}

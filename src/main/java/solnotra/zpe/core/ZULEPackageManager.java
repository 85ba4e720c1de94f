package solnotra.zpe.core;

import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.exceptions.CompileException;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPEString;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The ZPE Uploaded Library Extensions (ZULE) package manager. Lists the packages of
 * RunningInstance.ZULE_PATH and installs them as compiled libraries, so that
 * {@code import "name"} finds them.
 */
public class ZULEPackageManager {

    /**
     * Prints each package with its description.
     *
     * @throws ZPERuntimeException    if the repository cannot be reached
     * @throws MalformedJSONException if the answer is not a JSON list
     */
    public static void list() throws ZPERuntimeException, MalformedJSONException {
        ZPEType list = new ZenithJSONParser().jsonDecode(ZPEOnline.download(RunningInstance.ZULE_PATH + "/list"), false);
        if (!(list instanceof ZPEList)) {
            throw new MalformedJSONException("The ZULE repository did not answer with a list.");
        }
        for (ZPEType item : (ZPEList) list) {
            if (item instanceof ZPEMap map) {
                System.out.println(map.get(new ZPEString("name")) + " - " + map.get(new ZPEString("description")));
            }
        }
    }

    /**
     * Downloads a package and compiles it into ~/zpe/libraries/name.yex.
     *
     * @param name the package name
     * @throws ZPERuntimeException if the package is unknown
     * @throws CompileException     if the package cannot be compiled
     */
    public static void install(String name) throws ZPERuntimeException, CompileException {
        String code = ZPEOnline.download(RunningInstance.ZULE_PATH + "/get?name=" + URLEncoder.encode(name, StandardCharsets.UTF_8));
        ZPEKit.compile(code, RunningInstance.LIBRARY_IMPORT_DIRECTORY + name + ".yex", name, "ZULE", false);
        System.out.println("Package " + name + " has been installed. Use it with import \"" + name + "\".");
    }
}

package solnotra.zpe.core;

import solnotra.zpe.interfaces.ZPECustomFunction;
import solnotra.zpe.interfaces.ZPESyntaxTranspiler;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.jar.JarFile;

/**
 * Finds the plug-ins users drop into ~/zpe/native-plugins/ (native functions) and
 * ~/zpe/transpilers/ (syntax transpilers). Each jar names its classes in a
 * META-INF/services file and they are found with {@link ServiceLoader}, from the jars and
 * from the class path.
 */
public class ZPEPluginManager {

    /**
     * The native plug-in functions loaded so far, by the name scripts call them by.
     */
    public static HashMap<String, ZPECustomFunction> IMPORTED_CUSTOM_COMMANDS = new HashMap<>();

    /**
     * The names addPlugins loaded, null before its first call.
     */
    private static ArrayList<String> loaded;

    /**
     * Loads every native plug-in function and registers it in IMPORTED_CUSTOM_COMMANDS. The jars
     * are read once a process; later calls give the same names.
     *
     * @return the names of the functions loaded
     */
    static synchronized ArrayList<String> addPlugins() {
        // Jars are read once a process, so a plug-in added later is seen only after a restart. A
        // copy is returned so callers cannot change the cached list.
        if (loaded == null) {
            loaded = new ArrayList<>();
            for (ZPECustomFunction f : load(ZPECustomFunction.class, RunningInstance.PLUGIN_DIRECTORY)) {
                // A later function with the same name replaces an earlier one: class path first,
                // then jars in name order.
                IMPORTED_CUSTOM_COMMANDS.put(f.getName(), f);
                loaded.add(f.getName());
            }
        }
        return new ArrayList<>(loaded);
    }

    /**
     * Finds the transpiler for a language, ignoring case.
     *
     * @return the transpiler, or null when none is installed for that language
     */
    static ZPESyntaxTranspiler getTranspiler(String name) {
        // Every call loads all transpilers again, in new class loaders, and takes the first match
        // in load order.
        for (ZPESyntaxTranspiler t : load(ZPESyntaxTranspiler.class, RunningInstance.TRANSPILERS_DIRECTORY)) {
            if (t.getLanguageName().equalsIgnoreCase(name)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Instantiates the providers of a service found on the class path and in each jar of a
     * folder, in name order. A jar that cannot be opened or whose classes fail to load is
     * reported and skipped.
     */
    private static <T> ArrayList<T> load(Class<T> service, String directory) {
        ArrayList<T> found = new ArrayList<>();
        ClassLoader parent = ZPEPluginManager.class.getClassLoader();
        try {
            // When a class path provider fails, the ones found before it are kept.
            ServiceLoader.load(service, parent).forEach(found::add);
        } catch (ServiceConfigurationError e) {
            ZPE.printError("A plug-in on the class path could not be loaded: " + e.getMessage());
            ZPE.log(e.getMessage());
        }

        // null when the folder is missing or not a directory; only class path providers are
        // returned then.
        File[] jars = new File(directory).listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) {
            return found;
        }
        // Sorted so the load order, and so which duplicate name wins, is the same on every file
        // system.
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                // Opening the jar first reports a damaged file, which URLClassLoader would skip silently.
                new JarFile(jar).close();
                // The parent comes first, so a class on the class path is taken from there rather
                // than from the jar.
                URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, parent);
                ArrayList<T> fromJar = new ArrayList<>();
                for (ServiceLoader.Provider<T> p : ServiceLoader.load(service, loader).stream().toList()) {
                    // The parent's providers were added above already.
                    if (p.type().getClassLoader() == loader) {
                        fromJar.add(p.get());
                    }
                }
                // Collected per jar first, so a jar that fails partway adds none of its providers.
                found.addAll(fromJar);
            } catch (Exception | ServiceConfigurationError | LinkageError e) {
                ZPE.printError("The plug-in " + jar.getName() + " could not be loaded: " + e);
                ZPE.log("Plug-in " + jar.getAbsolutePath() + " skipped: " + e);
            }
        }
        return found;
    }
}

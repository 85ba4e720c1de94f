/*
 * Implements the Files built-ins over a shared base that fixes a permission level per command and
 * resolves path arguments. Levels are 1 for the commands that only look (exists, size, name, open,
 * directory exists, list) and 2 for copy, delete and directory creation. Each command that touches
 * the file system gets its path through file(). When RunningInstance.USE_FILE_SANDBOX is set,
 * file() canonicalises the path against the sandbox directory and refuses anything that lands
 * outside; existing() adds an existence check on top. Each command then makes one java.io or
 * java.nio call and wraps the result as a ZPE boolean, number, string or list.
 */
package solnotra.zpe.core;

import solnotra.HelperFunctions;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEBoolean;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPENumber;
import solnotra.zpe.types.ZPEString;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * The Files built-in functions: level 1 to read, level 2 to change. With USE_FILE_SANDBOX they
 * only reach paths inside ~/zpe/sandbox/ (relative paths are taken from there).
 */
public class YASSFileFunctions {

    /**
     * A function of the Files category.
     */
    abstract static class FileFunction extends YASSPredefinedFunctions.BuiltIn {
        /**
         * Fixed per command at construction and reported unchanged by getRequiredPermissionLevel.
         */
        private final int level;

        FileFunction(String header, byte returnType, int level, String entry) {
            super("Files", header, returnType, entry);
            this.level = level;
        }

        public int getRequiredPermissionLevel() {
            return level;
        }

        /**
         * Argument i as a file, checked against the sandbox when it is on.
         */
        File file(ZPEType[] p, int i) throws ZPERuntimeException {
            File f = new File(text(p, i));
            // With the sandbox off, the path is returned as given, so a relative path resolves
            // against the process's working directory.
            if (!RunningInstance.USE_FILE_SANDBOX) {
                return f;
            }
            try {
                File sandbox = new File(RunningInstance.SANDBOX_DIR).getCanonicalFile();
                // A relative path is joined to the sandbox, while an absolute one is kept as it
                // is. Canonicalising resolves ".." and symbolic links, so "../x" ends up outside
                // and is refused.
                File c = (f.isAbsolute() ? f : new File(sandbox, f.getPath())).getCanonicalFile();
                // Path.startsWith compares whole name elements, so a sibling directory whose name
                // merely begins with the sandbox's name does not count as inside.
                if (c.toPath().startsWith(sandbox.toPath())) {
                    // The canonical form is returned, so later calls and messages use the resolved
                    // path.
                    return c;
                }
            } catch (IOException e) {
                // A canonicalisation failure is only logged, then falls through to the refusal
                // below.
                ZPE.log(e.getMessage());
            }
            throw new ZPERuntimeException("The function " + name() + " cannot use " + f.getPath() + ": it is outside the sandbox "
                    + RunningInstance.SANDBOX_DIR);
        }

        /**
         * Argument i as a file that must exist.
         */
        File existing(ZPEType[] p, int i) throws ZPERuntimeException {
            File f = file(p, i);
            // exists is also true for directories, so existing accepts them.
            if (!f.exists()) {
                throw new ZPERuntimeException("The function " + name() + " cannot find " + f.getPath());
            }
            return f;
        }
    }

    public static class file_exists_Command extends FileFunction {
        public file_exists_Command() {
            super("file_exists ($path)", YASSByteCodes.BOOLEAN_TYPE, 1, "Tells whether the file $path exists.");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPERuntimeException {
            // isFile is false for a directory, so a directory path gives false; a path outside the
            // sandbox throws rather than giving false.
            return new ZPEBoolean(file(p, 0).isFile());
        }
    }

    public static class file_size_Command extends FileFunction {
        public file_size_Command() {
            super("file_size ($path)", YASSByteCodes.NUMBER_TYPE, 1, "Returns the size of the file $path in bytes.");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPERuntimeException {
            return new ZPENumber(existing(p, 0).length());
        }
    }

    public static class file_get_name_Command extends FileFunction {
        public file_get_name_Command() {
            super("file_get_name ($path)", YASSByteCodes.STRING_TYPE, 1, "Returns the name part of $path, such as b.txt for a/b.txt.");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPERuntimeException {
            // Bypasses file(), so no sandbox check or file-system access takes place; the name is
            // cut from the text alone.
            return new ZPEString(new File(text(p, 0)).getName());
        }
    }

    public static class file_open_Command extends FileFunction {
        public file_open_Command() {
            super("file_open ($path)", YASSByteCodes.STRING_TYPE, 1, "Returns the contents of the file $path as text.");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPERuntimeException {
            try {
                return new ZPEString(HelperFunctions.readFileAsString(existing(p, 0).getPath()));
            } catch (IOException e) {
                // The message shows the path as given, not the resolved one.
                throw new ZPERuntimeException("The function file_open cannot read " + text(p, 0) + ": " + e.getMessage());
            }
        }
    }

    public static class file_copy_Command extends FileFunction {
        public file_copy_Command() {
            super("file_copy ($from, $to)", YASSByteCodes.BOOLEAN_TYPE, 2, "Copies the file $from to $to, replacing it. Returns false when that fails.");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPERuntimeException {
            try {
                // A missing source or a refused path throws a runtime error rather than returning
                // false, because only IOException is caught; an existing destination is
                // overwritten.
                Files.copy(existing(p, 0).toPath(), file(p, 1).toPath(), StandardCopyOption.REPLACE_EXISTING);
                return new ZPEBoolean(true);
            } catch (IOException e) {
                return new ZPEBoolean(false);
            }
        }
    }

    public static class file_delete_Command extends FileFunction {
        public file_delete_Command() {
            super("file_delete ($path)", YASSByteCodes.BOOLEAN_TYPE, 2, "Deletes the file $path. Returns false when that fails.");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPERuntimeException {
            File f = file(p, 0);
            // The short-circuit means directories and missing paths give false without any delete
            // attempt.
            return new ZPEBoolean(f.isFile() && f.delete());
        }
    }

    public static class directory_exists_Command extends FileFunction {
        public directory_exists_Command() {
            super("directory_exists ($path)", YASSByteCodes.BOOLEAN_TYPE, 1, "Tells whether the directory $path exists.");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPERuntimeException {
            return new ZPEBoolean(file(p, 0).isDirectory());
        }
    }

    public static class directory_list_files_Command extends FileFunction {
        public directory_list_files_Command() {
            super("directory_list_files ($path)", YASSByteCodes.LIST_TYPE, 1, "Returns the sorted list of the names in the directory $path.");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPERuntimeException {
            String[] names = existing(p, 0).list();
            // list returns null for a path that exists but is not a directory, such as a plain
            // file.
            if (names == null) {
                throw new ZPERuntimeException("The function directory_list_files needs a directory: " + text(p, 0));
            }
            // Natural String order is case-sensitive, so "B" sorts before "a".
            Arrays.sort(names);
            ZPEList out = new ZPEList();
            for (String name : names) {
                out.add(new ZPEString(name));
            }
            return out;
        }
    }

    public static class directory_create_Command extends FileFunction {
        public directory_create_Command() {
            super("directory_create ($path)", YASSByteCodes.BOOLEAN_TYPE, 2, "Creates the directory $path with any missing parents. Returns false when that fails.");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPERuntimeException {
            // mkdirs is true only when it creates the directory, so a directory that already
            // exists gives false.
            return new ZPEBoolean(file(p, 0).mkdirs());
        }
    }
}

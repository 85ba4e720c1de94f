/*
 * Compiles YASS source into .yex executables and libraries, then runs, inspects and imports the
 * results, mostly through CliRunner and partly through ZPERuntimeEnvironment and ZPEKit directly.
 * Each test builds a fresh home with CliRunner.newHome or dir, writes sources with write, compiles
 * with -c and checks the printed status code, the output or the exit code of a later run. Two
 * tests touch shared static state: one writes libraries into
 * RunningInstance.LIBRARY_IMPORT_DIRECTORY, and importErrors flips
 * RunningInstance.ALLOW_COMPILER_INCLUDES and puts it back in a finally block.
 */
package solnotra.zpe.core;

import org.junit.jupiter.api.Test;
import solnotra.CliRunner;
import solnotra.zpe.exceptions.NoEntryPointException;
import solnotra.zpe.exceptions.NonExecutableFileException;
import solnotra.zpe.exceptions.PasswordException;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEType;

import java.io.File;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Compiled executables and libraries, the standard library and import.
 */
class CompiledFilesTest {

    static final String APP = "@author \"Ann\"\n@doc \"Joins\"\nfunction main($args)\n return $args[0] + $args[1]\nend function";

    static File dir() throws Exception {
        // Every call makes a new temporary directory, so tests never share output files.
        return Files.createTempDirectory("yex").toFile();
    }

    static File write(File dir, String name, String text) throws Exception {
        // Overwrites any existing file and returns it, so callers can chain getPath() straight
        // into CLI arguments.
        File f = new File(dir, name);
        Files.writeString(f.toPath(), text);
        return f;
    }

    @Test
    void compilesAndRunsAnExecutable() throws Exception {
        File home = CliRunner.newHome(), d = dir();
        // The output path has no extension; the later runs on out + ".yex" show that the compiler
        // appends it.
        String out = new File(d, "app").getPath();
        // Stdin answers the compiler's prompts in order: the first line becomes the compiled file
        // name and the third the author, as the --info check below shows.
        CliRunner.Result r = CliRunner.run(home, "My App\nn\nBob\n", "-c", write(d, "app.yas", APP).getPath(), "-o", out);
        // Status code 0x00 is what a successful compile prints.
        assertTrue(r.out.contains("Status code: 0x00"), r.toString());
        assertTrue(CliRunner.run(home, "", out + ".yex", "a", "b").out.contains("ab"));
        r = CliRunner.run(home, "", out + ".yex", "--info");
        assertTrue(r.out.contains("Compiled file name   : My App") && r.out.contains("Compiled file author : Bob"), r.toString());
        // -h doc with -f reads the documentation stored in the executable, where main is listed
        // with a [+] marker.
        assertTrue(CliRunner.run(home, "", "-h", "doc", "-f", out + ".yex").out.contains("[+] main:"));
    }

    @Test
    void compilesFoldersLibrariesAndFiles() throws Exception {
        File home = CliRunner.newHome(), d = dir(), src = new File(d, "src");
        src.mkdir();
        // main in a.yas calls two() from b.yas, so a run printing 2 proves the folder was compiled
        // into one executable.
        write(src, "a.yas", "function main($a)\n return two()\nend function");
        write(src, "b.yas", "function two()\n return 2\nend function");
        String app = new File(d, "dir.yex").getPath();
        assertTrue(CliRunner.run(home, "", "-c", src.getPath(), "-o", app, "--silent").out.contains("0x00"));
        assertTrue(CliRunner.run(home, "", app).out.contains("2"));
        String lib = new File(d, "lib.yex").getPath();
        // --library with -f compiles lib.yas together with the src folder; the result is checked
        // only by reading it back.
        CliRunner.run(home, "", "-c", write(d, "lib.yas", "function helper()\nend function").getPath(), "-o", lib, "--library", "--silent", "-f", src.getPath());
        // Running a library as if it were a program exits with code 7.
        assertEquals(7, CliRunner.run(home, "", lib).exit);
        assertEquals(2, new ZPERuntimeEnvironment().readCompiledApplication(lib).files.size());
        // Code with no main function gives status 0x02, and a syntax error gives 0x01.
        assertTrue(CliRunner.run(home, "", "-c", write(d, "n.yas", "print(1)").getPath(), "--silent").out.contains("0x02"));
        assertTrue(CliRunner.run(home, "", "-c", write(d, "e.yas", "function (").getPath(), "--silent").out.contains("0x01"));
    }

    @Test
    void encryptedExecutablesNeedTheirPasscode() throws Exception {
        File home = CliRunner.newHome(), d = dir();
        String app = new File(d, "k.yex").getPath();
        CliRunner.run(home, "", "-c", write(d, "k.yas", APP).getPath(), "-o", app, "-k", "secret", "--silent");
        // The same -k passcode used at compile time decrypts and runs the file; a wrong one yields
        // no program output.
        assertTrue(CliRunner.run(home, "", app, "-k", "secret", "x", "y").out.contains("xy"));
        assertFalse(CliRunner.run(home, "", app, "-k", "wrong", "x", "y").out.contains("xy"));
        ZPEType[] none = new ZPEType[0];
        // Called directly, the runtime raises PasswordException both for a missing (null) passcode
        // and for a wrong one.
        assertThrows(PasswordException.class, () -> new ZPERuntimeEnvironment().runApplication(app, none, null));
        assertThrows(PasswordException.class, () -> new ZPERuntimeEnvironment().runApplication(app, none, "wrong"));
        // A plain source file is refused by runApplication with NonExecutableFileException.
        assertThrows(NonExecutableFileException.class, () -> new ZPERuntimeEnvironment().runApplication(write(d, "p.yas", APP).getPath(), none, null));
        String lib = new File(d, "l.yex").getPath();
        ZPEKit.compile("function f()\nend function", lib, "l", "a", false);
        // The compiled code has no main, so running it raises NoEntryPointException.
        assertThrows(NoEntryPointException.class, () -> new ZPERuntimeEnvironment().runApplication(lib, none, null));
    }

    @Test
    void installsTheStandardLibraryOnFirstStartAndImportsIt() throws Exception {
        // home is a bare temp folder rather than newHome, so the first start asks about the
        // standard library and y installs stdLib.yex.
        File home = dir(), d = dir();
        CliRunner.run(home, "y\n", "--version");
        assertTrue(new File(home, "zpe/libraries/stdLib.yex").exists());
        File script = write(d, "i.yas", "import \"stdLib\"\nfunction main($a)\n return sum([1, 2, 3])\nend function");
        // The imported library supplies sum, and 1 + 2 + 3 returns 6.
        assertTrue(CliRunner.run(home, "", "-r", script.getPath()).out.contains("Returned: 6"));
        File other = dir();
        CliRunner.run(other, "n\n", "--version");
        assertFalse(new File(other, "zpe/libraries/stdLib.yex").exists());
        // After answering n, a second start does not print the standard library prompt again.
        assertFalse(CliRunner.run(other, "", "--version").out.contains("standard library"));
    }

    @Test
    void aLibraryImportsItsOwnLibrariesOnce() throws Exception {
        // mylib imports libb and libb imports mylib; resolving this cycle still gives cube(3) =
        // square(3) * 3 = 9 * 3 = 27.
        ZPEKit.compile("import \"libb\"\nfunction square($n)\n return $n * $n\nend function", RunningInstance.LIBRARY_IMPORT_DIRECTORY + "mylib.yex", "mylib", "a", false);
        ZPEKit.compile("import \"mylib\"\nfunction cube($n)\n return square($n) * $n\nend function", RunningInstance.LIBRARY_IMPORT_DIRECTORY + "libb.yex", "libb", "a", false);
        assertEquals("27", new ZPERuntimeEnvironment().interpret("import \"libb\"\nfunction main($a)\n return cube(3)\nend function", null).toString());
    }

    @Test
    void optimisedCompilesFoldLiterals() throws Exception {
        File home = CliRunner.newHome(), d = dir();
        String out = new File(d, "o").getPath();
        // Constant parts fold as 2*3 = 6, 4*(5-1) = 16 and 6*7 = 42, then 6 + 16 + 42 - 8 = 56,
        // while 1 / 0 stays unevaluated.
        CliRunner.run(home, "", "-c", write(d, "o.yas", "function main($a)\n return 2 * 3 + 4 * (5 - 1) + 6 * 7 - 8 + 1 / 0\nend function").getPath(), "-o", out, "-optimise", "true", "--silent");
        // Walks from the first statement down to the addition node that joins the folded 56 with
        // the kept division.
        IAST sum = new ZPERuntimeEnvironment().readCompiledApplication(out + ".yex").code.next.left.left;
        assertEquals("56", sum.left.id);
        assertEquals(YASSByteCodes.DIVIDE, sum.right.type);
    }

    @Test
    void importErrors() throws Exception {
        // Importing a library that cannot be found raises ZPERuntimeException.
        assertThrows(ZPERuntimeException.class, () -> new ZPERuntimeEnvironment().interpret("import \"nothing_here\"", null));
        // The flag is a JVM-wide static; with it off, every import fails with a message naming the
        // flag, and the finally block turns it back on for later tests.
        RunningInstance.ALLOW_COMPILER_INCLUDES = false;
        try {
            ZPERuntimeException e = assertThrows(ZPERuntimeException.class, () -> new ZPERuntimeEnvironment().interpret("import \"stdLib\"", null));
            assertTrue(e.getMessage().contains("ALLOW_COMPILER_INCLUDES"));
        } finally {
            RunningInstance.ALLOW_COMPILER_INCLUDES = true;
        }
    }

    @Test
    void reusesTheCompiledCacheWhenUseZpecIsOn() throws Exception {
        File home = CliRunner.newHome(), d = dir();
        // Sets the USE_ZPEC property in this home through the -p option.
        CliRunner.run(home, "", "-p", "-k", "USE_ZPEC", "-v", "true");
        File script = write(d, "c.yas", "function main($a)\n return 5\nend function");
        assertTrue(CliRunner.run(home, "", "-r", script.getPath()).out.contains("Returned: 5"));
        File[] cached = new File(home, "zpe/.cache").listFiles();
        // One run leaves exactly one cached compiled file, stamped with the source file's
        // modification time.
        assertEquals(1, cached.length);
        assertEquals(script.lastModified(), cached[0].lastModified());
        // Replaces the cached file with a program returning 6 and restores the timestamp, so
        // Returned: 6 proves that the unchanged source was not recompiled.
        ZPEKit.compile("function main($a)\n return 6\nend function", cached[0].getPath(), "c", "a", true);
        cached[0].setLastModified(script.lastModified());
        assertTrue(CliRunner.run(home, "", "-r", script.getPath()).out.contains("Returned: 6"));
        CliRunner.Result r = CliRunner.run(home, "", "-r", write(d, "bad.yas", "function main($a)\n print(1 +)\nend function").getPath());
        // A source with a syntax error still reports its own line number rather than a
        // missing-file error from the cache lookup.
        assertTrue(r.err.contains("Syntax error on line 2") && !r.err.contains("NoSuchFile"), r.toString());
    }
}

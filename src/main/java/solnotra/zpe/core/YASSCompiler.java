/*
 * Parses YASS source by recursive descent into a chain of IAST nodes, and packages that tree, with
 * optional extra files, into a serialised and optionally AES-encrypted compiled file that
 * readExecutable reads back. compile(String) puts a fresh ZenithParsingEngine in the parser field,
 * and every private parse method reads and advances that one engine, keeping the current symbol as
 * one-word lookahead, so one instance must not run two compiles at once. Expressions descend
 * through binary's precedence levels to unary, postfix and primary, and fold collapses literal
 * arithmetic as nodes are built.
 */
package solnotra.zpe.core;

import solnotra.zpe.exceptions.CompileException;
import solnotra.zpe.exceptions.NonExecutableFileException;
import solnotra.zpe.exceptions.PasswordException;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.parser.v5.ZenithParsingEngine;
import solnotra.zpe.types.ZPENumber;
import solnotra.zpe.types.ZPEString;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static solnotra.zpe.core.YASSByteCodes.*;

/**
 * The YASS compiler. Turns code into a tree of IAST nodes.
 */
public class YASSCompiler {

    private ZenithParsingEngine parser;

    /**
     * A constant that the compiler replaces by a literal of its type.
     */
    public static class CompilerConstant implements Serializable {

        private static final long serialVersionUID = 1L;
        /**
         * primary turns a constant into an INT or DOUBLE literal when type says so, and into a
         * STRING literal for any other type.
         */
        public final String value;
        public final byte type;

        public CompilerConstant(String value, byte type) {
            this.value = value;
            this.type = type;
        }
    }

    /**
     * The header of a compiled file: the magic text, then '1' when the rest is encrypted, else '0'.
     */
    static final String MAGIC = "YASSEXE";

    /**
     * The name and author written into a compiled file.
     */
    public static class CompileDetails {
        public String name = "";
        public String author = "";
    }

    /**
     * What a compiled file holds.
     */
    public static class YASSCompiledExecutable implements Serializable {

        private static final long serialVersionUID = 1L;
        public String name;
        String author;
        String compilerVersion;
        long compiledTime;
        IAST code;
        boolean library;
        /**
         * Extra files are keyed by base name, so two paths with the same file name keep only the
         * later one's bytes.
         */
        HashMap<String, byte[]> files = new HashMap<>();

        public String getAuthor() {
            return author;
        }

        public String getCompilerVersion() {
            return compilerVersion;
        }

        public long getCompiledTime() {
            return compiledTime;
        }
    }

    /**
     * Compiles code into a compiled file without a passcode or files.
     *
     * @throws CompileException when the code has a syntax error
     */
    public Pair<String, String> compile(String code, String path, CompileDetails details, boolean executable) throws CompileException {
        // This call throws CompileException on a syntax error, so this overload never returns the
        // "1" pair; its tree is discarded and the next call parses the code again.
        compile(code);
        return compile(code, path, details, executable, null, new String[0]);
    }

    /**
     * Compiles code into a compiled file.
     *
     * @param passcode encrypts the file when not null
     * @param files    files stored in the compiled file by name
     * @return a pair whose name is "0" for success, "1" for a syntax error and "2" for code
     * without functions
     */
    public Pair<String, String> compile(String code, String path, CompileDetails details, boolean executable, String passcode, String[] files) throws CompileException {
        YASSCompiledExecutable exe = new YASSCompiledExecutable();
        try {
            exe.code = compile(code);
        } catch (CompileException e) {
            ZPE.printError(e.getMessage());
            return new Pair<>("1", e.getMessage());
        }
        boolean hasFunction = false;
        // Starts after the PROGRAM head and checks only top-level items, so code holding only
        // statements or imports gets "2" and nothing is written.
        for (IAST n = exe.code.next; n != null; n = n.next) {
            hasFunction |= n.type == FUNCTION;
        }
        if (!hasFunction) {
            return new Pair<>("2", null);
        }
        exe.name = details.name;
        exe.author = details.author;
        exe.compilerVersion = ZPE.getVersionNumber();
        exe.compiledTime = System.currentTimeMillis();
        exe.library = !executable;
        try {
            for (String f : files) {
                exe.files.put(new File(f).getName(), Files.readAllBytes(new File(f).toPath()));
            }
            // The whole YASSCompiledExecutable, tree included, goes through Java serialisation;
            // encryption covers only this body, never the header.
            byte[] body = solnotra.HelperFunctions.toByteArray(exe);
            if (passcode != null) {
                body = crypt(Cipher.ENCRYPT_MODE, passcode, body);
            }
            File out = new File(path);
            if (out.getParentFile() != null) {
                out.getParentFile().mkdirs();
            }
            // The header is the seven MAGIC characters plus one flag character, e.g. "YASSEXE1"
            // for an encrypted file; readExecutable depends on this exact eight-byte layout.
            byte[] header = (MAGIC + (passcode != null ? "1" : "0")).getBytes();
            byte[] all = Arrays.copyOf(header, header.length + body.length);
            System.arraycopy(body, 0, all, header.length, body.length);
            Files.write(out.toPath(), all);
        } catch (IOException | GeneralSecurityException e) {
            // Read, encryption and write failures surface as CompileException, while syntax errors
            // and code without functions come back as pairs.
            throw new CompileException("The compiled file " + path + " could not be written: " + e.getMessage());
        }
        return new Pair<>("0", path);
    }

    /**
     * Encrypts or decrypts with AES, the key made from the passcode with SHA-256.
     *
     * @param mode Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
     */
    public static byte[] crypt(int mode, String passcode, byte[] data) throws GeneralSecurityException {
        // SHA-256 always gives 32 bytes, so a passcode of any length yields a 256-bit AES key, and
        // the same passcode always yields the same key.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(passcode.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // With PKCS5 padding the output is the input length rounded up to the next multiple of 16,
        // e.g. 100 bytes become 112; decrypting with a wrong key usually fails the padding check.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    /**
     * Reads a compiled file.
     */
    static YASSCompiledExecutable readExecutable(String path, String passcode) throws IOException, NonExecutableFileException, PasswordException {
        byte[] all = Files.readAllBytes(new File(path).toPath());
        int length = MAGIC.length() + 1;
        // Files shorter than the eight header bytes, or whose first seven bytes are not MAGIC, are
        // rejected before any body is read.
        if (all.length < length || !new String(all, 0, MAGIC.length()).equals(MAGIC)) {
            throw new NonExecutableFileException("The file " + path + " is not a compiled YASS file.");
        }
        byte[] body = Arrays.copyOfRange(all, length, all.length);
        // Only '1' marks encryption; any other flag byte means a plain body.
        boolean encrypted = all[MAGIC.length()] == '1';
        if (encrypted && passcode == null) {
            throw new PasswordException("The file " + path + " is encrypted and needs a passcode.");
        }
        try {
            // A passcode given for a plain file is ignored.
            if (encrypted) {
                body = crypt(Cipher.DECRYPT_MODE, passcode, body);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(body))) {
                return (YASSCompiledExecutable) in.readObject();
            }
        } catch (GeneralSecurityException | IOException | ClassNotFoundException | ClassCastException e) {
            // For an encrypted file every failure, a damaged body included, is reported as a wrong
            // passcode, since a bad key can show up as a padding error or as bytes that fail to
            // deserialise.
            if (encrypted) {
                throw new PasswordException("The passcode for " + path + " is not correct.");
            }
            throw new NonExecutableFileException("The file " + path + " could not be read as a compiled YASS file.");
        }
    }

    /**
     * Compiles code into a tree.
     *
     * @return the head node, whose next chain holds the top-level items
     */
    public IAST compile(String code) throws CompileException {
        parser = new ZenithParsingEngine(code, RunningInstance.CASE_INSENSITIVE, new YASSByteCodes());
        // Primes the engine so the first word is current; each parse method inspects the current
        // symbol and leaves the word after its construct current.
        parser.getNextSymbol();
        IAST head = new IAST(PROGRAM, "program");
        IAST last = head;
        while (parser.getCurrentSymbol() != ZenithParsingEngine.END_OF_INPUT) {
            last.next = item();
            last = last.next;
        }
        return head;
    }

    private CompileException error(String expected) {
        String found = parser.getCurrentSymbol() == ZenithParsingEngine.END_OF_INPUT ? "the end of the code" : "'" + parser.getCurrentWord() + "'";
        return new CompileException("Syntax error on line " + parser.getCurrentLine() + ": expected " + expected + " but found " + found + ".");
    }

    private String expect(byte symbol, String expected) throws CompileException {
        if (parser.getCurrentSymbol() != symbol) {
            throw error(expected);
        }
        // The word is read before advancing so the caller gets the matched text, such as a
        // function name.
        String word = parser.getCurrentWord();
        parser.getNextSymbol();
        return word;
    }

    private IAST item() throws CompileException {
        byte s = parser.getCurrentSymbol();
        if (s == IMPORT) {
            parser.getNextSymbol();
            return new IAST(IMPORT, expect(STRING, "a library name"));
        }
        if (s == ANNOTATION || s == FUNCTION) {
            HashMap<String, String> documentation = null;
            // Annotations right before a function are collected; if they are not followed by
            // function, compiling fails with "expected function".
            while (parser.getCurrentSymbol() == ANNOTATION) {
                // The key drops the @, so @author becomes author, and the stored value is the
                // string word wrapped in an extra pair of quote marks.
                String key = parser.getCurrentWord().substring(1);
                parser.getNextSymbol();
                if (documentation == null) {
                    documentation = new HashMap<>();
                }
                documentation.put(key, "\"" + expect(STRING, "the text of @" + key) + "\"");
            }
            expect(FUNCTION, "function");
            IAST f = new IAST(FUNCTION, expect(IDENTIFIER, "a function name"));
            f.documentation = documentation;
            expect(LBRACKET, "(");
            // Parameters must be $ variables separated by commas; a trailing comma as in ($a,) is
            // accepted because the loop rechecks for ) after each comma.
            while (parser.getCurrentSymbol() != RBRACKET) {
                f.parameters.add(new IAST(VAR, expect(VAR, "a parameter")));
                if (parser.getCurrentSymbol() != RBRACKET) {
                    expect(COMMA, ", or )");
                }
            }
            parser.getNextSymbol();
            // The body is parsed with statement rather than item, so a function, annotation or
            // import inside a body fails with "expected a value".
            f.left = block(END_FUNCTION);
            expect(END_FUNCTION, "end function");
            return f;
        }
        return statement();
    }

    /**
     * Statements up to (not including) one of the given closing words.
     */
    private IAST block(byte... ends) throws CompileException {
        // head is a placeholder so the first statement needs no special case; a body with no
        // statements returns null.
        IAST head = new IAST();
        IAST last = head;
        while (true) {
            byte s = parser.getCurrentSymbol();
            for (byte e : ends) {
                if (s == e) {
                    // The closing word stays current for the caller to consume.
                    return head.next;
                }
            }
            if (s == ZenithParsingEngine.END_OF_INPUT) {
                // Only the first closing word is named, so an if body that runs to the end of
                // input reports "expected else if".
                throw error(symbolName(ends[0]));
            }
            last.next = statement();
            last = last.next;
        }
    }

    private static String symbolName(byte b) {
        // Turns a constant's name into its source spelling, e.g. END_FUNCTION becomes "end
        // function".
        return new YASSByteCodes().symbolToString(b).toLowerCase().replace('_', ' ');
    }

    private IAST statement() throws CompileException {
        byte s = parser.getCurrentSymbol();
        switch (s) {
            case RETURN -> {
                parser.getNextSymbol();
                IAST r = new IAST(RETURN, "return");
                byte n = parser.getCurrentSymbol();
                // A bare return is one followed at once by a closing word or the end of input; its
                // left then stays null.
                if (n != END_FUNCTION && n != END_IF && n != END_WHILE && n != END_FOR && n != ELSE && n != ELSE_IF && n != ZenithParsingEngine.END_OF_INPUT) {
                    r.left = expression();
                }
                return r;
            }
            case IF -> {
                parser.getNextSymbol();
                return ifRest();
            }
            case WHILE -> {
                parser.getNextSymbol();
                IAST w = new IAST(WHILE, "while");
                w.left = expression();
                w.middle = block(END_WHILE);
                // block returns only when end while is current, so this skips it without a check.
                parser.getNextSymbol();
                return w;
            }
            case FOR_EACH -> {
                parser.getNextSymbol();
                IAST f = new IAST(FOR_EACH, null);
                expect(LBRACKET, "(");
                f.left = expression();
                expect(AS, "as");
                // id holds the loop variable with its $, e.g. "$item" in for each ($list as
                // $item); left is the collection and middle the body.
                f.id = expect(VAR, "a variable");
                expect(RBRACKET, ")");
                f.middle = block(END_FOR);
                parser.getNextSymbol();
                return f;
            }
            case BREAKPOINT -> {
                parser.getNextSymbol();
                return new IAST(BREAKPOINT, "breakpoint");
            }
            default -> {
                IAST e = expression();
                // An assignment is found only after a whole expression is parsed, and its target
                // must be a variable, index or property node, so 1 = 2 fails.
                if (parser.getCurrentSymbol() == ASSIGN) {
                    if (e.type != VAR && e.type != INDEX && e.type != PROPERTY) {
                        throw error("a variable before =");
                    }
                    parser.getNextSymbol();
                    IAST a = new IAST(ASSIGN, "=");
                    a.left = e;
                    a.right = expression();
                    return a;
                }
                return e;
            }
        }
    }

    /**
     * The rest of an if statement after its if or else if word.
     */
    private IAST ifRest() throws CompileException {
        IAST i = new IAST(IF, "if");
        i.left = expression();
        // The if body stops at else if, else or end if, and whichever word stopped it is consumed
        // right away.
        i.middle = block(ELSE_IF, ELSE, END_IF);
        byte s = parser.getCurrentSymbol();
        parser.getNextSymbol();
        if (s == ELSE_IF) {
            // An else if becomes a nested IF in right; the innermost ifRest consumes the single
            // end if that closes the whole chain.
            i.right = ifRest();
        } else if (s == ELSE) {
            // An else block goes into right as a statement chain and its end if is skipped here;
            // right stays null when end if follows the if body.
            i.right = block(END_IF);
            parser.getNextSymbol();
        }
        return i;
    }

    private IAST expression() throws CompileException {
        return binary(0);
    }

    /**
     * Levels run from the weakest binding, ||, to the strongest, * / %, so a + b * c becomes a +
     * (b * c).
     */
    private static final byte[][] LEVELS = {{OR}, {AND}, {EQUALS, NOT_EQUALS}, {LESS, GREATER, LESS_EQUAL, GREATER_EQUAL},
            {PLUS, MINUS}, {MULTIPLY, DIVIDE, MODULO}};

    private IAST binary(int level) throws CompileException {
        if (level == LEVELS.length) {
            return unary();
        }
        // Operators of one level associate to the left: 8 - 2 - 1 builds (8 - 2) - 1.
        IAST left = binary(level + 1);
        while (true) {
            byte s = parser.getCurrentSymbol();
            boolean found = false;
            for (byte op : LEVELS[level]) {
                found |= op == s;
            }
            if (!found) {
                return left;
            }
            IAST op = new IAST(s, parser.getCurrentWord());
            parser.getNextSymbol();
            op.left = left;
            op.right = binary(level + 1);
            // Folding each node as it is built collapses constants bottom-up: in 2 * 3 + 1 the *
            // level folds first, so + then sees two literals.
            left = fold(op);
        }
    }

    private IAST unary() throws CompileException {
        byte s = parser.getCurrentSymbol();
        // Prefix ! and - recurse, so --5 nests; they bind tighter than binary operators but looser
        // than postfix, so -$a[0] negates the indexed value.
        if (s == NOT || s == MINUS) {
            parser.getNextSymbol();
            IAST u = new IAST(s == NOT ? NOT : NEGATE, s == NOT ? "!" : "-");
            u.left = unary();
            return fold(u);
        }
        return postfix(primary());
    }

    /**
     * With OPTIMISE_COMPILES, an operation whose operands are all literals becomes one literal:
     * numbers (+ - * / % and unary minus) and text (+). One that fails, such as a division by
     * zero, stays to fail at run time.
     */
    private static IAST fold(IAST op) {
        ZPEType[] v = new ZPEType[2];
        IAST[] operands = {op.left, op.right};
        for (int i = 0; i < 2; i++) {
            IAST e = operands[i];
            // Only INT, DOUBLE and STRING literal nodes give values; any other operand, true,
            // false and null included, leaves its slot null and blocks folding.
            if (e != null && (e.type == INT || e.type == DOUBLE || e.type == STRING)) {
                v[i] = e.type == STRING ? new ZPEString(e.id) : new ZPENumber(Double.parseDouble(e.id));
            }
        }
        // NEGATE folds only a numeric operand; any other node must be one of PLUS to MODULO with
        // two literal operands, so comparisons, &&, || and ! never fold.
        if (!RunningInstance.OPTIMISE_COMPILES || v[0] == null || (op.type == NEGATE ? !(v[0] instanceof ZPENumber) : op.type < PLUS || op.type > MODULO || v[1] == null)) {
            return op;
        }
        try {
            ZPEType r = op.type == NEGATE ? new ZPENumber(-((ZPENumber) v[0]).doubleValue()) : ZPERuntimeEnvironment.operator(op.type, op.id, v[0], v[1]);
            // The literal's kind comes from the result's text: a ZPEString gives STRING, text with
            // a dot gives DOUBLE and any other text INT.
            return new IAST(r instanceof ZPEString ? STRING : r.toString().contains(".") ? DOUBLE : INT, r.toString());
        } catch (ZPERuntimeException e) {
            // A failing operation keeps its unfolded node so the error appears at run time.
            return op;
        }
    }

    private IAST postfix(IAST e) throws CompileException {
        while (true) {
            // Indexing follows only variables, indexes, properties and calls; after a literal such
            // as [1, 2] a following [ is not an index and is left for the caller.
            if (parser.getCurrentSymbol() == LSQBR && (e.type == VAR || e.type == INDEX || e.type == PROPERTY || e.type == CALL || e.type == METHOD_CALL)) {
                parser.getNextSymbol();
                IAST i = new IAST(INDEX, "[]");
                i.left = e;
                i.right = expression();
                expect(RSQBR, "]");
                e = i;
            } else if (parser.getCurrentSymbol() == ARROW) {
                parser.getNextSymbol();
                String name = expect(IDENTIFIER, "a property or method name");
                IAST p;
                if (parser.getCurrentSymbol() == LBRACKET) {
                    p = new IAST(METHOD_CALL, name);
                    arguments(p);
                } else {
                    p = new IAST(PROPERTY, name);
                }
                p.left = e;
                e = p;
            } else {
                return e;
            }
        }
    }

    private void arguments(IAST call) throws CompileException {
        expect(LBRACKET, "(");
        // As with parameters, a trailing comma is accepted, and the closing ) is consumed at the
        // end.
        while (parser.getCurrentSymbol() != RBRACKET) {
            call.parameters.add(expression());
            if (parser.getCurrentSymbol() != RBRACKET) {
                expect(COMMA, ", or )");
            }
        }
        parser.getNextSymbol();
    }

    private IAST primary() throws CompileException {
        byte s = parser.getCurrentSymbol();
        String word = parser.getCurrentWord();
        switch (s) {
            case INT, DOUBLE, VAR, TRUE, FALSE, NULL -> {
                parser.getNextSymbol();
                // The word is kept as written, so a variable's id includes its $.
                return new IAST(s, word);
            }
            case STRING -> {
                parser.getNextSymbol();
                return new IAST(STRING, unescape(word));
            }
            case LBRACKET -> {
                parser.getNextSymbol();
                IAST e = expression();
                expect(RBRACKET, ")");
                // Parentheses only group: the inner node is returned with no node of its own.
                return e;
            }
            case LSQBR -> {
                parser.getNextSymbol();
                IAST l = new IAST(LIST, "[]");
                while (parser.getCurrentSymbol() != RSQBR) {
                    l.parameters.add(expression());
                    // A => after an element makes the node a MAP and appends the value straight
                    // after its key, so parameters run key, value; [] with no elements stays an
                    // empty LIST.
                    if (parser.getCurrentSymbol() == MAP_ARROW) {
                        l.type = MAP;
                        parser.getNextSymbol();
                        l.parameters.add(expression());
                    }
                    if (parser.getCurrentSymbol() != RSQBR) {
                        expect(COMMA, ", or ]");
                    }
                }
                parser.getNextSymbol();
                return l;
            }
            case NEW -> {
                parser.getNextSymbol();
                IAST n = new IAST(NEW, expect(IDENTIFIER, "a structure name"));
                arguments(n);
                return n;
            }
            case IDENTIFIER -> {
                parser.getNextSymbol();
                if (parser.getCurrentSymbol() == LBRACKET) {
                    IAST c = new IAST(CALL, word);
                    arguments(c);
                    return c;
                }
                // Names match exactly, or ignoring case when CASE_INSENSITIVE is set; the first
                // match in the map's iteration order wins.
                for (String name : RunningInstance.CONSTANTS.keySet()) {
                    if (name.equals(word) || (RunningInstance.CASE_INSENSITIVE && name.equalsIgnoreCase(word))) {
                        CompilerConstant c = RunningInstance.CONSTANTS.get(name);
                        return new IAST(c.type == INT ? INT : c.type == DOUBLE ? DOUBLE : STRING, c.value);
                    }
                }
                throw new CompileException("Syntax error on line " + parser.getCurrentLine() + ": unknown word '" + word + "'.");
            }
            default -> throw error("a value");
        }
    }

    /**
     * Replaces the escapes \n, \t, \" and \\ in a string literal.
     */
    private static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A backslash takes the next character: n gives a newline, t a tab and any other
            // character itself, so \" gives a quote and \\ one backslash; a backslash at the very
            // end stays.
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                out.append(n == 'n' ? '\n' : n == 't' ? '\t' : n);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}

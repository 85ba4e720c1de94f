/*
 * Defines the byte codes shared by the tokeniser and the compiler, and implements Tokeniser so the
 * parsing engine can split YASS source into words and classify each one. stringToByteCode looks a
 * word up in the parallel WORDS and CODES tables, then tries patterns for numbers, strings,
 * variables, annotations and identifiers. symbolToString goes the other way by reading this
 * class's public static byte fields through reflection, so a new constant gets a printable name
 * with no other change.
 */
package solnotra.zpe.core;

import solnotra.zpe.parser.Tokeniser;
import solnotra.zpe.parser.ZPEComment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * The words of the YASS language and their byte codes. The byte codes also name the nodes of the
 * compiled tree (IAST).
 */
public class YASSByteCodes implements Tokeniser {

    /**
     * Negative codes lie outside the ranges used for tree nodes; UNKNOWN is what stringToByteCode
     * returns for a word it cannot classify.
     */
    public static final byte UNKNOWN = -1;
    public static final byte NULL = -4;

    public static final byte PROGRAM = 1;
    public static final byte VAR = 2;
    public static final byte IDENTIFIER = 3;
    public static final byte CALL = 4;
    public static final byte INT = 5;
    public static final byte DOUBLE = 6;
    public static final byte LIST = 7;
    public static final byte STRING = 8;
    public static final byte MAP = 9;
    public static final byte TRUE = 10;
    public static final byte FALSE = 11;
    public static final byte FUNCTION = 12;
    public static final byte END_FUNCTION = 13;
    public static final byte RETURN = 14;
    public static final byte IF = 15;
    public static final byte ELSE_IF = 16;
    public static final byte ELSE = 17;
    public static final byte END_IF = 18;
    public static final byte WHILE = 19;
    public static final byte END_WHILE = 20;
    public static final byte FOR_EACH = 21;
    public static final byte AS = 22;
    public static final byte END_FOR = 23;
    public static final byte BREAKPOINT = 24;
    public static final byte IMPORT = 25;
    public static final byte NEW = 26;
    public static final byte ANNOTATION = 27;

    public static final byte LBRACKET = 30;
    public static final byte RBRACKET = 31;
    public static final byte LSQBR = 32;
    public static final byte RSQBR = 33;
    public static final byte COMMA = 34;
    public static final byte ASSIGN = 35;
    public static final byte ARROW = 36;
    public static final byte MAP_ARROW = 37;

    public static final byte PLUS = 40;
    public static final byte MINUS = 41;
    public static final byte MULTIPLY = 42;
    public static final byte DIVIDE = 43;
    public static final byte MODULO = 44;
    public static final byte EQUALS = 45;
    public static final byte NOT_EQUALS = 46;
    public static final byte LESS = 47;
    public static final byte GREATER = 48;
    public static final byte LESS_EQUAL = 49;
    public static final byte GREATER_EQUAL = 50;
    public static final byte AND = 51;
    public static final byte OR = 52;
    public static final byte NOT = 53;

    public static final byte INDEX = 60;
    public static final byte PROPERTY = 61;
    public static final byte METHOD_CALL = 62;
    public static final byte NEGATE = 63;

    public static final byte STRING_TYPE = 119;
    public static final byte NUMBER_TYPE = 120;
    public static final byte BOOLEAN_TYPE = 121;
    public static final byte LIST_TYPE = 122;
    public static final byte MAP_TYPE = 123;
    public static final byte FUNCTION_TYPE = 124;
    public static final byte MIXED_TYPE = 125;

    /**
     * WORDS and CODES are parallel: the word at index i maps to the code at index i, so both
     * arrays must be edited together and keep the same length, 40 entries each. The six multi-word
     * entries are the same six that listOfBoundWords names.
     */
    private static final String[] WORDS = {"function", "end function", "return", "if", "else if", "else", "end if", "while", "end while",
            "for each", "as", "end for", "breakpoint", "import", "new", "true", "false", "null",
            "(", ")", "[", "]", ",", "=", "->", "=>", "+", "-", "*", "/", "%", "==", "!=", "<", ">", "<=", ">=", "&&", "||", "!"};
    private static final byte[] CODES = {FUNCTION, END_FUNCTION, RETURN, IF, ELSE_IF, ELSE, END_IF, WHILE, END_WHILE,
            FOR_EACH, AS, END_FOR, BREAKPOINT, IMPORT, NEW, TRUE, FALSE, NULL,
            LBRACKET, RBRACKET, LSQBR, RSQBR, COMMA, ASSIGN, ARROW, MAP_ARROW, PLUS, MINUS, MULTIPLY, DIVIDE, MODULO, EQUALS, NOT_EQUALS,
            LESS, GREATER, LESS_EQUAL, GREATER_EQUAL, AND, OR, NOT};

    /**
     * Every byte code with its name, in order of the code.
     */
    static Map<Integer, String> getByteCodes() {
        // The TreeMap keeps the codes sorted, so UNKNOWN and NULL come first; the map is rebuilt
        // on every call.
        Map<Integer, String> codes = new TreeMap<>();
        for (Field f : YASSByteCodes.class.getFields()) {
            // Only static byte fields count, which picks out the code constants and skips the
            // WORDS and CODES arrays.
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == byte.class) {
                try {
                    // The field name becomes the symbol's name, e.g. 16 maps to "ELSE_IF".
                    codes.put((int) f.getByte(null), f.getName());
                } catch (IllegalAccessException e) {
                    ZPE.log(e.getMessage());
                }
            }
        }
        return codes;
    }

    @Override
    public byte stringToByteCode(String w) {
        // The table is searched before the patterns, so words such as "true" or "if" never come
        // back as IDENTIFIER; equals is exact, so case matters here.
        for (int i = 0; i < WORDS.length; i++) {
            if (WORDS[i].equals(w)) {
                return CODES[i];
            }
        }
        // Pattern order matters: "12" is INT and "1.5" is DOUBLE, while "1." and ".5" match no
        // pattern and give UNKNOWN.
        if (w.matches("[0-9]+")) {
            return INT;
        } else if (w.matches("[0-9]+\\.[0-9]+")) {
            return DOUBLE;
        } else if (w.matches("\"([^\"\\\\]|\\\\.)*\"")) {
            return STRING;
        } else if (w.matches("\\$[A-Za-z_][A-Za-z0-9_]*")) {
            return VAR;
        } else if (w.matches("@[A-Za-z_]+")) {
            return ANNOTATION;
        } else if (w.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            return IDENTIFIER;
        }
        return UNKNOWN;
    }

    @Override
    public String symbolToString(int i) {
        // Codes with no constant, such as 28, give "UNKNOWN".
        String name = getByteCodes().get(i);
        return name == null ? "UNKNOWN" : name;
    }

    @Override
    public String delimiterCharacters() {
        // & and | are single delimiters; && and || form one word only through
        // listOfSubsequentCharacters, and a lone & is not in WORDS, so it classifies as UNKNOWN.
        return "()[],=+-*/%<>!&|";
    }

    @Override
    public String[] listOfSubsequentCharacters() {
        // Each entry joins two adjacent delimiter characters into one word, so "<=" maps to
        // LESS_EQUAL rather than LESS followed by ASSIGN.
        return new String[]{"==", "!=", "<=", ">=", "&&", "||", "->", "=>"};
    }

    @Override
    public String quoteTypes() {
        return "\"";
    }

    @Override
    public String[] listOfWhitespaces() {
        return new String[]{" ", "\t", "\n", "\r"};
    }

    @Override
    public String[] listOfBoundWords() {
        return new String[]{"end function", "end if", "end while", "end for", "else if", "for each"};
    }

    @Override
    public ArrayList<ZPEComment> listOfComments() {
        ArrayList<ZPEComment> output = new ArrayList<>();
        output.add(new ZPEComment("//", "\n"));
        output.add(new ZPEComment("/*", "*/"));
        return output;
    }
}

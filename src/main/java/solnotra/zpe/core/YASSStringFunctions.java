/*
 * Implements the Strings built-in functions. Each public nested class gives a header, a
 * description and a body, and the abstract bases do the shared work. TextFunction and TestFunction
 * read the first argument as text and pass it, with the whole argument array, to the subclass's
 * apply or test. They then wrap the answer as a ZPEString or a ZPEBoolean. Functions that return
 * numbers or lists extend StringFunction directly and build their own result in MainMethod,
 * reading arguments through the inherited text, num and index helpers.
 */
package solnotra.zpe.core;

import solnotra.HelperFunctions;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.objects.DateObject;
import solnotra.zpe.types.ZPEBoolean;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPENumber;
import solnotra.zpe.types.ZPEString;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The Strings built-in functions. Indexes follow OPTION_BASE_1.
 */
public class YASSStringFunctions {

    /**
     * A function of the Strings category.
     */
    abstract static class StringFunction extends YASSPredefinedFunctions.BuiltIn {
        /**
         * Puts each subclass under the "Strings" category, and passes the return type byte and the
         * description entry on to BuiltIn unchanged.
         */
        StringFunction(String header, byte returnType, String entry) {
            super("Strings", header, returnType, entry);
        }
    }

    /**
     * A Strings function that turns its first argument into another text.
     */
    abstract static class TextFunction extends StringFunction {
        TextFunction(String header, String entry) {
            super(header, YASSByteCodes.STRING_TYPE, entry);
        }

        /**
         * The first argument is read as text before apply runs, and the string apply returns
         * becomes the function's ZPEString result.
         */
        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPERuntimeException {
            return new ZPEString(apply(text(p, 0), p));
        }

        /**
         * p still holds the first argument at index 0, so the function's own later arguments start
         * at index 1.
         */
        abstract String apply(String s, ZPEType[] p) throws ZPERuntimeException;
    }

    /**
     * A Strings function that tells something about its first argument.
     */
    abstract static class TestFunction extends StringFunction {
        TestFunction(String header, String entry) {
            super(header, YASSByteCodes.BOOLEAN_TYPE, entry);
        }

        /**
         * Follows the same pattern as TextFunction, with the boolean from test wrapped as a
         * ZPEBoolean.
         */
        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPERuntimeException {
            return new ZPEBoolean(test(text(p, 0), p));
        }

        abstract boolean test(String s, ZPEType[] p) throws ZPERuntimeException;
    }

    public static class string_get_character_at_Command extends TextFunction {
        public string_get_character_at_Command() {
            super("string_get_character_at ($string, $index)", "Returns the character of $string at $index.");
        }

        String apply(String s, ZPEType[] p) throws ZPERuntimeException {
            // Passes s.length() as the bound given to index, while substring and splice pass
            // length + 1. The char found becomes a one-character string by concatenating it with
            // "".
            return "" + s.charAt(index(p, 1, s.length()));
        }
    }

    public static class string_get_length_Command extends StringFunction {
        public string_get_length_Command() {
            super("string_get_length ($string)", YASSByteCodes.NUMBER_TYPE, "Returns the number of characters of $string.");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPERuntimeException {
            // String.length counts UTF-16 code units, so a character outside the Basic
            // Multilingual Plane counts as two.
            return new ZPENumber(text(p, 0).length());
        }
    }

    public static class string_contains_Command extends TestFunction {
        public string_contains_Command() {
            super("string_contains ($string, $text)", "Tells whether $text occurs in $string.");
        }

        boolean test(String s, ZPEType[] p) throws ZPERuntimeException {
            // An empty $text occurs in any string, so it gives true.
            return s.contains(text(p, 1));
        }
    }

    public static class string_split_Command extends StringFunction {
        public string_split_Command() {
            super("string_split ($string, $separator)", YASSByteCodes.LIST_TYPE,
                    "Returns the list of the parts of $string between each $separator (taken literally). Without a $separator in $string the list holds $string alone.");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPERuntimeException {
            String separator = text(p, 1);
            ZPEList out = new ZPEList();
            // Pattern.quote makes regex metacharacters such as "." or "|" match only themselves.
            // An empty separator instead uses the lookahead (?!^), which matches at every position
            // except the start of the text. The limit of -1 keeps trailing empty parts, so "a,b,"
            // split on "," gives a, b and an empty string. An empty $string gives a list holding
            // one empty string.
            for (String part : text(p, 0).split(separator.isEmpty() ? "(?!^)" : Pattern.quote(separator), -1)) {
                out.add(new ZPEString(part));
            }
            return out;
        }
    }

    public static class string_splice_Command extends TextFunction {
        public string_splice_Command() {
            super("string_splice ($string, $start, $length)", "Returns $string with $length characters removed from $start.");
        }

        String apply(String s, ZPEType[] p) throws ZPERuntimeException {
            // Uses length + 1 as the bound given to index, one more than string_get_character_at
            // uses.
            int start = index(p, 1, s.length() + 1);
            // The length is truncated to an int and a negative one counts as zero, and an end past
            // the text is clipped to its length. For example, "abcdef" with a zero-based start of
            // 2 and a length of 3 keeps "ab" and "f", giving "abf".
            return s.substring(0, start) + s.substring(Math.min(s.length(), start + Math.max(0, (int) num(p, 2))));
        }
    }

    public static class string_divide_Command extends StringFunction {
        public string_divide_Command() {
            super("string_divide ($string, $size)", YASSByteCodes.LIST_TYPE,
                    "Returns the list of the pieces of $string, each $size characters long (the last may be shorter).");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPERuntimeException {
            String s = text(p, 0);
            int size = (int) num(p, 1);
            // The size is truncated before this check, so 0.5 becomes 0 and is rejected along with
            // negative sizes. A size of 0 would never advance the loop below.
            if (size < 1) {
                throw new ZPERuntimeException("The function string_divide needs a size of at least 1.");
            }
            ZPEList out = new ZPEList();
            // Steps through the text size characters at a time and clips the last piece. "abcde"
            // with size 2 gives ab, cd and e, and an empty string gives an empty list.
            for (int i = 0; i < s.length(); i += size) {
                out.add(new ZPEString(s.substring(i, Math.min(s.length(), i + size))));
            }
            return out;
        }
    }

    public static class string_find_occurrences_Command extends StringFunction {
        public string_find_occurrences_Command() {
            super("string_find_occurrences ($string, $text)", YASSByteCodes.LIST_TYPE,
                    "Returns the list of the indexes at which $text starts in $string.");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPERuntimeException {
            String s = text(p, 0);
            String t = text(p, 1);
            ZPEList out = new ZPEList();
            // indexOf gives zero-based positions, and base() is added to each before it is stored.
            // An empty $text starts the loop at -1, so the list stays empty. Searching again from
            // i + 1 lets matches overlap, so "aa" in "aaa" is found at zero-based 0 and 1.
            for (int i = t.isEmpty() ? -1 : s.indexOf(t); i != -1; i = s.indexOf(t, i + 1)) {
                out.add(new ZPENumber(i + base()));
            }
            return out;
        }
    }

    public static class string_substring_Command extends TextFunction {
        public string_substring_Command() {
            super("string_substring ($string, $start, $end)", "Returns the part of $string from $start up to, not including, $end.");
        }

        String apply(String s, ZPEType[] p) throws ZPERuntimeException {
            int start = index(p, 1, s.length() + 1);
            int end = index(p, 2, s.length() + 1);
            // Both positions use length + 1 as their bound. An $end before $start is rejected here
            // rather than left to substring to throw on, and equal positions give an empty string.
            if (end < start) {
                throw new ZPERuntimeException("The function string_substring needs $end not before $start.");
            }
            return s.substring(start, end);
        }
    }

    public static class string_to_lowercase_Command extends TextFunction {
        public string_to_lowercase_Command() {
            super("string_to_lowercase ($string)", "Returns $string in lower case.");
        }

        String apply(String s, ZPEType[] p) {
            // toLowerCase with no Locale follows the JVM's default locale, so some letters can map
            // differently on different machines.
            return s.toLowerCase();
        }
    }

    public static class string_to_uppercase_Command extends TextFunction {
        public string_to_uppercase_Command() {
            super("string_to_uppercase ($string)", "Returns $string in upper case.");
        }

        String apply(String s, ZPEType[] p) {
            return s.toUpperCase();
        }
    }

    public static class string_replace_Command extends TextFunction {
        public string_replace_Command() {
            super("string_replace ($string, $text, $replacement)", "Returns $string with every $text (taken literally) replaced by $replacement.");
        }

        String apply(String s, ZPEType[] p) throws ZPERuntimeException {
            // String.replace matches $text literally, left to right and without overlaps, so "aaa"
            // with "aa" replaced by "b" gives "ba". An empty $text inserts $replacement before
            // each character and at the end.
            return s.replace(text(p, 1), text(p, 2));
        }
    }

    public static class string_starts_with_Command extends TestFunction {
        public string_starts_with_Command() {
            super("string_starts_with ($string, $text)", "Tells whether $string starts with $text.");
        }

        boolean test(String s, ZPEType[] p) throws ZPERuntimeException {
            // An empty $text gives true here, and also in string_ends_with.
            return s.startsWith(text(p, 1));
        }
    }

    public static class string_ends_with_Command extends TestFunction {
        public string_ends_with_Command() {
            super("string_ends_with ($string, $text)", "Tells whether $string ends with $text.");
        }

        boolean test(String s, ZPEType[] p) throws ZPERuntimeException {
            return s.endsWith(text(p, 1));
        }
    }

    public static class string_cut_Command extends TextFunction {
        public string_cut_Command() {
            super("string_cut ($string, $length)", "Returns the first $length characters of $string.");
        }

        String apply(String s, ZPEType[] p) throws ZPERuntimeException {
            // Truncates the length to an int and clamps it between 0 and the text's length. So
            // "hello" cut to 3 gives "hel", cut to 10 gives "hello", and cut to -1 gives an empty
            // string.
            return s.substring(0, Math.max(0, Math.min(s.length(), (int) num(p, 1))));
        }
    }

    public static class string_trim_Command extends TextFunction {
        public string_trim_Command() {
            super("string_trim ($string)", "Returns $string without white space at its start and end.");
        }

        String apply(String s, ZPEType[] p) {
            // strip removes characters for which Character.isWhitespace is true, which includes
            // Unicode spaces that trim would keep. The start and end variants below use the same
            // rule.
            return s.strip();
        }
    }

    public static class string_trim_start_Command extends TextFunction {
        public string_trim_start_Command() {
            super("string_trim_start ($string)", "Returns $string without white space at its start.");
        }

        String apply(String s, ZPEType[] p) {
            return s.stripLeading();
        }
    }

    public static class string_trim_end_Command extends TextFunction {
        public string_trim_end_Command() {
            super("string_trim_end ($string)", "Returns $string without white space at its end.");
        }

        String apply(String s, ZPEType[] p) {
            return s.stripTrailing();
        }
    }

    public static class string_matches_Command extends TestFunction {
        public string_matches_Command() {
            super("string_matches ($string, $regex)", "Tells whether the whole of $string matches the regular expression $regex.");
        }

        boolean test(String s, ZPEType[] p) throws ZPERuntimeException {
            // String.matches needs the whole text to match, so "abc" matches "a.c" but not "b". A
            // syntax error in $regex becomes a runtime error carrying the exception's description
            // of the problem.
            try {
                return s.matches(text(p, 1));
            } catch (PatternSyntaxException e) {
                throw new ZPERuntimeException("The function string_matches was given a bad regular expression: " + e.getDescription());
            }
        }
    }

    public static class string_to_date_Command extends StringFunction {
        public string_to_date_Command() {
            super("string_to_date ($string, $format)", YASSByteCodes.MIXED_TYPE,
                    "Returns a DateObject of the date in $string, read with the optional $format (yyyy-MM-dd when not given, as DateObject's set_date).");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPERuntimeException {
            DateObject d = new DateObject(rt, null);
            // The format is the second argument only when more than one argument was passed. Any
            // exception from reading or setting the date becomes the same runtime error, so the
            // cause's own message is not passed on.
            try {
                d.setDate(HelperFunctions.stringToDate(text(p, 0), p.length > 1 ? text(p, 1) : "yyyy-MM-dd"));
            } catch (Exception e) {
                throw new ZPERuntimeException("The function string_to_date could not create the date. Possible format issue");
            }
            return d;
        }
    }

    public static class string_is_numeric_Command extends TestFunction {
        public string_is_numeric_Command() {
            super("string_is_numeric ($string)", "Tells whether $string is a number, such as \"-3\" or \"2.5\".");
        }

        boolean test(String s, ZPEType[] p) {
            return HelperFunctions.isNumeric(s);
        }
    }

    public static class string_concatenate_Command extends TextFunction {
        public string_concatenate_Command() {
            super("string_concatenate ($first, $second)", "Returns $first followed by $second (and any further arguments).");
        }

        String apply(String s, ZPEType[] p) throws ZPERuntimeException {
            // Starts from the first argument, appends the second, then appends each further
            // argument in order, so "a", "b" and "c" give "abc".
            StringBuilder out = new StringBuilder(s).append(text(p, 1));
            for (int i = 2; i < p.length; i++) {
                out.append(text(p, i));
            }
            return out.toString();
        }
    }

    public static class string_is_lowercase_Command extends TestFunction {
        public string_is_lowercase_Command() {
            super("string_is_lowercase ($string)", "Tells whether $string has no upper case letter.");
        }

        boolean test(String s, ZPEType[] p) {
            // Compares the text with its lower-case form. Text with no letters, such as "123" or
            // an empty string, therefore counts as lower case here and as upper case in
            // string_is_uppercase.
            return s.equals(s.toLowerCase());
        }
    }

    public static class string_is_uppercase_Command extends TestFunction {
        public string_is_uppercase_Command() {
            super("string_is_uppercase ($string)", "Tells whether $string has no lower case letter.");
        }

        boolean test(String s, ZPEType[] p) {
            return s.equals(s.toUpperCase());
        }
    }

    public static class string_text_compare_Command extends StringFunction {
        public string_text_compare_Command() {
            super("string_text_compare ($first, $second)", YASSByteCodes.NUMBER_TYPE,
                    "Returns -1, 0 or 1 when $first comes before, with or after $second in alphabetical order, ignoring case.");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPERuntimeException {
            // compareToIgnoreCase may return any int, such as the gap between two characters, and
            // signum narrows it to -1, 0 or 1. So "apple" against "Banana" gives -1, and "abc"
            // against "ABC" gives 0.
            return new ZPENumber(Integer.signum(text(p, 0).compareToIgnoreCase(text(p, 1))));
        }
    }
}

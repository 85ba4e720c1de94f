/*
 * Turns YASS source into an English explanation. unfold compiles the code, walks the resulting
 * chain of nodes, and writes one sentence for each statement into a shared buffer. chain follows a
 * sequence through next, explain picks the sentence for each statement kind, and block writes a
 * sentence and then recurses into its body one depth deeper. describe and operand build the
 * phrases for expressions recursively. In HTML mode each chain becomes a ul and each sentence an
 * escaped li, so the list nesting mirrors the code's nesting; in text mode each depth adds two
 * spaces of indent.
 */
package solnotra.zpe.core;

import solnotra.zpe.exceptions.CompileException;

import java.util.ArrayList;
import java.util.Map;

/**
 * YASS Unfold (the -u ZAC): explains a program in plain English, one sentence for each function
 * and statement, indented (or nested in HTML lists) as the code is.
 */
final class YASSUnfold {

    /**
     * The words for each binary operator.
     */
    private static final Map<String, String> OPERATORS = Map.ofEntries(
            Map.entry("+", "plus"), Map.entry("-", "minus"), Map.entry("*", "times"),
            Map.entry("/", "divided by"), Map.entry("%", "modulo"), Map.entry("==", "equals"),
            Map.entry("!=", "does not equal"), Map.entry("<", "is less than"),
            Map.entry(">", "is greater than"), Map.entry("<=", "is at most"),
            Map.entry(">=", "is at least"), Map.entry("&&", "and"), Map.entry("||", "or"));

    /**
     * Sentences from every recursive call accumulate in out. The constructor is private and unfold
     * makes a fresh instance for each call, so one call's output never mixes with another's.
     */
    private final boolean asHtml;
    private final StringBuilder out = new StringBuilder();

    private YASSUnfold(boolean asHtml) {
        this.asHtml = asHtml;
    }

    /**
     * Compiles the code and explains it, as plain text or as an HTML fragment of nested lists.
     */
    static String unfold(String code, boolean asHtml) throws CompileException {
        YASSUnfold u = new YASSUnfold(asHtml);
        // Starts from next, skipping the node that compile itself returns, at depth 0.
        u.chain(new YASSCompiler().compile(code).next, 0);
        // stripTrailing drops the newline written after the last line.
        return u.out.toString().stripTrailing();
    }

    /**
     * Explains each statement of a chain at one depth.
     */
    private void chain(IAST n, int depth) {
        if (asHtml) {
            out.append("  ".repeat(depth)).append("<ul>\n");
        }
        // An empty chain still gets one sentence, so an empty body shows as empty and an HTML ul
        // always holds at least one li.
        if (n == null) {
            statement("Does nothing.", depth);
        }
        for (; n != null; n = n.next) {
            explain(n, depth);
        }
        if (asHtml) {
            out.append("  ".repeat(depth)).append("</ul>\n");
        }
    }

    /**
     * Writes one sentence.
     */
    private void statement(String sentence, int depth) {
        String indent = "  ".repeat(depth);
        out.append(indent).append(asHtml ? "<li>" + escape(sentence) + "</li>" : sentence).append('\n');
    }

    /**
     * Writes one sentence, then the statements of the body (which may be empty) nested under it.
     */
    private void block(String sentence, IAST body, int depth) {
        String indent = "  ".repeat(depth);
        // In HTML the body's ul is written inside the still-open li before it is closed, which is
        // how nested lists are laid out.
        if (asHtml) {
            out.append(indent).append("<li>").append(escape(sentence)).append('\n');
            chain(body, depth + 1);
            out.append(indent).append("</li>\n");
        } else {
            out.append(indent).append(sentence).append('\n');
            chain(body, depth + 1);
        }
    }

    /**
     * Explains one statement and what it contains.
     */
    private void explain(IAST n, int depth) {
        switch (n.type) {
            case YASSByteCodes.FUNCTION -> {
                String sentence = "Defines the function " + n.id + ", which takes " + list(n.parameters, "no parameters") + ".";
                // Functions named main or start get an extra sentence. Each documentation entry
                // then adds one sentence of the form "Its key is value."
                if (n.id.equals("main") || n.id.equals("start")) {
                    sentence += " It is where the program starts.";
                }
                if (n.documentation != null) {
                    for (Map.Entry<String, String> e : n.documentation.entrySet()) {
                        sentence += " Its " + e.getKey() + " is " + e.getValue() + ".";
                    }
                }
                block(sentence, n.left, depth);
            }
            case YASSByteCodes.RETURN -> statement(n.left == null ? "Returns nothing." : "Returns " + describe(n.left) + ".", depth);
            case YASSByteCodes.ASSIGN -> statement("Sets " + describe(n.left) + " to " + describe(n.right) + ".", depth);
            case YASSByteCodes.IF -> {
                block("If " + describe(n.left) + ", then:", n.middle, depth);
                IAST otherwise = n.right;
                // An "else if" is an IF node standing alone in the else chain.
                while (otherwise != null && otherwise.type == YASSByteCodes.IF && otherwise.next == null) {
                    block("Otherwise, if " + describe(otherwise.left) + ", then:", otherwise.middle, depth);
                    otherwise = otherwise.right;
                }
                // Whatever remains is an ordinary else chain, including an IF followed by more
                // statements, and is shown as one Otherwise block. So "if a, else if b, else c"
                // gives three sibling sentences at the same depth.
                if (otherwise != null) {
                    block("Otherwise:", otherwise, depth);
                }
            }
            case YASSByteCodes.WHILE -> block("While " + describe(n.left) + ", repeats:", n.middle, depth);
            case YASSByteCodes.FOR_EACH -> block("For each item " + n.id + " in " + describe(n.left) + ", does:", n.middle, depth);
            case YASSByteCodes.BREAKPOINT -> statement("Stops at a breakpoint, where the debugger lists the variables.", depth);
            case YASSByteCodes.IMPORT -> statement("Imports the functions of the library " + n.id + ".", depth);
            case YASSByteCodes.CALL -> statement("Calls the function " + n.id + " with " + list(n.parameters, "no arguments") + ".", depth);
            case YASSByteCodes.METHOD_CALL -> statement("Calls the method " + n.id + " of " + describe(n.left) + " with " + list(n.parameters, "no arguments") + ".", depth);
            // Any other statement kind is treated as an expression evaluated on its own.
            default -> statement("Works out " + describe(n) + ".", depth);
        }
    }

    /**
     * Describes an expression as an English phrase.
     */
    private String describe(IAST e) {
        if (e == null) {
            return "nothing";
        }
        switch (e.type) {
            // Names and numbers are shown exactly as stored in id.
            case YASSByteCodes.VAR, YASSByteCodes.INT, YASSByteCodes.DOUBLE:
                return e.id;
            // The text is quoted as stored. In HTML its quotes and any markup are escaped later,
            // by statement or block.
            case YASSByteCodes.STRING:
                return "the text \"" + e.id + "\"";
            case YASSByteCodes.TRUE:
                return "true";
            case YASSByteCodes.FALSE:
                return "false";
            case YASSByteCodes.NULL:
                return "null";
            case YASSByteCodes.LIST:
                return e.parameters == null || e.parameters.isEmpty() ? "an empty list" : "a list of " + list(e.parameters, "");
            case YASSByteCodes.MAP: {
                ArrayList<String> pairs = new ArrayList<>();
                // parameters alternate key and value, and the i + 1 test skips an unpaired last
                // key. So [k1, v1, k2, v2] gives "a map of k1 to v1 and k2 to v2".
                for (int i = 0; e.parameters != null && i + 1 < e.parameters.size(); i += 2) {
                    pairs.add(describe(e.parameters.get(i)) + " to " + describe(e.parameters.get(i + 1)));
                }
                return pairs.isEmpty() ? "an empty map" : "a map of " + join(pairs);
            }
            case YASSByteCodes.CALL:
                return "the result of calling " + e.id + " with " + list(e.parameters, "no arguments");
            case YASSByteCodes.METHOD_CALL:
                return "the result of calling the method " + e.id + " of " + describe(e.left) + " with " + list(e.parameters, "no arguments");
            case YASSByteCodes.NEW:
                return "a new " + e.id + (e.parameters == null || e.parameters.isEmpty() ? "" : " made from " + list(e.parameters, ""));
            case YASSByteCodes.NOT:
                return "not " + operand(e.left);
            case YASSByteCodes.NEGATE:
                return "minus " + operand(e.left);
            case YASSByteCodes.INDEX:
                return "the item at " + describe(e.right) + " in " + operand(e.left);
            case YASSByteCodes.PROPERTY:
                return "the property " + e.id + " of " + operand(e.left);
            default:
                // Binary operations are recognised by an id that is a key of OPERATORS, not by
                // their type, so a + b reads "a plus b".
                if (e.id != null && OPERATORS.containsKey(e.id)) {
                    return operand(e.left) + " " + OPERATORS.get(e.id) + " " + operand(e.right);
                }
                // Any other node type falls back to its symbol name in lower case, followed by its
                // id when it has one.
                return "a " + new YASSByteCodes().symbolToString(e.type).toLowerCase() + (e.id == null ? "" : " " + e.id);
        }
    }

    /**
     * Describes an operand, in brackets when it is itself an operation or a call.
     */
    private String operand(IAST e) {
        String s = describe(e);
        // A node counts as an operation only when both sides are present, so a one-sided node
        // whose id is an operator sign is not bracketed. With the brackets, (a + b) * c reads "(a
        // plus b) times c" rather than "a plus b times c".
        boolean operation = e != null && e.id != null && OPERATORS.containsKey(e.id) && e.left != null && e.right != null;
        boolean call = e != null && (e.type == YASSByteCodes.CALL || e.type == YASSByteCodes.METHOD_CALL || e.type == YASSByteCodes.NEW);
        return operation || call ? "(" + s + ")" : s;
    }

    /**
     * Describes each expression of a list and joins them, or gives none when there are none.
     */
    private String list(ArrayList<IAST> items, String none) {
        ArrayList<String> parts = new ArrayList<>();
        if (items != null) {
            for (IAST i : items) {
                parts.add(describe(i));
            }
        }
        // Returns none for both a null list and an empty one, so join is never handed an empty
        // list from here.
        return parts.isEmpty() ? none : join(parts);
    }

    /**
     * Joins phrases as "a", "a and b" or "a, b and c".
     */
    private static String join(ArrayList<String> parts) {
        if (parts.size() == 1) {
            return parts.get(0);
        }
        // With two parts the head is just the first one, giving "a and b". With three it gives "a,
        // b and c".
        return String.join(", ", parts.subList(0, parts.size() - 1)) + " and " + parts.get(parts.size() - 1);
    }

    private static String escape(String s) {
        // & is replaced first so the ampersands of the entities added after it are not escaped
        // again: "a < b & c" becomes "a &lt; b &amp; c".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

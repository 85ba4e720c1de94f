/*
 * Implements the Data built-ins as subclasses of a shared base that files each one under the
 * "Data" category. Each MainMethod reads its arguments through the inherited helpers (arg, text,
 * bool) and returns a ZPE value. json_encode first turns ZPE numbers, lists and maps into plain
 * Java values and then hands them to ZenithJSONParser. json_decode passes the text straight to
 * that parser and rewraps its error. csv_decode is a single-pass character state machine.
 * xml_decode builds a DOM and walks it with add and decode, which call each other recursively.
 */
package solnotra.zpe.core;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPENumber;
import solnotra.zpe.types.ZPEOrderedAssociativeArray;
import solnotra.zpe.types.ZPEString;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The Data built-in functions: JSON, CSV and XML.
 */
public class YASSDataFunctions {

    /**
     * A function of the Data category.
     */
    abstract static class DataFunction extends YASSPredefinedFunctions.BuiltIn {
        DataFunction(String header, byte returnType, String entry) {
            super("Data", header, returnType, entry);
        }
    }

    public static class json_encode_Command extends DataFunction {
        public json_encode_Command() {
            super("json_encode ($value)", YASSByteCodes.STRING_TYPE, "Returns $value (a list, associative array, object or single value) as JSON text.");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPERuntimeException {
            // Argument 0 is converted by plain before encoding, so the encoder sees Java Long or
            // Double values rather than ZPENumber objects.
            return new ZPEString(new ZenithJSONParser().jsonEncode(plain(arg(p, 0))));
        }

        /**
         * The value with its numbers as Java numbers, which the JSON encoder writes unquoted.
         */
        static Object plain(Object v) {
            if (v instanceof ZPENumber) {
                double d = ((ZPENumber) v).doubleValue();
                // 3.0 equals its rint and is under 1e15, so it becomes Long 3 and is written as 3;
                // 2.5 stays a Double. NaN fails the equality and infinity fails the bound, so both
                // stay Double; the bound keeps the long cast within the range where a double holds
                // every whole number exactly.
                return d == Math.rint(d) && Math.abs(d) < 1e15 ? (Object) (long) d : (Object) d;
            }
            if (v instanceof List) {
                // Converts recursively, element by element, keeping list order.
                return ((List<?>) v).stream().map(json_encode_Command::plain).collect(Collectors.toList());
            }
            if (v instanceof ZPEMap) {
                Map<Object, Object> m = new LinkedHashMap<>();
                // Keys become strings because JSON object keys are text, and LinkedHashMap keeps
                // the order given by keys(); keys whose text forms coincide collapse into one
                // entry, with the later value winning.
                YASSListFunctions.MapFunction.keys((ZPEMap) v).forEach(k -> m.put(String.valueOf(k), plain(((ZPEMap) v).get(k))));
                return m;
            }
            // Strings, booleans and any other values reach the encoder unchanged.
            return v;
        }
    }

    public static class json_decode_Command extends DataFunction {
        public json_decode_Command() {
            super("json_decode ($text, $as_objects)", YASSByteCodes.MIXED_TYPE,
                    "Returns the list or associative array written as JSON in $text. With $as_objects true, JSON objects become objects.");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPERuntimeException {
            try {
                // The second argument is optional; with only one argument, false is passed.
                return new ZenithJSONParser().jsonDecode(text(p, 0), p.length > 1 && bool(p, 1));
            } catch (MalformedJSONException e) {
                throw new ZPERuntimeException("The function json_decode was given malformed JSON: " + e.getMessage());
            }
        }
    }

    public static class csv_decode_Command extends DataFunction {
        public csv_decode_Command() {
            super("csv_decode ($text)", YASSByteCodes.LIST_TYPE,
                    "Returns the list of the rows of the CSV $text, each a list of its fields. A field in double quotes may hold commas, new lines and doubled quotes.");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPERuntimeException {
            String s = text(p, 0);
            ZPEList rows = new ZPEList();
            ZPEList row = new ZPEList();
            StringBuilder field = new StringBuilder();
            // inQuotes is true while a quoted field is open; quoted stays true after its closing
            // quote until the field ends, so any further character in that field is rejected.
            boolean inQuotes = false;
            boolean quoted = false;
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (inQuotes) {
                    if (c != '"') {
                        field.append(c);
                    } else if (i + 1 < s.length() && s.charAt(i + 1) == '"') {
                        field.append(c);
                        i++;
                    } else {
                        inQuotes = false;
                    }
                } else if (c == ',' || c == '\n') {
                    row.add(new ZPEString(field.toString()));
                    field.setLength(0);
                    quoted = false;
                    if (c == '\n') {
                        rows.add(row);
                        row = new ZPEList();
                    }
                } else if (c != '\r') {
                    // Rejects text after a closing quote ("ab"c) and a quote in the middle of an
                    // unquoted field (ab"c); the reported position counts from 1.
                    if (quoted || c == '"' && field.length() > 0) {
                        throw new ZPERuntimeException("The function csv_decode was given malformed CSV: a stray quote near character " + (i + 1) + ".");
                    }
                    // A quote opening a field sets both flags and is not stored.
                    inQuotes = quoted = c == '"';
                    if (!quoted) {
                        field.append(c);
                    }
                }
            }
            if (inQuotes) {
                throw new ZPERuntimeException("The function csv_decode was given malformed CSV: a quoted field is not closed.");
            }
            // Closes a final row that has no newline. "a,b\n" and "a,b" both give [[a,b]], ""
            // gives an empty list, "a," gives [[a,""]], and a lone "" gives [[""]] because quoted
            // is still set.
            if (quoted || field.length() > 0 || !row.isEmpty()) {
                row.add(new ZPEString(field.toString()));
                rows.add(row);
            }
            return rows;
        }
    }

    public static class xml_decode_Command extends DataFunction {
        public xml_decode_Command() {
            super("xml_decode ($text)", YASSByteCodes.MAP_TYPE,
                    "Returns the XML $text as an associative array: each element's name to its text, or to an associative array of its children. Repeated names give a list.");
        }

        public ZPEType MainMethod(ZPEType[] p, ZPERuntimeEnvironment rt) throws ZPERuntimeException {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Any document with a DOCTYPE declaration fails to parse and lands in the catch
                // below.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder builder = factory.newDocumentBuilder();
                // DefaultHandler ignores warnings and recoverable errors and throws on fatal ones,
                // so malformed input still ends in the catch, without output to the console.
                builder.setErrorHandler(new DefaultHandler());
                ZPEMap out = new ZPEOrderedAssociativeArray();
                // The root element becomes the only key of out, so <a><b>1</b></a> gives {a: {b:
                // "1"}}.
                add(out, builder.parse(new InputSource(new StringReader(text(p, 0)))).getDocumentElement());
                return out;
            } catch (Exception e) {
                throw new ZPERuntimeException("The function xml_decode was given malformed XML: " + e.getMessage());
            }
        }

        /**
         * Puts an element into a map by its name, turning a repeated name into a list.
         */
        static void add(ZPEMap into, Element e) {
            ZPEString key = new ZPEString(e.getTagName());
            ZPEType value = decode(e);
            // decode only returns a string or a map, so a ZPEList under a key can only come from
            // this method. The second occurrence wraps both values in a list:
            // <r><x>1</x><x>2</x></r> gives {x: ["1","2"]}. Later occurrences are appended to that
            // list.
            if (!into.containsKey(key)) {
                into.put(key, value);
            } else if (into.get(key) instanceof ZPEList) {
                ((ZPEList) into.get(key)).add(value);
            } else {
                ZPEList l = new ZPEList();
                l.add(into.get(key));
                l.add(value);
                into.put(key, l);
            }
        }

        static ZPEType decode(Element e) {
            ZPEMap children = new ZPEOrderedAssociativeArray();
            // Only element children are kept; text, comments and attributes beside them are not
            // read.
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    add(children, (Element) n);
                }
            }
            // A leaf element gives its text content with surrounding whitespace stripped, and an
            // empty element gives "".
            return children.isEmpty() ? new ZPEString(e.getTextContent().strip()) : children;
        }
    }
}

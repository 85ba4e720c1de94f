/*
 * Converts between JSON text and ZPE values. jsonDecode joins the text into one line, tokenises it
 * with a ZenithParsingEngine using the JSON byte codes, then parses by recursive descent:
 * jsonToList, jsonToMap and jsonToZPEObject each start on their opening bracket and call
 * jsonValueToValueObject for each value, which recurses into nested lists and objects. Every
 * decode step reads and advances the one engine kept in the parser field, so each step must leave
 * the current symbol on the last token it consumed. Scalars decode as ZPEString, and a top-level
 * value that is not a list or object decodes as null. Encoding walks maps, lists and ZPEObjects
 * recursively, escaping strings.
 */
package solnotra.parsers.json;

import solnotra.HelperFunctions;
import solnotra.zpe.core.ZPE;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.parser.v5.ZenithParsingEngine;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPEOrderedAssociativeArray;
import solnotra.zpe.types.ZPEString;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class ZenithJSONParser {


  /**
   * Token source for the current decode, replaced by each jsonDecode call and read by all the
   * decode methods.
   */
  ZenithParsingEngine parser;

  /**
   * Decodes a fixed file, then prints the decoded value and its re-encoded JSON; IO and runtime
   * errors are both reported as a missing file.
   */
  public static void main(String[] args){
    try {
      String s = HelperFunctions.readFileAsString("/Users/alex/test.json", "utf-8");
      ZenithJSONParser jbjson = new ZenithJSONParser();
      Object json = jbjson.jsonDecode(s, false);
      System.out.println(json);
      System.out.println(jbjson.jsonEncode(json));
      System.out.println("Done");
    } catch (IOException | ZPERuntimeException e) {
      ZPE.printError("File not found!");
    } catch (MalformedJSONException e) {
      ZPE.printError(e.getMessage());
    }
  }

  /**
   * Trims each line, drops blank ones and joins the rest with single spaces, so "  {\n  \"a\":
   * 1\n}" becomes "{ \"a\": 1 } " on one line for the engine.
   */
  private String line_trimmer(String s) {
    StringBuilder out = new StringBuilder();
    Scanner scanner = new Scanner(s);
    while (scanner.hasNextLine()) {
      String ln = scanner.nextLine();
      ln = ln.trim();
      if (!ln.isEmpty()) {
        out.append(ln).append(" ");
      }
    }
    scanner.close();
    return out.toString();
  }

  /**
   * Encodes an object into a JSON string.
   * @param o The object to be encoded
   * @return The json string
   */
  public String jsonEncode(Object o){
    if (o instanceof Map) {
      return mapToJSON(o);
    } else if (o instanceof List) {
      return listToJSON(o);
    } else if (o instanceof ZPEObject) {
      return zpeObjectToJSON(o);
    } else if (o instanceof String || o instanceof ZPEString) {
      return "\"" + escape(o.toString()) + "\"";
    } else if (o == null) {
      return "null";
    } else {
      return o.toString();
    }

  }

  /**
   * useObjects picks ZPEObject over ZPEMap for every JSON object, nested ones included.
   */
  public ZPEType jsonDecode(String json, boolean useObjects) throws ZPERuntimeException, MalformedJSONException {
    ZenithJSONParserByteCodes bytecodes = new ZenithJSONParserByteCodes();
    parser = new ZenithParsingEngine(line_trimmer(json), false, bytecodes);
    parser.getNextSymbol();
    if (parser.getCurrentSymbol() == ZenithJSONParserByteCodes.LSQBR){
      return jsonToList(useObjects);
    } else if(parser.getCurrentSymbol() == ZenithJSONParserByteCodes.LBRACE){
      if(useObjects){
        return jsonToZPEObject();
      } else {
        return jsonToMap();
      }
    } else if (parser.getCurrentSymbol() == ZenithJSONParserByteCodes.NULL){
      // Both a top-level null and any other first token give null.
      return null;
    }
    return null;
  }

  /**
   * Used for list elements and map values. Unlike jsonEncode, only Integer, Double and Long are
   * written bare; anything else that is not a container or null is quoted, so Boolean true becomes
   * "\"true\"".
   */
  private String getInnerValue(Object o){
    if(o instanceof Map){
      return mapToJSON(o);
    }
    if(o instanceof List){
      return listToJSON(o);
    }
    if(o instanceof ZPEObject){
      return zpeObjectToJSON(o);
    }
    if(o instanceof Integer || o instanceof Double || o instanceof Long){
      return o.toString();
    }
    if (o == null){
      return "null";
    }
    return "\"" + escape(o.toString()) + "\"";
  }

  /**
   * Escapes quotes, backslashes and control characters for a JSON string.
   */
  private static String escape(String s) {
    StringBuilder out = new StringBuilder();
    for (char c : s.toCharArray()) {
      if (c == '"' || c == '\\') {
        out.append('\\').append(c);
      } else if (c < 0x20) {
        out.append(String.format("\\u%04x", (int) c));
      } else {
        out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * Replaces a JSON string's escapes (a backslash before a quote, backslash, slash, b, f, n, r, t, or
   * u and four hex digits) with their characters.
   */
  private static String unescape(String s) throws MalformedJSONException {
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // A backslash as the last character is kept as is.
      if (c == '\\' && i + 1 < s.length()) {
        // The character after the backslash replaces it, so quote, backslash, slash and any other
        // unlisted character are appended as themselves, without the backslash.
        c = s.charAt(++i);
        if (c == 'u') {
          try {
            c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
          } catch (RuntimeException e) {
            throw new MalformedJSONException("Bad unicode escape.");
          }
          // Moves i onto the last hex digit, so the loop's increment steps past the escape.
          i += 4;
        } else if ("bfnrt".indexOf(c) >= 0) {
          c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
        }
      }
      out.append(c);
    }
    return out.toString();
  }

  /**
   * Writes the properties in getProperties order; both names and values go through jsonEncode, and
   * the counter i places a comma after every property except the last.
   */
  private String zpeObjectToJSON(Object obj){
    ZPEObject o = (ZPEObject)obj;
    StringBuilder out = new StringBuilder("{");
    int size = o.getProperties().length;
    int i = 0;
    for (Object propertyName : o.getProperties()) {
      Object v = o.getProperty(propertyName.toString());
      out.append(this.jsonEncode(propertyName)).append(":").append(this.jsonEncode(v));
      if(i + 1 != size) {
        out.append(",");
      }
      i++;
    }
    out.append("}");
    return out.toString();
  }

  /**
   * Elements go through getInnerValue, with a comma between each pair.
   */
  private String listToJSON(Object o){
    List x = (List)o;
    StringBuilder out = new StringBuilder("[");
    for(int i=0;i<x.size();i++){
      out.append(getInnerValue(x.get(i)));
      if(i+1 != x.size()) {
        out.append(",");
      }
    }
    return out + "]";
  }

  /**
   * Ordered associative arrays give their keys in their own order; other maps use keySet order.
   * Keys go through jsonEncode and values through getInnerValue, joined by " : ".
   */
  private String mapToJSON(Object o) {
    Map x = (Map)o;
    StringBuilder out = new StringBuilder("{");
    Object[] s;
    if(x instanceof ZPEOrderedAssociativeArray){
      s = ((ZPEOrderedAssociativeArray) x).keys();
    } else {
      s = x.keySet().toArray();
    }
    for(int i=0;i<s.length;i++){
      out.append(this.jsonEncode(s[i]))
          .append(" : ")
          .append(this.getInnerValue(x.get(s[i])));
      if(i+1 != x.size()) {
        out.append(",");
      }
    }
    return out + "}";
  }

  /**
   * Reads only the current symbol and does not advance past a scalar; the caller reads the next
   * symbol afterwards. A null token gives Java null, and any token that cannot start a value
   * throws.
   */
  private ZPEType jsonValueToValueObject(boolean useObjects) throws ZPERuntimeException, MalformedJSONException {
    int symb = parser.getCurrentSymbol();
    // Strings, numbers and booleans all decode to a ZPEString of the token, so numbers stay text
    // and strings have their escapes replaced.
    if(symb == ZenithJSONParserByteCodes.STRING
        || symb == ZenithJSONParserByteCodes.DOUBLE
            || symb == ZenithJSONParserByteCodes.BOOL
                || symb == ZenithJSONParserByteCodes.INT){
      return new ZPEString(unescape(parser.getCurrentWord()));
    } else if(symb == ZenithJSONParserByteCodes.NULL) {
      return null;
    } else if(symb == ZenithJSONParserByteCodes.LSQBR){
      return jsonToList(useObjects);
    } else if(symb == ZenithJSONParserByteCodes.LBRACE){
      if(useObjects){
        return jsonToZPEObject();
      } else {
        return jsonToMap();
      }
    }
    throw new MalformedJSONException("ZenithJSONParser: Unexpected value");
  }

  /**
   * Expects the current symbol on '[', and "[]" returns an empty list at once. After each value
   * the next symbol must be a comma, which moves on to the next value, or ']', which ends the
   * list; "[1,2]" runs LSQBR, INT, COMMA, INT, RSQBR. In "[1,]" the comma moves onto ']', which
   * jsonValueToValueObject rejects as an unexpected value.
   */
  private ZPEList jsonToList(boolean useObjects) throws ZPERuntimeException, MalformedJSONException {
    ZPEList out = new ZPEList();
    if (parser.getCurrentSymbol() == ZenithJSONParserByteCodes.LSQBR) {
      //loop through each element and add to output
      parser.getNextSymbol();
      if (parser.getCurrentSymbol() == ZenithJSONParserByteCodes.RSQBR) {
        return out;
      }
    } else {
      throw new MalformedJSONException("No LSQBR found.");
    }
    while(true) {
      // Passing useObjects on keeps nested objects of the same kind as the top level.
      out.add(jsonValueToValueObject(useObjects));
      int symbol = parser.getNextSymbol();
      if(symbol == ZenithJSONParserByteCodes.COMMA){
        parser.getNextSymbol();
        continue;
      }
      if(parser.getCurrentSymbol() == ZenithJSONParserByteCodes.RSQBR){
        return out;
      } else {
        throw new MalformedJSONException("No RSQBR found.");
      }
    }
  }

  /**
   * Expects the current symbol on '{'; each member must be a STRING key, a colon and a value,
   * followed by a comma or '}'. "{}" returns an empty map.
   */
  private ZPEMap jsonToMap() throws ZPERuntimeException, MalformedJSONException {
    ZPEMap out = new ZPEMap();
    if(parser.getCurrentSymbol() == ZenithJSONParserByteCodes.LBRACE){
      //loop through each element and add to output
      parser.getNextSymbol();
      if(parser.getCurrentSymbol() == ZenithJSONParserByteCodes.RBRACE) {
        return out;
      }
    } else {
      throw new MalformedJSONException("No LBRACE found.");
    }
    while (true) {
      if (parser.getCurrentSymbol() == ZenithJSONParserByteCodes.STRING) {
        String key = unescape(parser.getCurrentWord());
        if(parser.getNextSymbol() == ZenithJSONParserByteCodes.COLON) {
          parser.getNextSymbol();
          // false here, so every object nested in a map also decodes as a map.
          ZPEType value = jsonValueToValueObject(false);
          // Keys are stored after unescaping, as ZPEString.
          out.put(new ZPEString(key), value);
          int symbol = parser.getNextSymbol();
          if (symbol == ZenithJSONParserByteCodes.COMMA) {
            parser.getNextSymbol();
            continue;
          }
          if (parser.getCurrentSymbol() == ZenithJSONParserByteCodes.RBRACE) {
            return out;
          } else {
            throw new MalformedJSONException("No RBRACE found.");
          }
        } else {
          throw new MalformedJSONException("No COLON found.");
        }
      } else {
        throw new MalformedJSONException("No STRING found.");
      }
    }
  }

  /**
   * Same member grammar as jsonToMap, but each key becomes a property of a new ZPEObject with its
   * own fresh runtime environment.
   */
  private ZPEObject jsonToZPEObject() throws ZPERuntimeException, MalformedJSONException {
    // The object has no parent.
    ZPEObject out = new ZPEObject(new ZPERuntimeEnvironment(), null, "Anonymous object");

    if(parser.getCurrentSymbol() == ZenithJSONParserByteCodes.LBRACE){
      //loop through each element and add to output
      parser.getNextSymbol();
      if(parser.getCurrentSymbol() == ZenithJSONParserByteCodes.RBRACE) {
        return out;
      }
    } else {
      throw new MalformedJSONException("No LBRACE found.");
    }
    while (true) {
      if (parser.getCurrentSymbol() == ZenithJSONParserByteCodes.STRING) {
        String key = unescape(parser.getCurrentWord());
        if(parser.getNextSymbol() == ZenithJSONParserByteCodes.COLON) {
          parser.getNextSymbol();
          // true here, so nested objects also decode as ZPEObjects.
          ZPEType value = jsonValueToValueObject(true);
          out.setProperty(key, value);
          int symbol = parser.getNextSymbol();
          if (symbol == ZenithJSONParserByteCodes.COMMA) {
            parser.getNextSymbol();
            continue;
          }
          if (parser.getCurrentSymbol() == ZenithJSONParserByteCodes.RBRACE) {
            return out;
          } else {
            throw new MalformedJSONException("No RBRACE found.");
          }
        } else {
          throw new MalformedJSONException("No COLON found.");
        }
      } else {
        throw new MalformedJSONException("No STRING found.");
      }
    }
  }
}

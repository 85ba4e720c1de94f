/*
 * Tokenising rules for the JSON parser: delimiters, whitespace, the quote character and line
 * comments for the parsing engine, plus the byte code of each token. stringToByteCode tests its
 * patterns in a fixed order and returns -1 for anything unrecognised, while symbolToString gives
 * the name of each code.
 */
package solnotra.parsers.json;

import solnotra.zpe.parser.Tokeniser;
import solnotra.zpe.parser.ZPEComment;

import java.util.ArrayList;

class ZenithJSONParserByteCodes implements Tokeniser {

  /**
   * A negative integer of any digits, or a positive one starting 1-9, with an optional exponent;
   * "-5" and "12e3" match, but "0" and "1.5" do not.
   */
  static final String VAR_INT = "(((-[0-9]+)|[1-9][0-9]*)([eE]\\+?[0-9]+)?)";
  /**
   * An optional minus, digits, an optional dot and digits, and an optional signed exponent; "0",
   * "1.5" and "3." all match.
   */
  static final String VAR_DOUBLE = "(-?[0-9]+((\\.)?[0-9]*))([eE][+-]?[0-9]+)?";
  /**
   * A double-quoted token in which each backslash escapes exactly the one character after it.
   */
  static final String VAR_STRING = "\"([^\"\\\\]*(\\\\.[^\"\\\\]*)*)\"";
  static final String VAR_NULL = "null";
  static final String VAR_TRUE = "true";
  static final String VAR_FALSE = "false";
  static final String VAR_BOOLEAN = "(" + VAR_TRUE + "|" + VAR_FALSE + ")";

  public static final byte INT = 0;
  public static final byte DOUBLE = 1;
  public static final byte BOOL = 2;
  public static final byte STRING = 3;

  public static final byte LIST = 4;
  public static final byte NULL = 5;

  public static final byte COLON = 10;
  public static final byte COMMA = 11;
  public static final byte LSQBR = 12;
  public static final byte RSQBR = 13;

  public static final byte LBRACE = 14;
  public static final byte RBRACE = 15;

  @Override
  public byte stringToByteCode(String w) {
    // Order matters: every integer also matches VAR_DOUBLE, so testing INT first gives "-5" the
    // INT code.
    if(w.matches(VAR_INT)){
      return ZenithJSONParserByteCodes.INT;
    } else if(w.matches(VAR_DOUBLE)){
      return ZenithJSONParserByteCodes.DOUBLE;
    } else if(w.matches(VAR_BOOLEAN)){
      return ZenithJSONParserByteCodes.BOOL;
    } else if(w.matches(VAR_STRING)){
      return ZenithJSONParserByteCodes.STRING;
    } else if(w.equals(",")){
      return ZenithJSONParserByteCodes.COMMA;
    } else if(w.equals("[")){
      return ZenithJSONParserByteCodes.LSQBR;
    } else if(w.equals("]")){
      return ZenithJSONParserByteCodes.RSQBR;
    } else if(w.equals("{")){
      return ZenithJSONParserByteCodes.LBRACE;
    } else if(w.equals("null")){
      return ZenithJSONParserByteCodes.NULL;
    } else if(w.equals("}")){
      return ZenithJSONParserByteCodes.RBRACE;
    } else if(w.equals(":")){
      return ZenithJSONParserByteCodes.COLON;
    } else {
      // Any other token, such as an unquoted word like abc or a number like +1, gets -1.
      return -1;
    }
  }

  @Override
  public String symbolToString(int i) {
    switch (i) {
      case INT:
        return "INT";
      case DOUBLE:
        return "DOUBLE";
      case BOOL:
        return "BOOL";
      case STRING:
        return "STRING";
      case LIST:
        return "LIST";
      case NULL:
        return "NULL";
      case COLON:
        return "COLON";
      case COMMA:
        return "COMMA";
      case LSQBR:
        return "LSQBR";
      case RSQBR:
        return "RSQBR";
      case LBRACE:
        return "LBRACE";
      case RBRACE:
        return "RBRACE";
      default:
        return "!UNKNOWN!";
    }
  }

  @Override
  public String delimiterCharacters() {
    // Brackets, braces, colon, comma, space and the line separator all split tokens.
    return "[]{}:, " + System.lineSeparator();
  }

  @Override
  public String[] listOfSubsequentCharacters() {
    return new String[0];
  }

  @Override
  public String quoteTypes() {
    return "\"";
  }

  @Override
  public String[] listOfWhitespaces() {
    // Carriage return and newline are whitespace on their own as well as the platform line
    // separator.
    return new String[]{" ", "\n", "\r", System.lineSeparator()};
  }

  @Override
  public String[] listOfBoundWords() {
    return new String[0];
  }

  @Override
  public ArrayList<ZPEComment> listOfComments() {
    ArrayList<ZPEComment> output = new ArrayList<>();
    // A // comment runs up to the platform line separator.
    output.add(new ZPEComment("//", System.lineSeparator()));
    return output;
  }
}

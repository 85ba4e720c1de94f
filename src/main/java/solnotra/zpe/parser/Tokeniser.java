package solnotra.zpe.parser;

import java.util.ArrayList;

/**
 * Describes the words of a language to the Zenith Parsing Engine.
 */
public interface Tokeniser {

    /**
     * Classifies a word (a quoted word keeps its quotes).
     */
    byte stringToByteCode(String word);

    String symbolToString(int symbol);

    /**
     * Characters that end a word and are words of their own.
     */
    String delimiterCharacters();

    /**
     * Words of more than one delimiter character, such as "==".
     */
    String[] listOfSubsequentCharacters();

    String quoteTypes();

    String[] listOfWhitespaces();

    /**
     * Words made of several words, such as "end if".
     */
    String[] listOfBoundWords();

    ArrayList<ZPEComment> listOfComments();
}

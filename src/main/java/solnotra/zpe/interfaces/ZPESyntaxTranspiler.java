package solnotra.zpe.interfaces;

import solnotra.zpe.core.IAST;

/**
 * Turns a compiled YASS program into the text of another language (the -e ZAC). Jars in
 * ~/zpe/transpilers/ list their implementations in
 * META-INF/services/solnotra.zpe.interfaces.ZPESyntaxTranspiler.
 */
public interface ZPESyntaxTranspiler {

    /**
     * The language name -t selects, compared ignoring case.
     */
    String getLanguageName();

    /**
     * Produces the program in the target language.
     *
     * @param head      the PROGRAM node the compiler returns
     * @param className the name to give the output class or module
     */
    String transpile(IAST head, String className) throws Exception;
}

package solnotra.parsers.json;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import solnotra.zpe.parser.v5.ZenithParsingEngine;

/**
 * The tokeniser through ZenithJSONParserByteCodes, and ZenithJSONParser's decoding and encoding.
 */
class JsonParserTest {

    @Test
    void tokeniser() {
        ZenithParsingEngine e = new ZenithParsingEngine("{\"a b\" :[1.5, true]}", false, new ZenithJSONParserByteCodes());
        int[] expected = {14, 3, 10, 12, 1, 11, 2, 13, 15};
        for (int symbol : expected) {
            assertEquals(symbol, e.getNextSymbol());
            if (symbol == ZenithJSONParserByteCodes.STRING) {
                assertEquals("a b", e.getCurrentWord());
            }
        }
    }

    @Test
    void roundTrip() throws Exception {
        ZenithJSONParser p = new ZenithJSONParser();
        Object decoded = p.jsonDecode("{\"a\": [1, 2.5, {\"b\": \"c d\"}],\n \"e\": {\"f\": null, \"g\": []}}", false);
        assertEquals("[1, 2.5, {b=c d}]", ((java.util.Map<?, ?>) decoded).get(new solnotra.zpe.types.ZPEString("a")).toString());
        assertEquals(decoded, p.jsonDecode(p.jsonEncode(decoded), false));
    }

    @Test
    void exponentsAndEscapes() throws Exception {
        ZenithJSONParser p = new ZenithJSONParser();
        assertEquals("[1e5, 2E+3, -1.5e-2]", p.jsonDecode("[1e5, 2E+3, -1.5e-2]", false).toString());
        solnotra.zpe.types.ZPEMap m = new solnotra.zpe.types.ZPEMap();
        m.put(new solnotra.zpe.types.ZPEString("k\"ey"), new solnotra.zpe.types.ZPEString("a \"b\" \\ c\nd"));
        String json = p.jsonEncode(m);
        assertEquals("{\"k\\\"ey\" : \"a \\\"b\\\" \\\\ c\\u000ad\"}", json);
        assertEquals(m, p.jsonDecode(json, false));
    }

    @Test
    void malformed() {
        ZenithJSONParser p = new ZenithJSONParser();
        assertEquals("No COLON found.", assertThrows(MalformedJSONException.class, () -> p.jsonDecode("{\"a\" 1}", false)).getMessage());
        assertThrows(MalformedJSONException.class, () -> p.jsonDecode("[1, 2,]", false));
        assertThrows(MalformedJSONException.class, () -> p.jsonDecode("{\"a\": 1,}", true));
    }

    @Test
    void mainReadsTheTestFile() throws Exception {
        Path file = Path.of("/Users/alex/test.json");
        Assumptions.assumeTrue(Files.notExists(file) && (Files.isWritable(Path.of("/")) || Files.isDirectory(file.getParent())));
        Files.createDirectories(file.getParent());
        solnotra.zpe.core.RunningInstance.getErrorLevelProperty();
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(bytes, true));
            System.setErr(new PrintStream(bytes, true));
            Files.writeString(file, "{\"x\": [\"y\"]}");
            ZenithJSONParser.main(new String[0]);
            Files.writeString(file, "[1, {\"x\" 2}]");
            ZenithJSONParser.main(new String[0]);
        } finally {
            System.setOut(out);
            System.setErr(err);
            Files.deleteIfExists(file);
        }
        assertEquals("{x=[y]}\n{\"x\" : [\"y\"]}\nDone\nNo COLON found.\n", bytes.toString());
    }
}

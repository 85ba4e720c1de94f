package solnotra.zpe.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A function of a YASS program. The global function of a runtime holds the functions of the
 * program in its function map.
 */
public class ZPEFunction implements Serializable {

    /**
     * Fixed so that serialized functions can be read back as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public String name;
    public ArrayList<String> parameterNames = new ArrayList<>();
    public HashMap<String, String> documentation;
    /**
     * 2 for a function declared at the top level of a file.
     */
    public int scope;
    /**
     * Functions declared inside this one, by name.
     */
    public HashMap<String, ZPEFunction> functionMap = new HashMap<>();
    IAST body;

    public ZPEFunction(String name) {
        this.name = name;
    }
}

package solnotra.zpe.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A node of the compiled tree of a YASS program. The type is a YASSByteCodes code; statements
 * follow one another through next.
 */
public class IAST implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Chains statements at the same level. The meaning of left, middle and right depends on type:
     * WHILE keeps its condition in left and its body in middle.
     */
    public IAST next;
    public int type;
    public String id;
    public IAST left;
    public IAST middle;
    public IAST right;
    public ArrayList<IAST> parameters = new ArrayList<>();
    /**
     * Null unless the function was preceded by annotations.
     */
    public HashMap<String, String> documentation;

    public IAST() {
    }

    IAST(int type, String id) {
        this.type = type;
        this.id = id;
    }
}

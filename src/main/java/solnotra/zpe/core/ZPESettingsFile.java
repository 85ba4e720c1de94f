package solnotra.zpe.core;

import java.io.Serializable;

/**
 * The identifiers kept in ~/zpe/zpe.settings (written at the first start).
 */
public class ZPESettingsFile implements Serializable {

    /**
     * Fixed so settings files written earlier can still be read.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A random word made at install time.
     */
    public String serialID;

    /**
     * A random word identifying this install (get_unique_id).
     */
    public String uniqueID;
}

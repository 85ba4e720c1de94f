package solnotra.zpe.interfaces;

import solnotra.zpe.core.ZPERuntimeEnvironment;

/**
 * A function built into ZPE. YASSPredefinedFunctions registers each one by its class.
 */
public interface ZPEInternalFunction {

    /**
     * Runs the function with the values it was called with.
     */
    ZPEType MainMethod(ZPEType[] parameters, ZPERuntimeEnvironment runtime) throws ZPEException;

    /**
     * The call form shown by the manual, such as "name ($a, $b)".
     */
    String getManualHeader();

    String getManualEntry();

    /**
     * One of the YASSByteCodes return-type codes (STRING_TYPE, NUMBER_TYPE, ... or MIXED_TYPE).
     */
    byte getReturnType();

    String getCategory();

    default int getRequiredPermissionLevel() {
        return 0;
    }

    /**
     * 1 means a user function may not take this name.
     */
    default int getMode() {
        return 0;
    }

    default String getVersion() {
        return "1.0";
    }
}

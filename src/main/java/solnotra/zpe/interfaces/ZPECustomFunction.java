package solnotra.zpe.interfaces;

import solnotra.zpe.core.ZPERuntimeEnvironment;

/**
 * A native plug-in function. Jars in ~/zpe/native-plugins/ list their implementations in
 * META-INF/services/solnotra.zpe.interfaces.ZPECustomFunction; each one is callable from YASS
 * under {@link #getName()} once ZPEPluginManager has loaded it.
 */
public interface ZPECustomFunction {

    /**
     * The name scripts call the function by.
     */
    String getName();

    /**
     * Runs the function with the values of its arguments.
     */
    ZPEType MainMethod(ZPEType[] parameters, ZPERuntimeEnvironment runtime) throws ZPEException;

    /**
     * The header shown by --man, such as "name ($a, $b)".
     */
    String getManualHeader();

    /**
     * The text shown by --man below the header.
     */
    String getManualEntry();

    /**
     * One of the YASSByteCodes return-type codes; any other code reads as mixed.
     */
    byte getReturnType();

    /**
     * The lowest runtime permission level allowed to call the function.
     */
    default int getRequiredPermissionLevel() {
        return 0;
    }
}

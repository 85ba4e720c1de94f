package solnotra.zpe.os.windows;

/**
 * Marks that ZPE runs on Windows (RunningInstance keeps one while running there).
 */
public class Windows {

    /**
     * Creates the Windows instance.
     */
    public Windows() {
    }
}

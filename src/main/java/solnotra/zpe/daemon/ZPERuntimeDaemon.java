package solnotra.zpe.daemon;

import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.interfaces.ZPEType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs each line of YASS read from standard input in one runtime, so that later lines see what
 * earlier ones defined, until the end of the input or exit().
 */
public class ZPERuntimeDaemon extends Thread {

    private final int permissionLevel;

    /**
     * @param permissionLevel the permission level the lines run at
     */
    public ZPERuntimeDaemon(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    /**
     * Runs the lines, printing what each returns (when not null); a line that fails prints its error
     * message and the next line still runs.
     */
    @Override
    public void run() {
        ZPERuntimeEnvironment rt = new ZPERuntimeEnvironment(permissionLevel);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                try {
                    ZPEType value = rt.runCode(line, null);
                    if (value != null) {
                        System.out.println(value);
                    }
                } catch (ExitHalt e) {
                    return;
                } catch (Exception e) {
                    System.err.println(e.getMessage());
                }
            }
        } catch (IOException e) {
            System.err.println(e.getMessage());
        }
    }
}

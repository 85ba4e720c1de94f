package solnotra.zpe.core;

import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.interfaces.ZPEException;
import solnotra.zpe.interfaces.ZPEType;

/**
 * The interactive shell: reads a line of YASS at a time and runs it in one runtime, printing
 * what each line gives back.
 */
class YASSInteractiveInterpreter {

    YASSInteractiveInterpreter() {
        RunningInstance.setToInteractive(true);
        ZPERuntimeEnvironment runtime = new ZPERuntimeEnvironment(RunningInstance.USER_DEFINED_PERMISSION_LEVEL);
        StringBuilder code = new StringBuilder();
        while (true) {
            System.out.print(code.length() == 0 ? "> " : "... ");
            String line = ZPE.readLine();
            if (line.isEmpty() && ZPE.inputEnded) {
                break;
            }
            code.append(line).append("\n");
            // A function or block goes on until its end word
            if (line.trim().startsWith("function") || code.toString().trim().startsWith("function")) {
                if (!line.trim().equals("end function")) {
                    continue;
                }
            }
            try {
                ZPEType result = runtime.runCode(code.toString(), null);
                if (result != null) {
                    ZPE.print(result.toString());
                }
            } catch (ExitHalt e) {
                break;
            } catch (BreakPointHalt e) {
                ZPEMain.ThrowBreakPointException(runtime);
            } catch (ZPEException e) {
                ZPE.printError(e.getMessage());
            }
            code.setLength(0);
        }
        RunningInstance.setToInteractive(false);
    }
}

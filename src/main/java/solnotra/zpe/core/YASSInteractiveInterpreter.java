package solnotra.zpe.core;

import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.CompileException;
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
            // Only an empty read after the input has ended stops the shell, so a blank line typed
            // at the prompt still runs or ends a block.
            if (line.isEmpty() && ZPE.inputEnded) {
                break;
            }
            // Lines of an unfinished block collect here, and the whole block is run again from its
            // start each time a line is added.
            code.append(line).append("\n");
            try {
                ZPEType result = runtime.runCode(code.toString(), null);
                if (result != null) {
                    ZPE.print(result.toString());
                }
            } catch (CompileException e) {
                // An unfinished block, such as a function, goes on with the next line; an empty line ends it
                if (e.getMessage().endsWith("the end of the code.") && !line.trim().isEmpty()) {
                    continue;
                }
                ZPE.printError(e.getMessage());
            } catch (ExitHalt e) {
                break;
            } catch (BreakPointHalt e) {
                ZPEMain.printBreakPoint(runtime);
            } catch (ZPEException e) {
                ZPE.printError(e.getMessage());
            }
            // Every outcome except the continue above discards the collected lines, so the next
            // prompt starts a new block.
            code.setLength(0);
        }
        RunningInstance.setToInteractive(false);
    }
}

/*
 * Shell command "debugger", which starts the shared script debugger proxy. It reads the second
 * argument: "start" returns "true" when start() gives a non-negative result and "false" otherwise,
 * and "stop" returns null. A missing or unknown argument returns the usage text.
 */
package net.jalsavo.baseapp;

import java.util.ArrayList;

import net.jalsavo.basekit.BKScriptDebuggerProxy;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.papyrus.console.ShellCommand;

public class DebuggerShellCommand extends ShellCommand {

    private final BKScriptDebuggerProxy mDebuggerProxy = BKScriptDebuggerProxy.getSharedInstance();

    @Override
    public String executeWithArgs(ArrayList<String> args) {
        // Index 1 is read only when at least two arguments are present.
        if (args.size() > 1) {
            String param = NSArray.getStringAtIndex(args, 1);

            if (param.equals("start")) {
                boolean result = (mDebuggerProxy.start() >= 0);
                return String.valueOf(result);
            } else if (param.equals("stop")) {
                return null;
            }
        }

        return getHelp();
    }

    @Override
    public String getCommand() {
        return "debugger";
    }

    @Override
    public String getHelp() {
        return "Usage: debugger start\n" +
                "       debugger stop\n";
    }

}

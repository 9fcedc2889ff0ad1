/*
 * Dispatches one line of console input to a registered command chosen by its first
 * whitespace-separated word. The result is that command's output, or its help text when the second
 * word is "--help". When no command matches, the result is a listing of every registered command
 * name.
 */
package net.jalsavo.papyrus.console;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSCharacterSet;
import net.jalsavo.basekit.NSString;

public class ConsoleShell {

    /**
     * Keyed by the name each command reports from getCommand, so registering a second command with
     * the same name replaces the first.
     */
    private HashMap<String, ShellCommand> mCommands = new HashMap<String, ShellCommand>();

    public String executeCommand(String string) {
        ShellCommand command;
        ArrayList<String> args = NSString.getComponentsSeparatedByCharactersInSet(string, NSCharacterSet.getWhitespaceCharacterSet());
        if (args.size() > 0) {
            String commandString = NSArray.getStringAtIndex(args, 0);
            command = mCommands.get(commandString);
            if (command != null) {
                // Only the second word is checked, so "cmd x --help" reaches the command as
                // ordinary arguments.
                if (args.size() > 1 && NSArray.getStringAtIndex(args, 1).equals("--help")) {
                    return command.getHelp();
                }
                // The full token list, with the command name still at index 0, is handed to the
                // command.
                return command.executeWithArgs(args);
            }
        }
        return getUsage();
    }

    public String getUsage() {
        StringBuilder sb = new StringBuilder();
        sb.append("Following commands are supported:\n");
        for (String key : mCommands.keySet()) {
            sb.append(key);
            sb.append("\t\n");
        }
        sb.append("\n\nTo show help message, use --help option with each command.");
        return sb.toString();
    }

    public void registerCommand(ShellCommand command) {
        mCommands.put(command.getCommand(), command);
    }

    public void unregisterCommand(ShellCommand command) {
        mCommands.remove(command.getCommand());
    }

}

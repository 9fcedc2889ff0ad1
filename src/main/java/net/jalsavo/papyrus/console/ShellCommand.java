package net.jalsavo.papyrus.console;

import java.util.ArrayList;

/**
 * A command of the console shell. The shell finds it by getCommand, answers "--help" with
 * getHelp, and otherwise hands it the whole line split at whitespace, the command name first.
 */
public abstract class ShellCommand {

    public ShellCommand() {
    }

    public abstract String getCommand();

    public abstract String getHelp();

    public abstract String executeWithArgs(ArrayList<String> args);

}

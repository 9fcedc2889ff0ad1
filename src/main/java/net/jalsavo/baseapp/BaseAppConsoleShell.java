/*
 * Console shell that registers the app, catalog, book and debugger commands when constructed.
 */
package net.jalsavo.baseapp;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.papyrus.console.ConsoleShell;
import net.jalsavo.papyrus.console.ShellCommand;

public class BaseAppConsoleShell extends ConsoleShell
{
    public BaseAppConsoleShell()
    {
        this.registerCommandForClass(AppShellCommand.class);
        this.registerCommandForClass(CatalogShellCommand.class);
        this.registerCommandForClass(BookShellCommand.class);
        this.registerCommandForClass(DebuggerShellCommand.class);
    }

    public void registerCommandForClass(Class cls)
    {
        // Each class is instantiated through BaseKit and cast, so a class that yields no
        // ShellCommand throws ClassCastException.
        this.registerCommand((ShellCommand)BaseKit.createObjectForClass(cls));
    }
}

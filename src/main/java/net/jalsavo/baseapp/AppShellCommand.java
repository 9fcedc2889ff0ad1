/*
 * Implements the "app" console command. It reads or sets the main controller's app identifier,
 * reads or sets the script runtime's source path, and installs or uninstalls a package in the
 * controller's package storage. The root controller is captured once at construction and cast to
 * MainViewBaseController, so the command must be created after that controller is in place.
 * executeWithArgs dispatches on the argument at index 1 and never reads index 0. A null return
 * means a setter ran, and any unmatched shape returns the help text.
 */
package net.jalsavo.baseapp;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKAppDelegate;
import net.jalsavo.basekit.BKJsonParser;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.console.ShellCommand;

public class AppShellCommand extends ShellCommand {

    private MainViewBaseController mMainController;

    public AppShellCommand() {
        super();
        mMainController = (MainViewBaseController)BKAppDelegate.getRootController();
    }

    // ----------------------------------------------------------------
    // MARK: - Base Overrides
    // ----------------------------------------------------------------

    @Override
    public String getCommand() {
        return "app";
    }

    @Override
    public String getHelp() {
        return "Usage: app id [APP_ID]\n" +
               "       app source [SOURCE_PATH]\n" +
               "       app install {DATA_URL}\n" +
               "       app uninstall {APP_ID}\n";
    }

    @Override
    public String executeWithArgs(ArrayList<String> args) {
        if (args.size() > 1) {
            String subcommand = NSArray.getStringAtIndex(args, 1);
            if (subcommand.equals("id")) {
                if (args.size() > 2) {
                    String identifier = NSArray.getStringAtIndex(args, 2);
                    PapyrusPackage appPackage = mMainController.getPackageStorage().getPackageForIdentifier(identifier);
                    // The storage path is passed as null, and appPackage is whatever storage
                    // returns for the identifier, possibly null for one it does not know.
                    mMainController.setIdentifier(identifier, null, appPackage);
                    return null;
                }
                else if (args.size() == 2) {
                    // With no argument the current identifier is reported, falling back to the
                    // shared app info's ID when the controller has none.
                    if (mMainController.getIdentifier() != null)
                        return mMainController.getIdentifier();
                    return PapyrusAppInfo.getSharedInfo().getAppID();
                }
            }
            else if (subcommand.equals("source")) {
                if (args.size() > 2) {
                    String sourcePath = NSArray.getStringAtIndex(args, 2);
                    mMainController.getScriptRuntime().setSourcePath(sourcePath);
                    return null;
                }
                else if (args.size() == 2) {
                    return mMainController.getScriptRuntime().getSourcePath();
                }
            }
            else if (subcommand.equals("install")) {
                if (args.size() > 2) {
                    String dataURL = NSArray.getStringAtIndex(args, 2);
                    // The argument is a data URL parsed as JSON into a map whose "id" entry names
                    // the package. If parsing yields null nothing is installed, but null is still
                    // returned, the same as after an install.
                    HashMap<String,Object> data = (HashMap<String,Object>)BKJsonParser.parseDataURL(dataURL);
                    if (data != null) {
                        String identifier = NSDictionary.getStringForKey(data, "id");
                        PapyrusPackage appPackage = new PapyrusPackage(identifier, data);
                        mMainController.getPackageStorage().installPackage(appPackage, false);
                    }
                    return null;
                }
            }
            else if (subcommand.equals("uninstall")) {
                if (args.size() > 2) {
                    String identifier = NSArray.getStringAtIndex(args, 2);
                    // Uninstall needs only the identifier, so the package is built with null data.
                    PapyrusPackage appPackage = new PapyrusPackage(identifier, null);
                    mMainController.getPackageStorage().uninstallPackage(appPackage);
                    return null;
                }
            }
        }
        // Reached with no subcommand, an unknown one, or install or uninstall without an argument;
        // id and source always return earlier.
        return getHelp();
    }
}

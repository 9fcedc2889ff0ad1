/*
 * Handles the "catalog" console command by dispatching on the second argument to reset, reload,
 * update or path, and returns help text for a missing or unknown subcommand. When an app id is
 * given, reset, reload and update act on the controller presented by the root controller; without
 * one they act on the root controller itself. The path subcommand returns a directory derived from
 * the "MainApp" catalog's resource, asset or data path.
 */
package net.jalsavo.baseapp;

import java.util.ArrayList;

import net.jalsavo.basekit.BKAppDelegate;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSString;
import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.console.ShellCommand;
import net.jalsavo.papyrus.store.StoreCatalog;

public class CatalogShellCommand extends ShellCommand {

    /**
     * Cached once in the constructor, so the root controller has to exist as a
     * MainViewBaseController when the command is created.
     */
    private MainViewBaseController mMainController;

    public CatalogShellCommand() {
        mMainController = (MainViewBaseController) BKAppDelegate.getRootController();
    }

    @Override
    public String getCommand() {
        return "catalog";
    }

    @Override
    public String executeWithArgs(ArrayList<String> args) {
        // args[0] holds the command word itself, so the subcommand is at index 1 and its optional
        // argument at index 2.
        if (args.size() > 1) {
            String command = NSArray.getStringAtIndex(args, 1);
            if (command.equals("reset")) {
                if (args.size() > 2) {
                    // The catalog and package are looked up before the branch; they are used only
                    // when the named app is not the one already presented.
                    MainViewBaseController topController = (MainViewBaseController) mMainController.getPresentedViewController();
                    String appId = NSArray.getStringAtIndex(args, 2);
                    // The app id is turned into a store identifier with "MainApp" as the second
                    // argument, and that identifier selects the catalog whose storage path is used
                    // to present the app.
                    String storeId = PapyrusCatalog.getIdentifierForAppID(appId, "MainApp");
                    StoreCatalog catalog = mMainController.getMainStore().getCatalogForIdentifier(storeId);
                    PapyrusPackage pkg = mMainController.getPackageStorage().getPackageForIdentifier(appId);
                    if (topController != null && topController.getIdentifier().equals(appId)) {
                        topController.resetMainApp();
                    } else {
                        mMainController.presentAppViewController(appId, catalog.getStoragePath(), pkg);
                    }
                    return null;
                }

                mMainController.resetMainApp();
                return null;
            } else if (command.equals("reload")) {
                if (args.size() > 2) {
                    MainViewBaseController topController = (MainViewBaseController) mMainController.getPresentedViewController();
                    if (topController != null) {
                        // If nothing is presented, or the presented controller has a different
                        // identifier, nothing is reloaded and null is still returned.
                        if (topController.getIdentifier().equals(NSArray.getStringAtIndex(args, 2))) {
                            topController.reloadCatalogResources();
                            topController.reloadCatalogView();
                        }
                    }
                    return null;
                }
                mMainController.reloadCatalogResources();
                mMainController.reloadCatalogView();
                return null;
            } else if (command.equals("update")) {
                if (args.size() > 2) {
                    MainViewBaseController topController = (MainViewBaseController) mMainController.getPresentedViewController();
                    if (topController != null) {
                        // As with reload, a named app that is not currently presented is ignored
                        // without any message.
                        if (topController.getIdentifier().equals(NSArray.getStringAtIndex(args, 2))) {
                            topController.updateCatalogView();
                        }
                    }
                    return null;
                }
                mMainController.updateCatalogView();
                return null;
            } else if (command.equals("path")) {
                StoreCatalog mainCatalog = mMainController.getMainStore().getCatalogForIdentifier("MainApp");
                // An absent kind becomes the empty string and falls through to the help text.
                String kind = (args.size() > 2) ? NSArray.getStringAtIndex(args, 2) : "";
                if (kind.equals("resource")) {
                    String basePath = mainCatalog.getCatalog().getResourcePath();
                    // The last path component is dropped. For "/x/apps/MainApp/res" with extra
                    // argument "Foo" this gives "/x/apps/MainApp", which becomes
                    // "/x/apps/MainApp/Foo" when the root controller has no identifier. When it
                    // has one, a second strip gives "/x/apps/Foo".
                    basePath = NSString.getStringByDeletingLastPathComponent(basePath);
                    if (args.size() > 3) {
                        if (mMainController.getIdentifier() != null) {
                            basePath = NSString.getStringByDeletingLastPathComponent(basePath);
                        }
                        basePath = NSString.getStringByAppendingPathComponent(basePath, NSArray.getStringAtIndex(args, 3));
                    }
                    return basePath;
                } else if (kind.equals("bundle")) {
                    // Same derivation as the resource branch, but starting from the asset path,
                    // and the result is then appended to an empty base.
                    String basePath = mainCatalog.getCatalog().getAssetPath();
                    basePath = NSString.getStringByDeletingLastPathComponent(basePath);
                    if (args.size() > 3) {
                        if (mMainController.getIdentifier() != null) {
                            basePath = NSString.getStringByDeletingLastPathComponent(basePath);
                        }
                        basePath = NSString.getStringByAppendingPathComponent(basePath, NSArray.getStringAtIndex(args, 3));
                    }
                    return NSString.getStringByAppendingPathComponent("", basePath);
                } else if (kind.equals("data")) {
                    // Same derivation again, starting from the catalog's data path.
                    String basePath = mainCatalog.getCatalog().getDataPath();
                    basePath = NSString.getStringByDeletingLastPathComponent(basePath);
                    if (args.size() > 3) {
                        if (mMainController.getIdentifier() != null) {
                            basePath = NSString.getStringByDeletingLastPathComponent(basePath);
                        }
                        basePath = NSString.getStringByAppendingPathComponent(basePath, NSArray.getStringAtIndex(args, 3));
                    }
                    return basePath;
                } else {
                    return this.getHelp();
                }
            }
        }

        return this.getHelp();
    }

    @Override
    public String getHelp() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("Usage: catalog reset [APP_ID]\n"));
        sb.append(String.format("       catalog reload [APP_ID]\n"));
        sb.append(String.format("       catalog update [APP_ID]\n"));
        sb.append(String.format("       catalog path resource [APP_ID]\n"));
        sb.append(String.format("       catalog path bundle [APP_ID]\n"));
        sb.append(String.format("       catalog path data [APP_ID]\n"));
        return sb.toString();
    }
}

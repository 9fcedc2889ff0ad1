/*
 * Implements the "book" console command, where the argument at index 1 picks open, reload or path
 * and any other input returns the usage text. open and path look a book up by identifier,
 * defaulting to "__DEFAULT__"; open reloads the book and presents it through the root controller
 * captured at construction. reload refreshes whichever book the topmost view controller is
 * showing.
 */
package net.jalsavo.baseapp;

import java.util.ArrayList;

import net.jalsavo.basekit.BKAppDelegate;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.UIViewController;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.console.ShellCommand;

public class BookShellCommand extends ShellCommand
{
    private MainViewBaseController mMainController;

    public BookShellCommand()
    {
        // The root controller is read once and cast here; a root set later is not seen by this
        // command.
        mMainController = (MainViewBaseController)BKAppDelegate.getRootController();
    }

    @Override
    public String executeWithArgs(ArrayList<String> args)
    {
        String cmd;

        // With one argument or none there is no subcommand, and the usage text is returned.
        if (args.size() > 1)
        {
            cmd = NSArray.getStringAtIndex(args, 1);

            if (cmd.equals("open"))
            {
                PapyrusBook book;
                String identifier;

                identifier = (args.size() > 2 ? NSArray.getStringAtIndex(args, 2) : "__DEFAULT__");
                book = PapyrusBook.getBookForIdentifier(identifier);
                book.reload();
                mMainController.presentBookViewControllerForEpisode(book, null);
                return null;
            }
            else if (cmd.equals("reload"))
            {
                PapyrusBookViewController topViewController;
                PapyrusBook book;
                int currentPage;

                // The topmost controller is assumed to show a book; any other controller type
                // makes this cast throw.
                topViewController = (PapyrusBookViewController) UIViewController.getTopmostViewController();
                book = topViewController.getBook();
                // The current page is saved before reloading and restored after reloadData, so the
                // reader stays on the same page.
                currentPage = topViewController.getBookView().getCurrentPage();

                book.reload();
                topViewController.getBookView().reloadData();
                topViewController.getBookView().setCurrentPage(currentPage, false);
                return null;
            }
            else if (cmd.equals("path"))
            {
                PapyrusBook book;
                String identifier;
                String path;
                String type;

                // The type is required; a missing or unknown type returns the usage text, and
                // "bundle" maps to the asset path.
                type = (args.size() > 2 ? NSArray.getStringAtIndex(args, 2) : "");
                identifier = (args.size() > 3 ? NSArray.getStringAtIndex(args, 3) : "__DEFAULT__");
                book = PapyrusBook.getBookForIdentifier(identifier);

                if (type.equals("resource"))
                {
                    path = book.getResourcePath();
                }
                else if (type.equals("bundle"))
                {
                    path = book.getAssetPath();
                }
                else if (type.equals("data"))
                {
                    path = book.getDataPath();
                }
                else
                    return this.getHelp();

                return path;
            }
        }

        return this.getHelp();
    }

    @Override
    public String getCommand() {
        return "book";
    }

    @Override
    public String getHelp() {
        StringBuilder sb = new StringBuilder();
        sb.append("Usage: book open [BOOK_ID]\n");
        sb.append("       book reload\n");
        sb.append("       book path resource [BOOK_ID]\n");
        sb.append("       book path bundle [BOOK_ID]\n");
        sb.append("       book path data [BOOK_ID]\n");
        return sb.toString();
    }
}

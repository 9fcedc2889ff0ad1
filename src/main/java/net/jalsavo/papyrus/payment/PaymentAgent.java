/*
 * Base class for store-specific payment agents. It holds the two constructor strings and a
 * delegate, and its defaults are replaced by subclasses. Every store outcome comes back through
 * Delegate callbacks rather than return values, so the delegate must be set before any query or
 * purchase completes. By default the agent reports no processing purchases, does nothing for
 * queries, purchases and restores, and reports setup success after a delay. The dialog helpers
 * show alerts on the topmost view controller and send prompt button presses to
 * didClickButtonAtIndex.
 */
package net.jalsavo.papyrus.payment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKSimpleViewController;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIViewController;
import net.jalsavo.papyrus.store.StorePoints;

public class PaymentAgent {

    /**
     * Each callback passes the reporting agent first. Purchase callbacks echo back the identifier
     * and StorePoints given to the request.
     */
    public interface Delegate {
        void paymentAgentDidReceiveProducts(PaymentAgent queue, HashMap<String, PaymentProduct> products, ArrayList<String> invalidIdentifiers);
        void paymentAgentDidFailToReceiveProductsForIdentifiersWithError(PaymentAgent queue, ArrayList<String> productIdentifiers, int error);
        void paymentAgentDidRestorePurchases(PaymentAgent queue, ArrayList<ProductInvoice> invoices);
        void paymentAgentDidFailToRestorePurchasesWithError(PaymentAgent queue, int error);
        void paymentAgentDidPurchaseProductForIdentifier(PaymentAgent queue, String productID, StorePoints points, ArrayList<PaymentInvoice> invoices);
        void paymentAgentDidFailToPurchaseProductForIdentifierWithError(PaymentAgent queue, String productID, StorePoints points, int error);
        void paymentAgentDidPurchaseProductListForIdentifiers(PaymentAgent queue, ArrayList<String> productIDs, StorePoints points, ArrayList<PaymentInvoice> invoices);
        void paymentAgentDidFailToPurchaseProductListForIdentifiersWithError(PaymentAgent queue, ArrayList<String> productIDs, StorePoints points, int error);
    }

    /**
     * Null until setDelegate is called; OneStorePaymentAgent calls getDelegate() without a null
     * check.
     */
    private Delegate mDelegate;
    private String mStore;
    private String mIdentifier;


    public PaymentAgent(String publicKey, String key) {
        // The parameter named publicKey becomes the store value and key becomes the identifier;
        // getStore and getIdentifier return them unchanged.
        mStore = publicKey;
        mIdentifier = key;
    }


    public String getStore() { return mStore; }
    public String getIdentifier() { return mIdentifier; }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public boolean canQueryProcessingPurchases() {
        return false;
    }

    public boolean hasProcessingPurchases() {
        return false;
    }

    public ArrayList<ProductInvoice> getProcessingPurchases() {
        // In this default the result is null, not an empty list.
        return null;
    }

    public void startSetupWithHandler(RunBlock handler) {
        // By default setup succeeds: the handler gets true through BaseKit.performBlockAfterDelay
        // with a delay of 10.
        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                handler.run(true);
            }
        });
    }

    public void queryProductsForIdentifiers(ArrayList<String> productIdentifiers) {
    }

    public void restoreProcessingPurchases(RunBlock handler) {
        // Same default as setup: the handler is run with true after the same delay.
        BaseKit.performBlockAfterDelay(10, new Runnable() {
            @Override
            public void run() {
                handler.run(true);
            }
        });
    }

    public void restorePurchases() {
    }

    public void purchaseProduct(PaymentProduct product, StorePoints points) {
    }

    public void purchaseProductList(ArrayList<PaymentProduct> productList, StorePoints points) {
    }

    public void completePurchaseForProduct(PaymentProduct product, ProductInvoice invoice) {
    }


    // Prompt the user with a message
    public void promptMessageWithNumber(final int number, String title, String message, final String cancelButtonTitle, final String... otherButtonTitles) {
        // Every button press calls didClickButtonAtIndex with the caller's number. Indices put the
        // cancel button at 0 when present, then the other titles in order. With cancel "No" and
        // others "Yes", "Maybe": No is 0, Yes is 1, Maybe is 2. Without a cancel title, Yes is 0
        // and Maybe is 1.
        Context context = UIViewController.getTopmostViewController();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(NSString.getStringByUnescapingNewline(message));

        if (otherButtonTitles != null && otherButtonTitles.length > 0) {
            builder.setPositiveButton(otherButtonTitles[0], new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    // Offsets the first other title past the cancel button when there is one.
                    int buttonIndex = (cancelButtonTitle != null) ? 1 : 0;

                    didClickButtonAtIndex(buttonIndex, number);
                }
            });
        }

        if (cancelButtonTitle != null) {
            builder.setNegativeButton(cancelButtonTitle, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    didClickButtonAtIndex(0, number);
                }
            });
        }

        if (otherButtonTitles != null) {
            // The i < 2 bound makes this loop run at most once, for i = 1.
            for (int i = 1; i < otherButtonTitles.length && i < 2; i++) {
                // Uses the same offset as the positive button, so the second title is 2 with a
                // cancel button and 1 without.
                final int buttonIndex = ((cancelButtonTitle != null) ? 1 : 0) + i;
                // AlertDialog.Builder holds one neutral button, so it takes the second title;
                // later titles go to addExtraButtons.
                builder.setNeutralButton(otherButtonTitles[i], new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        didClickButtonAtIndex(buttonIndex, number);
                    }
                });
            }
        }

        AlertDialog dialog = builder.create();
        // This listener forwards which unchanged as the button index, so extra buttons must report
        // indices in the same numbering as above.
        BKSimpleViewController.addExtraButtons(dialog, cancelButtonTitle, otherButtonTitles, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                didClickButtonAtIndex(which, number);
            }
        });
        // Back-press cannot close the prompt, so it goes away only through one of its buttons.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Empty hook that subclasses override to act on a prompt answer; number tells which prompt was
     * answered.
     */
    public void didClickButtonAtIndex(int buttonIndex, int number) {
    }

    public void alertMessage(String message) {
        // Shows a cancelable notice whose single OK button only dismisses it; OneStorePaymentAgent
        // uses it for setup errors.
        Context context = UIViewController.getTopmostViewController();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.alert_notify);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

    public void alertMessageWithHandler(String message, final RunBlock handler) {
        // Like alertMessage, but OK also runs handler with null. Cancelling the dialog closes it
        // without calling handler.
        Context context = UIViewController.getTopmostViewController();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.alert_notify);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                handler.run(null);
            }
        });

        Dialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.show();
    }

}

/*
 * Forwards purchase requests from a single process-wide client to a delegate. getSharedInstance
 * creates the instance once through DispatchOnce. The caller sets the delegate, and
 * purchaseProduct passes the product identifier and completion block straight to it, so the
 * delegate must be set before any purchase.
 */
package net.jalsavo.papyrus.payment;

import net.jalsavo.basekit.DispatchOnce;
import net.jalsavo.basekit.RunBlock;

public class JalsavoBillingClient
{
    // static public members
    //

    static private JalsavoBillingClient sSharedInstance;
    static private DispatchOnce sSharedInstanceOnce = new DispatchOnce();

    static public JalsavoBillingClient getSharedInstance()
    {
        sSharedInstanceOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object context) {
                sSharedInstance = new JalsavoBillingClient();
            }
        });

        return sSharedInstance;
    }
    
    // public methods
    //

    public Delegate getDelegate()
    {
        return mDelegate;
    }
    
    public void setDelegate(Delegate delegate)
    {
        mDelegate = delegate;
    }
    
    public void purchaseProduct(String productIdentifier, RunBlock paymentCompletionBlock)
    {
        // Needs a delegate: with mDelegate null this call throws NullPointerException.
        mDelegate.jalsavoBillingClientDidRequestToPurchaseProduct(this, productIdentifier, paymentCompletionBlock);
    }

    // interface definition
    //

    static public interface Delegate {
        /**
         * Whether and when the completion block runs is left to the delegate.
         */
        void jalsavoBillingClientDidRequestToPurchaseProduct(JalsavoBillingClient client, String productIdentifier, RunBlock paymentCompletionBlock);
    }

    // private members
    //
    
    private Delegate mDelegate;
}

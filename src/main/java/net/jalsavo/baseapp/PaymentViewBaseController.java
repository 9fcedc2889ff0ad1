/*
 * Controls the payment screen. A payment action that names a method builds a PaymentRequest from
 * the product id, app settings, app id and any login session, and slides a PaymentProcessBaseView
 * up from below the root view to run it. When the process view reports its data, the delegate
 * receives it, and then the process view and the popup controller are dismissed. While a process
 * view is showing, back presses and page-back actions ask for confirmation under alert number
 * 2001, and choosing stop dismisses both without calling the delegate. The constructor makes the
 * main view controller the delegate.
 */
package net.jalsavo.baseapp;

import java.util.HashMap;

import net.jalsavo.basekit.BKAnimator;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.payment.PaymentRequest;
import net.jalsavo.papyrus.store.StoreCatalog;

public class PaymentViewBaseController extends StoreViewBaseController
{
    public interface Delegate {
        void paymentControllerDidFinishToProcessWithDataDict(PaymentViewBaseController controller, HashMap<String,Object> data);
    }

    /**
     * Sent as product_id in every payment request, so it should be set before a payment action
     * fires.
     */
    private String mProductIdentifier;
    /**
     * Set when a process view is presented and cleared when it is dismissed; back handling,
     * page-back and the stop button check it.
     */
    private PaymentProcessBaseView mProcessView;
    private Delegate mDelegate;

    public PaymentViewBaseController(MainViewBaseController mainViewController) {
        super(mainViewController);
        // setDelegate takes a Delegate, so the main view controller type must implement that
        // interface.
        setDelegate(mainViewController);
    }

    public void release() {
        super.release();
    }

    //-------------------------------------------------------------------------
    // XML Definitions

    public String getXmlName() {
        return BaseKit.isTablet() ? "paymentview_controller_tablet" : "paymentview_controller_phone";
    }

    //-------------------------------------------------------------------------
    // Manage View Hierarchy

    public StoreCatalog getDefaultCatalog() {
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    public String getDefaultSubcatalog() {
        return "payment";
    }

    //-------------------------------------------------------------------------
    // Handle User Events

    @Override
    public void didFireAction(String action, PapyrusActionDispatcher dispatcher, PapyrusActionParams params) {
        // A payment action without a method property is ignored and is not passed to the
        // superclass.
        if (action.equals("payment")) {
            String method = params.valueForProperty("method");
            if (method != null) {
                presentProcessViewForMethod(method, new RunBlock() {
                    @Override
                    public void run(Object context) {
                        // Runs with the dictionary decoded from the page: the delegate hears
                        // first, then the process view slides out and the popup is dismissed.
                        HashMap<String,Object> dataDict = (HashMap<String,Object>) context;
                        mDelegate.paymentControllerDidFinishToProcessWithDataDict(PaymentViewBaseController.this, dataDict);
                        dismissProcessView();
                        dismissPopupViewController();
                    }
                });
            }
        }
        else if (action.equals("page-back") && mProcessView != null) {
            promptMessageWithNumber(2001,
                    BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                    BKResources.getLocalizedString(R.string.msg_payment_001, "중단하시겠습니까?"),
                    BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                    BKResources.getLocalizedString(R.string.label_stop, "중단하기"), null);
        }
        else {
            super.didFireAction(action, dispatcher, params);
        }
    }

    @Override
    public boolean handleBackPressed(boolean backKeyPressed) {
        // Returns true only when the prompt is shown, so without a process view the back press is
        // reported as not handled here.
        boolean eventHandled = false;
        if (mProcessView != null) {
            promptMessageWithNumber(2001,
                    BKResources.getLocalizedString(R.string.alert_notify, "알림"),
                    BKResources.getLocalizedString(R.string.msg_payment_001, "중단하시겠습니까?"),
                    BKResources.getLocalizedString(R.string.label_cancel, "취소"),
                    BKResources.getLocalizedString(R.string.label_stop, "중단하기"), null);
            eventHandled = true;
        }
        return eventHandled;
    }

    @Override
    public void didClickButtonAtIndex(int buttonIndex, int tag) {
        if (tag ==  2001) {
            // Index 1 is the stop button; any other index leaves the process view running. Button
            // clicks from alerts with other tags go to the superclass.
            if (buttonIndex == 1 && mProcessView != null) { // STOP BUTTON
                dismissProcessView();
                dismissPopupViewController();
            }
        }
        else {
            super.didClickButtonAtIndex(buttonIndex, tag);
        }
    }

    //-------------------------------------------------------------------------
    // Manage Payment Process Views

    public void presentProcessViewForMethod(String method, RunBlock result) {
        // The view starts one root height down, just below the visible area, and animates
        // (duration 300) to y=0; for a root 1280 high it starts at y=1280.
        final PaymentProcessBaseView processView = PaymentProcessBaseView.loadFromXml();
        float x = 0;
        float y = getRootView().getBounds().height;
        float width = getRootView().getBounds().width;
        float height = getRootView().getBounds().height;
        processView.setFrame(new Rect(x, y, width, height));
        processView.setDelegate(this);
        processView.loadRequest(getPaymentRequestForMethod(method), result);
        getRootView().addView(processView);
        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                float x = 0;
                float y = 0;
                float width = getRootView().getBounds().width;
                float height = getRootView().getBounds().height;
                processView.setFrame(new Rect(x, y, width, height));
            }
        });
        // Recorded as soon as the animation is started, so the back and stop handling see the view
        // during the slide-in.
        mProcessView = processView;
    }

    public void dismissProcessView() {
        // Captured in a final local so the animation and the completion act on this view even
        // though mProcessView is cleared at once. The view slides back below the root and is
        // removed from its superview only when the animation finishes.
        final PaymentProcessBaseView processView = mProcessView;
        final float x = 0;
        final float y = getRootView().getBounds().height;
        final float width = getRootView().getBounds().width;
        final float height = getRootView().getBounds().height;
        BKAnimator.animateWithDuration(300, new Runnable() {
                    @Override
                    public void run() {
                        processView.setFrame(new Rect(x, y, width, height));
                    }
                },
                new RunBlock() {
                    public void run(Object context) {
                        processView.removeFromSuperview();
                    }
                } );
        mProcessView = null;
    }

    //-------------------------------------------------------------------------
    // Accessors

    public Delegate getDelegate() {
        return mDelegate;
    }
    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public String getProductIdentifier() {
        return mProductIdentifier;
    }
    public void setProductIdentifier(String productIdentifier) {
        mProductIdentifier = productIdentifier;
    }

    //-------------------------------------------------------------------------
    // Payment Request

    public PaymentRequest getPaymentRequestForMethod(String method) {
        PaymentRequest paymentRequest = new PaymentRequest();
        paymentRequest.setSettings(getAppSettings());
        paymentRequest.setValueForKey("product_id", mProductIdentifier);
        // A session key is set only when the cloud reports a login; otherwise the request carries
        // none.
        if (getMainCloud().isLoggedIn()) {
            paymentRequest.setSessionKey(getMainCloud().getSession().getSessionKey());
        }
        paymentRequest.setAppID(getAppID());
        paymentRequest.setMethod(method);
        return paymentRequest;
    }

}

/*
 * Runs the coupon actions of a store screen. "register" takes the "code" field from a validated
 * form, and "exchange" takes the code from its "code" action parameter. Each sends a StoreCoupon
 * to the main view controller, sets a flag and schedules the follow-up action and script. The
 * matching store callback then runs those follow-ups on success or cancels them on failure, but
 * only while its flag is set, and then clears the flag. Any other action goes to the superclass.
 */
package net.jalsavo.baseapp;

import java.util.ArrayList;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreCoupon;

public class CouponsViewBaseController extends StoreViewBaseController {

    /**
     * Set by registerCouponWithCode and cleared by the first registration callback after it.
     * Callbacks that arrive while it is false are ignored.
     */
    private boolean mRegisteringCoupon;
    /**
     * Works like mRegisteringCoupon, but for exchange requests.
     */
    private boolean mExchangingCoupon;

    public CouponsViewBaseController(MainViewBaseController viewController) {
        super(viewController);
    }

    @Override
    public void didFireAction(String action, PapyrusActionDispatcher dispatcher, PapyrusActionParams params) {
        if (action.equals("register")) {
            StoreBaseView view = getHostViewForActionDispatcher(dispatcher);
            String formIdentifier = params.valueForProperty("form");

            // With no "form" parameter, or with form data that fails validation, nothing is sent
            // and nothing is scheduled.
            if (formIdentifier != null) {
                if (view.validateFormDataForIdentifier(formIdentifier)) {
                    String couponCode = NSDictionary.getStringForKey(view.getFormDataForIdentifier(formIdentifier), "code");

                    registerCouponWithCode(couponCode);

                    // Scheduled only after the request is sent; the store callbacks below later
                    // run or cancel them.
                    scheduleActionWhenDoneWithParams(params);
                    scheduleScriptWhenDoneWithParams(params);
                }
            }
        } else if (action.equals("exchange")) {
            String couponCode = params.valueForProperty("code");

            // An "exchange" action without a "code" parameter is ignored.
            if (couponCode != null) {
                exchangeCouponWithCode(couponCode);

                scheduleActionWhenDoneWithParams(params);
                scheduleScriptWhenDoneWithParams(params);
            }
        } else {
            super.didFireAction(action, dispatcher, params);
        }
    }

    public void exchangeCouponWithCode(String code) {
        StoreCoupon couponObject = new StoreCoupon(code);
        getMainViewController().exchangeCoupon(couponObject);
        mExchangingCoupon = true;
    }

    @Override
    public StoreCatalog getDefaultCatalog() {
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    @Override
    public String getDefaultSubcatalog() {
        return "coupons";
    }

    @Override
    public String getXmlName() {
        return BaseKit.isTablet() ? "couponsview_controller_tablet" : "couponsview_controller_phone";
    }

    public void registerCouponWithCode(String code) {
        StoreCoupon couponObject = new StoreCoupon(code);
        getMainViewController().registerCoupon(couponObject);
        mRegisteringCoupon = true;
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void storeDidExchangeCoupon(MainStore store, StoreCoupon couponObj, ArrayList<PaymentInvoice> paymentInvoices) {
        if (mExchangingCoupon) {
            // On success, the scheduled follow-ups run with a null result.
            performActionWhenDoneWithResult(null);
            performScriptWhenDoneWithResult(null);
            mExchangingCoupon = false;
        }
    }

    @Override
    public void storeDidFailToExchangeCouponWithError(MainStore store, StoreCoupon couponObj, int errorCode) {
        if (mExchangingCoupon) {
            // On failure, the scheduled follow-ups are cancelled instead of run.
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
            mExchangingCoupon = false;
        }
    }

    @Override
    public void storeDidFailToRegisterCouponWithError(MainStore store, StoreCoupon couponObj, int errorCode) {
        if (mRegisteringCoupon) {
            cancelScheduledActionWhenDone();
            cancelScheduledScriptWhenDone();
            mRegisteringCoupon = false;
        }
    }

    @Override
    public void storeDidRegisterCoupon(MainStore store, StoreCoupon couponObj, ArrayList<PaymentInvoice> paymentInvoices) {
        if (mRegisteringCoupon) {
            performActionWhenDoneWithResult(null);
            performScriptWhenDoneWithResult(null);
            mRegisteringCoupon = false;
        }
    }

}

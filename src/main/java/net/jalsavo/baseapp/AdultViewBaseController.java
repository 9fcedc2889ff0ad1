/*
 * Store controller for adult verification. On a "verify" action it slides an AdultVerifyBaseView
 * up from below the root view and loads an AdultRequest carrying the app ID and, if logged in, the
 * session key. The result map's status_code decides the outcome. A 200 dismisses the view and
 * notifies the delegate; any other code runs the action or script named in the action's failure
 * properties. mVerifyView tracks the shown view, and dismissVerifyView slides it back down and
 * removes it.
 */
package net.jalsavo.baseapp;

import java.util.HashMap;

import net.jalsavo.basekit.BKAnimator;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.store.AdultRequest;
import net.jalsavo.papyrus.store.StoreCatalog;

public class AdultViewBaseController extends StoreViewBaseController {
    public interface Delegate {
        public void adultControllerDidVerifyAdult(AdultViewBaseController adultController);
    }

    // Constructors/Destructor
    public AdultViewBaseController(MainViewBaseController mainView) {
        super(mainView);

        // Hands the main view to setDelegate; mDelegate is the object told of a successful
        // verification.
        setDelegate(mainView);
    }

    @Override
    public void didClickButtonAtIndex(int index, int tag) {
        // Buttons tagged 2001 stop here. Index 0 dismisses both the verify view and the popup
        // controller, other indexes do nothing, and other tags go to the base class.
        if (tag == 2001) {
            if (index == 0) {
                dismissVerifyView();
                dismissPopupViewController();
            }

            return;
        }

        super.didClickButtonAtIndex(index, tag);
    }

    @Override
    public void didFireAction(String action, PapyrusActionDispatcher contentView, PapyrusActionParams params) {
        // Only "verify" is handled here; every other action goes to the base class. The action
        // must be non-null.
        if (action.equals("verify")) {
            presentVerifyViewWithHandler(new RunBlock() {
                @Override
                public void run(Object object) {
                    HashMap<String, Object> apiResult = (HashMap<String, Object>) object;
                    // Verified only when status_code is exactly 200. For example, {"status_code":
                    // 200} succeeds while 403 takes the failure path.
                    boolean verified = (NSDictionary.getNumberForKey(apiResult, "status_code").intValue() == 200);

                    // result에 따른 루틴 수행
                    if (!verified) {
                        // action-when-failed wins over script-when-failed. The action closes the
                        // verify view and fires again through didFireAction with
                        // params-when-failed, which may recurse. If neither property is set, the
                        // verify view stays open.
                        String action = params.valueForProperty("action-when-failed");
                        if (action != null) {
                            // 파라미터 얻기
                            HashMap<String, Object> failedParams = params.paramsForProperty("params-when-failed");
                            PapyrusDataActionParams dataParams = new PapyrusDataActionParams(failedParams);

                            // 인증창 제거
                            dismissVerifyView();

                            // action 재수행
                            didFireAction(action, contentView, dataParams);
                            return;
                        } else {
                            String script = params.valueForProperty("script-when-failed");
                            if (script != null) {
                                StoreBaseView dataSource = getTopmostStoreView();

                                String formIdentifier = params.valueForProperty("form-when-failed");
                                // The script runs on the topmost store view when no form is named
                                // or the named form validates. formData stays null when no form is
                                // named.
                                if (formIdentifier == null ||dataSource.validateFormDataForIdentifier(formIdentifier)) {
                                    HashMap<String, Object> formData = null;
                                    if (formIdentifier != null)
                                        formData = dataSource.getFormDataForIdentifier(formIdentifier);
                                    dataSource.performScript(script, formData, true);
                                }
                            }
                        }
                    } else {
                        // The view is dismissed before the delegate is notified.
                        dismissVerifyView();
                        mDelegate.adultControllerDidVerifyAdult(AdultViewBaseController.this);
                    }
                }
            });
            return;
        }

        super.didFireAction(action, contentView, params);
    }

    public void dismissVerifyView() {
        // 애니메이션 수행
        final AdultVerifyBaseView verifyView = mVerifyView;
        // Moves the frame to y equal to the root height, just below the visible area, then removes
        // the view from its superview when the animation completes.
        BKAnimator.animateWithDuration(300, new Runnable() {
                    @Override
                    public void run() {
                        float x = 0;
                        float y = getRootView().getBounds().height;
                        float width = getRootView().getBounds().width;
                        float height = getRootView().getBounds().height;
                        verifyView.setFrame(new Rect(x, y, width, height));
                    }
                },
                new RunBlock() {
                    @Override
                    public void run(Object object) {
                        verifyView.removeFromSuperview();
                    }
                });
        // Cleared at once, before the slide-out finishes.
        mVerifyView = null;
    }

    public AdultRequest getAdultRequest() {
        // The session key is added only for a logged-in user; the app ID is always set.
        AdultRequest request = new AdultRequest();

        // Session 설정
        if (getMainCloud().isLoggedIn())
            request.setSessionKey(getMainCloud().getSession().getSessionKey());

        request.setAppID(getAppID());

        return request;
    }

    @Override
    public StoreCatalog getDefaultCatalog() {
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    @Override
    public String getDefaultSubcatalog() {
        return "adult";
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    @Override
    public String getXmlName() {
        return BaseKit.isTablet() ? "adultview_controller_tablet" : "adultview_controller_phone";
    }

    public void presentVerifyViewWithHandler(RunBlock handler) {
        AdultVerifyBaseView verifyView = AdultVerifyBaseView.loadFromXml();

        // 설정
        float x = 0;
        // The view starts one root-height down. For example, with a 1280-tall root it begins at y
        // 1280, and the animation below brings it to y 0.
        float y = getRootView().getBounds().height;
        float width = getRootView().getBounds().width;
        float height = getRootView().getBounds().height;
        verifyView.setFrame(new Rect(x, y, width, height));
        // This controller is the verify view's store delegate, and the request loads before the
        // view is added to the root.
        verifyView.setDelegate(this);
        verifyView.loadRequestWithHandler(getAdultRequest(), handler);
        getRootView().addView(verifyView);

        // 애니메이션 수행
        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                float x = 0;
                float y = 0;
                float width = getRootView().getBounds().width;
                float height = getRootView().getBounds().height;
                verifyView.setFrame(new Rect(x, y, width, height));
            }
        });

        // Remembered so dismissVerifyView can slide it away; presenting again replaces the
        // reference.
        mVerifyView = verifyView;
    }

    @Override
    public void release() {
        super.release();
    }


    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }




    /**
     * Told of success through adultControllerDidVerifyAdult; set by the constructor.
     */
    private Delegate mDelegate;
    /**
     * Null when no verify view is shown.
     */
    private AdultVerifyBaseView mVerifyView;
}

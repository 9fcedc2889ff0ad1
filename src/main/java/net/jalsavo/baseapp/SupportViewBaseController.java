/*
 * Support screen controller that turns an "inquiry" action from a form into a cloud inquiry and
 * reports the outcome. When the action fires with a valid form, it builds a UserInquiry from the
 * form fields, freezes the UI with a progress message, sends it through the main cloud, and
 * schedules the follow-up action and script named in the action params. The cloud then calls
 * either the success or the failure method. Each checks the sending flag, shows an alert, runs or
 * cancels the scheduled follow-ups, and unfreezes. The controller registers as a cloud observer in
 * viewWillAppear and removes itself in viewDidDisappear.
 */
package net.jalsavo.baseapp;

import java.util.HashMap;

import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.R;
import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.cloud.UserInquiry;
import net.jalsavo.papyrus.store.StoreCatalog;

public class SupportViewBaseController extends StoreViewBaseController {

    /**
     * True from sendInquiry until a success or failure callback clears it. While it is false, both
     * callbacks do nothing, so a cloud notification with no pending inquiry from this controller
     * is ignored.
     */
    private boolean mSendingInquiry;

    //--------Methods--------//

    public SupportViewBaseController(MainViewBaseController controller) {
        super(controller);
    }

    @Override
    public void cloudDidFailToSendInquiryWithError(MainCloud cloud, UserInquiry inquiry, int error) {
        // On failure, the follow-ups scheduled in didFireAction are cancelled rather than run.
        if (mSendingInquiry == true) {
            alertMessage(BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다."));

            //------------------------------------- actions -------------------------------------//
            cancelScheduledActionWhenDone();
            //-----------------------------------------------------------------------------------//
            cancelScheduledScriptWhenDone();
            //-----------------------------------------------------------------------------------//

            unfreeze();
            mSendingInquiry = false;
        }
    }

    @Override
    public void cloudDidSendInquiry(MainCloud cloud, UserInquiry inquiry) {
        // On success, the scheduled follow-up action and script run with a null result.
        if (mSendingInquiry == true) {
            alertMessage(BKResources.getLocalizedString(R.string.msg_cloud_031, "문의사항이 등록되었습니다."));

            //------------------------------------- actions -------------------------------------//
            performActionWhenDoneWithResult(null);
            //-----------------------------------------------------------------------------------//
            performScriptWhenDoneWithResult(null);
            //-----------------------------------------------------------------------------------//

            unfreeze();
            mSendingInquiry = false;
        }
    }

    @Override
    public void didFireAction(String actionName, PapyrusActionDispatcher dispatcher, PapyrusActionParams params) {
        // Only "inquiry" is handled here, and every other action name goes to the superclass.
        if (actionName.equals("inquiry")) {
            StoreBaseView host = getHostViewForActionDispatcher(dispatcher);
            // The "form" property names the form on the host view whose data becomes the inquiry.
            String formIdentifier = params.valueForProperty("form");

            // If the identifier is missing or validation fails, nothing is sent and nothing is
            // scheduled.
            if (formIdentifier != null && host.validateFormDataForIdentifier(formIdentifier)) {
                HashMap<String, Object> formData = host.getFormDataForIdentifier(formIdentifier);

                UserInquiry inquiry = new UserInquiry();
                inquiry.setEmail(NSDictionary.getStringForKey(formData, "email"));
                inquiry.setTel(NSDictionary.getStringForKey(formData, "tel"));
                inquiry.setMessage(NSDictionary.getStringForKey(formData, "message"));
                inquiry.setOtid(NSDictionary.getStringForKey(formData, "otid"));
                // Scheduling the follow-ups here lets the cloud callbacks later run them on
                // success or cancel them on failure.
                sendInquiry(inquiry);

                //------------------------------------- actions -------------------------------------//
                scheduleActionWhenDoneWithParams(params);
                //-----------------------------------------------------------------------------------//
                scheduleScriptWhenDoneWithParams(params);
                //-----------------------------------------------------------------------------------//
            }
        } else {
            super.didFireAction(actionName, dispatcher, params);
        }
    }

    @Override
    public StoreCatalog getDefaultCatalog() {
        // The "MainApp" catalog with the "support" subcatalog selects the store content this
        // screen shows.
        return getMainStore().getCatalogForIdentifier("MainApp");
    }

    @Override
    public String getDefaultSubcatalog() {
        return "support";
    }

    @Override
    public String getXmlName() {
        // The layout XML is chosen by device class.
        if (BaseKit.isTablet() == true) {
            return "supportview_controller_tablet";
        } else {
            return "supportview_controller_phone";
        }
    }

    @Override
    public void release() {
        super.release();
    }

    public void sendInquiry(UserInquiry inquiry) {
        // The UI stays frozen with the registering message until one of the cloud callbacks
        // unfreezes it.
        freezeWithMessage(BKResources.getLocalizedString(R.string.info_registering, "등록 중..."));

        getMainCloud().sendInquiry(inquiry);
        // The callbacks check this flag before acting.
        mSendingInquiry = true;
    }

    @Override
    public void viewDidDisappear() {
        super.viewDidDisappear();

        getMainCloud().removeObserver(this);
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();

        getMainCloud().addObserver(this);
    }

}

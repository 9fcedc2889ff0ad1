/*
 * Runs the account screens of the store UI against the cloud service. Page actions such as login,
 * authorize, register, verify, reset-password, register-email, update-name, unregister-device and
 * logout arrive through didFireAction. Each one freezes the UI, starts a request on MainCloud and
 * raises a boolean flag. The matching MainCloud or MainStore observer callback later checks that
 * flag, shows a localized alert, unfreezes, and either runs or cancels the completion action and
 * script that were scheduled with the request. Login is a chain of requests: login, then device
 * registration or lookup, then user info, then an optional purchase restore and an item-list
 * inquiry, all under mLoggingIn. Observer callbacks reach this controller only between
 * viewWillAppear and viewDidDisappear.
 */
package net.jalsavo.baseapp;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.basekit.BKAnimator;
import net.jalsavo.basekit.BKAppDelegate;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.JSFunction;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIApplication;
import net.jalsavo.basekit.UIImagePickerController;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusAppDelegate;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.cloud.AuthRequest;
import net.jalsavo.papyrus.cloud.CloudDevice;
import net.jalsavo.papyrus.cloud.CloudItem;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.cloud.UserInfo;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * Adds cloud account handling to the store controller. It acts as MainCloud observer, store
 * observer, alert delegate, action dispatcher and auth-view delegate, all sharing the request
 * flags below.
 */
public class CloudViewBaseController extends StoreViewBaseController {

	//----------------------------------------------------------------------
	// member variables
	//----------------------------------------------------------------------
	
	private ArrayList<CloudDevice> mDeviceList;
	/**
	 * Each flag marks one outstanding request started by this controller. It is set right after
	 * the request is issued and cleared by whichever success or failure callback handles it.
	 * Callbacks that arrive while their flag is false do nothing, so a result is acted on only
	 * when this controller asked for it.
	 */
	private boolean mLoggingIn;
	private boolean mRegisteringMember;
	private boolean mRegisteringEmail;
	private boolean mUpdatingName;
	private boolean mInquiringItemList;
	private boolean mRequestingActivation;
	private boolean mRequestingResetPassword;
	private boolean mVerifyingUser;
	private boolean mUnregisteringDevice;
	/**
	 * Set from the "skips-restoring" property of a login or authorize action and read in
	 * cloudDidInquireUserInfo. When true, the login chain skips MainStore.restorePurchases and
	 * finishes as soon as user info arrives.
	 */
	private boolean mSkipsRestoring;
	
	/**
	 * The auth view slid in by presentAuthViewForRequest, or null when none is shown. The
	 * "page-back" action checks it to close this view before doing normal back navigation.
	 */
	private CloudAuthBaseView mAuthView;

	
	//----------------------------------------------------------------------
	// constructors
	//----------------------------------------------------------------------
	
	public CloudViewBaseController(MainViewBaseController controller)
	{
		super(controller);
	}
	
	
	/**
	 * Authorization happens in two phases. First a callback is registered with the app delegate,
	 * then the request starts either in the external browser or in the in-app auth view. When the
	 * app delegate later hands back the callback Uri, the block freezes the UI and runs the
	 * request's script through performAuthRequest. The script's result map is sent straight to
	 * MainCloud.loginViaChannel. mLoggingIn is raised only inside this callback, so the login
	 * chain callbacks ignore everything until the callback Uri arrives.
	 */
	public void authorizeViaChannel(final String channel, final AuthRequest request) {
		((PapyrusAppDelegate)BKAppDelegate.getSharedDelegate()).registerAuthRequest(request, new RunBlock() {
			public void run(Object params) {
				Uri url = (Uri)params;
				String message = BKResources.getLocalizedString(R.string.info_logging_in, "로그인 중...");
				CloudViewBaseController.this.freezeWithMessage(message);
				CloudViewBaseController.this.performAuthRequest(request, url, new RunBlock() {
					public void run(Object params) {
						@SuppressWarnings("unchecked")
						HashMap<String,Object> data = (HashMap<String,Object>)params;
						// Calls MainCloud directly instead of this.loginViaChannel, because the UI
						// is already frozen and mLoggingIn is set by the enclosing block.
						CloudViewBaseController.this.getMainCloud().loginViaChannel(channel, data);
					}
				});
				// A browser-based request has no in-app view to close. Only the in-app auth view
				// is dismissed once the callback arrives.
				if (!request.usesBrowser()) {
					CloudViewBaseController.this.dismissAuthView();
				}
				CloudViewBaseController.this.mLoggingIn = true;
			}
		});
		
		if (request.usesBrowser()) {
			this.openURLForRequest(request);
		} else {
			this.presentAuthViewForRequest(request);
		}
	}
		
	
	/*
	 *	MainCloud observer
	 */
	
	@Override
	public void cloudDidFailToInquireDeviceListWithError(MainCloud cloud, int error)
	{
		// A failed device-list inquiry can only happen inside the login chain, after registration
		// hit the device limit. The whole login is abandoned: alert, unfreeze, cancel the pending
		// completion action and script, then log the half-open session out.
		if (mLoggingIn) {
			String message = BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
			this.alertMessageWithError(message, error);
			this.unfreeze();
			this.cancelScheduledActionWhenDone();
			this.cancelScheduledScriptWhenDone();
			this.getMainCloud().logout();
			mLoggingIn = false;
		}
	}
	
	@Override
	public void cloudDidFailToInquireItemListWithError(MainCloud cloud, int error)
	{
		// Besides the 304 case, every failure follows the same cleanup. The UI is unfrozen and the
		// completion action and script are cancelled even when no alert is shown.
		if (mInquiringItemList) {
			// 304일 때는 에러 메시지를 무시한다
			if (error != 304) {
				String message = BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
				this.alertMessageWithError(message, error);
			}
			this.unfreeze();
			this.cancelScheduledActionWhenDone();
			this.cancelScheduledScriptWhenDone();
			mInquiringItemList = false;
		}
	}

	@Override
	public void cloudDidFailToInquireUserInfoWithError(MainCloud cloud, int error)
	{
		// Failing to fetch user info ends the login chain the same way as a device-list failure:
		// the session is logged out and the pending completion is cancelled.
		if (mLoggingIn) {
			String message = BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다.");			
	        this.alertMessageWithError(message, error);
	        this.unfreeze();
	        this.cancelScheduledActionWhenDone();
			this.cancelScheduledScriptWhenDone();
	        this.getMainCloud().logout();
	        mLoggingIn = false;
		}
	}

	@Override
	public void cloudDidFailToLoginViaChannelWithError(MainCloud cloud, String channel, int error)
	{
		// 404 and 403 are told apart from other errors. A 404 on the default channel offers
		// sign-up through prompt 2002, which didClickButtonAtIndex turns into the register action
		// and script. A 404 on any other channel, and any 403, shows the wrong-credentials
		// message. Every other code gets the generic message with the error appended. In all cases
		// the login ends without logging out, since no session was created.
		if (mLoggingIn) {
			if (error == 404) {
				if (channel.equals("jalsavo")) {
					String title = BKResources.getLocalizedString(R.string.alert_notify, "알림");
					String message = BKResources.getLocalizedString(R.string.msg_cloud_013, "해당 메일로 회원가입을 하시겠습니까?");
					String cancelLabel = BKResources.getLocalizedString(R.string.label_cancel, "취소");
					String otherLabel = BKResources.getLocalizedString(R.string.label_register, "회원가입");
					this.promptMessageWithNumber(2002, title, message, cancelLabel, otherLabel, null);
				} else {
					String message = BKResources.getLocalizedString(R.string.msg_cloud_011, "아이디 또는 비밀번호를 잘못 입력했습니다.");
					this.alertMessage(message);
				}
			} else if (error == 403) {
				String message = BKResources.getLocalizedString(R.string.msg_cloud_011, "아이디 또는 비밀번호를 잘못 입력했습니다.");
				this.alertMessage(message);
			} else {
				String message = BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
				this.alertMessageWithError(message, error);
			}
			this.unfreeze();
	        this.cancelScheduledActionWhenDone();
			this.cancelScheduledScriptWhenDone();			
	        mLoggingIn = false;
		}
	}

	@Override
	public void cloudDidFailToRegisterDeviceWithError(MainCloud cloud, CloudDevice device, int error)
	{
		// A 403 does not end the login. It starts a device-list inquiry, which leads to
		// cloudDidInquireDeviceList and the "exceeded" action or script, while mLoggingIn stays
		// raised. Any other error aborts the login and logs out.
		if (mLoggingIn) {
			if (error == 403) {
				this.getMainCloud().inquireDeviceList(); // 최대 동시 접속이 초과되었을 때
			} else {
				String message = BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
				this.alertMessageWithError(message, error);				
		        this.unfreeze();
		        this.cancelScheduledActionWhenDone();
				this.cancelScheduledScriptWhenDone();
		        this.getMainCloud().logout();
		        mLoggingIn = false;
			}
		}
	}

	@Override
	public void cloudDidFailToRegisterViaChannelWithError(MainCloud cloud, String channel, int error)
	{
		// 409 gets its own already-registered message. Both branches then only unfreeze and clear
		// the flag, leaving any scheduled completion action in place.
		if (mRegisteringMember) {
			if (error == 409) {
				this.alertMessage(BKResources.getLocalizedString(R.string.msg_cloud_008, "이미 가입되어 있는 계정이 있습니다."));
				this.unfreeze();
				mRegisteringMember = false;
			} else {
				String message = BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
				this.alertMessageWithError(message, error);
			    this.unfreeze();
			    mRegisteringMember = false;
			}
		}
	}

	@Override
	public void cloudDidFailToRequestToActivateWithError(MainCloud cloud, int error)
	{
		// Covers the resend-activation request started from prompt 2001. No completion action was
		// scheduled for it, so only the alert and unfreeze are needed.
		if (mRequestingActivation) {
			String message = BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
			this.alertMessageWithError(message, error);
			this.unfreeze();
			mRequestingActivation = false;
		}
	}
	
	@Override
	public void cloudDidFailToResetPasswordForEmailWithError(MainCloud cloud, String email, int error)
	{
		// As with login, a 404 for the email offers sign-up through prompt 2002. Other errors get
		// the generic alert with the code, and both paths cancel the scheduled completion.
		if (mRequestingResetPassword) {
			if (error == 404) {
				String title = BKResources.getLocalizedString(R.string.alert_notify, "알림");
				String message = BKResources.getLocalizedString(R.string.msg_cloud_013, "해당 메일로 회원가입을 하시겠습니까?");
				String cancelLabel = BKResources.getLocalizedString(R.string.label_cancel, "취소");
				String otherLabel = BKResources.getLocalizedString(R.string.label_register, "회원가입");
				this.promptMessageWithNumber(2002, title, message, cancelLabel, otherLabel, null);
			} else {
				String message = BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
				this.alertMessageWithError(message, error);
			}
			this.unfreeze();
			this.cancelScheduledActionWhenDone();
			this.cancelScheduledScriptWhenDone();
			mRequestingResetPassword = false;
		}
	}

	@Override
	public void cloudDidFailToSaveUserInfoWithError(MainCloud cloud, UserInfo userInfo, int error)
	{
		// Email registration and name updates both go through saveUserInfo, so the flags decide
		// which request failed. mRegisteringEmail is checked first; if both were raised, only it
		// is cleared here.
		if (mRegisteringEmail) {
			String message = BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
			this.alertMessageWithError(message, error);
			this.unfreeze();
			this.cancelScheduledActionWhenDone();
			this.cancelScheduledScriptWhenDone();
			mRegisteringEmail = false;
		} else if (mUpdatingName) {
			String message = BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
			this.alertMessageWithError(message, error);
			this.unfreeze();
			this.cancelScheduledActionWhenDone();
			this.cancelScheduledScriptWhenDone();
			mUpdatingName = false;
		}
	}

	@Override
	public void cloudDidFailToUnregisterDeviceWithError(MainCloud cloud, CloudDevice device, int error)
	{
		// During login, unregistering is the step that frees a device slot. Its failure aborts the
		// login and logs out. Outside login, it is the user's own device unregistration, which
		// only reports the error and unfreezes.
		if (mLoggingIn) {
			String message = BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
			this.alertMessageWithError(message, error);
	        this.unfreeze();
	        this.cancelScheduledActionWhenDone();
			this.cancelScheduledScriptWhenDone();
	        this.getMainCloud().logout();
	        mLoggingIn = false;
		} else if (mUnregisteringDevice) {
			String message = BKResources.getLocalizedString(R.string.msg_cloud_999, "요청을 완료할 수 없습니다.");
			this.alertMessageWithError(message, error);
			this.unfreeze();
			mUnregisteringDevice = false;
		}
	}
	
	@Override
	public void cloudDidFailToVerifyUserForChannelWithError(MainCloud cloud, String channel, int error)
	{
		// Uses its own localized message resource rather than the generic one used by the other
		// failure handlers.
		if (mVerifyingUser) {
			String message = BKResources.getLocalizedString(R.string.msg_cloud_035, "요청을 완료할 수 없습니다.");
			this.alertMessageWithError(message, error);
			this.unfreeze();
			this.cancelScheduledActionWhenDone();
			this.cancelScheduledScriptWhenDone();
			mVerifyingUser = false;
		}
	}

	
	@Override
	public void cloudDidInquireDeviceList(MainCloud cloud, ArrayList<CloudDevice> devices)
	{
		// This is the pause point of the login chain. The device list is kept for
		// getDeviceForIdentifier and the DEVICE.*[n] template variables, the UI is unfrozen so the
		// user can act, and the "exceeded" action and script from the top section run. The login's
		// scheduled completion is neither run nor cancelled here.
		if (mLoggingIn) {
	        mDeviceList = devices; // 이 프로퍼티는 로그인 과정에서만 사용됨
	        this.unfreeze();
	        this.performActionWhenExceeded();
	        this.performScriptWhenExceeded();
	        // N.B. mLoggingIn 설정을 하지 않는다
		}
	}
	
	@Override
	public void cloudDidInquireItemList(MainCloud cloud, ArrayList<CloudItem> records, int status)
	{
		// Final step of a login that restored purchases, and the only step of a direct item-list
		// inquiry. Presented views are closed and the catalog reloaded before the scheduled
		// completion action and script run with a null result.
		if (mInquiringItemList) {
			this.dismissPresentedViews();
			this.getMainViewController().reloadCatalogView();
			this.unfreeze();
			this.performActionWhenDoneWithResult(null);
			this.performScriptWhenDoneWithResult(null);
			mInquiringItemList = false;
		}
	}
	
	@Override
	public void cloudDidInquireUserInfo(MainCloud cloud, UserInfo userInfo)
	{
		// When restoring, purchases are restored first. storeDidRestorePurchases or
		// storeDidFailToRestorePurchasesWithError then continues with inquireItemList and ends the
		// chain. When skipping, the item list is requested straight from MainCloud without raising
		// mInquiringItemList, and the chain finishes here. Memberships and points are requested in
		// both cases.
		if (mLoggingIn) {
			// N.B. 복원할 때는 mLoggingIn 설정을 restorePurchases가 끝난 뒤에 한다
			if (!mSkipsRestoring) {
				this.getMainStore().restorePurchases();
			} else {
				this.getMainCloud().inquireItemList();
			}
			// 멤버십과 포인트 정보를 받아 둔다
			this.getMainStore().inquireMemberships();
			this.getMainStore().inquirePoints();
			if (mSkipsRestoring) {
				this.dismissPresentedViews();
				this.getMainViewController().reloadCatalogView();
				this.unfreeze();
				this.performActionWhenDoneWithResult(null);
				this.performScriptWhenDoneWithResult(null);
				mLoggingIn = false;
			}
		}
	}

	@Override
	public void cloudDidLoginViaChannel(MainCloud cloud, String channel, CloudSession session)
	{
		if (mLoggingIn) {
	        // Three outcomes are possible. An unactivated account stops the login and offers to
	        // resend the activation mail through prompt 2001. A device status of exactly "normal"
	        // moves on to user info, profile image and device details. Any other status registers
	        // the current device first, and cloudDidRegisterDevice then makes those same three
	        // requests.
	        if (!session.isActivated()) {
	    		String title = BKResources.getLocalizedString(R.string.alert_notify, "알림");
				String message = BKResources.getLocalizedString(R.string.msg_cloud_009, "아직 인증되지 않은 계정입니다.");
				String otherLabel = BKResources.getLocalizedString(R.string.label_resend_activation_mail, "인증메일 재전송");
				String cancelLabel = BKResources.getLocalizedString(R.string.label_ok, "확인");
				this.promptMessageWithNumber(2001, title, message, cancelLabel, otherLabel, null);
				this.unfreeze();
		        this.cancelScheduledActionWhenDone();
				this.cancelScheduledScriptWhenDone();
		        mLoggingIn = false;
	        } else if (session.getDeviceStatus().equals("normal")) {
	        	this.getMainCloud().inquireUserInfo();
	        	this.getMainCloud().inquireProfileImage();
	        	this.getMainCloud().inquireDevice(this.getMainCloud().getCurrentDevice());
	        } else {
	        	this.getMainCloud().registerDevice(this.getMainCloud().getCurrentDevice());
	        }
		}
	}

	@Override
	public void cloudDidLogoutForSession(MainCloud cloud, CloudSession session)
	{
		// The login flag is read before dismissPresentedViews runs and cleared only after it. Both
		// branches reload the catalog, but only a logout during login cancels the login's
		// scheduled completion action and script.
		boolean hasLoggingIn = mLoggingIn;
		this.dismissPresentedViews(); // N.B. mLoggingIn 설정을 dismissPresentedViews 호출보다 뒤에 해야 한다
		if (hasLoggingIn) {
			this.getMainViewController().reloadCatalogView();
			this.cancelScheduledActionWhenDone();
			this.cancelScheduledScriptWhenDone();
			mLoggingIn = false;
		} else {
			this.getMainViewController().reloadCatalogView();
		}
	}

	@Override
	public void cloudDidRegisterDevice(MainCloud cloud, CloudDevice device)
	{
		// Once the device is registered, the login continues exactly as the "normal" device-status
		// path does. It uses the returned device for the device inquiry.
		if (mLoggingIn) {
			this.getMainCloud().inquireUserInfo();
			this.getMainCloud().inquireProfileImage();
			this.getMainCloud().inquireDevice(device);
		}
	}

	@Override
	public void cloudDidRegisterViaChannel(MainCloud cloud, String channel, HashMap<String, Object> params)
	{
		// Successful sign-up sends an activation mail rather than logging in. The alert says so
		// and the sign-up views are dismissed, but no scheduled completion action is run here.
		if (mRegisteringMember) {
			this.alertMessage(BKResources.getLocalizedString(R.string.msg_cloud_010, "인증 메일이 발송되었습니다."));
			this.dismissPresentedViews();
			this.unfreeze();
			mRegisteringMember = false;
		}
	}

	@Override
	public void cloudDidRequestToActivate(MainCloud cloud)
	{
		if (mRequestingActivation) {
			this.alertMessage(BKResources.getLocalizedString(R.string.msg_cloud_010, "인증 메일이 발송되었습니다."));
			this.unfreeze();
			mRequestingActivation = false;
		}
	}
	
	@Override
	public void cloudDidResetPasswordForEmail(MainCloud cloud, String email)
	{
		// Unlike sign-up, a successful reset-password request runs the completion action and
		// script scheduled by the "reset-password" action.
		if (mRequestingResetPassword) {
			this.alertMessage(BKResources.getLocalizedString(R.string.msg_cloud_012, "비밀번호 변경 안내 메일을 보내드립니다."));
			this.unfreeze();
			this.performActionWhenDoneWithResult(null);
			this.performScriptWhenDoneWithResult(null);
			mRequestingResetPassword = false;
		}
	}

	@Override
	public void cloudDidSaveUserInfo(MainCloud cloud, UserInfo userInfo)
	{
		// Same flag precedence as the failure handler: an email registration outcome is handled
		// before a name update.
		if (mRegisteringEmail) {
			this.alertMessage(BKResources.getLocalizedString(R.string.msg_cloud_032, "인증 메일이 발송되었습니다."));
			this.unfreeze();
			this.performActionWhenDoneWithResult(null);
			this.performScriptWhenDoneWithResult(null);
			mRegisteringEmail = false;
		} else if (mUpdatingName) {
			this.alertMessage(BKResources.getLocalizedString(R.string.msg_cloud_033, "사용자 이름이 변경되었습니다."));
			this.unfreeze();
			this.performActionWhenDoneWithResult(null);
			this.performScriptWhenDoneWithResult(null);
			mUpdatingName = false;
		}
	}

	@Override
	public void cloudDidUnregisterDevice(MainCloud cloud, CloudDevice device)
	{
		// During login, the chosen device has just been unregistered to free a slot, so the
		// current device is registered next. This continues the chain through
		// cloudDidRegisterDevice. Outside login, this is the confirmed logout from prompt 2003:
		// the cloud session is closed, views reset and the completion run.
		if (mLoggingIn) {
			this.getMainCloud().registerDevice(this.getMainCloud().getCurrentDevice());
		} else if (mUnregisteringDevice) {
			this.alertMessage(BKResources.getLocalizedString(R.string.msg_cloud_015, "이 기기가 등록 해제되었습니다."));
			this.getMainCloud().logout();
			this.dismissPresentedViews();
			this.getMainViewController().reloadCatalogView();
			this.unfreeze();
			this.performActionWhenDoneWithResult(null);
			this.performScriptWhenDoneWithResult(null);
			mUnregisteringDevice = false;
		}
	}
	
	@Override
	public void cloudDidVerifyUserForChannel(MainCloud cloud, String channel, HashMap<String, Object> extra)
	{
		// Verification has no alert on success. It only unfreezes and runs the scheduled
		// completion.
		if (mVerifyingUser) {
			this.unfreeze();
			this.performActionWhenDoneWithResult(null);
			this.performScriptWhenDoneWithResult(null);
			mVerifyingUser = false;
		}
	}

	//----------------------------------------------------------------------
	// cloud authorization
	//----------------------------------------------------------------------
	
	public AuthRequest createAuthRequestForParams(PapyrusActionParams params)
	{
		// authorize-url이 없으면 에러 처리 없이 그냥 넘어간다
		Uri authorizeURL = params.URLForProperty("authorize-url");
		// Builds an AuthRequest only when the action has an "authorize-url". The HTTP method,
		// content type and script are copied only when present, and "uses-browser" defaults to
		// false. Returning null makes the "authorize" action do nothing.
		if (authorizeURL != null) {
			HashMap<String, Object> authorizeParams = params.paramsForProperty("authorize-params");
			AuthRequest request = new AuthRequest(authorizeURL, authorizeParams);
			if (params.valueForProperty("authorize-http-method") != null) {
				request.setHttpMethod(params.valueForProperty("authorize-http-method"));
			}
			if (params.valueForProperty("authorize-content-type") != null) {
				request.setContentType(params.valueForProperty("authorize-content-type"));
			}
			if (params.valueForProperty("authorize-script") != null) {
				request.setScript(params.valueForProperty("authorize-script"));
			}
			request.setUsesBrowser(params.boolValueForProperty("uses-browser", false));
			return request;
		}
		return null;
	}
	
	/*
	 *	performs authorization via script
	 */
	
	public void performAuthRequest(final AuthRequest request, final Uri callbackUri, final RunBlock handler)
	{
		// Runs the request's script inside the topmost store view's script context. The function
		// is looked up by the name in request.getScript(). It is called with four arguments: the
		// request params, the absolute callback URL, the callback query parsed into a map, and a
		// JS function that forwards its map argument to handler. The call is made only when the
		// lookup returns an object, and the looked-up value is released after the call.
		final StoreBaseView storeView = this.getTopmostStoreView();
		
		storeView.prepareScriptContextWithHandler(new RunBlock() {
			public void run(Object params) {
				final BKScriptContext context = (BKScriptContext)params;
				context.addOperation(new Runnable() {
					public void run() {
						Object function = context.getObjectForKeyedSubscript(request.getScript());
						if (function != null) {
							// callback
							JSFunction jsHandler = new JSFunction(context, "function") {
								public void function(HashMap<String, Object> callbackParams) {
									handler.run(callbackParams);
								}
							};
							ArrayList<Object> arguments = new ArrayList<Object>();
							arguments.add(request.getParams());
							arguments.add(NSURL.getAbsoluteString(callbackUri));
							arguments.add(NSURL.parseParams(NSURL.getQuery(callbackUri)));
							arguments.add(jsHandler);
							context.callWithArguments(function, arguments);
							context.releaseValue(function); // retain한 것을 해제한다
						}
					}
				});
			}
		}, true);
	}
	
	
	//----------------------------------------------------------------------
	// alert delegate
	//----------------------------------------------------------------------
	
	@Override
	public void didClickButtonAtIndex(int buttonIndex, int numbericTag)
	{
		// Handles the three prompts raised in this class and passes other tags to the superclass.
		// Index 1 is taken as the second label passed to promptMessageWithNumber. For 2001 it
		// resends the activation mail. For 2002 it runs the register action and script. For 2003
		// it performs logout, while the other button cancels the completion scheduled by the
		// "logout" action.
		if (numbericTag == 2001) {
			if (buttonIndex == 1) {
				this.getMainCloud().requestToActivate();
				mRequestingActivation = true;
			}
		} else if (numbericTag == 2002) {
			if (buttonIndex == 1) {
				this.performActionWhenRegister();
				this.performScriptWhenRegister();
			}
		} else if (numbericTag == 2003) {
			if (buttonIndex == 1) {
				this.logout();
			} else {
				this.cancelScheduledActionWhenDone();
				this.cancelScheduledScriptWhenDone();
			}
		} else {
			super.didClickButtonAtIndex(buttonIndex, numbericTag);
		}
	}


	
	
	public void performActionWhenExceeded()
	{
		// Reads "action-when-exceeded" and its "params-when-exceeded" from the catalog's top
		// section and dispatches it through didFireAction with no caller. Nothing happens when
		// there is no top section or no such property.
		final CloudViewBaseController controller = this;
		
		PapyrusTopSection topSection = this.getCatalogView().getTopSection();
        String actionName = null;
        if (topSection != null) {
        	actionName = topSection.valueForProperty("action-when-exceeded");
        }
        if (actionName != null) {
        	final HashMap<String, Object> actionParams = topSection.paramsForProperty("params-when-exceeded");
        	controller.didFireAction(actionName, null, new PapyrusDataActionParams(actionParams));
        }
	}

	public void performActionWhenRegister()
	{
		// Same lookup as performActionWhenExceeded, using the "action-when-register" and
		// "params-when-register" properties.
		final CloudViewBaseController controller = this;
		
		PapyrusTopSection topSection = this.getCatalogView().getTopSection();
        String actionName = null;
        if (topSection != null) {
        	actionName = topSection.valueForProperty("action-when-register");
        }
        if (actionName != null) {
        	final HashMap<String, Object> actionParams = topSection.paramsForProperty("params-when-register");
        	controller.didFireAction(actionName, null, new PapyrusDataActionParams(actionParams));
        }
	}

	public void performScriptWhenExceeded()
	{
		// Runs "script-when-exceeded" in the topmost store view. When "form-when-exceeded" names a
		// form, that form must validate, and its data becomes the script input. If validation
		// fails, the script does not run at all. Without a form, the script runs with null input.
		StoreBaseView topmostStoreView = this.getTopmostStoreView();
        
        PapyrusTopSection topSection = this.getCatalogView().getTopSection();
        String script = null;
        if (topSection != null) {
        	script = topSection.valueForProperty("script-when-exceeded");
        }
        if (script != null) {
        	String formIdentifier = null;
			if (topSection != null) {
				formIdentifier =  topSection.valueForProperty("form-when-exceeded");
        	}
        	if (formIdentifier != null) {
				if (topmostStoreView.validateFormDataForIdentifier(formIdentifier)) {
	        		HashMap<String, Object> formData = topmostStoreView.getFormDataForIdentifier(formIdentifier);
	        		topmostStoreView.performScript(script, formData, true);
	        	}
        	} else {
        		topmostStoreView.performScript(script, null, true);
        	}
        }
	}

	public void performScriptWhenRegister()
	{
		// Same as performScriptWhenExceeded, using the "script-when-register" and
		// "form-when-register" properties.
		StoreBaseView topmostStoreView = this.getTopmostStoreView();
        
        PapyrusTopSection topSection = this.getCatalogView().getTopSection();
        String script = null;
        if (topSection != null) {
        	script = topSection.valueForProperty("script-when-register");
        }
        if (script != null) {
        	String formIdentifier = null;
			if (topSection != null) {
				formIdentifier =  topSection.valueForProperty("form-when-register");
        	}
        	if (formIdentifier != null) {
				if (topmostStoreView.validateFormDataForIdentifier(formIdentifier)) {
	        		HashMap<String, Object> formData = topmostStoreView.getFormDataForIdentifier(formIdentifier);
	        		topmostStoreView.performScript(script, formData, true);
	        	}
        	} else {
        		topmostStoreView.performScript(script, null, true);
        	}
        }
	}
	
	public CloudDevice getDeviceForIdentifier(String identifier)
	{
		// 기기 목록은 로그인 중 기기 수가 초과되었을 때만 받아 둔다
		if (mDeviceList == null) {
			return null;
		}
		for (CloudDevice device : mDeviceList) {
			if (device.getIdentifier().equals(identifier)) {
				return device;
			}
		}
		return null;
	}

	
	//----------------------------------------------------------------------
	// accessors
	//----------------------------------------------------------------------
	
	@Override
	public String getXmlName()
	{
		// Picks the layout resource by form factor: the tablet layout on tablets, the phone layout
		// otherwise.
		if (BaseKit.isTablet()) {
			return "cloudview_controller_tablet";
		} else {
			return "cloudview_controller_phone";
		}
	}
	
	@Override
	public StoreCatalog getDefaultCatalog()
	{
		return this.getMainStore().getCatalogForIdentifier("MainApp");
	}

	@Override
	public String getDefaultSubcatalog()
	{
		return "cloud";
	}
	
	public void inquireItemList()
	{
		// Public entry point for an item-list inquiry. Unlike the direct MainCloud call in
		// cloudDidInquireUserInfo, it freezes the UI and raises mInquiringItemList, so
		// cloudDidInquireItemList later runs the scheduled completion.
		String message = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
		this.freezeWithMessage(message);
    	this.getMainCloud().inquireItemList();
    	mInquiringItemList = true;
	}
	
	@Override
	public HashMap<String, String> getEnvironmentForStoreView(StoreBaseView storeView)
	{
		HashMap<String, String> environment = super.getEnvironmentForStoreView(storeView);
		
		// The session is fetched first but only read inside the logged-in check. The cloud keys
		// are added only while logged in, and EMAIL_STATUS only when the session has one.
		CloudSession session = this.getMainCloud().getSession();
		if (this.getMainCloud().isLoggedIn()) {
			environment.put("USER_ACTIVATED", session.isActivated() ? "yes" : "no");
			environment.put("DEVICE_STATUS", session.getDeviceStatus());
			if (session.getEmailStatus() != null) {
				environment.put("EMAIL_STATUS", session.getEmailStatus());
			}
		}
		
		return environment;
	}
	
	@Override
	public HashMap<String, String> getTemplateVariablesForStoreView(StoreBaseView storeView)
	{
		HashMap<String, String> templateVariables = super.getTemplateVariablesForStoreView(storeView);
		
		// Devices are numbered from 1 in list order. With two devices the keys are DEVICE.ID[1]
		// and DEVICE.ID[2], each also with NAME, TYPE and OS_VERSION. These keys exist only while
		// the device list from a device-limit login is held.
		if (mDeviceList != null) {
			int index = 1;
			for (CloudDevice device : mDeviceList) {
				templateVariables.put(String.format("DEVICE.ID[%d]", index), device.getIdentifier());
				templateVariables.put(String.format("DEVICE.NAME[%d]", index), device.getName());
				templateVariables.put(String.format("DEVICE.TYPE[%d]", index), device.getType());
				templateVariables.put(String.format("DEVICE.OS_VERSION[%d]", index), device.getOSVersion());
				++index;
			}
		}

		if (this.getMainCloud().isLoggedIn()) {
			// Each linked ID becomes USER.ID[key], so a key "k" yields USER.ID[k]. The unindexed
			// DEVICE.* keys describe the current device, and the date keys are left out when the
			// device has no such date.
			HashMap<String, Object> linkedIDs = this.getMainCloud().getSession().getLinkedIDs();
			if (linkedIDs != null) {
				for (String key : linkedIDs.keySet()) {
					templateVariables.put(String.format("USER.ID[%s]", key), NSDictionary.getStringForKey(linkedIDs, key));
				}
			}
			CloudDevice device = this.getMainCloud().getCurrentDevice();
			Date lastLoginDate = device.getLastLoginDate();
			Date lastSyncDate = device.getLastSyncDate();
			templateVariables.put("DEVICE.ID", device.getIdentifier());
			templateVariables.put("DEVICE.NAME", device.getName());
			if (lastLoginDate != null) {
				templateVariables.put("DEVICE.LAST_LOGIN_DATE", this.getStringFromDate(lastLoginDate));
			}
			if (lastSyncDate != null) {
				templateVariables.put("DEVICE.LAST_SYNC_DATE", this.getStringFromDate(lastSyncDate));
			}
		}
		
		return templateVariables;
	}
		
	public void loginViaChannel(String channel, HashMap<String, Object> credentials)
	{
		// Starts the login chain. The UI stays frozen until a callback in the chain unfreezes it,
		// which can be several requests later.
		String message = BKResources.getLocalizedString(R.string.info_logging_in, "로그인 중...");
		this.freezeWithMessage(message);
        this.getMainCloud().loginViaChannel(channel, credentials);
        mLoggingIn = true;
	}

	public void logout()
	{
		// Logging out is done by unregistering the current device. cloudDidUnregisterDevice then
		// closes the cloud session, which is why the freeze message is the unregistering one.
		String message = BKResources.getLocalizedString(R.string.info_unregistering, "등록 해제 중...");
		this.freezeWithMessage(message);
		this.getMainCloud().unregisterDevice(this.getMainCloud().getCurrentDevice());
		mUnregisteringDevice = true;
	}
	
	public void openURLForRequest(AuthRequest request)
	{
		// Opens the request's URL in the external browser. Nothing opens when the request has no
		// URL.
		Uri url = request.getURLRequest().getURL();
		if (url != null) {
			UIApplication.getSharedApplication().openURL(url);
		}
	}

	public void registerEmail(String email)
	{
		String message = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
		this.freezeWithMessage(message);

		// The email is set on the copy() of the cloud's current user info, and that object is
		// saved. The outcome is reported to cloudDidSaveUserInfo or its failure handler under
		// mRegisteringEmail.
		UserInfo userInfo = this.getMainCloud().getUserInfo().copy();
        userInfo.setEmail(email);
		
        this.getMainCloud().saveUserInfo(userInfo);
		mRegisteringEmail = true;
	}

	public void registerViaChannel(String channel, HashMap<String, Object> credentials)
	{
		// The credentials map is sent as given. The "register" action has already replaced the
		// password with its MD5 string.
		String message = BKResources.getLocalizedString(R.string.info_registering, "등록 중...");
		this.freezeWithMessage(message);

        this.getMainCloud().registerViaChannel(channel, credentials);
        
		mRegisteringMember = true;
	}

	public void resetPasswordForEmail(String email)
	{
		String message = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
		this.freezeWithMessage(message);
		
        this.getMainCloud().resetPasswordForEmail(email);
		
		mRequestingResetPassword = true;
	}
	
	
	/**
	 * A photo picked on the cloud's pages is the member's profile photo: the cloud saves it.
	 */
	@Override
	public void imagePickerControllerDidFinishPickingMediaWithInfo(UIImagePickerController picker, HashMap<String, Object> info)
	{
		// The profile image is saved before the superclass handles the picker, so any superclass
		// handling happens after the save has started.
		this.getMainCloud().saveProfileImage(picker.getImageForInfo(info));
		super.imagePickerControllerDidFinishPickingMediaWithInfo(picker, info);
	}

	@Override
	public void viewDidDisappear()
	{
		super.viewDidDisappear();
		// Observer registration is tied to visibility. Results that arrive while the view is
		// hidden are never delivered here, and any raised flag stays raised.
		this.getMainCloud().removeObserver(this);
	}

	@Override
	public void viewWillAppear()
	{
		super.viewWillAppear();
		this.getMainCloud().addObserver(this);
	}

	
	//----------------------------------------------------------------------
	// action dispatcher
	//----------------------------------------------------------------------
	
	@Override
	public void didFireAction(String name, final PapyrusActionDispatcher caller,
							  final PapyrusActionParams params)
	{
		// Most cloud actions follow one pattern: take the caller's host store view, require a
		// "form" property, validate that form, start the request, then schedule the completion
		// action and script. When the form is missing or invalid, nothing is started or scheduled.
		// Each branch defaults "channel" to the same value as the login prompt's default channel.
		// Unrecognised names go to the superclass.
		if (name.equals("login")) {
			
			StoreBaseView storeView = this.getHostViewForActionDispatcher(caller);
	        String formIdentifier = params.valueForProperty("form");
	        if (formIdentifier != null) {
		        if (storeView.validateFormDataForIdentifier(formIdentifier)) {
	        		String channel = params.valueForProperty("channel", "jalsavo");
		        	HashMap<String, Object> formData = storeView.getFormDataForIdentifier(formIdentifier);
		        	this.loginViaChannel(channel, formData);
		        	this.scheduleActionWhenDoneWithParams(params);
		        	this.scheduleScriptWhenDoneWithParams(params);
		        	// Read after the login has started, but only used once user info arrives in
		        	// cloudDidInquireUserInfo.
		        	mSkipsRestoring = params.boolValueForProperty("skips-restoring", false);
		        }
	        }

		} else if (name.equals("authorize")) {
			
			StoreBaseView storeView = this.getHostViewForActionDispatcher(caller);
	        String formIdentifier = params.valueForProperty("form");
	        if (formIdentifier != null) {
		        if (storeView.validateFormDataForIdentifier(formIdentifier)) {
		        	String channel = params.valueForProperty("channel", "jalsavo");
		        	// Nothing is started or scheduled when createAuthRequestForParams returns
		        	// null, for example when "authorize-url" is missing.
		        	AuthRequest authRequest = this.createAuthRequestForParams(params);
		        	if (authRequest != null) {
		        		this.authorizeViaChannel(channel, authRequest);
		        		this.scheduleActionWhenDoneWithParams(params);
		        		this.scheduleScriptWhenDoneWithParams(params);
		        		mSkipsRestoring = params.boolValueForProperty("skips-restoring", false);
		        	}
		        }
	        }
			
		} else if (name.equals("register")) {
			
			StoreBaseView storeView = this.getHostViewForActionDispatcher(caller);
	        String formIdentifier = params.valueForProperty("form");
	        if (formIdentifier != null) {
		        if (storeView.validateFormDataForIdentifier(formIdentifier)) {
	        		String channel = params.valueForProperty("channel", "jalsavo");
	        		HashMap<String, Object> formData = storeView.getFormDataForIdentifier(formIdentifier);
					// Only email, a hashed password and name are sent. For example, form data with
					// password "p" sends md5String("p") in its place, so the raw password never
					// reaches registerViaChannel.
					HashMap<String, Object> credentials = new HashMap<String,Object>();
					credentials.put("email", NSDictionary.getStringForKey(formData, "email"));
					credentials.put("password", NSString.md5String(NSDictionary.getStringForKey(formData, "password")));
					credentials.put("name", NSDictionary.getStringForKey(formData, "name"));
					this.registerViaChannel(channel, credentials);
		        	this.scheduleActionWhenDoneWithParams(params);
		        	this.scheduleScriptWhenDoneWithParams(params);
		        }
	        }
	        
		} else if (name.equals("verify")) {
			
			StoreBaseView storeView = this.getHostViewForActionDispatcher(caller);
	        String formIdentifier = params.valueForProperty("form");
	        if (formIdentifier != null) {
		        if (storeView.validateFormDataForIdentifier(formIdentifier)) {
	        		String channel = params.valueForProperty("channel", "jalsavo");
		        	HashMap<String, Object> formData = storeView.getFormDataForIdentifier(formIdentifier);
		        	this.verifyUserForChannel(channel, formData);
		        	this.scheduleActionWhenDoneWithParams(params);
		        	this.scheduleScriptWhenDoneWithParams(params);
		        }
	        }
	        
		} else if (name.equals("reset-password")) {
			
			StoreBaseView storeView = this.getHostViewForActionDispatcher(caller);
	        String formIdentifier = params.valueForProperty("form");
	        if (formIdentifier != null) {
		        if (storeView.validateFormDataForIdentifier(formIdentifier)) {
		        	HashMap<String, Object> formData = storeView.getFormDataForIdentifier(formIdentifier);
		        	String email = NSDictionary.getStringForKey(formData, "email");
		        	this.resetPasswordForEmail(email);
		        	this.scheduleActionWhenDoneWithParams(params);
		        	this.scheduleScriptWhenDoneWithParams(params);
		        }
	        }
	        
		} else if (name.equals("register-email")) {
			
			StoreBaseView storeView = this.getHostViewForActionDispatcher(caller);
	        String formIdentifier = params.valueForProperty("form");
	        if (formIdentifier != null) {
		        if (storeView.validateFormDataForIdentifier(formIdentifier)) {
		        	HashMap<String, Object> formData = storeView.getFormDataForIdentifier(formIdentifier);
		        	String email = NSDictionary.getStringForKey(formData, "email");
		        	this.registerEmail(email);
		        	this.scheduleActionWhenDoneWithParams(params);
		        	this.scheduleScriptWhenDoneWithParams(params);
		        }
	        }
	        
		} else if (name.equals("update-name")) {
			
			StoreBaseView storeView = this.getHostViewForActionDispatcher(caller);
	        String formIdentifier = params.valueForProperty("form");
	        if (formIdentifier != null) {
		        if (storeView.validateFormDataForIdentifier(formIdentifier)) {
		        	HashMap<String, Object> formData = storeView.getFormDataForIdentifier(formIdentifier);
		        	String newName = NSDictionary.getStringForKey(formData, "name");
		        	this.updateName(newName);
		        	this.scheduleActionWhenDoneWithParams(params);
		        	this.scheduleScriptWhenDoneWithParams(params);
		        }
	        }

        } else if (name.equals("unregister-device")) {
        	
            // The device is looked up in the list received during a device-limit login, so an
            // identifier fails to match when no list is held. During login, unregistering frees a
            // slot and the chain continues through cloudDidUnregisterDevice. Clearing the list
            // drops the DEVICE.*[n] template keys. The login's own completion schedule stays in
            // place.
            String deviceIdentifier = params.valueForProperty("device");
            CloudDevice device = null;
            if (deviceIdentifier != null) {
            	device = this.getDeviceForIdentifier(deviceIdentifier);
            }
            if (device != null) {
            	if (mLoggingIn) {
					String message = BKResources.getLocalizedString(R.string.info_logging_in, "로그인 중...");
					this.freezeWithMessage(message);
                    this.getMainCloud().unregisterDevice(device);
                    mDeviceList = null;
            	} else {
    				this.getMainCloud().unregisterDevice(device);
    	        	this.scheduleActionWhenDoneWithParams(params);
    	        	this.scheduleScriptWhenDoneWithParams(params);
            	}
            }
            
		} else if (name.equals("logout")) {
			
	        // During login, typically at the device-limit pause, the session is closed at once
	        // without a prompt, and cloudDidLogoutForSession cancels the login's completion.
	        // Otherwise prompt 2003 asks first, using "prompt-message" when given, and the
	        // completion is scheduled for that outcome.
	        if (mLoggingIn) {			
	            this.getMainCloud().logout();
	        } else {				
	            String promptMessage = params.valueForProperty("prompt-message");
	            if (promptMessage == null) {
					promptMessage = BKResources.getLocalizedString(R.string.msg_cloud_030, "로그아웃하시겠습니까?");
	            }
				String title = BKResources.getLocalizedString(R.string.alert_notify, "알림");
				String cancelLabel = BKResources.getLocalizedString(R.string.label_cancel, "취소");
				String otherLabel = BKResources.getLocalizedString(R.string.label_ok, "확인");
				this.promptMessageWithNumber(2003, title, promptMessage, cancelLabel, otherLabel, null);
	        	this.scheduleActionWhenDoneWithParams(params);
	        	this.scheduleScriptWhenDoneWithParams(params);
	        }

		} else if (name.equals("page-back")) {

			// The auth view takes the back action first. Normal back navigation happens only when
			// no auth view is shown.
			if (mAuthView != null) {
				this.dismissAuthView();
			} else {
				super.didFireAction(name, caller, params);
			}

		} else {

			super.didFireAction(name, caller, params);

		}
	}
	
	
	//----------------------------------------------------------------------
	// auth view presentation
	//----------------------------------------------------------------------

	public void presentAuthViewForRequest(AuthRequest request) {
		// The view starts just below the root view's bounds (y equals the root height) and slides
		// up to fill it over a 300 duration. The request is loaded only when one is given, and
		// mAuthView is set so page-back and dismissAuthView can find it.
		final CloudAuthBaseView authView = CloudAuthBaseView.loadFromXml();
		
		authView.setFrame(new Rect(0,
				getRootView().getBounds().height,
				getRootView().getBounds().width,
				getRootView().getBounds().height));
		authView.setDelegate(this);
		if (request != null) {
			authView.loadRequestWithHandler(request);
		}
		
		getRootView().addView(authView);
		
		BKAnimator.animateWithDuration(300 , new Runnable() {
			public void run() {
				authView.setFrame(new Rect(0 ,0 ,
						getRootView().getBounds().width,
						getRootView().getBounds().height));
			}
		});
		
		mAuthView = authView;
	}

	public void dismissAuthView() {
		// The view is captured in a final local because mAuthView is cleared before the slide-down
		// finishes. It is removed from its parent only in the completion block.
		final CloudAuthBaseView authView = mAuthView;
		
		BKAnimator.animateWithDuration(300 ,  new Runnable() {
			public void run() {
				authView.setFrame(new Rect(0,
						getRootView().getBounds().height,
						getRootView().getBounds().width,
						getRootView().getBounds().height));
			}
		}, new RunBlock() {
			public void run(Object value) {
				authView.removeFromSuperview();
			}
		});
		
		mAuthView = null;
	}

	//----------------------------------------------------------------------
	// release
	//----------------------------------------------------------------------

	@Override
	public void release()
	{
		// Adds nothing to the superclass release.
		super.release();
	}

	public void updateName(String name)
	{
		String message = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
		this.freezeWithMessage(message);
		
		// Mirrors registerEmail, but changes the name. Its result is handled under mUpdatingName,
		// which is checked only after mRegisteringEmail.
		UserInfo userInfo = this.getMainCloud().getUserInfo().copy();
        userInfo.setName(name);
		
        this.getMainCloud().saveUserInfo(userInfo);
        
		mUpdatingName = true;
	}
	
	public void verifyUserForChannel(String channel, HashMap<String, Object> credentials)
	{
		// Verification results return through cloudDidVerifyUserForChannel or its failure handler,
		// which unfreeze and run or cancel the scheduled completion.
		String message = BKResources.getLocalizedString(R.string.info_requesting, "요청 중...");
		this.freezeWithMessage(message);

        this.getMainCloud().verifyUserForChannel(channel, credentials);
        
		mVerifyingUser = true;
	}
	
	
	//----------------------------------------------------------------------
	// store observer
	//----------------------------------------------------------------------

	@Override
	public void storeDidFailToRestorePurchasesWithError(MainStore store, int error)
	{
		// A failed restore does not fail the login. Like success, it ends mLoggingIn and hands the
		// remaining work to inquireItemList, whose callback runs the login's scheduled completion.
		if (mLoggingIn) {
			this.unfreeze();
			this.inquireItemList();
			mLoggingIn = false;
		}
	}
	
	@Override
	public void storeDidRestorePurchases(MainStore store, ArrayList<PaymentInvoice> invoices)
	{
		if (mLoggingIn) {
			// Unfreezes only for inquireItemList to freeze again with its own message. The login
			// flag is cleared while mInquiringItemList carries the final step.
			this.unfreeze();
			this.inquireItemList();
			mLoggingIn = false;
		}
	}
	
}

package net.jalsavo.baseapp;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKAnimator;
import net.jalsavo.basekit.BKAudioPlayer;
import net.jalsavo.basekit.BKAudioRecorder;
import net.jalsavo.basekit.BKBottomSheetDialog;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKSystemSound;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIImagePickerController;
import net.jalsavo.basekit.UIViewController;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFileStorage;

public class StoreViewBaseController extends SubViewController implements StoreViewBaseControllerExportImpl, MainStore.StoreObserver, MainCloud.CloudObserver, MyBooksStorage.Delegate, StoreFileStorage.Delegate, StoreBaseView.Delegate, BKBottomSheetDialog.Delegate, BKAudioPlayer.Delegate, BKAudioRecorder.Delegate, UIImagePickerController.Delegate {
	private ContainerObjectView mActionOwner;
	private BKAudioPlayer mAudioPlayer;
	private BKBottomSheetDialog mBottomSheetDialog;
	private StoreBottomSheetBaseView mBottomSheetView;
	private StoreCatalog mCatalog;
	private StoreCatalogBaseView mCatalogView;
	private DisplayUnit mCategory;
	private String mFormWhenDone;
	private ArrayList<StoreNavigationView> mNavigationStack;
	private StorePopupBaseView mPopupView;
	private StoreBaseView mScriptOwner;
	private String mScriptWhenDone;
	private String mSubcatalog;

	public void performPostActionForParams(final PapyrusActionParams params, final PapyrusActionDispatcher dispatcher) {
		final String postAction = params.valueForProperty("post-action");

		if (postAction != null) {
			HashMap<String, Object> postParamDict = params.paramsForProperty("post-params");
			final PapyrusDataActionParams postParams = new PapyrusDataActionParams(postParamDict);

			// The post action is deferred by 10 ms, so it fires after this call returns rather
			// than inside the action that triggered it.
			BaseKit.performBlockAfterDelay(10L, new Runnable() {
				@Override
				public void run() {
					StoreViewBaseController.this.didFireAction(postAction, dispatcher, postParams);

					// These flags are read when the delayed block runs, and the close only happens
					// if a popup or bottom sheet is showing at that moment.
					if (params.boolValueForProperty("close-popup", false) && mPopupView != null) {
						dismissPopupView();
					}

					if (params.boolValueForProperty("close-bottom-sheet", false) && mBottomSheetView != null) {
						dismissBottomSheetView();
					}
				}
			});
		}
	}

	public void performPostScriptForParams(PapyrusActionParams params) {
		String postScript = params.valueForProperty("post-script");
		String postAction = params.valueForProperty("post-action");

		// Nothing runs when post-action equals "script", even if post-script is set.
		if (postScript != null && !(postAction != null && postAction.equals("script"))) {
			StoreBaseView hostView = getScriptOwnerForParams(params);
			String formName = params.valueForProperty("post-form");

			// If the form fails validation, the script is skipped with no further notice.
			if (formName == null || hostView.validateFormDataForIdentifier(formName)) {
				// With post-form set, only that form's data is passed and the action params are
				// dropped entirely. Without it, all params are passed.
				HashMap<String, Object> dataDict = formName != null ? hostView.getFormDataForIdentifier(formName) : params.getAllValues();
				hostView.performScript(postScript, dataDict, true);
			}
		}
	}

	public void performScriptForParams(PapyrusActionParams params) {
		String script = params.valueForProperty("script");
		String action = params.valueForProperty("action");

		if (script != null && !(action != null && action.equals("script"))) {
			StoreBaseView hostView = getScriptOwnerForParams(params);
			String formName = params.valueForProperty("form");
			HashMap<String, Object> dataDict;

			if (formName != null) {
				if (!hostView.validateFormDataForIdentifier(formName)) {
					return;
				}

				// The params are the base and the form values are merged on top, so on a key clash
				// the form wins. A null form dict leaves the params as they are.
				dataDict = params.getAllValues();
				HashMap<String, Object> formDict = hostView.getFormDataForIdentifier(formName);

				if (formDict != null) {
					dataDict.putAll(formDict);
				}
			} else {
				dataDict = params.getAllValues();
			}

			hostView.performScript(script, dataDict, true);
		}
	}

	public void performScriptWhenDoneWithResult(HashMap<String, Object> resultDict) {
		if (mScriptWhenDone != null) {
			// With no recorded owner, the script runs on whatever store view is topmost when the
			// result arrives.
			StoreBaseView hostView = mScriptOwner != null ? mScriptOwner : getTopmostStoreView();

			// A failed validation still falls through to the reset below, so the pending script is
			// dropped, not retried.
			if (mFormWhenDone == null || hostView.validateFormDataForIdentifier(mFormWhenDone)) {
				HashMap<String, Object> formData = mFormWhenDone != null ? hostView.getFormDataForIdentifier(mFormWhenDone) : null;
				// Result keys are put after the form keys, so a result value overrides a form
				// field with the same name.
				HashMap<String, Object> scriptData = new HashMap<String, Object>(NSDictionary.safeDictionary(formData));
				if (resultDict != null) {
					scriptData.putAll(resultDict);
				}
				hostView.performScript(mScriptWhenDone, scriptData, true);
			}

			// Single-shot state: all three fields are cleared together whether or not the script
			// ran.
			mScriptWhenDone = null;
			mFormWhenDone = null;
			mScriptOwner = null;
		}
	}

	// toggle: pause or stop the playing audio; otherwise resume a paused one or prepare and play a new URL
	public void playAudioWithParams(PapyrusActionParams params) {
		Uri audioURL = getURLForAudioWithParams(params, false);

		// A null URL means "the current track", so toggling without a URL pauses or stops whatever
		// is playing.
		if (params.boolValueForProperty("toggle", false) && mAudioPlayer.isPlaying() && (audioURL == null || audioURL.equals(mAudioPlayer.getURL()))) {
			boolean stopWhenPaused = params.boolValueForProperty("stop-when-paused", false);
			String messageWhenIsStopped;
			if (stopWhenPaused) {
				mAudioPlayer.stop();
				messageWhenIsStopped = params.valueForProperty("message-when-stop");
				if (messageWhenIsStopped == null) {
					// With no message configured for this case, return quietly instead of showing
					// an empty message.
					return;
				}
			} else {
				mAudioPlayer.pause();
				messageWhenIsStopped = params.valueForProperty("message-when-pause");
				if (messageWhenIsStopped == null) {
					return;
				}
			}
			showMessage(messageWhenIsStopped);
		} else {
			// Resume in place only when the paused track is the requested one. A different URL
			// goes through prepare and starts from the media time in the params.
			if (mAudioPlayer.isPaused() && (audioURL == null || audioURL.equals(mAudioPlayer.getURL()))) {
				mAudioPlayer.play();
				String messageWhenIsPlaying = params.valueForProperty("message-when-play");
				if (messageWhenIsPlaying != null) {
					showMessage(messageWhenIsPlaying);
				}
			} else {
				// With no URL and nothing paused, this does nothing.
				if (audioURL != null) {
					mAudioPlayer.prepareWithURL(audioURL,getMediaTimeForParams(params));
					mAudioPlayer.play();
					String messageWhenIsPlaying = params.valueForProperty("message-when-play");
					if (messageWhenIsPlaying != null) {
						showMessage(messageWhenIsPlaying);
					}
				}
			}
		}
	}

	public void playSound(Number soundID) {
		// The Number is narrowed with intValue, so any fractional part is dropped before the
		// lookup.
		int index = soundID.intValue();
		BKSystemSound.getSharedInstance().playSound(index);
	}

	public void playVideoWithParams(PapyrusActionParams params) {
		this.getURLForVideoWithParams(params, false);
	}

	public void popDetailView() {
		final StoreNavigationView navigationView = getTopmostNavigationView();
		final StoreDetailBaseView detailView = (StoreDetailBaseView)NSArray.getLastObject(navigationView.getDetailStack());

		BKAnimator.animateWithDuration(300, new Runnable() {
			@Override
			public void run() {
				// Slide the detail view right by one full container width, off screen.
				float x = navigationView.getDetailContainer().getBounds().width;
				float w = navigationView.getDetailContainer().getBounds().width;
				float h = navigationView.getDetailContainer().getBounds().height;
				detailView.setFrame(new Rect(x, 0, w, h));
			}
		}, new RunBlock() {
			@Override
			public void run(Object anim) {
				detailView.didDisappear();
				detailView.removeFromSuperview();
				detailView.release();
			}
		});

		// The detail stack is popped at once, not in the completion block, so the refresh calls
		// below already target the newly exposed view while the old one slides out.
		NSArray.removeLastObject(navigationView.getDetailStack());
		reloadScheduledViewsOnCurrentView();
		resumeObjectsOnCurrentView();
		updatePointsLabelsOnCurrentView();
		setScrollsToTopOnCurrentView();
	}

	@Override
	public boolean prefersIdleTimerDisabled() {
		StoreBaseView storeView = getTopmostStoreView();
		DisplayUnit unit = storeView.getDisplayUnit();

		if (unit != null) {
			String prefersIdleTimerDisabled = NSDictionary.getStringForKey(unit.getDataDict(), "idle-timer-disabled", "");
			// The "" default stands for a missing key. Only a present value overrides the
			// superclass.
			if (prefersIdleTimerDisabled.length() > 0) {
				return PapyrusObject.boolForValue(prefersIdleTimerDisabled);
			}
		}

		return super.prefersIdleTimerDisabled();
	}

	@Override
	public boolean prefersScreenCaptureDisabled() {
		StoreBaseView storeView = getTopmostStoreView();
		DisplayUnit unit = storeView.getDisplayUnit();

		if (unit != null) {
			String prefersScreenCaptureDisabled = NSDictionary.getStringForKey(unit.getDataDict(), "screen-capture-disabled", "");
			if (prefersScreenCaptureDisabled.length() > 0) {
				return PapyrusObject.boolForValue(prefersScreenCaptureDisabled);
			}
		}

		return super.prefersScreenCaptureDisabled();
	}

	@Override
	public boolean prefersStatusBarHidden() {
		StoreBaseView storeView = getTopmostStoreView();
		DisplayUnit unit = storeView.getDisplayUnit();

		// On non-phone devices a detail view never decides the status bar. The superclass value is
		// used instead.
		if (unit != null && (BaseKit.isPhone() || !(storeView instanceof StoreDetailBaseView))) {
			String prefersStatusBarHidden = NSDictionary.getStringForKey(unit.getDataDict(), "statusbar-hidden", "");
			if (prefersStatusBarHidden.length() > 0) {
				return PapyrusObject.boolForValue(prefersStatusBarHidden);
			}
		}

		return super.prefersStatusBarHidden();
	}

	public void prepareCatalogView() {
		// avoidsUpdating is held true across the category and catalog calls, then set back to its
		// previous value rather than false, so a caller's own suppression stays in place.
		boolean avoidsUpdating = mCatalogView.avoidsUpdating();
		mCatalogView.setAvoidsUpdating(true);
		mCatalogView.setDelegate(this);
		if (mCategory != null) {
			if (mSubcatalog != null) {
				mCatalogView.setCategory(mCategory, mCatalog, mSubcatalog);
			} else {
				mCatalogView.setCategory(mCategory, mCatalog);
			}
		} else {
			if (mSubcatalog != null) {
				mCatalogView.setCatalog(mCatalog, mSubcatalog);
			} else {
				mCatalogView.setCatalog(mCatalog);
			}
		}
		mCatalogView.setAvoidsUpdating(avoidsUpdating);
	}

	public void presentBottomSheetViewForDisplayUnit(final DisplayUnit unit, final StoreCatalog catalog, StoreBaseView hostView) {
		@SuppressWarnings("unchecked")
		final StoreBottomSheetBaseView bottomSheetView = (StoreBottomSheetBaseView)BaseKit.loadFromXmlForClass(this.getClassForBottomSheetView());
		bottomSheetView.setDelegate(this);
		bottomSheetView.setHostView(hostView);
		bottomSheetView.setLayout(mCatalogView.getLayout());
		// The action owner is taken from the host view now, before the sheet content arrives, and
		// is null without a host.
		this.mActionOwner = (hostView != null) ? hostView.getOwner() : null;

		bottomSheetView.extendDisplayUnit(unit, catalog, new RunBlock() {
			@Override
			public void run(Object anim) {
				float statusBarHeight = BaseKit.getStatusBarHeight();
				float w = getRootView().getBounds().width;
				// The sheet fills the root view minus the status bar height. For example, an 800
				// high root with a 24 status bar gives 776.
				float h = getRootView().getBounds().height - statusBarHeight;

				bottomSheetView.setFrame(new Rect(0, 0, w, h));

				// 기존 보텀시트 뷰 해제
				if (mBottomSheetView != null) {
					mBottomSheetView.didDisappear();
					mBottomSheetView.removeFromSuperview();
					mBottomSheetView.release();
				}

				suspendObjectsOnCurrentView();

				// 보텀시트 설정
				mBottomSheetView = bottomSheetView;
                bottomSheetView.setDisplayUnit(unit, catalog);
				bottomSheetView.didAppear();
				bottomSheetView.sizeToFit();

				// 다이얼로그 표시
				mBottomSheetDialog = new BKBottomSheetDialog(UIViewController.getTopmostViewController());
				mBottomSheetDialog.setDelegate(StoreViewBaseController.this);
				mBottomSheetDialog.setContentView(bottomSheetView);
				mBottomSheetDialog.setRoundedCorners(unit.isRoundedCorners());
				mBottomSheetDialog.show();

				trackScreenForStoreView(bottomSheetView);
				updatePointsLabelsOnCurrentView();
				setScrollsToTopOnCurrentView();
				updateStatusBarAppearance();
				updateIdleTimerStatus();
				updateScreenCaptureStatus();
				updateAudioSessionType();

				// This balances the freeze below. It is reached only when the sheet has been
				// shown.
				unfreeze();
			}
		});

		// Freeze only if the catalog is still missing once extendDisplayUnit returns, meaning the
		// completion block is expected to run later.
		if (bottomSheetView.getCatalog() == null) {
			this.freezeWithMessage(BKResources.getLocalizedString(R.string.info_requesting, "요청 중..."));
		}

		if (shouldBeOwnerForKeyEvent()) {
			getMainViewController().addOwnerForKeyEvent(this);
		}
	}

	public void presentCatalogViewForCatalog(final StoreCatalog catalog) {
		@SuppressWarnings("unchecked")
		final StoreCatalogBaseView catalogView = (StoreCatalogBaseView)BaseKit.loadFromXmlForClass(this.getClassForCatalogView());
		// The new view starts one root width to the right, off screen, and slides to x = 0 over
		// 300 ms.
		float x = getRootView().getBounds().width;
		float w = getRootView().getBounds().width;
		float h = getRootView().getBounds().height;

		catalogView.setFrame(new Rect(x, 0, w, h));
		catalogView.setDelegate(this);
		catalogView.setLayout(mCatalogView.getLayout());
		catalogView.setPopupMode(true);
		// The view is pushed onto the navigation stack before its catalog is set, so it counts as
		// the current view for the tracking and refresh calls below.
		mNavigationStack.add(catalogView);
		catalogView.setCatalog(catalog);

		// didAppear is called before addView, while the view is still off screen.
		catalogView.didAppear();
		getRootView().addView(catalogView);

		BKAnimator.animateWithDuration(300, new Runnable() {
			@Override
			public void run() {
				float w = getRootView().getBounds().width;
				float h = getRootView().getBounds().height;
				catalogView.setFrame(new Rect(0, 0, w, h));
			}
		});

		this.trackScreenForStoreView(catalogView);
		updatePointsLabelsOnCurrentView();
		this.setScrollsToTopOnCurrentView();

		if (this.shouldBeOwnerForKeyEvent()) {
			this.getMainViewController().addOwnerForKeyEvent(this);
		}
	}

	/**
	 * Same as the single-catalog version, but opens the named subcatalog.
	 */
	public void presentCatalogViewForCatalog(final StoreCatalog catalog, final String subcatalog) {
		@SuppressWarnings("unchecked")
		final StoreCatalogBaseView catalogView = (StoreCatalogBaseView)BaseKit.loadFromXmlForClass(this.getClassForCatalogView());
		float x = getRootView().getBounds().width;
		float w = getRootView().getBounds().width;
		float h = getRootView().getBounds().height;

		catalogView.setFrame(new Rect(x, 0, w, h));
		catalogView.setDelegate(this);
		catalogView.setLayout(mCatalogView.getLayout());
		catalogView.setPopupMode(true);
		mNavigationStack.add(catalogView);
		catalogView.setCatalog(catalog, subcatalog);

		catalogView.didAppear();
		getRootView().addView(catalogView);

		BKAnimator.animateWithDuration(300, new Runnable() {
			@Override
			public void run() {
				float w = getRootView().getBounds().width;
				float h = getRootView().getBounds().height;
				catalogView.setFrame(new Rect(0, 0, w, h));
			}
		});

		this.trackScreenForStoreView(catalogView);
		updatePointsLabelsOnCurrentView();
		this.setScrollsToTopOnCurrentView();

		if (this.shouldBeOwnerForKeyEvent()) {
			this.getMainViewController().addOwnerForKeyEvent(this);
		}
	}

	/**
	 * Same slide-in and stack push as presentCatalogViewForCatalog, but scoped to a category.
	 */
	public void presentCatalogViewForCategory(final DisplayUnit category, final StoreCatalog catalog) {
		@SuppressWarnings("unchecked")
		final StoreCatalogBaseView catalogView = (StoreCatalogBaseView)BaseKit.loadFromXmlForClass(this.getClassForCatalogView());
		float x = getRootView().getBounds().width;
		float w = getRootView().getBounds().width;
		float h = getRootView().getBounds().height;

		catalogView.setFrame(new Rect(x, 0, w, h));
		catalogView.setDelegate(this);
		catalogView.setLayout(mCatalogView.getLayout());
		catalogView.setPopupMode(true);
		mNavigationStack.add(catalogView);
		catalogView.setCategory(category, catalog);

		catalogView.didAppear();
		getRootView().addView(catalogView);

		BKAnimator.animateWithDuration(300, new Runnable() {
			@Override
			public void run() {
				float w = getRootView().getBounds().width;
				float h = getRootView().getBounds().height;
				catalogView.setFrame(new Rect(0, 0, w, h));
			}
		});

		this.trackScreenForStoreView(catalogView);
		updatePointsLabelsOnCurrentView();
		this.setScrollsToTopOnCurrentView();

		if (this.shouldBeOwnerForKeyEvent()) {
			this.getMainViewController().addOwnerForKeyEvent(this);
		}
	}

	/**
	 * Same as presentCatalogViewForCategory, but opens the named subcatalog within the category.
	 */
	public void presentCatalogViewForCategory(final DisplayUnit category, final StoreCatalog catalog, final String subcatalog) {
		@SuppressWarnings("unchecked")
		final StoreCatalogBaseView catalogView = (StoreCatalogBaseView)BaseKit.loadFromXmlForClass(this.getClassForCatalogView());
		float x = getRootView().getBounds().width;
		float w = getRootView().getBounds().width;
		float h = getRootView().getBounds().height;

		catalogView.setFrame(new Rect(x, 0, w, h));
		catalogView.setDelegate(this);
		catalogView.setLayout(mCatalogView.getLayout());
		catalogView.setPopupMode(true);
		mNavigationStack.add(catalogView);
		catalogView.setCategory(category, catalog, subcatalog);

		catalogView.didAppear();
		getRootView().addView(catalogView);

		BKAnimator.animateWithDuration(300, new Runnable() {
			@Override
			public void run() {
				float w = getRootView().getBounds().width;
				float h = getRootView().getBounds().height;
				catalogView.setFrame(new Rect(0, 0, w, h));
			}
		});

		this.trackScreenForStoreView(catalogView);
		updatePointsLabelsOnCurrentView();
		this.setScrollsToTopOnCurrentView();

		if (this.shouldBeOwnerForKeyEvent()) {
			this.getMainViewController().addOwnerForKeyEvent(this);
		}
	}
}

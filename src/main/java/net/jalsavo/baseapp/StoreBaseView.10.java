package net.jalsavo.baseapp;

import android.net.Uri;
import android.view.View;
import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.BKScrollView;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIScrollView;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusInputControl;
import net.jalsavo.papyrus.PapyrusInputMark;
import net.jalsavo.papyrus.PapyrusMediaRelayServer;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectActionParams;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTabBarView;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * Store screen view that acts as delegate and data source for its SBML view and the store object
 * views. Lookups by identifier, group or owner go to the topmost store view when there is one, so
 * they can find views across nested store views.
 */
public class StoreBaseView extends BKView
		implements PapyrusSbmlView.Delegate, PanesObjectView.DataSource, PanesObjectView.Delegate, BannerObjectView.DataSource, BannerObjectView.Delegate, ShowcaseObjectView.DataSource, ShowcaseObjectView.Delegate, CardObjectView.DataSource, CardObjectView.Delegate, CellObjectView.DataSource, CellObjectView.Delegate, WidgetObjectView.DataSource, StoreBaseViewExportImpl {

	private ArrayList<ContainerObjectView> mContainerViews;
	private DisplayUnit mDisplayUnit;
	private StoreCatalog mCatalog;
	private Delegate mDelegate;
	private StoreBaseView mTopmostView;
	private boolean mExtendingDisplayUnit, mDisappeared;

	/**
	 * PapyrusSbmlViewDelegate
	 */
	@Override
	public void sbmlViewDidAnswerForObjects(final PapyrusSbmlView sv, final ArrayList<PapyrusObject> objects, boolean returns) {
	}

	@Override
	public void sbmlViewDidChangeStateForControl(final PapyrusSbmlView sv, final PapyrusInputControl control, final PapyrusObject forObject) {
		// Input flow order: action, script, post action, post script, then analytics. Entries
		// under "params" are copied to top-level properties and replace any of the same name. Each
		// such value must be a String because of the cast.
		PapyrusActionParams params = new PapyrusObjectActionParams(control.getObject());
		HashMap<String,Object> paramsDict = params.paramsForProperty("params");
		for (String key: paramsDict.keySet()) {
			String value = (String)paramsDict.get(key);
			params.setValueForProperty(key, value);
		}
		PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
		dispatcher.setView(sv);
		dispatcher.setRect(control.getFrame());
		performActionForParams(params, dispatcher);
		performScriptForParams(params);
		performPostActionForParams(params, dispatcher);
		performPostScriptForParams(params);
		sendAnalyticsEventForParams(params);
	}

	@Override
	public void sbmlViewDidFailToPairForObjects(PapyrusSbmlView sv, ArrayList<PapyrusObject> objects) {
	}

	@Override
	public void sbmlViewDidFinishDraggingForObjectView(PapyrusSbmlView sv, PapyrusObjectView ov, boolean decelerate) {
		UIScrollView sv1 = getInnerScrollView();
		if (sv1 != null && mLastScrollEnabled) {
			sv1.setScrollEnabled(true);
		}
		mLastScrollEnabled = false;
	}

	@Override
	public void sbmlViewDidFinishLoading(PapyrusSbmlView sv) {
		purgeCachedObjects();
		updateStatus();
	}

	@Override
	public void sbmlViewDidFinishTouchingForControl(PapyrusSbmlView sv, PapyrusInputControl control, boolean cancels) {
		UIScrollView sv1 = getInnerScrollView();
		if (sv1 != null && mLastScrollEnabled) {
			sv1.setScrollEnabled(true);
		}
		mLastScrollEnabled = false;
	}

	@Override
	public void sbmlViewDidFireAction(PapyrusSbmlView sv, final String action, final PapyrusActionParams params) {
		HashMap<String,Object> paramsDict = params.paramsForProperty("params");
		for (String key: paramsDict.keySet()) {
			String value = (String)paramsDict.get(key);
			params.setValueForProperty(key, value);
		}
		final PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
		dispatcher.setView(sv);
		dispatcher.setRect(new Rect(0.0f, 0.0f, 0.0f, 0.0f));
		if (action != null) {
			// The action runs about 10 ms later, while the post action and post script below run
			// right away, so post steps always come before the action. The delayed block checks
			// mDisappeared because the view may be gone by then.
			BaseKit.performBlockAfterDelay(10L, new Runnable() {
				@Override
				public void run() {
					if (mDisappeared) {
						return;
					}
					didFireAction(action, dispatcher, params);
					if (params.boolValueForProperty("close-popup", false)) {
						dismissPopupView();
					}
					if (params.boolValueForProperty("close-bottom-sheet", false)) {
						dismissBottomSheetView();
					}
				}
			});
		}
		// "ignores-post-action" skips only the post action and post script. The delayed action
		// above is still scheduled.
		if (params.boolValueForProperty("ignores-post-action", false)) {
			return;
		}
		performPostActionForParams(params, dispatcher);
		performPostScriptForParams(params);
	}

	@Override
	public void sbmlViewDidPairForObjects(PapyrusSbmlView sv, ArrayList<PapyrusObject> objects) {
	}

	@Override
	public void sbmlViewDidPressButton(PapyrusSbmlView sv, final PapyrusButton bv, PapyrusObject forObject) {
		PapyrusActionParams params = new PapyrusObjectActionParams(bv.getObject());
		HashMap<String,Object> paramsDict = params.paramsForProperty("params");
		for (String key: paramsDict.keySet()) {
			String value = (String)paramsDict.get(key);
			params.setValueForProperty(key, value);
		}
		// A selected button sends adjusted params, so the same button can act differently in each
		// state.
		if (bv.isSelected()) {
			updateParamsForSelectedState(params);
		}
		PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
		dispatcher.setView(sv);
		dispatcher.setRect(bv.getFrame());
		performActionForParams(params, dispatcher);
		performScriptForParams(params);
		performPostActionForParams(params, dispatcher);
		performPostScriptForParams(params);
		sendAnalyticsEventForParams(params);
	}

	@Override
	public void sbmlViewDidPressCheckBox(PapyrusSbmlView sv, final PapyrusCheckBox bv, ArrayList<PapyrusObject> objects) {
		PapyrusActionParams params = new PapyrusObjectActionParams(bv.getObject());
		HashMap<String,Object> paramsDict = params.paramsForProperty("params");
		for (String key: paramsDict.keySet()) {
			String value = (String)paramsDict.get(key);
			params.setValueForProperty(key, value);
		}
		if (bv.isSelected()) {
			updateParamsForSelectedState(params);
		}
		PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
		dispatcher.setView(sv);
		dispatcher.setRect(bv.getFrame());
		performActionForParams(params, dispatcher);
		performScriptForParams(params);
		performPostActionForParams(params, dispatcher);
		performPostScriptForParams(params);
		sendAnalyticsEventForParams(params);
	}

	@Override
	public void sbmlViewDidRequestToBringObjectViewToTopmost(PapyrusSbmlView sv, final PapyrusObjectView ov) {
		// The view is moved into mTopmostView and keeps its on-screen place. When its parent
		// scrolls, the content offset is added to the converted rect. mTopmostView must be set
		// before this is called.
		Rect rc = UIView.convertRect(ov.getFrame(), (View)ov.getParent(), mTopmostView);
		if (ov.getParent() instanceof BKScrollView) {
			UIScrollView sv1 = (BKScrollView)ov.getParent();
			rc.x += sv1.getContentOffset().x;
			rc.y += sv1.getContentOffset().y;
		}
		ov.setFrame(rc);
		mTopmostView.addView(ov);
	}

	@Override
	public void sbmlViewDidRequestToFreezeWithMessage(PapyrusSbmlView sv, final String message) {
		freezeWithMessage(message);
	}

	@Override
	public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sv, final String script, final String formIdentifier, final HashMap<String,Object> params) {
		// Nothing runs if the form fails validation. Form fields override script params of the
		// same key. The params are copied first, so the caller's map is not changed.
		boolean validates = validateFormDataForIdentifier(formIdentifier);
		if (!validates) {
			return;
		}
		HashMap<String,Object> params1 = new HashMap<String,Object>(params);
		HashMap<String,Object> formDataDict = getFormDataForIdentifier(formIdentifier);
		if (formDataDict != null) {
			params1.putAll(formDataDict);
		}
		performScript(script, params1, true);
	}

	@Override
	public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sv, final String script, final HashMap<String,Object> params) {
		performScript(script, params, true);
	}

	@Override
	public void sbmlViewDidRequestToRequestToUnfreeze(PapyrusSbmlView sv) {
		unfreeze();
	}

	@Override
	public void sbmlViewDidRequestToRestoreStateForObjectView(PapyrusSbmlView sv, PapyrusObjectView ov) {
		// State is restored only when the view has a state key and the catalog holds state for it.
		// Otherwise the view keeps its current state.
		String stateKey = ov.getStateKey();
		if (stateKey != null) {
			HashMap<String,Object> state = mCatalog.getStateParamsForIdentifier(stateKey);
			if (state != null) {
				ov.setStateParams(state);
			}
		}
	}

	@Override
	public void sbmlViewDidRequestToSaveStateForObjectView(PapyrusSbmlView sv, PapyrusObjectView ov) {
		String stateKey = ov.getStateKey();
		if (stateKey != null) {
			HashMap<String,Object> state = ov.getStateParams();
			if (state != null) {
				mCatalog.setStateParamsForIdentifier(state, stateKey);
			}
		}
	}

	@Override
	public void sbmlViewDidRestoreContentInObjectView(PapyrusSbmlView sv, PapyrusObjectView ov) {
	}

	@Override
	public void sbmlViewDidSelectItemForTabBarViewWithIdentifier(PapyrusSbmlView sv, final PapyrusTabBarView tv, final String identifier) {
	}

	@Override
	public PapyrusInputMark sbmlViewGetInputMarkForIdentifier(final PapyrusSbmlView sv, final String identifier) {
		return null;
	}

	@Override
	public PapyrusInputMark sbmlViewGetInputMarkForObject(final PapyrusSbmlView sv, final PapyrusObject object) {
		return null;
	}

	@Override
	public PapyrusMediaRelayServer sbmlViewGetMediaRelayServerForBasePath(PapyrusSbmlView sv, final String basePath) {
		return getMediaRelayServerForBasePath(basePath);
	}

	@Override
	public PapyrusObjectView sbmlViewGetObjectViewForIdentifier(PapyrusSbmlView sv, final String identifier) {
		PapyrusObjectView ov = null;
		StoreBaseView sv1 = getTopmostStoreView();
		if (sv1 != null) {
			ov = sv1.getObjectViewForIdentifier(identifier);
		} else {
			ov = getObjectViewForIdentifier(identifier);
		}
		return ov;
	}

	@Override
	public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForGroup(PapyrusSbmlView sv, final String group) {
		ArrayList<PapyrusObjectView> views = null;
		StoreBaseView sv1 = getTopmostStoreView();
		if (sv1 != null) {
			views = sv1.getObjectViewsForGroup(group);
		} else {
			views = getObjectViewsForGroup(group);
		}
		return views;
	}

	@Override
	public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForOwner(PapyrusSbmlView sv, final String owner) {
		ArrayList<PapyrusObjectView> views = null;
		StoreBaseView sv1 = getTopmostStoreView();
		if (sv1 != null) {
			views = sv1.getObjectViewsForOwner(owner);
		} else {
			views = getObjectViewsForOwner(owner);
		}
		return views;
	}

	@Override
	public UIScrollView sbmlViewGetOuterScrollView(PapyrusSbmlView sv) {
		return null;
	}

	@Override
	public PapyrusSbmlView sbmlViewGetSbmlViewForIdentifier(PapyrusSbmlView vv, final String identifier) {
		PapyrusSbmlView sv = null;
		StoreBaseView sv1 = getTopmostStoreView();
		if (sv1 != null) {
			sv = sv1.getSbmlViewForIdentifier(identifier);
		} else {
			sv = getSbmlViewForIdentifier(identifier);
		}
		return sv;
	}

	@Override
	public Number sbmlViewGetSoundWithURL(PapyrusSbmlView sv, final Uri url) {
		return getSoundWithURL(url);
	}

	@Override
	public boolean sbmlViewIsInLandscape(PapyrusSbmlView sv) {
		return isLandscape();
	}

	@Override
	public void sbmlViewPlaySound(PapyrusSbmlView sv, final Number sound) {
		playSound(sound);
	}

	@Override
	public void sbmlViewWillMaximizeContentInObjectView(PapyrusSbmlView sv, final PapyrusObjectView ov) {
	}

	/**
	 * Whether the inner scroll view could scroll before a drag or touch began. The finish handlers
	 * re-enable scrolling only when this is true, then clear it, so a later finish cannot
	 * re-enable scrolling that was off to begin with.
	 */
	private boolean mLastScrollEnabled;

	@Override
	public void sbmlViewWillStartDraggingForObjectView(PapyrusSbmlView sv, final PapyrusObjectView ov) {
		UIScrollView sv1 = getInnerScrollView();
		if (sv1 != null) {
			// Scrolling is turned off while an object is dragged or a control is touched, so the
			// scroll view does not take the gesture.
			mLastScrollEnabled = sv1.isScrollEnabled();
			sv1.setScrollEnabled(false);
		}
	}

	@Override
	public void sbmlViewWillStartTouchingForControl(PapyrusSbmlView sv, final PapyrusInputControl control) {
		UIScrollView sv1 = getInnerScrollView();
		if (sv1 != null) {
			mLastScrollEnabled = sv1.isScrollEnabled();
			sv1.setScrollEnabled(false);
		}
	}

	private RunBlock mPostExtendHandler;

	/**
	 * While the display unit is being extended, the handler is stored, and a later call replaces
	 * an earlier one. Otherwise the handler runs at once with null.
	 */
	public void schedulePostExtendHandler(RunBlock handler) {
		if (mExtendingDisplayUnit) {
			mPostExtendHandler = handler;
		} else {
			handler.run(null);
		}
	}

	public void scheduleToReloadSubviews() {
		// Matching views are collected before any delegate call, so callbacks do not run while
		// mContainerViews is being iterated. With no delegate, nothing is sent.
		ArrayList<ContainerObjectView> views = new ArrayList<ContainerObjectView>();
		for (ContainerObjectView cv: mContainerViews) {
			if (cv.reloadsWhenAppear()) {
				views.add(cv);
			}
		}
		if (mDelegate != null) {
			for (ContainerObjectView cv: views) {
				mDelegate.storeViewDidScheduleToReloadView(this, cv);
			}
		}
	}

	@Override
	public void scriptCenterToPoint(BKScriptContext context, final Point point, final String identifier, final HashMap<String,Object> options) {
		// Script callbacks are carried out on the main thread and skipped once the view has
		// disappeared.
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (mDisappeared) {
					return;
				}
				PapyrusObjectView ov = null;
				if (NSString.safeString(identifier).length() > 0) {
					ov = getObjectViewForIdentifier(identifier);
				}
				if (ov != null) {
					// Coordinates are taken relative to the inner scroll view if there is one,
					// else this view. "add-as-child" first moves the object view into that view
					// and keeps its place.
					UIView sv = getInnerScrollView() != null ? getInnerScrollView() : StoreBaseView.this;
					if (NSDictionary.getBoolForKey(options, "add-as-child")) {
						ov.setFrame(UIView.convertRect(ov.getFrame(), (View)ov.getParent(), sv));
						sv.addView(ov);
					}
					// A null point centers the object view in that view.
					Point pt = point != null ? point : sv.getCenter();
					ov.setCenter(UIView.convertPoint(pt, sv, (View)ov.getParent()));
				} else {
					// With no identifier, or no view found for it, this store view itself moves. A
					// null point centers it in its parent's bounds.
					if (point == null) {
						setCenter(UIView.getBounds((View)getParent()).getCenter());
					} else {
						setCenter(point);
					}
					if (NSDictionary.getBoolForKey(options, "bring-to-front")) {
						bringToFront();
					}
				}
			}
		});
	}

	@Override
	public void scriptChangeLayout(BKScriptContext context, final Rect frame, final String identifier, final HashMap<String,Object> options) {
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (mDisappeared) {
					return;
				}
				PapyrusObjectView ov = null;
				if (NSString.safeString(identifier).length() > 0) {
					ov = getObjectViewForIdentifier(identifier);
				}
				if (ov != null) {
					UIView sv = getInnerScrollView() != null ? getInnerScrollView() : StoreBaseView.this;
					if (NSDictionary.getBoolForKey(options, "add-as-child")) {
						ov.setFrame(UIView.convertRect(ov.getFrame(), (View)ov.getParent(), sv));
						sv.addView(ov);
					}
					ov.setFrame(UIView.convertRect(frame, sv, (View)ov.getParent()));
				} else {
					setFrame(frame);
					if (NSDictionary.getBoolForKey(options, "bring-to-front")) {
						bringToFront();
					}
				}
			}
		});
	}

	@Override
	public Object scriptDataForKey(BKScriptContext context, String key, Object value) {
		// "display-unit": a non-empty map is merged into the unit. An empty map reloads the unit
		// from the catalog. Either way the unit is re-cached and null is returned. A value that is
		// not a map reads the data dict instead.
		if (key.equals("display-unit") && mDisplayUnit != null) {
			if (value instanceof HashMap) {
				HashMap<String,Object> data = (HashMap<String,Object>)value;
				if (data.size() > 0) {
					mDisplayUnit.appendDataDict(data);
				} else {
					mDisplayUnit = mCatalog.getDisplayUnitForIdentifier(mDisplayUnit.getIdentifier(), true);
				}
				mCatalog.cacheDisplayUnit(mDisplayUnit);
			} else {
				return mDisplayUnit.getDataDict();
			}
		} else if (key.equals("environment") && mDisplayUnit != null) {
			// "environment": an empty map changes nothing, and a value that is not a map reads the
			// environment.
			if (value instanceof HashMap) {
				HashMap<String,Object> data = (HashMap<String,Object>)value;
				if (data.size() > 0) {
					mDisplayUnit.updateEnvironment(data);
				}
			} else {
				return mDisplayUnit.getEnvironment();
			}
		}
		return null;
	}

	@Override
	public void scriptDidFireAction(BKScriptContext context, final String action, final HashMap<String,Object> args) {
		// Params are built before switching threads. A null args map becomes an empty dictionary.
		final PapyrusDataActionParams params = new PapyrusDataActionParams(NSDictionary.safeDictionary(args));
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (mDisappeared) {
					return;
				}
				performAction(action, params);
				if (params.boolValueForProperty("close-popup", false)) {
					dismissPopupView();
				}
				if (params.boolValueForProperty("close-bottom-sheet", false)) {
					dismissBottomSheetView();
				}
				sendAnalyticsEventForParams(params);
			}
		});
	}

	@Override
	public Object scriptFormForIdentifier(BKScriptContext context, String viewIdentifier, String key) {
		Object data = null;
		StoreBaseView sv = getStoreViewForIdentifier(viewIdentifier);
		if (sv != null) {
			data = sv.getFormDataForIdentifier(viewIdentifier);
			// With a key, only that field's string value is returned. Otherwise the whole form
			// dictionary is returned.
			if (data != null && key != null) {
				data = NSDictionary.getStringForKey((HashMap<String,Object>)data, key);
			}
		}
		return data;
	}

	@Override
	public void scriptGeometryForType(final BKScriptContext context, final String type, final String identifier, final Object handler) {
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (mDisappeared) {
					return;
				}
				// A null handler means there is nobody to answer, so no geometry is computed.
				if (handler == null) {
					return;
				}
				PapyrusObjectView ov = null;
				if (NSString.safeString(identifier).length() > 0) {
					ov = getObjectViewForIdentifier(identifier);
				}
				// The geometry is computed on the main thread. The handler is then called through
				// the script context's operation queue, not directly. With no identifier, the
				// object view passed here is null.
				final Object value = getGeometryForType(type, ov);
				Runnable block = new Runnable() {
					@Override
					public void run() {
						context.callWithArguments(handler, NSArray.getArrayWithObjects(context.toValue(value)));
					}
				};
				context.addOperation(block);
			}
		});
	}

	@Override
	public Object scriptGroupForIdentifier(BKScriptContext context, String identifier) {
		ArrayList<PapyrusObjectView> views = getObjectViewsForGroup(identifier);
		ArrayList<Object> result = new ArrayList<Object>();
		// Each view is wrapped in a bridge so scripts can use it. A group with no views gives an
		// empty list.
		for (PapyrusObjectView view: views) {
			result.add(new PapyrusObjectView.Bridge(context, view));
		}
		return result;
	}

}

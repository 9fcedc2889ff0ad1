/*
 * A bottom-sheet store view that loads a display unit's SBML page into an embedded scroll view and
 * forwards most work to that view and to an optional host view. setDisplayUnit stores the module
 * loader and the environment, resolves an SBML file name through a fallback chain, and loads it
 * into mSbmlView. Script names follow a parallel chain that loadScriptContextWithHandler uses.
 * Lookups check this view, then the SBML view, then the host's topmost content view (only while
 * the host has not disappeared), then the base class's topmost content view. mSbmlView is used
 * without null checks, so it must be set before any lifecycle, lookup or input method runs.
 */
package net.jalsavo.baseapp;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKGeometry;
import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIScrollView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;
import net.jalsavo.papyrus.PapyrusActionDispatcher;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class StoreBottomSheetBaseView extends StoreBaseView {
	/**
	 * Embedded page view. Lifecycle, input, sizing and object queries are forwarded to it.
	 */
	private PapyrusSbmlScrollView mSbmlView;
	/**
	 * Optional view that lends its actions, environment, lookups and loader to this sheet. Every
	 * use is guarded by a null check and !isDisappeared(), so a hidden host is ignored.
	 */
	private StoreBaseView mHostView;
	/**
	 * Stored so applyScrollsToTop can push the value to mSbmlView again later.
	 */
	private boolean mScrollsToTop;
	/**
	 * Captured from the display unit in setDisplayUnit and written back onto it in didResume.
	 */
	private HashMap<String, Object> mLastEnvironment;
	/**
	 * Loader taken from getModuleLoaderForDisplayUnit. When it is non-null, it wins over every
	 * other source in getResourceLoader.
	 */
	private PapyrusResourceLoader mModuleLoader;

	public StoreBottomSheetBaseView(Context context) {
		super(context);
	}

	public StoreBottomSheetBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StoreBottomSheetBaseView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public StoreBottomSheetBaseView(Context context, Rect frame) {
		super(context, frame);
	}

	/**
	 * Picks the tablet or phone layout name and casts the inflated view. A layout whose root is
	 * some other type would fail the cast.
	 */
	public static StoreBottomSheetBaseView loadFromXml() {
		boolean isTablet = BaseKit.isTablet();
		String viewName = isTablet ? "store_bottomsheetview_tablet" : "store_bottomsheetview_phone";
		return (StoreBottomSheetBaseView) BaseKit.loadFromXml(viewName);
	}

    //region Getter/Setter
    //============================================================================================================
	public PapyrusSbmlScrollView getSbmlView() {
		return mSbmlView;
	}

	public void setSbmlView(PapyrusSbmlScrollView sbmlView) {
		this.mSbmlView = sbmlView;
	}

	public StoreBaseView getHostView() {
		return mHostView;
	}

	public void setHostView(StoreBaseView hostView) {
		this.mHostView = hostView;
	}

    public boolean isScrollEnabled() {
        return mSbmlView.isScrollEnabled();
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        mSbmlView.setScrollEnabled(scrollEnabled);
    }
    //============================================================================================================
    //endregion

	public void applyScrollsToTop() {
		// Re-sends the stored flag without changing it. setScrollsToTop calls this after it
		// updates the field.
		mSbmlView.setScrollsToTop(mScrollsToTop);
	}

	public void didAppear() {
		super.didAppear();

		// The SBML objects are activated only after super.didAppear has run. Subclasses are then
		// notified through didActivateObjects.
		mSbmlView.activateObjects();
		didActivateObjects();
	}

	public void didCancel() {
		// The cancel action runs before the cancel script. Both are attempted, and neither can
		// block the other.
		performActionWhenCancel();
		performScriptWhenCancel();
	}

	public void didDisappear() {
		super.didDisappear();

		mSbmlView.deactivateObjects();
		// The page background is cleared when the sheet disappears, so any color it was given does
		// not carry over.
		mSbmlView.setBackgroundColor(Color.TRANSPARENT);
		didDeactivateObjects();
	}

	public void didFireAction(String name, PapyrusActionDispatcher dispatcher, PapyrusActionParams params) {
		// A live host receives the action instead of this view. Otherwise the base class handles
		// it, so an action never goes to both.
		if (mHostView != null && !mHostView.isDisappeared()) {
			mHostView.didFireAction(name, dispatcher, params);
		}
		else {
			super.didFireAction(name, dispatcher, params);
		}
	}

	public void didResume() {
		super.didResume();

		// Restores the environment saved in setDisplayUnit before the objects resume, so they see
		// the same values as at load time.
		getDisplayUnit().setEnvironment(mLastEnvironment);
		mSbmlView.resumeObjects();
	}

	public void didSuspend() {
		super.didSuspend();

		mSbmlView.suspendObjects();
	}

	public void discardCaches() {
		super.discardCaches();

		mSbmlView.discardCaches();
	}

	public StoreCatalogBaseView getContainingCatalogView() {
		// A live host is returned directly if it is a catalog view. Otherwise the search goes up
		// through the host's own chain.
		if( mHostView != null && !mHostView.isDisappeared() ) {
			if( mHostView instanceof StoreCatalogBaseView )
				return (StoreCatalogBaseView) mHostView;
			return mHostView.getContainingCatalogView();
		}
		return super.getContainingCatalogView(); // default
	}

	public String getContainingSubview() {
		if( mHostView != null && !mHostView.isDisappeared() ) {
			return mHostView.getContainingSubview();
		}
		return super.getContainingSubview();
	}

	public HashMap<String, String> getEnvironment() {
		// The host's entries go in first and this view's entries second, so on a clash this view's
		// value wins. For example, host {a=1} plus own {a=2} gives {a=2}.
		HashMap<String, String> env = new HashMap<String, String>();
		if( mHostView != null && !mHostView.isDisappeared() ) {
			env.putAll(mHostView.getEnvironment());
		}
		env.putAll(super.getEnvironment());
		return env;
	}

	public HashMap<String, Object> getFormDataForIdentifier(String identifier) {
		// Each later source is asked only while the result is still null, so the first non-null
		// map wins. The first check is always true because data starts as null.
		HashMap<String, Object> data = null;
		if( data == null )
			data = super.getFormDataForIdentifier(identifier);
		if( data == null )
			data = mSbmlView.getFormDataForIdentifier(identifier);
		if( data == null ) {
			if( mHostView != null && !mHostView.isDisappeared() ) {
				// The host's topmost content view is searched, not the host itself.
				data = mHostView.getTopmostContentView().getFormDataForIdentifier(identifier);
			}
		}
		if( data == null )
			data = super.getTopmostContentView().getFormDataForIdentifier(identifier);
		return data;
	}

	public UIScrollView getInnerScrollView() {
		return mSbmlView.getScrollView();
	}

	public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
		PapyrusObjectView objectView = null;
		// Same first-non-null order as getFormDataForIdentifier: this view, the SBML page, the
		// live host's topmost content, then the base topmost content.
		if( objectView == null )
			objectView = super.getObjectViewForIdentifier(identifier);
		if( objectView == null )
			objectView = mSbmlView.getObjectViewForIdentifier(identifier);
		if( mHostView != null && !mHostView.isDisappeared() ) {
			if( objectView == null )
				objectView = mHostView.getTopmostContentView().getObjectViewForIdentifier(identifier);
		}
		if( objectView == null )
			objectView = super.getTopmostContentView().getObjectViewForIdentifier(identifier);
		return objectView;
	}

	public PapyrusObjectView getObjectViewForScreenshot() {
		PapyrusObjectView objectView = null;
		// The search order matches getObjectViewForIdentifier, so the first screenshot candidate
		// found wins.
		if( objectView == null )
			objectView = super.getObjectViewForScreenshot();
		if( objectView == null )
			objectView = mSbmlView.getObjectViewForScreenshot();
		if( mHostView != null && !mHostView.isDisappeared() ) {
			if( objectView == null )
				objectView = mHostView.getTopmostContentView().getObjectViewForScreenshot();
		}
		if( objectView == null )
			objectView = super.getTopmostContentView().getObjectViewForScreenshot();
		return objectView;
	}

	public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
		// Appends to the list the base class returned. The sources are this view, the SBML page,
		// the base topmost content, then the live host's topmost content. There is no
		// de-duplication, so a view reachable from two sources appears twice.
		ArrayList<PapyrusObjectView> ret = super.getObjectViewsForGroup(group);
		ret.addAll(mSbmlView.getObjectViewsForGroup(group));
		ret.addAll(super.getTopmostContentView().getObjectViewsForGroup(group));
		if( mHostView != null && !mHostView.isDisappeared() ) {
			ret.addAll(mHostView.getTopmostContentView().getObjectViewsForGroup(group));
		}
		return ret;
	}

	public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
		// Same gathering order as getObjectViewsForGroup, applied to owner matches.
		ArrayList<PapyrusObjectView> ret = super.getObjectViewsForOwner(owner);
		ret.addAll(mSbmlView.getObjectViewsForOwner(owner));
		ret.addAll(super.getTopmostContentView().getObjectViewsForOwner(owner));
		if( mHostView != null && !mHostView.isDisappeared() ) {
			ret.addAll(mHostView.getTopmostContentView().getObjectViewsForOwner(owner));
		}
		return ret;
	}

	public ArrayList<PapyrusObject> getObjects() {
		return mSbmlView.getObjects();
	}

	public PapyrusResourceLoader getResourceLoader() {
		// Priority is the module loader, then the live host's loader if both share a catalog
		// identifier, then this catalog's own loader.
		if( mModuleLoader != null )
			return mModuleLoader; // from Module
		if( mHostView != null && !mHostView.isDisappeared() ) {
			if( mHostView.getCatalog().getIdentifier().equals(getCatalog().getIdentifier()) )
				return mHostView.getResourceLoader();
		}
		return getCatalog().getResourceLoader(); // default
	}

	public ArrayList<PapyrusObject> getReusableObjects() {
		return mSbmlView.getReusableObjects();
	}

	public String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
		PapyrusResourceLoader loader = getResourceLoader();
		// A display unit with its own SBML first tries "<identifier>_bottom_sheet.sbml", and only
		// if the loader can find that file. For example, unit "u1" tries "u1_bottom_sheet.sbml".
		if( displayUnit.hasOwnSbml() ) {
			String sbmlName = String.format("%s_bottom_sheet.sbml", displayUnit.getIdentifier());
			String path = loader.getResourcePathWithName(sbmlName);
			if (path != null) {
				return sbmlName;
			}
		}
		// Only banner, showcase and collection types get the detailed lookup. Any other type gets
		// the catalog default name, which is not checked against the loader.
		if( displayUnit.getType().equals("banner") ) {
			return getSbmlNameForDisplayUnitWithType(displayUnit, "banner");
		}
		if( displayUnit.getType().equals("showcase") ) {
			return getSbmlNameForDisplayUnitWithType(displayUnit, "showcase");
		}
		if( displayUnit.getType().equals("collection") ) {
			return getSbmlNameForDisplayUnitWithType(displayUnit, "collection");
		}
		return "catalog_default_bottom_sheet.sbml";
	}

	public String getSbmlNameForDisplayUnitWithType(DisplayUnit displayUnit, String type) {
		PapyrusResourceLoader loader = getResourceLoader();
		// Names are tried from most to least specific, and the first one the loader resolves is
		// returned. template defaults to "", so every template variant is skipped when there is no
		// template. alternate-name falls back to the unit's owner.
		String subcatalog = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "subcatalog");
		String category = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "category");
		String alternateName = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "alternate-name");
		String template = NSDictionary.getStringForKey(displayUnit.getDataDict(), "template", "");
		String path;
		if( alternateName == null ) {
			alternateName = displayUnit.getOwner();
		}

		// most specific name first, then fall back to the type default
		if( category != null ) {
			// The category's own files are tried only if the category unit has its own SBML. The
			// template variant comes first, then the plain name.
			DisplayUnit categoryDisplayUnit = getCategoryForIdentifierInSubcatalog(category, subcatalog);
			if( categoryDisplayUnit.hasOwnSbml() ) {
				if( template.length() > 0 ) {
					String catTplName = String.format("%s_%s_bottom_sheet.sbml", categoryDisplayUnit.getIdentifier(), template);
					path = loader.getResourcePathWithName(catTplName);
					if (path != null) {
						return catTplName;
					}
				}
				String catName = String.format("%s_bottom_sheet.sbml", categoryDisplayUnit.getIdentifier());
				path = loader.getResourcePathWithName(catName);
				if (path != null) {
					return catName;
				}
			}
			if( template.length() > 0 ) {
				// The template variant uses the category value, but the plain name below uses
				// alternateName.
				String catTplName = String.format("category_%s_%s_bottom_sheet.sbml", category, template);
				path = loader.getResourcePathWithName(catTplName);
				if (path != null) {
					return catTplName;
				}
			}
			String catName = String.format("category_%s_bottom_sheet.sbml", alternateName);
			path = loader.getResourcePathWithName(catName);
			if (path != null) {
				return catName;
			}
		}
		if( template.length() > 0 ) {
			// Example: type "showcase", no category, owner "shop", template "grid". This tries
			// "showcase_shop_grid_bottom_sheet.sbml", then "showcase_shop_bottom_sheet.sbml", then
			// "showcase_default_grid_bottom_sheet.sbml".
			String tplName = String.format("%s_%s_%s_bottom_sheet.sbml", type, alternateName, template);
			path = loader.getResourcePathWithName(tplName);
			if (path != null) {
				return tplName;
			}
		}
		String ordName = String.format("%s_%s_bottom_sheet.sbml", type, alternateName);
		path = loader.getResourcePathWithName(ordName);
		if (path != null) {
			return ordName;
		}
		if( template.length() > 0 ) {
			String defTplName = String.format("%s_default_%s_bottom_sheet.sbml", type, template);
			path = loader.getResourcePathWithName(defTplName);
			if (path != null) {
				return defTplName;
			}
		}
		// The last fallback is returned without asking the loader, so the name may not resolve to
		// a file.
		String defName = String.format("%s_default_bottom_sheet.sbml", type);
		return defName;
	}

	public String getScreenName() {
		// With a display unit, the screen name is the resolved SBML file name. Without one, the
		// base class decides.
		if( getDisplayUnit() != null )
			return getSbmlNameForDisplayUnit(getDisplayUnit());
		return super.getScreenName();
	}

	public String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
		PapyrusResourceLoader loader = getResourceLoader();
		// Mirrors getSbmlNameForDisplayUnit step for step, with a .js suffix instead of .sbml.
		if( displayUnit.hasOwnSbml() ) {
			String scriptName = String.format("%s_bottom_sheet.js", displayUnit.getIdentifier());
			String path = loader.getResourcePathWithName(scriptName);
			if (path != null) {
				return scriptName;
			}
		}
		if( displayUnit.getType().equals("banner") ) {
			return getScriptNameForDisplayUnitWithType(displayUnit, "banner");
		}
		if( displayUnit.getType().equals("showcase") ) {
			return getScriptNameForDisplayUnitWithType(displayUnit, "showcase");
		}
		if( displayUnit.getType().equals("collection") ) {
			return getScriptNameForDisplayUnitWithType(displayUnit, "collection");
		}
		return "catalog_default_bottom_sheet.js";
	}

	/**
	 * Same fallback order as getSbmlNameForDisplayUnitWithType, applied to .js names, so a unit's
	 * page and script are chosen by the same rules.
	 */
	public String getScriptNameForDisplayUnitWithType(DisplayUnit displayUnit, String type) {
		PapyrusResourceLoader loader = getResourceLoader();
		String subcatalog = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "subcatalog");
		String category = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "category");
		String alternateName = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "alternate-name");
		String template = NSDictionary.getStringForKey(displayUnit.getDataDict(), "template", "");
		String path;
		if( alternateName == null ) {
			alternateName = displayUnit.getOwner();
		}

		// most specific name first, then fall back to the type default
		if( category != null ) {
			DisplayUnit categoryDisplayUnit = getCategoryForIdentifierInSubcatalog(category, subcatalog);
			if( categoryDisplayUnit.hasOwnSbml() ) {
				if( template.length() > 0 ) {
					String catTplName = String.format("%s_%s_bottom_sheet.js", categoryDisplayUnit.getIdentifier(), template);
					path = loader.getResourcePathWithName(catTplName);
					if (path != null) {
						return catTplName;
					}
				}
				String catName = String.format("%s_bottom_sheet.js", categoryDisplayUnit.getIdentifier());
				path = loader.getResourcePathWithName(catName);
				if (path != null) {
					return catName;
				}
			}
			if( template.length() > 0 ) {
				String catTplName = String.format("category_%s_%s_bottom_sheet.js", category, template);
				path = loader.getResourcePathWithName(catTplName);
				if (path != null) {
					return catTplName;
				}
			}
			String catName = String.format("category_%s_bottom_sheet.js", alternateName);
			path = loader.getResourcePathWithName(catName);
			if (path != null) {
				return catName;
			}
		}
		if( template.length() > 0 ) {
			String tplName = String.format("%s_%s_%s_bottom_sheet.js", type, alternateName, template);
			path = loader.getResourcePathWithName(tplName);
			if (path != null) {
				return tplName;
			}
		}
		String ordName = String.format("%s_%s_bottom_sheet.js", type, alternateName);
		path = loader.getResourcePathWithName(ordName);
		if (path != null) {
			return ordName;
		}
		if( template.length() > 0 ) {
			String defTplName = String.format("%s_default_%s_bottom_sheet.js", type, template);
			path = loader.getResourcePathWithName(defTplName);
			if (path != null) {
				return defTplName;
			}
		}
		// Returned unchecked, just like the SBML default. loadScriptContextWithHandler handles the
		// case where this name has no path.
		String defName = String.format("%s_default_bottom_sheet.js", type);
		return defName;
	}

	public Size getSizeThatFits(Size size) {
		return mSbmlView.getSizeThatFits(size);
	}

	public StoreBaseView getStoreViewForIdentifier(String identifier) {
		StoreBaseView view = null;
		// Unlike the other lookups, step two calls this class's getTopmostContentView. While the
		// host is live, that already searches the host's topmost content, so the explicit host
		// step repeats it.
		if( view == null )
			view = super.getStoreViewForIdentifier(identifier);
		if( view == null )
			view = getTopmostContentView().getStoreViewForIdentifier(identifier);
		if( view == null ) {
			if( mHostView != null && !mHostView.isDisappeared() ) {
				view = mHostView.getTopmostContentView().getStoreViewForIdentifier(identifier);
			}
		}
		if( view == null )
			view = super.getTopmostContentView().getStoreViewForIdentifier(identifier);
		return view;
	}

	public HashMap<String, String> getTemplateVariables() {
		HashMap<String, String> variables = new HashMap<String, String>();
		// Host variables go in first, so this view's own template variables override them key by
		// key.
		if( mHostView != null && !mHostView.isDisappeared() ) {
			variables.putAll(mHostView.getTemplateVariables());
		}
		variables.putAll(super.getTemplateVariables());
		return variables;
	}

	public PapyrusTopSection getTopSection() {
		return mSbmlView.getTopSection();
	}

	public StoreBaseView getTopmostContentView() {
		// A live host decides the topmost content view. Otherwise the base class does. The lookup
		// methods depend on this when they skip to super.getTopmostContentView().
		if( mHostView != null && !mHostView.isDisappeared() )
			return mHostView.getTopmostContentView();
		return super.getTopmostContentView();
	}

	public StoreBaseView getTopmostStoreView() {
		if( mHostView != null && !mHostView.isDisappeared() )
			return mHostView.getTopmostStoreView();
		return super.getTopmostStoreView();
	}

	public boolean handleBackPressed(boolean backKeyPressed) {
		// Only a real back key can be taken by the back action or back script. Other back requests
		// go straight to the SBML page.
		if( backKeyPressed ) {
			// With a backKeyPressed, a back action or back script takes the press before the SBML page
			// sees it.
			if (hasActionWhenBack() || hasScriptWhenBack()) {
				// When either a back action or a back script exists, both perform calls run and
				// the press is consumed.
				performActionWhenBack();
				performScriptWhenBack();
				return true;
			}
		}
		// The SBML page gets the next chance, and the base class handles whatever is left.
		if( mSbmlView.handleBackPressed(backKeyPressed) ) {
			return true;
		}
		return super.handleBackPressed(backKeyPressed);
	}

	// override
	public boolean handleDirection(BKGeometry.BKDirection direction) {
		// The page consumes a direction first. The base class sees it only if the page declines.
		if( mSbmlView.handleDirection(direction) ) {
			return true;
		}
		return super.handleDirection(direction);
	}

	// override
	public boolean handleKeyDown(int keyCode, KeyEvent event) {
		// The key-down action and script run on every key, even when the page or a handler
		// consumes the event later.
		performActionWhenKeyDown(keyCode);
		performScriptWhenKeyDown(keyCode);

		if( mSbmlView.handleKeyDown(keyCode, event) ) {
			return true;
		}
		// Direction keys the page did not take are turned into directional handling before the
		// base class is asked.
		if( isDirectionKeyCode(keyCode) && handleDirectionKeyCode(keyCode) ) {
			return true;
		}
		return super.handleKeyDown(keyCode, event);
	}

	// override
	public boolean handleKeyUp(int keyCode, KeyEvent event) {
		// Like key down, the action and script always run before the page is offered the event.
		performActionWhenKeyUp(keyCode);
		performScriptWhenKeyUp(keyCode);

		if( mSbmlView.handleKeyUp(keyCode, event) ) {
			return true;
		}
		return super.handleKeyUp(keyCode, event);
	}

	public boolean hasValidContents() {
		// The contents count as valid only once the SBML view has a loaded page.
		if( mSbmlView.getPage() == null ) {
			return false;
		}
		return true;
	}

	public void initAttributes() {
		super.initAttributes();
		setBackgroundColor(Color.TRANSPARENT);
	}

	public void initSubviews() {
		super.initSubviews();
		// super.initSubviews runs first, then this view becomes the page's delegate.
		mSbmlView.setDelegate(this);
	}

	public void keyboardWillHide() {
		// The keyboard notice goes only to the page, with no call to super.
		mSbmlView.keyboardWillHide();
	}

	public void keyboardWillShowForHeight(float height) {
		mSbmlView.keyboardWillShowForHeight(height);
	}

	public void loadScriptContextWithHandler(RunBlock handler) {
		DisplayUnit displayUnit = getDisplayUnit();
		String scriptName = getScriptNameForDisplayUnit(displayUnit);
		PapyrusResourceLoader loader = getResourceLoader();
		String path = loader.getResourcePathWithName(scriptName);

		if( path != null ) {
			// The script file's contents are loaded, and "host" is exposed to the script before
			// the caller's handler runs.
			loadScriptContentsOfFileWithHandler(path, new RunBlock() {
				@Override
				public void run(Object object) {
					BKScriptContext scriptContext = (BKScriptContext) object;
					// expose the host view to the script as "host"
					if( mHostView != null ) {
						StoreBaseView.Bridge host = new StoreBaseView.Bridge(scriptContext, mHostView);
						scriptContext.setObjectForKeyedSubscript("host", host);
					}
					handler.run(scriptContext);
				}
			});
		}
		else {
			// When the resolved script name has no path, for example the unchecked default,
			// loading falls back to the base class.
			super.loadScriptContextWithHandler(handler);
		}
	}

	public void release() {
		super.release();

		// The delegate is cleared before the page is released, so the page holds no reference back
		// to this view.
		mSbmlView.setDelegate(null);
		mSbmlView.release();
	}

	public boolean reloadsWhenResize() {
		return mSbmlView.reloadsWhenResize();
	}

	public boolean scrollsToTop() {
		return mScrollsToTop;
	}

	public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
		// The base class stores the unit first. The loader and environment must be set before
		// getSbmlNameForDisplayUnit, which calls getResourceLoader.
		super.setDisplayUnit(displayUnit, catalog);

		mModuleLoader = getModuleLoaderForDisplayUnit(displayUnit);
		mLastEnvironment = displayUnit.getEnvironment();

		String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
		// The keep-position flag is passed on before loading so the page can apply it during this
		// load.
		mSbmlView.setKeepsPositionWhenLoading(keepsPositionWhenLoading());
		// getEnvironment and getTemplateVariables already merge in the live host's values, so the
		// page is loaded with both.
		mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
	}

	public void setScrollsToTop(boolean scrollsToTop) {
		mScrollsToTop = scrollsToTop;
		applyScrollsToTop();
	}

	public void touchesEnded(MotionEvent event) {
		// Only a single tap runs the touch action and script. Every touch end still reaches the
		// base class.
		if( isSingleTapUp(event) ) {
			performActionWhenTouched();
			performScriptWhenTouched();
		}
		super.touchesEnded(event);
	}

	public void updateStatus() {
		super.updateStatus();

		// Page objects are refreshed after the base class updates its status.
		mSbmlView.updateObjects();
	}

	public boolean validateFormDataForIdentifier(String identifier) {
		// Every source must pass, and checking stops at the first failure. The order is this view,
		// the page, the live host's topmost content, then the base topmost content.
		if( !super.validateFormDataForIdentifier(identifier) )
			return false;
		if( !mSbmlView.validateFormDataForIdentifier(identifier) )
			return false;
		if( mHostView != null && !mHostView.isDisappeared() ) {
			if( !mHostView.getTopmostContentView().validateFormDataForIdentifier(identifier) )
				return false;
		}
		if( !super.getTopmostContentView().validateFormDataForIdentifier(identifier) )
			return false;
		return true;
	}
}

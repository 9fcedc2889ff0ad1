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
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

/**
 * 캐탈로그 아이템의 상세 내용을 SBML 뷰로 보여주는 뷰.
 */

public class StoreDetailBaseView extends StoreBaseView {
    private boolean mBackButtonHidden;
    private boolean mScrollsToTop;

    private StoreDetailNavibarView mDetailNavibar;
    private SubViewNavibarView mNavibarView;

    private StoreBaseView mHostView;
    private PapyrusSbmlScrollView mSbmlView;

    private PapyrusResourceLoader mModuleLoader;
    private HashMap<String,Object> mLastEnvironment;
    private StoreCatalogBaseView mContainingCatalogView;

    public static StoreDetailBaseView loadFromXml() {
        // The layout resource is chosen by device class.
        return (StoreDetailBaseView) BaseKit.loadFromXml(BaseKit.isTablet() ? "store_detailview_tablet" : "store_detailview_phone");
    }

    public StoreDetailBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreDetailBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public StoreDetailBaseView(Context context, Rect frame) {
        super(context, frame);
    }

    public StoreDetailBaseView(Context context) {
        super(context);
    }

    public void applyScrollsToTop() {
        mSbmlView.setScrollsToTop(mScrollsToTop);
    }

    @Override
    public void didAppear() {
        super.didAppear();

        // Objects are activated before didActivateObjects and before taking first responder.
        mSbmlView.activateObjects();
        didActivateObjects();
        this.becomeFirstResponderWhenLoaded();
        presentGuidePopup();
    }

    public void didDisappear() {
        super.didDisappear();

        // Objects are deactivated before didDeactivateObjects is notified; the background is reset
        // to transparent.
        mSbmlView.deactivateObjects();
        mSbmlView.setBackgroundColor(Color.TRANSPARENT);
        didDeactivateObjects();
    }

    public void didResume() {
        super.didResume();

        // Restores the environment saved in setDisplayUnit before resumeObjects, so resumed
        // objects see it.
        this.getDisplayUnit().setEnvironment(mLastEnvironment);
        mSbmlView.resumeObjects();

        if (mNavibarView != null)
            mNavibarView.didResume();
    }

    public void didSuspend() {
        super.didSuspend();

        mSbmlView.suspendObjects();

        if (mNavibarView != null)
            mNavibarView.didSuspend();
    }

    @Override
    public void discardCaches() {
        super.discardCaches();

        mSbmlView.discardCaches();
        
        if (mNavibarView != null)
            mNavibarView.discardCaches();
    }

    @Override
    public HashMap<String,String> getEnvironment() {
        if (mContainingCatalogView != null) {
            HashMap<String,String> environment = mContainingCatalogView.getEnvironment();
            // Superclass entries are applied last, so they win over the catalog view's on a shared
            // key. The catalog view's returned map is modified in place.
            environment.putAll(super.getEnvironment());
            return environment;
        }
        else {
            return super.getEnvironment();
        }
    }

    public HashMap<String,Object> getFormDataForIdentifier(String identifier) {
        HashMap<String,Object> formData;

        // First non-null wins in a fixed order: superclass, SBML view, own navibar, common
        // navibar. An identifier present in several places resolves to the earliest.
        formData = super.getFormDataForIdentifier(identifier);
        if (formData == null) formData = mSbmlView.getFormDataForIdentifier(identifier);
        if (formData == null && mDetailNavibar != null) formData = mDetailNavibar.getFormDataForIdentifier(identifier);
        if (formData == null && mNavibarView != null) formData = mNavibarView.getFormDataForIdentifier(identifier);

        return formData;
    }

    public StoreBaseView getHostView() {
        return mHostView;
    }

    public UIScrollView getInnerScrollView() {
        return mSbmlView.getScrollView();
    }

    public SubViewNavibarView getNavibarView() {
        return mNavibarView;
    }

    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        PapyrusObjectView objectView;

        objectView = super.getObjectViewForIdentifier(identifier);
        if (objectView == null) objectView = mSbmlView.getObjectViewForIdentifier(identifier);
        if (objectView == null && mDetailNavibar != null) objectView = mDetailNavibar.getObjectViewForIdentifier(identifier);
        if (objectView == null && mNavibarView != null) objectView = mNavibarView.getObjectViewForIdentifier(identifier);

        return objectView;
    }

    public PapyrusObjectView getObjectViewForScreenshot() {
        PapyrusObjectView objectView;

        objectView = super.getObjectViewForScreenshot();
        if (objectView == null) objectView = mSbmlView.getObjectViewForScreenshot();
        if (objectView == null && mDetailNavibar != null) objectView = mDetailNavibar.getObjectViewForScreenshot();
        if (objectView == null && mNavibarView != null) objectView = mNavibarView.getObjectViewForScreenshot();

        return objectView;
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupName) {
        ArrayList<PapyrusObjectView> objectViews;

        // Unlike the single lookups, groups gather matches from every source, appended onto the
        // superclass's list in the same order.
        objectViews = super.getObjectViewsForGroup(groupName);
        objectViews.addAll(mSbmlView.getObjectViewsForGroup(groupName));
        if (mDetailNavibar != null) objectViews.addAll(mDetailNavibar.getObjectViewsForGroup(groupName));
        if (mNavibarView != null) objectViews.addAll(mNavibarView.getObjectViewsForGroup(groupName));
        
        return objectViews;
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerName) {
        ArrayList<PapyrusObjectView> objectViews;

        objectViews = super.getObjectViewsForOwner(ownerName);
        objectViews.addAll(mSbmlView.getObjectViewsForOwner(ownerName));
        if (mDetailNavibar != null) objectViews.addAll(mDetailNavibar.getObjectViewsForOwner(ownerName));
        if (mNavibarView != null) objectViews.addAll(mNavibarView.getObjectViewsForOwner(ownerName));
        
        return objectViews;
    }

    public ArrayList<PapyrusObject> getObjects() {
        return mSbmlView.getObjects();
   }

    public PapyrusResourceLoader getResourceLoader() {
        // A per-unit module loader, when present, takes precedence over the catalog's loader for
        // every name lookup.
        return (mModuleLoader != null) ? mModuleLoader : getCatalog().getResourceLoader();
    }

    @Override
    public ArrayList<PapyrusObject> getReusableObjects() {
        return mSbmlView.getReusableObjects();
    }

    /**
     * A unit with its own SBML uses "<identifier>_detail.sbml" only if the loader finds it;
     * otherwise it falls through to the type-based search. An unknown type always gets
     * catalog_default_detail.sbml, unchecked.
     */
    public String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
        String sbmlName;
        PapyrusResourceLoader resourceLoader = getResourceLoader();

        // 캐탈로그 아이템 자체 SBML이 있으면..
        if (displayUnit.hasOwnSbml()) {
            sbmlName = String.format("%s_detail.sbml", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(sbmlName) != null)
                return sbmlName;
        }

        // 그 외에는 유형별 SBML을 검색한다.
        if (displayUnit.getType().equals("banner")) {
            return getSbmlNameForDisplayUnitWithType(displayUnit, "banner");
        }
        else if (displayUnit.getType().equals("showcase")) {
            return getSbmlNameForDisplayUnitWithType(displayUnit, "showcase");
        }
        else if (displayUnit.getType().equals("collection")) {
            return getSbmlNameForDisplayUnitWithType(displayUnit, "collection");
        }
        else {
            return "catalog_default_detail.sbml";
        }
    }

    /**
     * Tries names from most to least specific and returns the first one the loader can resolve.
     * For type "banner", alternate name "main" and template "wide" with no category, it tries
     * banner_main_wide_detail.sbml, then banner_main_detail.sbml, then
     * banner_default_wide_detail.sbml. The last name, banner_default_detail.sbml, is returned
     * without any existence check.
     */
    public String getSbmlNameForDisplayUnitWithType(DisplayUnit displayUnit, String type) {
        String sbmlName;
        PapyrusResourceLoader loader;
        DisplayUnit categoryBanner;

        String subcatalog, category, alternateName, customType;

        loader = this.getResourceLoader();
        subcatalog = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "subcatalog");
        category = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "category");
        alternateName = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "alternate-name");
        // "alternate-name" from the environment overrides the owner for every owner-based name
        // below.
        if (alternateName == null)
            alternateName = displayUnit.getOwner();
        // Defaults to "" rather than null, so the length checks below act as the "no template"
        // test.
        customType = NSDictionary.getStringForKey(displayUnit.getDataDict(), "template", "");

        if (category != null) {
            // A category lookup is attempted only when the environment names a category. The
            // subcatalog may be null here.
            categoryBanner = this.getCategoryForIdentifierInSubcatalog(category, subcatalog);
            if (categoryBanner.hasOwnSbml()) {
                if (customType.length() > 0) {
                    sbmlName = String.format("%s_%s_detail.sbml", categoryBanner.getIdentifier(), customType);
                    if (loader.getResourcePathWithName(sbmlName) != null) return sbmlName;
                }
                sbmlName = String.format("%s_detail.sbml", categoryBanner.getIdentifier());
                if (loader.getResourcePathWithName(sbmlName) != null) return sbmlName;
            }
            if (customType.length() > 0) {
                sbmlName = String.format("category_%s_%s_detail.sbml", alternateName, customType);
                if (loader.getResourcePathWithName(sbmlName) != null) return sbmlName;
            }
            sbmlName = String.format("category_%s_detail.sbml", alternateName);
            if (loader.getResourcePathWithName(sbmlName) != null) return sbmlName;
        }
        if (customType.length() > 0) {
            sbmlName = String.format("%s_%s_%s_detail.sbml", type, alternateName, customType);
            if (loader.getResourcePathWithName(sbmlName) != null) return sbmlName;
        }
        sbmlName = String.format("%s_%s_detail.sbml", type, alternateName);
        if (loader.getResourcePathWithName(sbmlName) != null) return sbmlName;
        if (customType.length() > 0) {
            sbmlName = String.format("%s_default_%s_detail.sbml", type, customType);
            if (loader.getResourcePathWithName(sbmlName) != null) return sbmlName;
        }
        sbmlName = String.format("%s_default_detail.sbml", type);

        return sbmlName;
    }

    public PapyrusSbmlScrollView getSbmlView() {
        return mSbmlView;
    }

    @Override
    public String getScreenName() {
        // The screen name is the SBML file chosen for the unit, so it follows the same fallback
        // rules.
        if (this.getDisplayUnit() != null)
            return this.getSbmlNameForDisplayUnit(this.getDisplayUnit());
        else
            return super.getScreenName();
    }

    public String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
        String scriptName;
        PapyrusResourceLoader resourceLoader = getResourceLoader();

        // 캐탈로그 아이템 자체 스크립트가 있으면..
        if (displayUnit.hasOwnSbml()) {
            scriptName = String.format("%s_detail.js", displayUnit.getIdentifier());
            if (resourceLoader.getResourcePathWithName(scriptName) != null)
                return scriptName;
        }

        // 그 외에는 유형별 스크립트를 검색한다.
        if (displayUnit.getType().equals("banner")) {
            return getScriptNameForDisplayUnitWithType(displayUnit, "banner");
        }
        else if (displayUnit.getType().equals("showcase")) {
            return getScriptNameForDisplayUnitWithType(displayUnit, "showcase");
        }
        else if (displayUnit.getType().equals("collection")) {
            return getScriptNameForDisplayUnitWithType(displayUnit, "collection");
        }
        else {
            return "catalog_default_detail.js";
        }
    }

    /**
     * Mirrors getSbmlNameForDisplayUnitWithType with .js names. Change both together, or a detail
     * page can pair an SBML file with a script chosen by a different rule.
     */
    public String getScriptNameForDisplayUnitWithType(DisplayUnit displayUnit, String type) {
        String scriptName;
        PapyrusResourceLoader loader;
        DisplayUnit categoryBanner;

        String subcatalog, category, alternateName, customType;

        loader = this.getResourceLoader();
        subcatalog = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "subcatalog");
        category = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "category");
        alternateName = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "alternate-name");
        if (alternateName == null)
            alternateName = displayUnit.getOwner();
        customType = NSDictionary.getStringForKey(displayUnit.getDataDict(), "template", "");

        if (category != null) {
            categoryBanner = this.getCategoryForIdentifierInSubcatalog(category, subcatalog);
            if (categoryBanner.hasOwnSbml()) {
                if (customType.length() > 0) {
                    scriptName = String.format("%s_%s_detail.js", categoryBanner.getIdentifier(), customType);
                    if (loader.getResourcePathWithName(scriptName) != null) return scriptName;
                }
                scriptName = String.format("%s_detail.js", categoryBanner.getIdentifier());
                if (loader.getResourcePathWithName(scriptName) != null) return scriptName;
            }
            if (customType.length() > 0) {
                scriptName = String.format("category_%s_%s_detail.js", alternateName, customType);
                if (loader.getResourcePathWithName(scriptName) != null) return scriptName;
            }
            scriptName = String.format("category_%s_detail.js", alternateName);
            if (loader.getResourcePathWithName(scriptName) != null) return scriptName;
        }
        if (customType.length() > 0) {
            scriptName = String.format("%s_%s_%s_detail.js", type, alternateName, customType);
            if (loader.getResourcePathWithName(scriptName) != null) return scriptName;
        }
        scriptName = String.format("%s_%s_detail.js", type, alternateName);
        if (loader.getResourcePathWithName(scriptName) != null) return scriptName;
        if (customType.length() > 0) {
            scriptName = String.format("%s_default_%s_detail.js", type, customType);
            if (loader.getResourcePathWithName(scriptName) != null) return scriptName;
        }
        scriptName = String.format("%s_default_detail.js", type);

        return scriptName;
    }

    public PapyrusTopSection getTopSection() {
        return mSbmlView.getTopSection();
    }

    @Override
    public boolean handleBackPressed(boolean backKeyPressed) {
        // Only a user-triggered back with a back action or back script is consumed here. Both the
        // action and the script run, and the SBML view never sees that back press.
        if (backKeyPressed && (hasActionWhenBack() || hasScriptWhenBack())) {
            this.performActionWhenBack();
            this.performScriptWhenBack();
            return true;
        }

        if (mSbmlView.handleBackPressed(backKeyPressed))
            return true;

        return super.handleBackPressed(backKeyPressed);
    }

    public boolean handleDirection(BKGeometry.BKDirection direction) {
        if (mSbmlView.handleDirection(direction))
            return true;

        return super.handleDirection(direction);
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {

        // The key-down action and script run on every key, even when the SBML view goes on to
        // consume it.
        this.performActionWhenKeyDown(keyCode);
        this.performScriptWhenKeyDown(keyCode);

        // SbmlView로 이벤트를 전달한다.
        if (mSbmlView.handleKeyDown(keyCode, event))
            return true;

        // 키보드 방향 키를 처리한다.
        if (isDirectionKeyCode(keyCode) && handleDirectionKeyCode(keyCode))
            return true;

        return super.handleKeyDown(keyCode, event);
    }

    @Override
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        this.performActionWhenKeyUp(keyCode);
        this.performScriptWhenKeyUp(keyCode);

        // SbmlView로 이벤트를 전달한다.
        if (mSbmlView.handleKeyUp(keyCode, event))
            return true;

        return super.handleKeyUp(keyCode, event);
    }

    @Override
    public boolean hasValidContents() {
        // True only once the SBML view has a loaded page.
        return (mSbmlView.getPage() != null);
    }

    public void initAttributes() {
        super.initAttributes();
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void initSubviews() {
        super.initSubviews();

        // mSbmlView must already be set through setSbmlView; most methods here dereference it
        // without a check.
        mSbmlView.setDelegate(this);

        // Popup status for navibar
        if (mNavibarView != null)
            mNavibarView.setPopupMode(true);
    }

    public boolean isBackButtonHidden() {
        return mBackButtonHidden;
    }

	public boolean isScrollEnabled() {
		return mSbmlView.isScrollEnabled();
	}

	public void keyboardWillHide() {
        mSbmlView.keyboardWillHide();
    }

    public void keyboardWillShowForHeight(float height) {
        mSbmlView.keyboardWillShowForHeight(height);
    }

    /**
     * Requires mNavibarView. The own navibar takes the common navibar's bounds, sits inside it,
     * and sends touches to it.
     */
    public void loadOwnNavibar() {
        mDetailNavibar = new StoreDetailNavibarView(getContext(), mNavibarView.getBounds());
        mDetailNavibar.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mDetailNavibar.setBackgroundColor(Color.TRANSPARENT);
        mDetailNavibar.setDelegate(getDelegate());
        mDetailNavibar.setLayout(getLayout());
        mDetailNavibar.setTouchResponder(mNavibarView);
        mNavibarView.addView(mDetailNavibar);
    }

    @Override
    public void loadScriptContextWithHandler(final RunBlock handler) {
        String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
        String scriptPath = getResourceLoader().getResourcePathWithName(scriptName);

        // getScriptNameForDisplayUnit can return a default name that does not exist; a null path
        // falls back to the superclass.
        if (scriptPath != null) {
            loadScriptContentsOfFileWithHandler(scriptPath, new RunBlock() {
                @Override
                public void run(Object result) {
                    BKScriptContext scriptContext = (BKScriptContext)result;
                    handler.run(scriptContext);
                }
            });
        }
        else {
            super.loadScriptContextWithHandler(handler);
        }
    }

	public void release() {
        super.release();
        // The delegate is cleared before release so the SBML view does not call back into this
        // view while being torn down.
        mSbmlView.setDelegate(null);
        mSbmlView.release();
    }

    /**
     * Requires mNavibarView. The common navibar is cycled through disappear and appear around the
     * "detail" reconfiguration.
     */
    public void reloadNavibar() {

        // disappear
        mNavibarView.didDisappear();

        // reconfigure common navibar
        mNavibarView.setSubView(getContainingSubview(), "detail");
        mNavibarView.didAppear();

        if (this.getDisplayUnit().hasOwnTitle())
            mNavibarView.setTitle(this.getDisplayUnit().getNavibarTitle());

        // reconfigure own navibar
        if (this.getDisplayUnit().hasOwnNavibar()) {
            // The own navibar is created lazily the first time a unit asks for one, and reused
            // afterwards.
            if (mDetailNavibar == null) {
                loadOwnNavibar();
            }
            mDetailNavibar.didDisappear();
            mDetailNavibar.setDisplayUnit(this.getDisplayUnit(), this.getCatalog());
            mDetailNavibar.didAppear();

            if (this.getDisplayUnit().hasOwnTitle())
                mDetailNavibar.setTitle(this.getDisplayUnit().getNavibarTitle());

            // add back buttons
            for (PapyrusButton button : mNavibarView.getBackButtons()) {
                mDetailNavibar.addView(button);
            }
        }
        else if (mDetailNavibar != null) {
            unloadOwnNavibar();
        }
    }

    public boolean reloadsWhenResize() {
        return mSbmlView.reloadsWhenResize();
    }

    public boolean scrollsToTop() {
        return mScrollsToTop;
    }

    public void setBackButtonHidden(boolean flag) {
        mBackButtonHidden = flag;
    }

    public void setDelegate(StoreBaseView.Delegate delegate) {
        super.setDelegate(delegate);

        if (mNavibarView != null)
            mNavibarView.setDelegate(delegate);
    }

    public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
        super.setDisplayUnit(displayUnit, catalog);
        mContainingCatalogView = this.getContainingCatalogView();

        // The module loader must be set first, because getSbmlNameForDisplayUnit goes through
        // getResourceLoader, which prefers it.
        mModuleLoader = this.getModuleLoaderForDisplayUnit(displayUnit);
        // Kept so didResume can put the unit's environment back before objects resume.
        mLastEnvironment = displayUnit.getEnvironment();
        String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
        boolean hideNavibar = displayUnit.hidesNavibar();
        // Runs before reloadNavibar, so the SBML frame is already laid out when the navibar is
        // reconfigured.
        setNavibarVisible((mNavibarView != null) && !hideNavibar);
        if (mNavibarView != null)
            reloadNavibar();
        // Set before loadContentsOfFileNamed so that load uses the flag.
        mSbmlView.setKeepsPositionWhenLoading(keepsPositionWhenLoading());

        HashMap<String,String> environment = this.getEnvironment();
        mSbmlView.loadContentsOfFileNamed(sbmlName, environment, getTemplateVariables());
    }

    public void setHostView(StoreBaseView hostView) {
        mHostView = hostView;
    }

    @Override
    public void setLayout(String layout) {
        super.setLayout(layout);
        if (mNavibarView != null) {
            mNavibarView.setLayout(layout);
        }
        if (mDetailNavibar != null) {
            mDetailNavibar.setLayout(layout);
        }
    }

    public void setNavibarView(SubViewNavibarView view) {
        mNavibarView = view;
    }

    public void setNavibarVisible(boolean visible) {
        // Visible means mNavibarView must be non-null; setDisplayUnit guarantees this. The SBML
        // view starts below the navibar's bottom edge. With a height of 800 and a navibar maxY of
        // 64, it gets y=64 and height 736.
        final float navibarHeight = visible ? mNavibarView.getFrame().getMaxY() : 0;
        final float viewWidth = getBounds().width;
        final float viewHeight = getBounds().height - (visible ? mNavibarView.getFrame().getMaxY() : 0);

        mSbmlView.setFrame(new Rect(0,navibarHeight,viewWidth,viewHeight));
        if (mNavibarView != null)
            mNavibarView.setHidden(!visible);
    }

    public void setSbmlView(PapyrusSbmlScrollView sbmlView) {
        mSbmlView = sbmlView;
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        mSbmlView.setScrollEnabled(scrollEnabled);
    }

    public void setScrollsToTop(boolean scrollsToTop) {
        mScrollsToTop = scrollsToTop;
        // Applied immediately, so it requires mSbmlView.
        applyScrollsToTop();
    }

    @Override
    public void touchesEnded(MotionEvent event) {

        // Only a single tap runs the touch action and script; super always receives the event.
        if (isSingleTapUp(event)) {
            this.performActionWhenTouched();
            this.performScriptWhenTouched();
        }

        super.touchesEnded(event);
    }

    public void unloadOwnNavibar() {
        mDetailNavibar.removeFromSuperview();
        mDetailNavibar = null;
    }

    /**
     * Requires mNavibarView; updateStatus checks this before calling.
     */
    public void updateNavibar() {

        // 공통 네비바와 각각의 내비바에 대해서 updateStatus 호출
        this.mNavibarView.updateStatus();
        this.mNavibarView.updateSubviews();
        if (mDetailNavibar != null) {
            this.mDetailNavibar.updateStatus();
            this.mDetailNavibar.updateSubviews();
        }
    }

    @Override
    public void updateStatus() {
        super.updateStatus();

        if (mNavibarView != null) {
            updateNavibar();
        }
    }

    @Override
    public boolean validateFormDataForIdentifier(String identifier) {
        // Stops at the first failing source, in the same order as the lookups, so later sources
        // are not validated.
        if (!super.validateFormDataForIdentifier(identifier))
            return false;
        if (!mSbmlView.validateFormDataForIdentifier(identifier))
            return false;
        if ((mDetailNavibar != null) && !mDetailNavibar.validateFormDataForIdentifier(identifier))
            return false;
        if ((mNavibarView != null) && !mNavibarView.validateFormDataForIdentifier(identifier))
            return false;

        return true;
    }
}

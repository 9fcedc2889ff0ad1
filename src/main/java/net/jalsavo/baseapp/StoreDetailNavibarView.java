/*
 * Navigation bar for a store detail screen that renders its contents from an SBML document held in
 * an embedded PapyrusSbmlView. setDisplayUnit picks the SBML file through a chain of resource-name
 * fallbacks and loads it with the merged environment, and loadScriptContextWithHandler picks its
 * script through a parallel chain. Lifecycle calls are handled by the superclass first and then
 * passed to the embedded view. Key, direction and back events go to the embedded view first and
 * reach the superclass only when it declines. mSbmlView is created in initSubviews, so every
 * method that touches it depends on that having run.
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
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIResponder;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class StoreDetailNavibarView extends StoreNavibarView {
  /**
   * Embedded view that renders the navibar's SBML; created in initSubviews, and in release its
   * delegate is cleared before it is released.
   */
  protected PapyrusSbmlView mSbmlView;
  /**
   * Reassigned on every setDisplayUnit call; when null, getEnvironment uses only the superclass
   * environment.
   */
  protected StoreCatalogBaseView mContainingCatalogView;

  public StoreDetailNavibarView(Context context) {
    super(context);
  }

  public StoreDetailNavibarView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public StoreDetailNavibarView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public StoreDetailNavibarView(Context context, Rect frame) {
    super(context, frame);
  }

  public void didAppear() {
    super.didAppear();

    // Activation follows the superclass appear handling, and the didActivateObjects hook runs only
    // after the embedded objects are active.
    mSbmlView.activateObjects();
    didActivateObjects();
  }

  public void didDisappear() {
    super.didDisappear();

    mSbmlView.deactivateObjects();
    // Restores the transparent background that initSubviews gave the embedded view.
    mSbmlView.setBackgroundColor(Color.TRANSPARENT);
    didDeactivateObjects();
  }

  public void didResume() {
    super.didResume();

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

  /**
   * The containing catalog's environment is the base, and this view's entries are added over it.
   * On a shared key the navibar wins: catalog {"category":"a"} plus own {"category":"b"} yields
   * "b".
   */
  public HashMap<String,String> getEnvironment() {
    if (mContainingCatalogView != null) {
      HashMap<String,String> environment = mContainingCatalogView.getEnvironment();
      environment.putAll(super.getEnvironment());
      return environment;
    }

    return super.getEnvironment();
  }

  /**
   * The superclass is asked first, and only a null result falls through to the embedded view, so
   * an identifier known to both resolves to the superclass data.
   */
  public HashMap<String,Object> getFormDataForIdentifier(String identifier) {
    HashMap<String,Object> formData = super.getFormDataForIdentifier(identifier);
    if (formData != null)
      return formData;

    return mSbmlView.getFormDataForIdentifier(identifier);
  }

  public PapyrusObjectView getObjectViewForIdentifier(String objectIdentifier) {
    PapyrusObjectView objectView = super.getObjectViewForIdentifier(objectIdentifier);
    if (objectView != null)
      return objectView;

    return mSbmlView.getObjectViewForIdentifier(objectIdentifier);
  }

  /**
   * Screenshot lookup runs in the opposite order: the embedded view is preferred, and the
   * superclass is used only when it has no candidate.
   */
  public PapyrusObjectView getObjectViewForScreenshot() {
    PapyrusObjectView objectView = mSbmlView.getObjectViewForScreenshot();
    if (objectView != null)
      return objectView;

    return super.getObjectViewForScreenshot();
  }

  /**
   * The superclass list is extended in place with the embedded view's matches and returned. Its
   * entries come first, and no duplicates are removed.
   */
  public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String groupName) {
    ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForGroup(groupName);

    objectViews.addAll(mSbmlView.getObjectViewsForGroup(groupName));

    return objectViews;
  }

  public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String ownerName) {
    ArrayList<PapyrusObjectView> objectViews = super.getObjectViewsForOwner(ownerName);

    objectViews.addAll(mSbmlView.getObjectViewsForOwner(ownerName));

    return objectViews;
  }

  /**
   * Only the embedded view's objects are reported; the superclass contributes none.
   */
  public ArrayList<PapyrusObject> getObjects() {
    return mSbmlView.getObjects();
  }

  public ArrayList<PapyrusObject> getReusableObjects() {
    return mSbmlView.getReusableObjects();
  }

  /**
   * First tries "<identifier>_detail_navibar.sbml" when the unit has its own SBML and that
   * resource exists. Next come the type-specific chains for banner, showcase and collection, then
   * the catalog default. For example, a unit "x1" of type "banner" whose own file is missing goes
   * on to getSbmlNameForDisplayUnitWithType(unit, "banner").
   */
  public String getSbmlNameForDisplayUnit(DisplayUnit displayUnit) {
    PapyrusResourceLoader resourceLoader = getResourceLoader();

    if (displayUnit.hasOwnSbml()) {
      String sbmlName = String.format("%s_detail_navibar.sbml", displayUnit.getIdentifier());
      if (resourceLoader.getResourcePathWithName(sbmlName) != null)
        return sbmlName;
    }

    // getType() must be non-null here, since equals is called on it; any type other than these
    // three falls to the catalog default.
    if (displayUnit.getType().equals("banner")) {
      return getSbmlNameForDisplayUnitWithType(displayUnit, "banner");
    } else if (displayUnit.getType().equals("showcase")) {
      return getSbmlNameForDisplayUnitWithType(displayUnit, "showcase");
    } else if (displayUnit.getType().equals("collection")) {
      return getSbmlNameForDisplayUnitWithType(displayUnit, "collection");
    }

    // Returned without checking that the resource exists.
    return "catalog_default_detail_navibar.sbml";
  }

  /**
   * The order is the category's own file, then "category_<owner>", then the unit's own file, then
   * "<type>_<owner>", and finally "<type>_default". For example, with type "showcase", no
   * category, owner "shop" and no own SBML, it tries "showcase_shop_detail_navibar.sbml". If that
   * is missing, it returns "showcase_default_detail_navibar.sbml" unchecked.
   */
  public String getSbmlNameForDisplayUnitWithType(DisplayUnit displayUnit, String typeForFolder) {
    PapyrusResourceLoader resourceLoader = getResourceLoader();

    String subcatalog = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "subcatalog");
    String category = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "category");
    // An "alternate-name" entry in the unit's environment replaces the owner in every owner-based
    // file name below.
    String owner = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "alternate-name");
    if (owner == null)
      owner = displayUnit.getOwner();

    if (category != null) {
      // The category identifier is expected to resolve within the subcatalog, because hasOwnSbml
      // is called on the result directly.
      DisplayUnit searchCategory = getCategoryForIdentifierInSubcatalog(category, subcatalog);

      if (searchCategory.hasOwnSbml()) {
        String sbmlName = String.format("%s_detail_navibar.sbml", searchCategory.getIdentifier());
        if (resourceLoader.getResourcePathWithName(sbmlName) != null)
          return sbmlName;
      }

      // Tried even when the category has no own SBML. This name is built from the owner, not the
      // category, so owner "shop" gives "category_shop_detail_navibar.sbml".
      String sbmlName = String.format("category_%s_detail_navibar.sbml", owner);
      if (resourceLoader.getResourcePathWithName(sbmlName) != null)
        return sbmlName;
    }

    // When reached through getSbmlNameForDisplayUnit, this file was already tried there, so a
    // present category makes the category files win only on direct calls.
    if (displayUnit.hasOwnSbml()) {
      String sbmlName = String.format("%s_detail_navibar.sbml", displayUnit.getIdentifier());
      if (resourceLoader.getResourcePathWithName(sbmlName) != null)
        return sbmlName;
    }

    {
      String sbmlName = String.format("%s_%s_detail_navibar.sbml", typeForFolder, owner);
      if (resourceLoader.getResourcePathWithName(sbmlName) != null)
        return sbmlName;
    }

    return String.format("%s_default_detail_navibar.sbml", typeForFolder);
  }

  /**
   * Mirrors the SBML chain with ".js" names; the unit-specific script is still gated on
   * hasOwnSbml.
   */
  public String getScriptNameForDisplayUnit(DisplayUnit displayUnit) {
    PapyrusResourceLoader resourceLoader = getResourceLoader();

    if (displayUnit.hasOwnSbml()) {
      String scriptName = String.format("%s_detail_navibar.js", displayUnit.getIdentifier());
      if (resourceLoader.getResourcePathWithName(scriptName) != null)
        return scriptName;
    }

    if (displayUnit.getType().equals("banner")) {
      return getScriptNameForDisplayUnitWithType(displayUnit, "banner");
    } else if (displayUnit.getType().equals("showcase")) {
      return getScriptNameForDisplayUnitWithType(displayUnit, "showcase");
    } else if (displayUnit.getType().equals("collection")) {
      return getScriptNameForDisplayUnitWithType(displayUnit, "collection");
    }

    return "catalog_default_detail_navibar.js";
  }

  /**
   * Same fallback order and owner rules as getSbmlNameForDisplayUnitWithType, producing ".js"
   * names.
   */
  public String getScriptNameForDisplayUnitWithType(DisplayUnit displayUnit, String typeForFolder) {
    PapyrusResourceLoader resourceLoader = getResourceLoader();

    String subcatalog = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "subcatalog");
    String category = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "category");
    String owner = NSDictionary.getStringForKey(displayUnit.getEnvironment(), "alternate-name");
    if (owner == null)
      owner = displayUnit.getOwner();

    if (category != null) {
      DisplayUnit searchCategory = getCategoryForIdentifierInSubcatalog(category, subcatalog);

      if (searchCategory.hasOwnSbml()) {
        String scriptName = String.format("%s_detail_navibar.js", searchCategory.getIdentifier());
        if (resourceLoader.getResourcePathWithName(scriptName) != null)
          return scriptName;
      }

      String scriptName = String.format("category_%s_detail_navibar.js", owner);
      if (resourceLoader.getResourcePathWithName(scriptName) != null)
        return scriptName;
    }

    if (displayUnit.hasOwnSbml()) {
      String scriptName = String.format("%s_detail_navibar.js", displayUnit.getIdentifier());
      if (resourceLoader.getResourcePathWithName(scriptName) != null)
        return scriptName;
    }

    {
      String scriptName = String.format("%s_%s_detail_navibar.js", typeForFolder, owner);
      if (resourceLoader.getResourcePathWithName(scriptName) != null)
        return scriptName;
    }

    // Returned unchecked; loadScriptContextWithHandler resolves the path and falls back to the
    // superclass when it is missing.
    return String.format("%s_default_detail_navibar.js", typeForFolder);
  }

  public PapyrusTopSection getTopSection() {
    return mSbmlView.getTopSection();
  }

  /**
   * The embedded view gets first refusal, and the superclass sees the event only when it returns
   * false; the three input handlers below follow the same pattern.
   */
  public boolean handleBackPressed(boolean backKeyPressed) {
    if (mSbmlView.handleBackPressed(backKeyPressed))
      return true;

    return super.handleBackPressed(backKeyPressed);
  }

  public boolean handleDirection(BKGeometry.BKDirection direction) {
    if (mSbmlView.handleDirection(direction))
      return true;

    return super.handleDirection(direction);
  }

  public boolean handleKeyDown(int keyCode, KeyEvent ev) {
    if (mSbmlView.handleKeyDown(keyCode, ev))
      return true;

    return super.handleKeyDown(keyCode, ev);
  }

  public boolean handleKeyUp(int keyCode, KeyEvent ev) {
    if (mSbmlView.handleKeyUp(keyCode, ev))
      return true;

    return super.handleKeyUp(keyCode, ev);
  }

  /**
   * Valid once an SBML page is loaded into the embedded view; the superclass's own validity is not
   * consulted.
   */
  public boolean hasValidContents() {
    if (mSbmlView.getPage() == null)
      return false;

    return true;
  }

  public void initAttributes() {
    super.initAttributes();

    setBackgroundColor(Color.TRANSPARENT);
    // super.initAttributes must run first, because it creates the button lists that setPopupMode
    // iterates. Popup mode hides sidebar buttons and shows close and back buttons.
    setPopupMode(true);
  }

  public void initSubviews() {
    super.initSubviews();

    // Built at the current bounds and resized with them. Setting this view as delegate lets the
    // embedded view call back into it, for example through sbmlViewCreateViewForObject, which
    // StoreNavibarView overrides.
    mSbmlView = new PapyrusSbmlView(getContext(), getBounds());
    // flexible width and height
    mSbmlView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
    mSbmlView.setBackgroundColor(Color.TRANSPARENT);
    mSbmlView.setDelegate(this);
    addView(mSbmlView);
  }

  public void keyboardWillHide() {
    mSbmlView.keyboardWillHide();
  }

  public void keyboardWillShowForHeight(float keyboardHeight) {
    mSbmlView.keyboardWillShowForHeight(keyboardHeight);
  }

  /**
   * getDisplayUnit() must be non-null here. When the chosen script resource exists, it is loaded
   * and the resulting context is cast and forwarded to handler; otherwise the superclass loads its
   * own script.
   */
  public void loadScriptContextWithHandler(RunBlock handler) {
    String scriptName = getScriptNameForDisplayUnit(getDisplayUnit());
    PapyrusResourceLoader resourceLoader = getResourceLoader();

    String scriptFilepath = resourceLoader.getResourcePathWithName(scriptName);

    if (scriptFilepath != null) {
      loadScriptContentsOfFileWithHandler(scriptFilepath, new RunBlock() {
        public void run(Object _context) {
          BKScriptContext scriptContext = (BKScriptContext) _context;
          handler.run(scriptContext);
        }
      });
      return;
    }

    super.loadScriptContextWithHandler(handler);
  }

  public void release() {
    super.release();

    // The delegate is cleared before release so the released embedded view no longer calls back
    // into this view.
    mSbmlView.setDelegate(null);
    mSbmlView.release();
  }

  public boolean reloadsWhenResize() {
    return mSbmlView.reloadsWhenResize();
  }

  public void setDisplayUnit(DisplayUnit displayUnit, StoreCatalog catalog) {
    super.setDisplayUnit(displayUnit, catalog);
    // Refreshed before loading so that getEnvironment below merges the current catalog's
    // environment.
    mContainingCatalogView = getContainingCatalogView();

    // A null unit leaves any previously loaded SBML in place.
    if (displayUnit != null) {
      String sbmlName = getSbmlNameForDisplayUnit(displayUnit);
      mSbmlView.loadContentsOfFileNamed(sbmlName, getEnvironment(), getTemplateVariables());
    }
  }

  public void setTouchResponder(UIResponder responder) {
    mSbmlView.setTouchResponder(responder);
  }

  public void touchesEnded(MotionEvent ev) {
    // A single tap runs the touch action and then the touch script, both before the superclass
    // sees the event; other touches go only to the superclass.
    if (isSingleTapUp(ev)) {
      performActionWhenTouched();
      performScriptWhenTouched();
    }

    super.touchesEnded(ev);
  }

  public void updateStatus() {
    super.updateStatus();

    mSbmlView.updateObjects();
  }

  /**
   * Both validations must pass, and the embedded view is not consulted once the superclass
   * rejects.
   */
  public boolean validateFormDataForIdentifier(String objectIdentifier) {
    if (super.validateFormDataForIdentifier(objectIdentifier) == false)
      return false;

    return mSbmlView.validateFormDataForIdentifier(objectIdentifier);
  }
}

/*
 * Base navigation bar that sorts SBML-created objects by their "type" property into title views,
 * sidebar, close and back buttons, and edit checkboxes, then keeps them in step with its state.
 * Button visibility follows mPopupMode and mBackButtonsHidden, both when a button is created and
 * when setPopupMode or setBackButtonsHidden changes a flag, so the order of these calls relative
 * to SBML loading does not matter. updateStatus writes titles and edit states, taking each from
 * the container named by the object's "owner" or "showcase" property when one resolves.
 */
package net.jalsavo.baseapp;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import java.util.ArrayList;

import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusSbmlView;

public class StoreNavibarView extends StoreBaseView {
  /**
   * Created in initAttributes and filled in sbmlViewCreateViewForObject.
   */
  protected ArrayList<PapyrusObjectView> mTitleViews;
  protected ArrayList<PapyrusButton> mSidebarButtons;
  protected ArrayList<PapyrusButton> mCloseButtons;
  protected ArrayList<PapyrusButton> mBackButtons;
  protected ArrayList<PapyrusCheckBox> mEditButtons;

  /**
   * In popup mode sidebar buttons are hidden and close buttons shown; back buttons are shown only
   * in popup mode while mBackButtonsHidden is false.
   */
  private boolean mPopupMode;
  private String mTitle;
  private boolean mBackButtonsHidden;

  public StoreNavibarView(Context context) {
    super(context);
  }

  public StoreNavibarView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public StoreNavibarView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public StoreNavibarView(Context context, Rect frame) {
    super(context, frame);
  }

  /**
   * Prefers "owner" over "showcase" and resolves it through the topmost store view. Returns null
   * when neither is set or the found view is not a ContainerObjectView.
   */
  public ContainerObjectView getOwnerViewForObjectView(PapyrusObjectView objectView) {
    String objectIdentifier = objectView.valueForProperty("owner", null);
    if (objectIdentifier == null)
      objectIdentifier = objectView.valueForProperty("showcase", null);

    if (objectIdentifier != null) {
      PapyrusObjectView view = getTopmostStoreView().getObjectViewForIdentifier(objectIdentifier);
      if (view instanceof ContainerObjectView)
        return (ContainerObjectView) view;
    }

    return null;
  }

  public String getTitle() {
    return mTitle;
  }

  public void initAttributes() {
    super.initAttributes();

    mTitleViews = new ArrayList<PapyrusObjectView>();
    mSidebarButtons = new ArrayList<PapyrusButton>();
    mCloseButtons = new ArrayList<PapyrusButton>();
    mBackButtons = new ArrayList<PapyrusButton>();
    mEditButtons = new ArrayList<PapyrusCheckBox>();

    setBackgroundColor(Color.TRANSPARENT);
  }

  public PapyrusObjectView sbmlViewCreateViewForObject(PapyrusSbmlView sbmlView, PapyrusObject sbmlObject, PapyrusObjectHelper helper) {
    PapyrusObjectView objectView = super.sbmlViewCreateViewForObject(sbmlView, sbmlObject, helper);

    if (objectView instanceof PapyrusButton) {
      PapyrusButton button = (PapyrusButton) objectView;

      // Buttons, checkboxes and labels must carry a "type" property, since equals is called on it;
      // other types are returned without being registered.
      String buttonType = button.valueForProperty("type");

      if (buttonType.equals("title")) {
        mTitleViews.add(button);
      } else if (buttonType.equals("sidebar")) {
        mSidebarButtons.add(button);
        button.setHidden(mPopupMode);
      } else if (buttonType.equals("close")) {
        mCloseButtons.add(button);
        button.setHidden(!mPopupMode);
      } else if (buttonType.equals("back")) {
        mBackButtons.add(button);
        // Worked case: popup true with back buttons not hidden gives setHidden(false); popup false
        // gives setHidden(true) whatever the flag.
        button.setHidden(!((mBackButtonsHidden == false) && mPopupMode));
      }
    } else if (objectView instanceof PapyrusCheckBox) {
      PapyrusCheckBox checkBox = (PapyrusCheckBox) objectView;

      String buttonType = checkBox.valueForProperty("type");

      if (buttonType.equals("title")) {
        mTitleViews.add(checkBox);
      } else if (buttonType.equals("edit")) {
        mEditButtons.add(checkBox);
      }
    } else if (objectView instanceof PapyrusLabel) {
      PapyrusLabel label = (PapyrusLabel) objectView;

      if (label.valueForProperty("type").equals("title")) {
        mTitleViews.add(label);
      }
    }

    return objectView;
  }

  public void setBackButtonsHidden(boolean backButtonsHidden) {
    mBackButtonsHidden = backButtonsHidden;

    // Applies the same visibility rule as creation and setPopupMode: shown only in popup mode with
    // back buttons not hidden.
    for (PapyrusButton button : mBackButtons)
      button.setHidden((mBackButtonsHidden == false) && mPopupMode ? false : true);
  }

  public void setPopupMode(boolean popupMode) {
    mPopupMode = popupMode;

    for (PapyrusButton button : mSidebarButtons)
      button.setHidden(mPopupMode);
    for (PapyrusButton button : mCloseButtons)
      button.setHidden(!mPopupMode);
    for (PapyrusButton button : mBackButtons)
      button.setHidden(!mPopupMode || mBackButtonsHidden);
  }

  /**
   * Stored, then pushed at once into title views that have no container; views with a container
   * keep the container's title.
   */
  public void setTitle(String title) {
    mTitle = title;

    updateStatus();
  }

  public void updateStatus() {
    super.updateStatus();

    // A container's navibar title takes precedence over mTitle, and a null result leaves the
    // view's current text untouched.
    for (PapyrusObjectView objectView : mTitleViews) {
      ContainerObjectView containerView = getOwnerViewForObjectView(objectView);

      String title;
      if (containerView != null)
        title = containerView.getNavibarTitle();
      else
        title = mTitle;

      if (title != null) {
        if (objectView instanceof PapyrusButton) {
          ((PapyrusButton) objectView).setLabel(title);
        } else if (objectView instanceof PapyrusCheckBox) {
          ((PapyrusCheckBox) objectView).setLabel(title);
        } else if (objectView instanceof PapyrusLabel) {
          ((PapyrusLabel) objectView).setText(title);
        }
      }
    }

    // Each edit checkbox mirrors its container's editing state; a checkbox with no resolvable
    // container keeps its current selection.
    for (PapyrusCheckBox editButton : mEditButtons) {
      ContainerObjectView ownerView = getOwnerViewForObjectView(editButton);
      if (ownerView != null)
        editButton.setSelected(ownerView.isEditing());
    }
  }
}

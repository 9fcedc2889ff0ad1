/*
 * Shows a tab bar whose items come from the delegate and whose selection behaviour comes from
 * object properties. setObject reads the title font, the two title colours and the title-hidden
 * flag into fields. didLoadObject then calls loadItems, which turns each PapyrusTabBarItem into a
 * UITabBarItem, and updateAppearance, which applies the title styling. A tap reaches
 * tabBarDidSelectItem, which maps the item back to its identifier by index, then notifies the
 * delegate, fires any configured action and script, and plays any configured sound, in that order.
 */
package net.jalsavo.papyrus;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.UIFont;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UITabBar;
import net.jalsavo.basekit.UITabBarItem;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Side;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusTabBarView extends PapyrusObjectView implements UITabBar.Delegate {
	public interface Delegate extends PapyrusObjectView.Delegate {
		void tabBarViewDidSelectItemForIdentifier(PapyrusTabBarView tabBarView, String identifier);
		ArrayList<PapyrusTabBarItem> getTabBarItemsForTabBarView(PapyrusTabBarView tabBarView);
	}

	private UITabBar mTabBar;
	private UIFont mTitleFont;
	private int mTitleColor;
	private int mSelectedTitleColor;
	private boolean mTitleHidden;
	/**
	 * Kept parallel to the tab bar's items: entry i describes the UITabBarItem at index i, and
	 * both selection paths rely on that ordering.
	 */
	private ArrayList<PapyrusTabBarItem> mItems;

	public PapyrusTabBarView(Context context, Rect frame) {
		super(context, frame);
	}

	/**
	 * Reports a zero size whatever the helper and frame are.
	 */
	public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
		return new Size(0, 0);
	}

	public void didDeactivate() {
		super.didDeactivate();

		// With the delegate detached, later taps no longer reach tabBarDidSelectItem on a
		// deactivated view.
		mTabBar.setDelegate(null);
	}

	public void didLoadObject(PapyrusObject object, PapyrusObjectHelper helper) {
		super.didLoadObject(object, helper);

		loadItems();
		updateAppearance();
	}

	/**
	 * Casts the base delegate, so it only works when the delegate was set as a
	 * PapyrusTabBarView.Delegate, which the typed setDelegate overload ensures.
	 */
	public PapyrusTabBarView.Delegate getDelegate() {
		return (Delegate)super.getDelegate();
	}

	public UIImage getTabBarImageNamed(String imageName) {
		UIImage image = null;

		if (imageName != null) {
			// A null name returns null without calling getImageNamed, so items may lack either
			// image.
			image = getImageNamed(imageName, false);
		}

		return image != null ? image : null;
	}

	public void initSubviews() {
		super.initSubviews();

		// The tab bar fills the view's bounds and resizes with it; this view becomes its delegate
		// so selections come back through tabBarDidSelectItem.
		mTabBar = new UITabBar(getContext(), getBounds());
		mTabBar.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
		mTabBar.setBackgroundColor(0);
		mTabBar.setDelegate(this);
		addView(mTabBar);
	}

	/**
	 * Rebuilds the tab bar's items from the delegate's list in the same order, so indexes match
	 * between mItems and the tab bar. When the delegate returns null, the tab bar keeps its
	 * current items but mItems becomes null.
	 */
	public void loadItems() {
		ArrayList<PapyrusTabBarItem> items = getDelegate().getTabBarItemsForTabBarView(this);
		if (items != null) {
			ArrayList<UITabBarItem> tabBarItems = new ArrayList<UITabBarItem>();
			for (PapyrusTabBarItem item : items) {
				String unselectedImageName = item.getImage();
				UIImage unselectedImage = getTabBarImageNamed(unselectedImageName);
				String selectedImageName = item.getSelectedImage();
				UIImage selectedImage = getTabBarImageNamed(selectedImageName);
				UITabBarItem tabBarItem = new UITabBarItem(item.getTitle(), unselectedImage, selectedImage);
				// mTitleHidden is read only while items are built here, so setTitleHidden must run
				// before loadItems to take effect; the very large title offset moves the title
				// well beyond the item's visible area.
				if (mTitleHidden) {
					tabBarItem.setImageInsets(new Side(DisplayUtils.DP2PX(6), 0, -DisplayUtils.DP2PX(6), 0));
					tabBarItem.setTitlePositionAdjustment(new Point(0, DisplayUtils.DP2PX(30000)));
				}
				tabBarItems.add(tabBarItem);
			}
			mTabBar.setItems(tabBarItems, false);
		}
		mItems = items;
	}

	public void performActionWhenSelectedForIdentifier(String tabBarItemIdentifier) {
		String action;
		HashMap<String, Object> params;

		// An item-specific property takes precedence over the generic one
		action = valueForProperty(String.format("action-when-selected@%s", tabBarItemIdentifier), null);
		if (action == null) {
			action = valueForProperty("action-when-selected", null);
		}
		if (action != null) {
			// Params are resolved separately from the action: an item-specific action can pair
			// with generic params, and empty item params also fall back.
			params = paramsForProperty(String.format("params-when-selected@%s", tabBarItemIdentifier));
			if (params == null || params.size() == 0) {
				params = paramsForProperty("params-when-selected");
			}
			PapyrusDataActionParams actionParams;
			actionParams = new PapyrusDataActionParams(params);
			// Fires only when some action was found; the delegate must be set, since it is called
			// without a null check.
			getDelegate().objectViewDidFireAction(this, action, actionParams);
		}
	}

	public void performScriptWhenSelectedForIdentifier(String tabBarItemIdentifier) {
		String script;
		String form;

		// An item-specific property takes precedence over the generic one
		script = valueForProperty(String.format("script-when-selected@%s", tabBarItemIdentifier), null);
		if (script == null) {
			script = valueForProperty("script-when-selected", null);
		}
		if (script != null) {
			// The form falls back on its own, so it need not come from the same level as the
			// script.
			form = valueForProperty(String.format("form-when-selected@%s", tabBarItemIdentifier), null);
			if (form == null) {
				form = valueForProperty("form-when-selected", null);
			}
			performScript(script, form, new HashMap<String, Object>());
		}
	}

	public void playSoundWheSelectedForIdentifier(String tabBarItemIdentifier) {
		String soundPropertyName;
		soundPropertyName = String.format("sound-when-selected@%s", tabBarItemIdentifier);
		// The item-specific property name is chosen only when it has a value; otherwise the
		// generic name is passed on.
		if (valueForProperty(soundPropertyName, null) == null) {
			soundPropertyName = "sound-when-selected";
		}
		playSoundForProperty(soundPropertyName);
	}

	/**
	 * Scans mItems for the identifier and selects the tab bar item at the same index; with no
	 * match nothing changes.
	 */
	public void selectItemForIdentifier(String identifier) {
		for (int i = 0; i < mItems.size(); i++) {
			PapyrusTabBarItem item = mItems.get(i);
			if (item.getIdentifier().equals(identifier)) {
				mTabBar.setSelectedItem(mTabBar.getItemAtIndex(i));
				break;
			}
		}
	}

	public void setDelegate(PapyrusTabBarView.Delegate delegate) {
		super.setDelegate(delegate);
	}

	public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
		super.setObject(object, helper);

		// Colours default to 0, which updateAppearance treats as "not set".
		setTitleFont(helper.resolveFontForProperty("title-font", "1"));
		setTitleColor(colorForProperty("title-color", 0));
		setSelectedTitleColor(colorForProperty("selected-title-color", 0));
		setTitleHidden(boolValueForProperty("title-hidden", false));
	}

	public void setSelectedTitleColor(int selectedTitleColor) {
		mSelectedTitleColor = selectedTitleColor;
	}

	public void setTitleColor(int titleColor) {
		mTitleColor = titleColor;
	}

	public void setTitleFont(UIFont titleFont) {
		mTitleFont = titleFont;
	}

	public void setTitleHidden(boolean titleHidden) {
		mTitleHidden = titleHidden;
	}

	public void tabBarDidSelectItem(UITabBar tabBar, UITabBarItem item) {
		int index;
		// The tapped item's position in the tab bar is also its position in mItems, because
		// loadItems built both lists in step.
		index = mTabBar.getItems().indexOf(item);
		PapyrusTabBarItem identifiedItem = mItems.get(index);
		if (getDelegate() != null) {
			getDelegate().tabBarViewDidSelectItemForIdentifier(this, identifiedItem.getIdentifier());
		}
		performActionWhenSelectedForIdentifier(identifiedItem.getIdentifier());
		performScriptWhenSelectedForIdentifier(identifiedItem.getIdentifier());
		playSoundWheSelectedForIdentifier(identifiedItem.getIdentifier());
	}

	/**
	 * Builds one attribute map for the normal title state and one for the selected state. Both
	 * share the font and differ only in colour. Each map is applied through a class-level
	 * UITabBarItem call, and only when it has at least one entry.
	 */
	public void updateAppearance() {
		HashMap<String, Object> attributes;

		attributes = new HashMap<String, Object>();
		if (mTitleFont != null) {
			attributes.put("font", mTitleFont);
		}
		// A colour of 0 is treated as unset, so it is never applied as a title colour.
		if (mTitleColor != 0) {
			attributes.put("foreground-color", mTitleColor);
		}
		if (attributes.size() > 0) {
			// normal state
			UITabBarItem.setTitleTextAttributes(0, attributes);
		}

		attributes = new HashMap<String, Object>();
		if (mTitleFont != null) {
			attributes.put("font", mTitleFont);
		}
		if (mSelectedTitleColor != 0) {
			attributes.put("foreground-color", mSelectedTitleColor);
		}
		if (attributes.size() > 0) {
			// selected state
			UITabBarItem.setTitleTextAttributes(4, attributes);
		}
	}
}

/*
 * Header view for the mark list, holding one title label and colored by theme. It loads from a
 * tablet or phone layout, falls back to a generic layout when that fails, and caches its measured
 * height in a static field after the first load. setTheme and setOrientation each store their
 * value and reapply the theme with the other stored value, so the title label must exist before
 * either is called.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.UILabel;

public class PapyrusMarkTableViewHeader extends BKView {
    private PapyrusBook.Orientation mOrientation;
    private String mTheme;
    private UILabel mTitleLabel;

    static private float sHeight;

    static public float getHeightThatFits() {
        // A zero height counts as not yet measured, so a layout that measures zero is reloaded on
        // every call.
        if (sHeight == 0.0f) {
            PapyrusMarkTableViewHeader headerView = loadFromXml();
            sHeight = headerView.getBounds().height;
        }
        return sHeight;
    }

    static public PapyrusMarkTableViewHeader loadFromXml() {
        View view = BaseKit.loadFromXml(BaseKit.isTablet() ? "marktableview_header_tablet" : "marktableview_header_phone");
        // When the device-specific layout yields null, the generic one is tried; if that also
        // yields null, null is returned.
        if (view == null) {
            view = BaseKit.loadFromXml("marktableview_header");
        }
        return (PapyrusMarkTableViewHeader)view;
    }

    public PapyrusMarkTableViewHeader(Context context) {
        super(context);
    }

    public PapyrusMarkTableViewHeader(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public PapyrusMarkTableViewHeader(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    public void applyTheme(String name, PapyrusBook.Orientation orientation) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        // Background takes menu color 0 and the title takes label color 1.
        setBackgroundColor(themeData.getMenuColorForTheme(0, name));
        mTitleLabel.setTextColor(themeData.getLabelColorForTheme(1, name));
    }

    public UILabel getTitleLabel() {
        return mTitleLabel;
    }

    @Override
    public void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        // Without attributes a bare label is created; with them, mTitleLabel stays null until
        // setTitleLabel runs.
        if (attrs == null) {
            mTitleLabel = new UILabel(getContext());
        }
    }

    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;
        applyTheme(mTheme, orientation);
    }

    public void setTheme(String theme) {
        mTheme = theme;
        applyTheme(theme, mOrientation);
    }

    public void setTitleLabel(UILabel titleLabel) {
        mTitleLabel = titleLabel;
    }
}

/*
 * Table cell for one table-of-contents entry whose content can be a view, an image or a string;
 * setTocData picks the form and shows it either as the background view or as label text, clearing
 * the other. Theme and orientation are stored so that setting either one reapplies the theme using
 * the stored value of the other. Colors come from the shared PapyrusThemeData, and a
 * PapyrusSbmlView background also receives the theme name.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKTableViewCell;
import net.jalsavo.basekit.UIColor;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIImageView;
import net.jalsavo.basekit.UIView;

public class PapyrusContentsTableViewCell extends BKTableViewCell {
    private boolean mPreview;
    private String mTheme;
    private PapyrusBook.Orientation mOrientation;

    public PapyrusContentsTableViewCell(Context context) {
        super(context);
    }

    public PapyrusContentsTableViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusContentsTableViewCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void setImage(UIImage image) {
        // The image view is sized to the cell's frame at the moment of the call.
        UIImageView imageView = new UIImageView(getContext(), getFrame());
        imageView.setImage(image);
        setBackgroundView(imageView);
        getTextLabel().setText("");
    }

    private void setText(String text) {
        getTextLabel().setText(text);
        setBackgroundView(null);
    }

    private void setView(View view) {
        setBackgroundView(view);
        getTextLabel().setText("");
    }

    public void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        getTextLabel().setTextColor(themeData.getLabelColorForTheme(0, theme));
        // Selected color is the theme's menu color at index 1 with alpha 75, while the label color
        // uses index 0.
        setSelectedColor(UIColor.getColorWithAlphaComponent(themeData.getMenuColorForTheme(1, theme), 75));
        if ( getBackgroundView() instanceof PapyrusSbmlView ) {
            ((PapyrusSbmlView)getBackgroundView()).setTheme(theme);
        }
    }

    @Override
    public void configureSubviews() {
        super.configureSubviews();
        getTextLabel().setFont(BKResources.getLocalizedFont("ContentsTableViewCell",
                "TextLabel", getTextLabel().getFont()));
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        // A zero color int is fully transparent, so the background view shows through the cell.
        setBackgroundColor(0);
    }

    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;
        applyTheme(mTheme, orientation);
    }

    public void setPreview(boolean preview) {
        mPreview = preview;
        // Alpha applies only to the background view present now; a view installed later by
        // setTocData starts at its own alpha, though the label keeps the preview alpha.
        if ( getBackgroundView() != null ) {
            UIView.setAlpha(getBackgroundView(), preview ? 0.5f : 1.0f);
        }
        getTextLabel().setAlpha(preview ? 0.5f : 1.0f);
    }

    public void setTheme(String theme) {
        mTheme = theme;
        applyTheme(theme, mOrientation);
    }

    public void setTocData(Object tocData) {
        // Any other type, including null, matches no branch and leaves the current content
        // unchanged.
        if ( tocData instanceof View ) {
            setView((View)tocData);
        } else if ( tocData instanceof UIImage ) {
            setImage((UIImage)tocData);
        } else if ( tocData instanceof String ) {
            setText((String)tocData);
        }
    }
}

/*
 * Extends the book title bar with like, recommend, and share buttons, which this class only stores
 * and returns. The buttons are supplied from outside, the theme is passed straight to the base
 * class, and no layout or event wiring happens here.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.basekit.UIButton;

public class PapyrusArticleViewTitleBar extends PapyrusBookViewTitleBar
{
    //------------------------------------------------------------------------------------------------
    // Attributes.
    //------------------------------------------------------------------------------------------------
    private UIButton mLikeButton;
    /**
     * These button fields stay null until their setters are called, because nothing in this class
     * creates them.
     */
    private UIButton mRecommendButton;
    private UIButton mShareButton;

    //------------------------------------------------------------------------------------------------
    // Constructors.
    //------------------------------------------------------------------------------------------------
    public PapyrusArticleViewTitleBar(Context context) {
        super(context);
    }

    public PapyrusArticleViewTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusArticleViewTitleBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    //------------------------------------------------------------------------------------------------
    // Themes.
    //------------------------------------------------------------------------------------------------
    @Override
    public void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        // Applies the base theme only; the three added buttons receive no theming here.
        super.applyTheme(theme, orientation);
    }

    //------------------------------------------------------------------------------------------------
    // Getters.
    //------------------------------------------------------------------------------------------------
    public UIButton getLikeButton() {
        return mLikeButton;
    }

    public UIButton getRecommendButton() {
        return mRecommendButton;
    }

    public UIButton getShareButton() {
        return mShareButton;
    }

    //------------------------------------------------------------------------------------------------
    // Setters.
    //------------------------------------------------------------------------------------------------
    public void setLikeButton(UIButton likeButton) {
        // Each setter just replaces the reference. A previous button is not detached from any
        // view.
        mLikeButton = likeButton;
    }

    public void setRecommendButton(UIButton recommendButton) {
        mRecommendButton = recommendButton;
    }

    public void setShareButton(UIButton shareButton) {
        mShareButton = shareButton;
    }
}

/*
 * Wires up a comic-reader settings panel once its layout is inflated. Each subview is found by its
 * string tag and stored through an inherited setter. The sliders, tab menus and buttons are then
 * linked to their handlers. A press or drag goes first to its own composite control, which reports
 * to this view as its delegate. The second half reads the controls back through the getters the
 * first half filled, so the setter calls must come first.
 */
package net.jalsavo.superapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

import net.jalsavo.basekit.BKMenuSlider;
import net.jalsavo.basekit.BKTabMenuView;
import net.jalsavo.basekit.UIButton;
import net.jalsavo.basekit.UIImageView;
import net.jalsavo.basekit.UILabel;
import net.jalsavo.basekit.UISlider;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusComicSettingsView;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;

/**
 * Adds only the wiring in onInflateView; each constructor passes its arguments straight to the
 * superclass.
 */
public class ComicSettingsView extends PapyrusComicSettingsView {

    public ComicSettingsView(Context context) {
        super(context);
    }

    public ComicSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ComicSettingsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Frame-based constructor for instances built in code rather than from a layout's
     * AttributeSet.
     */
    public ComicSettingsView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void onInflateView() {
        // The superclass setup runs before any lookup, and the tag searches below look through
        // this view's hierarchy.
        super.onInflateView();

        // Each tag used in this method must exist in the layout with the matching class, because
        // the wiring below calls methods on the found controls without checking them.
        setContentView((UIView)findViewWithTag("contentView", UIView.class));
        setTitleBar((UIView)findViewWithTag("titleBar", UIView.class));
        setTitleLabel((UILabel)findViewWithTag("titleLabel", UILabel.class));
        setCloseButton((UIButton)findViewWithTag("closeButton", UIButton.class));

        setPreviewView((PapyrusSbmlScrollView)findViewWithTag("previewView", PapyrusSbmlScrollView.class));
        setBrightnessMask((UIView)findViewWithTag("brightnessMask", UIView.class));

        setFontScaleSlider((BKMenuSlider)findViewWithTag("fontScaleSlider", BKMenuSlider.class));
        setSpacingScaleSlider((BKMenuSlider)findViewWithTag("spacingScaleSlider", BKMenuSlider.class));
        setMarginScaleSlider((BKMenuSlider)findViewWithTag("marginScaleSlider", BKMenuSlider.class));
        setThemeMenu((BKTabMenuView) findViewWithTag("themeMenu", BKTabMenuView.class));

        setBrightnessSlider((BKMenuSlider)findViewWithTag("brightnessSlider", BKMenuSlider.class));

        setTurnEffectMenu((BKTabMenuView)findViewWithTag("turnEffectMenu", BKTabMenuView.class));

        setAutoPageTurnButton((UIButton)findViewWithTag("autoPageTurnButton", UIButton.class));
        setAutoSyncOnButton((UIButton)findViewWithTag("autoSyncOnButton", UIButton.class));
        setAutoSyncOffButton((UIButton)findViewWithTag("autoSyncOffButton", UIButton.class));

        // The inner "slider", "maxButton" and "minButton" tags are searched inside the composite
        // slider, so the same names can repeat across the three composites. The UISlider reports
        // to its composite, and the composite reports to this view. Handlers are named by string,
        // so the compiler does not check "maxButtonPressed" or "minButtonPressed".
        getFontScaleSlider().setSlider((UISlider)getFontScaleSlider().findViewWithTag("slider", UISlider.class));
        getFontScaleSlider().getSlider().setDelegate(getFontScaleSlider());
        getFontScaleSlider().setMaxButton((UIButton)getFontScaleSlider().findViewWithTag("maxButton", UIButton.class));
        getFontScaleSlider().getMaxButton().addTargetWithAction(getFontScaleSlider(), "maxButtonPressed", 2);
        getFontScaleSlider().setMinButton((UIButton)getFontScaleSlider().findViewWithTag("minButton", UIButton.class));
        getFontScaleSlider().getMinButton().addTargetWithAction(getFontScaleSlider(), "minButtonPressed", 2);
        getFontScaleSlider().setDelegate(this);

        // Same three-step wiring as the font slider: inner slider to composite, min and max
        // buttons to composite, composite to this view.
        getSpacingScaleSlider().setSlider((UISlider)getSpacingScaleSlider().findViewWithTag("slider", UISlider.class));
        getSpacingScaleSlider().getSlider().setDelegate(getSpacingScaleSlider());
        getSpacingScaleSlider().setMaxButton((UIButton)getSpacingScaleSlider().findViewWithTag("maxButton", UIButton.class));
        getSpacingScaleSlider().getMaxButton().addTargetWithAction(getSpacingScaleSlider(), "maxButtonPressed", 2);
        getSpacingScaleSlider().setMinButton((UIButton)getSpacingScaleSlider().findViewWithTag("minButton", UIButton.class));
        getSpacingScaleSlider().getMinButton().addTargetWithAction(getSpacingScaleSlider(), "minButtonPressed", 2);
        getSpacingScaleSlider().setDelegate(this);

        // Same wiring again for the margin slider; each composite keeps its own inner controls.
        getMarginScaleSlider().setSlider((UISlider)getMarginScaleSlider().findViewWithTag("slider", UISlider.class));
        getMarginScaleSlider().getSlider().setDelegate(getMarginScaleSlider());
        getMarginScaleSlider().setMaxButton((UIButton)getMarginScaleSlider().findViewWithTag("maxButton", UIButton.class));
        getMarginScaleSlider().getMaxButton().addTargetWithAction(getMarginScaleSlider(), "maxButtonPressed", 2);
        getMarginScaleSlider().setMinButton((UIButton)getMarginScaleSlider().findViewWithTag("minButton", UIButton.class));
        getMarginScaleSlider().getMinButton().addTargetWithAction(getMarginScaleSlider(), "minButtonPressed", 2);
        getMarginScaleSlider().setDelegate(this);

        // The add order sets each button's position in the list given to setButtons: white 0,
        // sepia 1, gray 2, paper 3, black 4. Each get(i) reads the button that was just added, so
        // moving an add changes which button a later get call registers.
        ArrayList<UIButton> themeButtons = new ArrayList<UIButton>();
        {
            themeButtons.add((UIButton) getThemeMenu().findViewWithTag("whiteButton", UIButton.class));
            themeButtons.get(0).addTargetWithAction(getThemeMenu(), "menuButtonPressed", 2);

            themeButtons.add((UIButton) getThemeMenu().findViewWithTag("sepiaButton", UIButton.class));
            themeButtons.get(1).addTargetWithAction(getThemeMenu(), "menuButtonPressed", 2);

            themeButtons.add((UIButton) getThemeMenu().findViewWithTag("grayButton", UIButton.class));
            themeButtons.get(2).addTargetWithAction(getThemeMenu(), "menuButtonPressed", 2);

            themeButtons.add((UIButton) getThemeMenu().findViewWithTag("paperButton", UIButton.class));
            themeButtons.get(3).addTargetWithAction(getThemeMenu(), "menuButtonPressed", 2);

            themeButtons.add((UIButton) getThemeMenu().findViewWithTag("blackButton", UIButton.class));
            themeButtons.get(4).addTargetWithAction(getThemeMenu(), "menuButtonPressed", 2);
        }
        // The list is handed over only after all five buttons have their press target set on the
        // theme menu.
        getThemeMenu().setButtons(themeButtons);
        getThemeMenu().setDelegate(this);

        // The brightness slider has icons instead of min and max buttons, so no press handlers are
        // registered for it.
        getBrightnessSlider().setSlider((UISlider)getBrightnessSlider().findViewWithTag("slider", UISlider.class));
        getBrightnessSlider().getSlider().setDelegate(getBrightnessSlider());
        getBrightnessSlider().setMaxIcon((UIImageView)getBrightnessSlider().findViewWithTag("maxIcon", UIImageView.class));
        getBrightnessSlider().setMinIcon((UIImageView)getBrightnessSlider().findViewWithTag("minIcon", UIImageView.class));
        getBrightnessSlider().setDelegate(this);

        // Same pattern as the theme menu, in the order curl 0, slide 1, dissolve 2, none 3, scroll
        // 4.
        ArrayList<UIButton> turnEffectButtons = new ArrayList<UIButton>();
        {
            turnEffectButtons.add((UIButton) getTurnEffectMenu().findViewWithTag("curlButton", UIButton.class));
            turnEffectButtons.get(0).addTargetWithAction(getTurnEffectMenu(), "menuButtonPressed", 2);

            turnEffectButtons.add((UIButton) getTurnEffectMenu().findViewWithTag("slideButton", UIButton.class));
            turnEffectButtons.get(1).addTargetWithAction(getTurnEffectMenu(), "menuButtonPressed", 2);

            turnEffectButtons.add((UIButton) getTurnEffectMenu().findViewWithTag("dissolveButton", UIButton.class));
            turnEffectButtons.get(2).addTargetWithAction(getTurnEffectMenu(), "menuButtonPressed", 2);

            turnEffectButtons.add((UIButton) getTurnEffectMenu().findViewWithTag("noneButton", UIButton.class));
            turnEffectButtons.get(3).addTargetWithAction(getTurnEffectMenu(), "menuButtonPressed", 2);

            turnEffectButtons.add((UIButton) getTurnEffectMenu().findViewWithTag("scrollButton", UIButton.class));
            turnEffectButtons.get(4).addTargetWithAction(getTurnEffectMenu(), "menuButtonPressed", 2);
        }
        getTurnEffectMenu().setButtons(turnEffectButtons);
        getTurnEffectMenu().setDelegate(this);

        // These buttons target this view directly, not a composite control. Their handler names
        // are strings that must match methods reachable on this view.
        getAutoPageTurnButton().addTargetWithAction(this, "autoPageTurnButtonPressed", 2);

        getAutoSyncOnButton().addTargetWithAction(this, "autoSyncOnButtonPressed", 2);
        getAutoSyncOffButton().addTargetWithAction(this, "autoSyncOffButtonPressed", 2);

        // The close button is wired last, again by handler name, with the same event argument used
        // for every registration here.
        getCloseButton().addTargetWithAction(this, "closeButtonPressed", 2);
    }
}

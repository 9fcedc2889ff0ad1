/*
 * Shows a reading-settings panel for a book, with a live preview document. The panel covers font
 * scale, spacing, margins, theme, brightness, page-turn effect, auto page turn and auto sync. A
 * Delegate supplies the current values when reloadData runs and receives the user's changes
 * through its DidChange callbacks. The three scale sliders run over table indices: the drag
 * handler and the min/max step handlers map each index back to a value from the static tables and
 * reload the preview when the index moves. setTheme and setOrientation store their value, then
 * restyle through applyTheme and re-lay out through layoutWithOrientation, which ends by reloading
 * the preview. The view also serves as the preview's Sbml delegate, returning a shared resource
 * loader and the root view controller, and empty answers for the rest.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKGeometry;
import net.jalsavo.basekit.BKMenuSlider;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.BKTabMenuView;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.BKWebProcessPool;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.UIButton;
import net.jalsavo.basekit.UIColor;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIImageView;
import net.jalsavo.basekit.UILabel;
import net.jalsavo.basekit.UIScrollView;
import net.jalsavo.basekit.UISlider;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.UIViewController;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

/**
 * Fills three delegate roles: the tab menus report selections, the menu sliders report drags and
 * min/max presses, and the preview Sbml view asks for its environment. Each callback finds its
 * control by comparing the sender by reference with the getters.
 */
public class PapyrusBookSettingsView extends BKView implements BKTabMenuView.Delegate, BKMenuSlider.Delegate, PapyrusSbmlView.Delegate {

    /**
     * reloadData reads the getters to seed the controls. The DidChange callbacks carry the new
     * value after user input. A scale shows on its slider only if it equals a table entry within
     * 1e-6. A theme or turn-effect string selects a menu tab only if it equals an entry of sThemes
     * or sTurnEffects exactly.
     */
    public interface Delegate {
        float getFontScaleForBookSettingsView(PapyrusBookSettingsView bookSettingsView);
        float getSpacingScaleForBookSettingsView(PapyrusBookSettingsView bookSettingsView);
        float getMarginScaleForBookSettingsView(PapyrusBookSettingsView bookSettingsView);
        String getThemeForBookSettingsView(PapyrusBookSettingsView bookSettingsView);
        float getBrightnessForBookSettingsView(PapyrusBookSettingsView bookSettingsView);
        String getTurnEffectForBookSettingsView(PapyrusBookSettingsView bookSettingsView);
        boolean isAutoPageTurnForBookSettingsView(PapyrusBookSettingsView bookSettingsView);
        boolean isAutoSyncForBookSettingsView(PapyrusBookSettingsView bookSettingsView);
        /**
         * Passed to the preview together with the font scale in reloadData; the slider controls
         * never change it.
         */
        float getFontSizeForBookSettingsView(PapyrusBookSettingsView bookSettingsView);
        void bookSettingsViewDidChangeFontScale(PapyrusBookSettingsView bookSettingsView, float fontScale);
        void bookSettingsViewDidChangeSpacingScale(PapyrusBookSettingsView bookSettingsView, float spacingScale);
        void bookSettingsViewDidChangeMarginScale(PapyrusBookSettingsView bookSettingsView, float marginScale);
        void bookSettingsViewDidChangeTheme(PapyrusBookSettingsView bookSettingsView, String theme);
        void bookSettingsViewDidChangeBrightness(PapyrusBookSettingsView bookSettingsView, float brightness);
        void bookSettingsViewDidChangeTurnEffect(PapyrusBookSettingsView bookSettingsView, String turnEffect);
        /**
         * When auto page turn changes, autoPageTurnButtonPressed sends this first and then
         * bookSettingsViewDidChangeAutoSync, both with the same boolean.
         */
        void bookSettingsViewDidChangeAutoPageTurn(PapyrusBookSettingsView bookSettingsView, boolean autoPageTurn);
        void bookSettingsViewDidChangeAutoSync(PapyrusBookSettingsView bookSettingsView, boolean autoSync);
        /**
         * Sent both by the close button and by a touch that ends outside the content view.
         */
        void bookSettingsViewDidRequestToClose(PapyrusBookSettingsView bookSettingsView);
    }

    /**
     * Must be set before reloadData or any button or menu handler runs. Only
     * menuSliderDidChangeValue checks it for null.
     */
    private Delegate                    mDelegate;
    private UIView                      mContentView;
    private UIView                      mTitleBar;
    private UILabel                     mTitleLabel;
    private UIButton                    mCloseButton;
    /**
     * Renders the bundled preview document. reloadData pushes the font size and scale straight
     * into it, and reloadPreview passes spacing and margin in as query parameters.
     */
    private PapyrusSbmlScrollView       mPreviewView;
    /**
     * Its alpha is half of one minus the brightness, so it is fully transparent at full
     * brightness.
     */
    private UIView                      mBrightnessMask;
    private BKMenuSlider                mFontScaleSlider;
    private BKMenuSlider                mSpacingScaleSlider;
    private BKMenuSlider                mMarginScaleSlider;
    private BKTabMenuView               mThemeMenu;
    private BKMenuSlider                mBrightnessSlider;
    private BKTabMenuView               mTurnEffectMenu;
    private UIButton                    mAutoPageTurnButton;
    private UIButton                    mAutoSyncOnButton;
    private UIButton                    mAutoSyncOffButton;
    /**
     * Stays null until setOrientation runs. Null never equals LANDSCAPE, so that case takes the
     * portrait branch in layout and in image lookup.
     */
    private PapyrusBook.Orientation     mOrientation;
    /**
     * Holds the last theme given to setTheme, so that setOrientation restyles with the same theme.
     */
    private String                      mTheme;
    /**
     * Both values go into the preview query. reloadData stores the delegate's value even when no
     * table entry matches.
     */
    private float                       mSpacingScale;
    private float                       mMarginScale;
    /**
     * Hold the current position in each scale table. A slider event reloads the preview only when
     * its snapped index differs from the stored one. The min/max buttons step from these indices,
     * not from the slider's value.
     */
    private int                         mFontScaleIndex;
    private int                         mSpacingScaleIndex;
    private int                         mMarginScaleIndex;

    /**
     * Holds 15 entries, so slider indices run 0 to 14, and index 7 is 1.0. The steps are uneven:
     * 0.025 between 0.9 and 1.0, but 0.5 between 2.0 and 2.5.
     */
    private static final float[] sFontScales        = { 0.75f, 0.80f, 0.85f, 0.90f, 0.925f, 0.95f, 0.975f, 1.0f, 1.05f, 1.1f, 1.2f, 1.4f, 1.6f, 2.0f, 2.5f };
    /**
     * The spacing and margin tables hold the same 15 values, 0.3 to 1.7 in steps of 0.1, with 1.0
     * at index 7.
     */
    private static final float[] sSpacingScales     = { 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1.0f, 1.1f, 1.2f, 1.3f, 1.4f, 1.5f, 1.6f, 1.7f };
    private static final float[] sMarginScales      = { 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1.0f, 1.1f, 1.2f, 1.3f, 1.4f, 1.5f, 1.6f, 1.7f };
    /**
     * The order must match the five theme-menu buttons that applyTheme styles by position, and the
     * index used in tabMenuViewDidSelectMenuAtIndex. applyTheme also passes these literal names to
     * getBackgroundColorForTheme.
     */
    private static final String[] sThemes           = { "White", "Sepia", "Gray", "Paper", "Night" };
    /**
     * The order must match the turn-effect icons that applyTheme assigns to buttons 0 through 4.
     */
    private static final String[] sTurnEffects      = { "Curl", "Slide", "Dissolve", "None", "Scroll" };

    public PapyrusBookSettingsView(Context context) {
        super(context);
    }
    public PapyrusBookSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public PapyrusBookSettingsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public PapyrusBookSettingsView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        // Only an instance built without XML attributes creates its subviews here. With attributes
        // nothing is built, and each getter returns whatever its setter was given.
        if (attrs == null) {
            setContentView(new UIView(getContext()));
            setTitleBar(new UIView(getContext()));
            setTitleLabel(new UILabel(getContext()));
            setCloseButton(new UIButton(getContext()));
            setPreviewView(new PapyrusSbmlScrollView(getContext()));
            setBrightnessMask(new UIView(getContext()));
            setFontScaleSlider(new BKMenuSlider(getContext()));
            setSpacingScaleSlider(new BKMenuSlider(getContext()));
            setMarginScaleSlider(new BKMenuSlider(getContext()));
            setThemeMenu(new BKTabMenuView(getContext()));
            setBrightnessSlider(new BKMenuSlider(getContext()));
            setTurnEffectMenu(new BKTabMenuView(getContext()));
            setAutoPageTurnButton(new UIButton(getContext()));
            setAutoSyncOnButton(new UIButton(getContext()));
            setAutoSyncOffButton(new UIButton(getContext()));
            // Each scale slider gets a UISlider plus min and max buttons.
            getFontScaleSlider().setSlider(new UISlider(getContext()));
            getFontScaleSlider().setMaxButton(new UIButton(getContext()));
            getFontScaleSlider().setMinButton(new UIButton(getContext()));
            getSpacingScaleSlider().setSlider(new UISlider(getContext()));
            getSpacingScaleSlider().setMaxButton(new UIButton(getContext()));
            getSpacingScaleSlider().setMinButton(new UIButton(getContext()));
            getMarginScaleSlider().setSlider(new UISlider(getContext()));
            getMarginScaleSlider().setMaxButton(new UIButton(getContext()));
            getMarginScaleSlider().setMinButton(new UIButton(getContext()));
            // Creates five buttons, one for each entry in sThemes. applyTheme reads buttons 0
            // through 4 by position.
            getThemeMenu().setButtons(NSArray.getArrayWithObjects(new UIButton(getContext()), new UIButton(getContext()), new UIButton(getContext()),
                    new UIButton(getContext()), new UIButton(getContext())));
            // The brightness slider gets image views rather than buttons at its ends; applyTheme
            // sets their images through getMinIcon and getMaxIcon.
            getBrightnessSlider().setSlider(new UISlider(getContext()));
            getBrightnessSlider().setMaxIcon(new UIImageView(getContext()));
            getBrightnessSlider().setMinIcon(new UIImageView(getContext()));
            // Creates five buttons in the same order as sTurnEffects.
            getTurnEffectMenu().setButtons(NSArray.getArrayWithObjects(new UIButton(getContext()), new UIButton(getContext()), new UIButton(getContext()),
                    new UIButton(getContext()), new UIButton(getContext())));
        }
    }

    @Override
    public void configureSubviews() {
        super.configureSubviews();
        // Looks up a localized font for the title and falls back to the label's current font.
        getTitleLabel().setFont(BKResources.getLocalizedFont("BookSettingsView", "TitleLabel", getTitleLabel().getFont()));
        getTitleLabel().setText(BKResources.getLocalizedString(R.string.label_settings, "설정"));

        // The scale sliders span table indices, not scales: 0 to 14 here, so slider value 7 means
        // a font scale of 1.0.
        getFontScaleSlider().setMinimumValue(0.0f);
        getFontScaleSlider().setMaximumValue(sFontScales.length - 1);
        // Both end buttons get the same localized single-character title at state 0, with a
        // built-in fallback string.
        getFontScaleSlider().getMinButton().setTitleForState(BKResources.getLocalizedString(R.string.label_title_char, "가"), 0);
        getFontScaleSlider().getMaxButton().setTitleForState(BKResources.getLocalizedString(R.string.label_title_char, "가"), 0);

        getSpacingScaleSlider().setMinimumValue(0.0f);
        getSpacingScaleSlider().setMaximumValue(sSpacingScales.length - 1);

        getMarginScaleSlider().setMinimumValue(0.0f);
        getMarginScaleSlider().setMaximumValue(sMarginScales.length - 1);

        // Brightness is the only slider with a raw 0 to 1 range. Its value goes to the mask and to
        // the delegate unchanged.
        getBrightnessSlider().setMinimumValue(0.0f);
        getBrightnessSlider().setMaximumValue(1.0f);

        // Makes this view answer the preview's environment queries through the Sbml callbacks
        // further down.
        getPreviewView().setDelegate(this);
    }

    /**
     * Reads every current value from the delegate, places each control, and rebuilds the preview
     * once at the end. It calls getFontScaleForBookSettingsView twice: once to find the slider
     * index and once for the preview.
     */
    public void reloadData() {
        float fontScale = getDelegate().getFontScaleForBookSettingsView(this);
        // The lookup matches within a 1e-6 tolerance. A delegate value of 1.05f selects index 8. A
        // value not in the table, such as 1.3f, leaves both the slider and mFontScaleIndex where
        // they were.
        for (int i = 0; i < sFontScales.length; i++) {
            if (Math.abs(sFontScales[i] - fontScale) < 1.0e-6) {
                getFontScaleSlider().setValue(i);
                mFontScaleIndex = i;
                break;
            }
        }

        float spacingScale = getDelegate().getSpacingScaleForBookSettingsView(this);
        for (int i = 0; i < sSpacingScales.length; i++) {
            if (Math.abs(sSpacingScales[i] - spacingScale) < 1.0e-6) {
                getSpacingScaleSlider().setValue(i);
                mSpacingScaleIndex = i;
                break;
            }
        }
        // Stored even when no entry matched. The preview then renders the delegate's spacing while
        // the slider still shows its earlier step.
        mSpacingScale = spacingScale;

        float marginScale = getDelegate().getMarginScaleForBookSettingsView(this);
        for (int i = 0; i < sMarginScales.length; i++) {
            if (Math.abs(sMarginScales[i] - marginScale) < 1.0e-6) {
                getMarginScaleSlider().setValue(i);
                mMarginScaleIndex = i;
                break;
            }
        }
        // Same rule as spacing: the raw delegate value reaches the preview query whether or not
        // the slider found a step.
        mMarginScale = marginScale;

        // Moves only the menu selection. Neither mTheme nor the panel colours change here, since
        // those follow setTheme.
        String theme = getDelegate().getThemeForBookSettingsView(this);
        for (int i = 0; i < sThemes.length; i++) {
            // The comparison is an exact, case-sensitive string match. A name outside sThemes
            // leaves the current tab selected.
            if (sThemes[i].equals(theme)) {
                getThemeMenu().selectMenuAtIndex(i);
                break;
            }
        }

        float brightness = getDelegate().getBrightnessForBookSettingsView(this);
        getBrightnessSlider().setValue(brightness);
        // Computes the alpha from the slider's value after setting it. Brightness 1.0 gives alpha
        // 0, 0.4 gives 0.3, and 0 gives 0.5.
        getBrightnessMask().setAlpha((1.0f - getBrightnessSlider().getValue()) * 0.5f);

        String turnEffect = getDelegate().getTurnEffectForBookSettingsView(this);
        for (int i = 0; i < sTurnEffects.length; i++) {
            if (sTurnEffects[i].equals(turnEffect)) {
                getTurnEffectMenu().selectMenuAtIndex(i);
                break;
            }
        }

        // With auto page turn on, both sync buttons are hidden. The sync on-button is selected
        // exactly when auto sync is false, and the off-button when it is true.
        // autoPageTurnButtonPressed and the two sync handlers keep the same pairing.
        getAutoPageTurnButton().setSelected(getDelegate().isAutoPageTurnForBookSettingsView(this));
        getAutoSyncOnButton().setHidden(getDelegate().isAutoPageTurnForBookSettingsView(this));
        getAutoSyncOnButton().setSelected(!getDelegate().isAutoSyncForBookSettingsView(this));
        getAutoSyncOffButton().setHidden(getDelegate().isAutoPageTurnForBookSettingsView(this));
        getAutoSyncOffButton().setSelected(getDelegate().isAutoSyncForBookSettingsView(this));

        // Font values go straight into the preview view, while spacing and margin reach it only
        // through reloadPreview's parameters.
        getPreviewView().setFontSize(getDelegate().getFontSizeForBookSettingsView(this));
        getPreviewView().setFontScale(getDelegate().getFontScaleForBookSettingsView(this));
        reloadPreview();
    }

    /**
     * Reloads the bundled preview document on every call, with the current mSpacingScale and
     * mMarginScale as string query parameters. For example, 0.9f becomes "0.9" through
     * Float.toString. The map is an anonymous HashMap subclass whose initializer reads both fields
     * at the moment of the call.
     */
    private void reloadPreview() {
        HashMap<String,String> queryParameters = new HashMap<String, String>() {{
            put("spacing-scale", Float.toString(mSpacingScale));
            put("margin-scale", Float.toString(mMarginScale));
        }};

        getPreviewView().loadContentsOfFileNamed("Papyrus/bookview_preview.sbml", null, queryParameters);
    }

    /**
     * setTheme and setOrientation each re-apply both stored values, so the result after both calls
     * does not depend on their order.
     */
    public void setTheme(String theme) {
        mTheme = theme;

        applyTheme(mTheme, mOrientation);
        layoutWithOrientation(mOrientation);
    }

    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;

        applyTheme(mTheme, mOrientation);
        layoutWithOrientation(mOrientation);
    }

    /**
     * Restyles every control for a theme name. The landscape flag only picks the landscape
     * variants of the selection mask and the turn-effect icons. The preview gets the theme and a
     * matching background, but its document is not reloaded here.
     */
    public void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        boolean landscape = (orientation == PapyrusBook.Orientation.LANDSCAPE);

        // The title label and title bar use the index-1 colours for the theme; the content area
        // uses the index-0 menu colour.
        getTitleLabel().setTextColor(themeData.getLabelColorForTheme(1, theme));
        getTitleBar().setBackgroundColor(themeData.getMenuColorForTheme(1, theme));
        getContentView().setBackgroundColor(themeData.getMenuColorForTheme(0, theme));
        getPreviewView().setTheme(theme);

        // Resolves the name to a page-view theme first, then takes that theme's background
        // drawable for the preview.
        Drawable backgroundColor = PapyrusPageView.getBackgroundColorForTheme(PapyrusPageView.getThemeForName(theme));
        getPreviewView().setBackground(backgroundColor);

        // Each of the four sliders gets this thumb image at state indices 0 and 1, repeated block
        // by block below.
        UIImage menuSliderThumbImage = getThumbImageForTheme(theme);
        getFontScaleSlider().setThumbImage(menuSliderThumbImage, 0);
        getFontScaleSlider().setThumbImage(menuSliderThumbImage, 1);

        // Track images are solid 1dp by 1dp images at alpha 179 of 255, about 70%. The scale
        // sliders use the same gray for both the minimum and maximum track.
        UIImage menuSliderMinTrackImage = UIImage.getImageWithColor(Color.argb(179, 115, 115, 115), new Size(DisplayUtils.DP2PX(1.0f), DisplayUtils.DP2PX(1.0f)));
        getFontScaleSlider().setMinimumTrackImage(menuSliderMinTrackImage, 0);
        getFontScaleSlider().setMinimumTrackImage(menuSliderMinTrackImage, 1);

        UIImage menuSliderMaxTrackImage = UIImage.getImageWithColor(Color.argb(179, 115, 115, 115), new Size(DisplayUtils.DP2PX(1.0f), DisplayUtils.DP2PX(1.0f)));
        getFontScaleSlider().setMaximumTrackImage(menuSliderMaxTrackImage, 0);
        getFontScaleSlider().setMaximumTrackImage(menuSliderMaxTrackImage, 1);

        UIImage characterSpacingThumbImage = getThumbImageForTheme(theme);
        getSpacingScaleSlider().setThumbImage(characterSpacingThumbImage, 0);
        getSpacingScaleSlider().setThumbImage(characterSpacingThumbImage, 1);

        UIImage characterSpacingMinTrackImage = UIImage.getImageWithColor(Color.argb(179, 115, 115, 115), new Size(DisplayUtils.DP2PX(1.0f), DisplayUtils.DP2PX(1.0f)));
        getSpacingScaleSlider().setMinimumTrackImage(characterSpacingMinTrackImage, 0);
        getSpacingScaleSlider().setMinimumTrackImage(characterSpacingMinTrackImage, 1);

        UIImage characterSpacingMaxTrackImage = UIImage.getImageWithColor(Color.argb(179, 115, 115, 115), new Size(DisplayUtils.DP2PX(1.0f), DisplayUtils.DP2PX(1.0f)));
        getSpacingScaleSlider().setMaximumTrackImage(characterSpacingMaxTrackImage, 0);
        getSpacingScaleSlider().setMaximumTrackImage(characterSpacingMaxTrackImage, 1);

        // Spacing and margin end buttons get icon images, while the font slider's buttons keep the
        // text titles set in configureSubviews.
        UIImage characterSpacingMinImage = themeData.getImageNamed("bookview_settings_spacing_icon_min.png", theme, "BookView");
        getSpacingScaleSlider().getMinButton().setImageForState(characterSpacingMinImage, 0);

        UIImage characterSpacingMaxImage = themeData.getImageNamed("bookview_settings_spacing_icon_max.png", theme, "BookView");
        getSpacingScaleSlider().getMaxButton().setImageForState(characterSpacingMaxImage, 0);

        UIImage lineSpacingThumbImage = getThumbImageForTheme(theme);
        getMarginScaleSlider().setThumbImage(lineSpacingThumbImage, 0);
        getMarginScaleSlider().setThumbImage(lineSpacingThumbImage, 1);

        UIImage lineSpacingMinTrackImage = UIImage.getImageWithColor(Color.argb(179, 115, 115, 115), new Size(DisplayUtils.DP2PX(1.0f), DisplayUtils.DP2PX(1.0f)));
        getMarginScaleSlider().setMinimumTrackImage(lineSpacingMinTrackImage, 0);
        getMarginScaleSlider().setMinimumTrackImage(lineSpacingMinTrackImage, 1);

        UIImage lineSpacingMaxTrackImage = UIImage.getImageWithColor(Color.argb(179, 115, 115, 115), new Size(DisplayUtils.DP2PX(1.0f), DisplayUtils.DP2PX(1.0f)));
        getMarginScaleSlider().setMaximumTrackImage(lineSpacingMaxTrackImage, 0);
        getMarginScaleSlider().setMaximumTrackImage(lineSpacingMaxTrackImage, 1);

        UIImage lineSpacingMinImage = themeData.getImageNamed("bookview_settings_margin_icon_min.png", theme, "BookView");
        getMarginScaleSlider().getMinButton().setImageForState(lineSpacingMinImage, 0);

        UIImage lineSpacingMaxImage = themeData.getImageNamed("bookview_settings_margin_icon_max.png", theme, "BookView");
        getMarginScaleSlider().getMaxButton().setImageForState(lineSpacingMaxImage, 0);

        // Each swatch takes its colour from its own literal theme name, not from the active theme,
        // so the five swatches look the same under every theme. Only the selection mask follows
        // the active theme.
        UIButton colorMenuButtonWhite = getThemeMenu().getButtons().get(0);
        colorMenuButtonWhite.setBackgroundColor(themeData.getBackgroundColorForTheme("White"));

        UIImage colorMenuMaskWhite = themeData.getImageNamed("bookview_settings_selected_mask.png", theme, "BookView", landscape);
        // The null check keeps getStretchedImage off a missing image; a missing mask reaches the
        // button as null.
        colorMenuMaskWhite = (colorMenuMaskWhite != null) ? colorMenuMaskWhite.getStretchedImage() : colorMenuMaskWhite;
        colorMenuButtonWhite.setBackgroundImageForState(colorMenuMaskWhite, 4);

        UIButton colorMenuButtonSepia = getThemeMenu().getButtons().get(1);
        colorMenuButtonSepia.setBackgroundColor(themeData.getBackgroundColorForTheme("Sepia"));

        UIImage colorMenuMaskSepia = themeData.getImageNamed("bookview_settings_selected_mask.png", theme, "BookView", landscape);
        colorMenuMaskSepia = (colorMenuMaskSepia != null) ? colorMenuMaskSepia.getStretchedImage() : colorMenuMaskSepia;
        colorMenuButtonSepia.setBackgroundImageForState(colorMenuMaskSepia, 4);

        UIButton colorMenuButtonGray = getThemeMenu().getButtons().get(2);
        colorMenuButtonGray.setBackgroundColor(themeData.getBackgroundColorForTheme("Gray"));

        UIImage colorMenuMaskGray = themeData.getImageNamed("bookview_settings_selected_mask.png", theme, "BookView", landscape);
        colorMenuMaskGray = (colorMenuMaskGray != null) ? colorMenuMaskGray.getStretchedImage() : colorMenuMaskGray;
        colorMenuButtonGray.setBackgroundImageForState(colorMenuMaskGray, 4);

        UIButton colorMenuButtonPaper = getThemeMenu().getButtons().get(3);
        // The Paper swatch is filled with a pattern built from an image instead of a flat colour.
        // The image is null-checked before stretching, as the masks are.
        UIImage colorMenuPaperTheme = themeData.getImageNamed("bookview_settings_theme_bg_paper.png", theme, "BookView");
        colorMenuPaperTheme = (colorMenuPaperTheme != null) ? colorMenuPaperTheme.getStretchedImage() : colorMenuPaperTheme;
        colorMenuButtonPaper.setBackground(UIColor.getColorWithPatternImage(colorMenuPaperTheme));

        UIImage colorMenuMaskPaper = themeData.getImageNamed("bookview_settings_selected_mask.png", theme, "BookView", landscape);
        colorMenuMaskPaper = (colorMenuMaskPaper != null) ? colorMenuMaskPaper.getStretchedImage() : colorMenuMaskPaper;
        colorMenuButtonPaper.setBackgroundImageForState(colorMenuMaskPaper, 4);

        UIButton colorMenuButtonDark = getThemeMenu().getButtons().get(4);
        colorMenuButtonDark.setBackgroundColor(themeData.getBackgroundColorForTheme("Night"));

        UIImage colorMenuMaskDark = themeData.getImageNamed("bookview_settings_selected_mask.png", theme, "BookView", landscape);
        colorMenuMaskDark = (colorMenuMaskDark != null) ? colorMenuMaskDark.getStretchedImage() : colorMenuMaskDark;
        colorMenuButtonDark.setBackgroundImageForState(colorMenuMaskDark, 4);

        UIImage brightnessSliderThumbImage = getThumbImageForTheme(theme);
        getBrightnessSlider().setThumbImage(brightnessSliderThumbImage, 0);
        getBrightnessSlider().setThumbImage(brightnessSliderThumbImage, 1);

        // This is the one opaque white track, used on the brightness minimum side. Every other
        // track uses the translucent gray.
        UIImage brightnessSliderMinTrackImage = UIImage.getImageWithColor(Color.argb(255, 255, 255, 255), new Size(DisplayUtils.DP2PX(1.0f), DisplayUtils.DP2PX(1.0f)));
        getBrightnessSlider().setMinimumTrackImage(brightnessSliderMinTrackImage, 0);
        getBrightnessSlider().setMinimumTrackImage(brightnessSliderMinTrackImage, 1);

        UIImage brightnessSliderMaxTrackImage = UIImage.getImageWithColor(Color.argb(179, 115, 115, 115), new Size(DisplayUtils.DP2PX(1.0f), DisplayUtils.DP2PX(1.0f)));
        getBrightnessSlider().setMaximumTrackImage(brightnessSliderMaxTrackImage, 0);
        getBrightnessSlider().setMaximumTrackImage(brightnessSliderMaxTrackImage, 1);

        // These go into the image views created for the brightness slider's ends, not into
        // buttons.
        UIImage brightnessSliderMinImage = themeData.getImageNamed("bookview_settings_brightness_icon_min.png", theme, "BookView");
        getBrightnessSlider().getMinIcon().setImage(brightnessSliderMinImage);

        UIImage brightnessSliderMaxImage = themeData.getImageNamed("bookview_settings_brightness_icon_max.png", theme, "BookView");
        getBrightnessSlider().getMaxIcon().setImage(brightnessSliderMaxImage);

        // The icons are assigned by position in sTurnEffects order: Curl, Slide, Dissolve, None,
        // Scroll.
        UIButton turnEffectMenuButtonCurl = getTurnEffectMenu().getButtons().get(0);
        UIImage turnEffectMenuIconCurl = themeData.getImageNamed("bookview_settings_turneffect_icon_curl.png", theme, "BookView", landscape);
        turnEffectMenuButtonCurl.setImageForState(turnEffectMenuIconCurl, 0);

        UIImage turnEffectMenuMaskCurl = themeData.getImageNamed("bookview_settings_selected_mask.png", theme, "BookView", landscape);
        turnEffectMenuMaskCurl = (turnEffectMenuMaskCurl != null) ? turnEffectMenuMaskCurl.getStretchedImage() : turnEffectMenuMaskCurl;
        turnEffectMenuButtonCurl.setBackgroundImageForState(turnEffectMenuMaskCurl, 4);

        UIButton turnEffectMenuButtonSlide = getTurnEffectMenu().getButtons().get(1);
        UIImage turnEffectMenuIconSlide = themeData.getImageNamed("bookview_settings_turneffect_icon_slide.png", theme, "BookView", landscape);
        turnEffectMenuButtonSlide.setImageForState(turnEffectMenuIconSlide, 0);

        UIImage turnEffectMenuMaskSlide = themeData.getImageNamed("bookview_settings_selected_mask.png", theme, "BookView", landscape);
        turnEffectMenuMaskSlide = (turnEffectMenuMaskSlide != null) ? turnEffectMenuMaskSlide.getStretchedImage() : turnEffectMenuMaskSlide;
        turnEffectMenuButtonSlide.setBackgroundImageForState(turnEffectMenuMaskSlide, 4);

        UIButton turnEffectMenuButtonDissolve = getTurnEffectMenu().getButtons().get(2);
        UIImage turnEffectMenuIconDissolve = themeData.getImageNamed("bookview_settings_turneffect_icon_dissolve.png", theme, "BookView", landscape);
        turnEffectMenuButtonDissolve.setImageForState(turnEffectMenuIconDissolve, 0);

        UIImage turnEffectMenuMaskDissolve = themeData.getImageNamed("bookview_settings_selected_mask.png", theme, "BookView", landscape);
        turnEffectMenuMaskDissolve = (turnEffectMenuMaskDissolve != null) ? turnEffectMenuMaskDissolve.getStretchedImage() : turnEffectMenuMaskDissolve;
        turnEffectMenuButtonDissolve.setBackgroundImageForState(turnEffectMenuMaskDissolve, 4);

        UIButton turnEffectMenuButtonNone = getTurnEffectMenu().getButtons().get(3);
        UIImage turnEffectMenuIconNone = themeData.getImageNamed("bookview_settings_turneffect_icon_none.png", theme, "BookView", landscape);
        turnEffectMenuButtonNone.setImageForState(turnEffectMenuIconNone, 0);

        UIImage turnEffectMenuMaskNone = themeData.getImageNamed("bookview_settings_selected_mask.png", theme, "BookView", landscape);
        turnEffectMenuMaskNone = (turnEffectMenuMaskNone != null) ? turnEffectMenuMaskNone.getStretchedImage() : turnEffectMenuMaskNone;
        turnEffectMenuButtonNone.setBackgroundImageForState(turnEffectMenuMaskNone, 4);

        UIButton turnEffectMenuButtonScroll = getTurnEffectMenu().getButtons().get(4);
        UIImage turnEffectMenuIconScroll = themeData.getImageNamed("bookview_settings_turneffect_icon_scroll.png", theme, "BookView", landscape);
        turnEffectMenuButtonScroll.setImageForState(turnEffectMenuIconScroll, 0);

        UIImage turnEffectMenuMaskScroll = themeData.getImageNamed("bookview_settings_selected_mask.png", theme, "BookView", landscape);
        turnEffectMenuMaskScroll = (turnEffectMenuMaskScroll != null) ? turnEffectMenuMaskScroll.getStretchedImage() : turnEffectMenuMaskScroll;
        turnEffectMenuButtonScroll.setBackgroundImageForState(turnEffectMenuMaskScroll, 4);

        UIImage closeImage = themeData.getImageNamed("bookview_btn_close.png", theme, "BookView");
        getCloseButton().setImageForState(closeImage, 0);

        // Each of the three toggle buttons gets two images, at state indices 0 and 4.
        // autoPageTurnButtonPressed and the sync handlers switch between them through the buttons'
        // selected flags.
        UIImage autoPageOffImage = themeData.getImageNamed("storyview_btn_auto_page_off.png", theme, "BookView");
        getAutoPageTurnButton().setImageForState(autoPageOffImage, 0);

        UIImage autoPageOnImage = themeData.getImageNamed("storyview_btn_auto_page_on.png", theme, "BookView");
        getAutoPageTurnButton().setImageForState(autoPageOnImage, 4);

        UIImage autoSyncOnImage = themeData.getImageNamed("storyview_btn_auto_sync_on.png", theme, "BookView");
        getAutoSyncOnButton().setImageForState(autoSyncOnImage, 0);

        UIImage autoSyncOnDisabledImage = themeData.getImageNamed("storyview_btn_auto_sync_on_disabled.png", theme, "BookView");
        getAutoSyncOnButton().setImageForState(autoSyncOnDisabledImage, 4);

        UIImage autoSyncOffImage = themeData.getImageNamed("storyview_btn_auto_sync_off.png", theme, "BookView");
        getAutoSyncOffButton().setImageForState(autoSyncOffImage, 0);

        UIImage autoSyncOffDisabledImage = themeData.getImageNamed("storyview_btn_auto_sync_off_disabled.png", theme, "BookView");
        getAutoSyncOffButton().setImageForState(autoSyncOffDisabledImage, 4);
    }

    /**
     * On phones, stacks the controls upward from the bottom of the content view; on other devices
     * it only reloads the preview. The landscape flag comes from mOrientation.
     */
    public void layoutWithOrientation(PapyrusBook.Orientation orientation) {
        final boolean landscape = (mOrientation == PapyrusBook.Orientation.LANDSCAPE);

        if (BaseKit.isPhone()) {
            // The status-bar height is capped at 36dp. The title bar is that height plus 34dp in
            // landscape or 44dp in portrait.
            float statusBarHeight = Math.min(BaseKit.getStatusBarHeight(), DisplayUtils.DP2PX(36.0f));
            float titleLabelHeight = (landscape) ? DisplayUtils.DP2PX(34.0f) : DisplayUtils.DP2PX(44.0f);
            float titleBarHeight = statusBarHeight + titleLabelHeight;
            // The slider height shares the space left after the title bar, 104dp and 20dp four
            // ways, capped at 64dp. Example: 640dp of content with a 24dp status bar in portrait
            // gives a 68dp title bar, and (640 - 192) / 4 = 112, so it is capped to 64dp.
            float sliderHeight = Math.min((getContentView().getBounds().height - (titleBarHeight + DisplayUtils.DP2PX(104.0f) + DisplayUtils.DP2PX(20.0f))) / 4.0f, DisplayUtils.DP2PX(64.0f));
            // The height the stacked controls need. In the same example it is 68 + 104 + 256 =
            // 428dp.
            float minimumContentHeight = titleBarHeight + DisplayUtils.DP2PX(104.0f) + (sliderHeight * 4.0f);
            float left = 0;

            UIView.setViewFrame(getTitleBar().getOrigin().x, getTitleBar().getOrigin().y, getTitleBar().getBounds().width, titleBarHeight, getTitleBar());

            // In portrait the stack sits 20dp above the bottom. In landscape the spare height is
            // split: 480dp of content with a 58dp title bar needs 418dp, so top is 31dp.
            float top = (landscape) ? (getContentView().getBounds().height - minimumContentHeight) / 2.0f : DisplayUtils.DP2PX(20.0f);

            // Landscape reserves a 340dp column at the right edge, and left is where that column
            // starts. The preview fills the area to its left.
            if (landscape) {
                left = getContentView().getBounds().width - DisplayUtils.DP2PX(340.0f);
            }

            // Only the button width changes, to 52dp in landscape or 46dp in portrait; each button
            // keeps its position and height.
            for (UIButton button : getTurnEffectMenu().getButtons()) {
                button.setFrame(new Rect(button.getFrame().x, button.getFrame().y, DisplayUtils.DP2PX((landscape) ? 52.0f : 46.0f), button.getBounds().height));
            }

            // The turn-effect menu goes at the bottom: its y is the content height minus top minus
            // its own height, so its lower edge sits top above the bottom. It is 320 by 44dp in
            // landscape and 300 by 53dp in portrait.
            getTurnEffectMenu().setFrame(new Rect(BKGeometry.centeredOffset(getContentView().getBounds().width - left, (landscape) ? DisplayUtils.DP2PX(320.0f) : DisplayUtils.DP2PX(300.0f), 2.0f, left), getContentView().getBounds().height - (top + ((landscape) ? DisplayUtils.DP2PX(44.0f) : DisplayUtils.DP2PX(53.0f))), (landscape) ? DisplayUtils.DP2PX(320.0f) : DisplayUtils.DP2PX(300.0f), (landscape) ? DisplayUtils.DP2PX(44.0f) : DisplayUtils.DP2PX(53.0f)));
            // From here each control takes its y from the frame of the one placed before it. That
            // makes the order fixed: turn effect, brightness, theme, margin, spacing, font, and
            // the preview last.
            getBrightnessSlider().setFrame(new Rect(BKGeometry.centeredOffset(getContentView().getBounds().width - left, (landscape) ? DisplayUtils.DP2PX(320.0f) : DisplayUtils.DP2PX(300.0f), 2.0f, left), getTurnEffectMenu().getFrame().y - sliderHeight, (landscape) ? DisplayUtils.DP2PX(320.0f) : DisplayUtils.DP2PX(300.0f), sliderHeight));

            // Five 60dp buttons exactly fill the 300dp theme menu.
            for (UIButton button : getThemeMenu().getButtons()) {
                button.setFrame(new Rect(button.getFrame().x, button.getFrame().y, DisplayUtils.DP2PX(60.0f), button.getBounds().height));
            }

            // Centres the 300dp theme menu inside the column: 360dp of portrait content gives x =
            // 0 + (360 - 300) / 2 = 30dp. It sits 10dp above the brightness slider and keeps its
            // own height.
            getThemeMenu().setFrame(new Rect(left + (((getContentView().getBounds().width - left) - DisplayUtils.DP2PX(300.0f)) / 2.0f), UIView.getFrame(getBrightnessSlider()).y - DisplayUtils.DP2PX(10.0f) - getThemeMenu().getBounds().height, DisplayUtils.DP2PX(300.0f), getThemeMenu().getBounds().height));
            // The margin slider gets a 10dp gap above the theme menu. The spacing and font sliders
            // then sit flush, one on top of the other.
            getMarginScaleSlider().setFrame(new Rect(BKGeometry.centeredOffset(getContentView().getBounds().width - left, (landscape) ? DisplayUtils.DP2PX(320.0f) : DisplayUtils.DP2PX(300.0f), 2.0f, left), getThemeMenu().getFrame().y - DisplayUtils.DP2PX(10.0f) - sliderHeight, (landscape) ? DisplayUtils.DP2PX(320.0f) : DisplayUtils.DP2PX(300.0f), sliderHeight));
            getSpacingScaleSlider().setFrame(new Rect(BKGeometry.centeredOffset(getContentView().getBounds().width - left, (landscape) ? DisplayUtils.DP2PX(320.0f) : DisplayUtils.DP2PX(300.0f), 2.0f, left), getMarginScaleSlider().getFrame().y - sliderHeight, (landscape) ? DisplayUtils.DP2PX(320.0f) : DisplayUtils.DP2PX(300.0f), sliderHeight));
            getFontScaleSlider().setFrame(new Rect(BKGeometry.centeredOffset(getContentView().getBounds().width - left, (landscape) ? DisplayUtils.DP2PX(320.0f) : DisplayUtils.DP2PX(300.0f), 2.0f, left), getSpacingScaleSlider().getFrame().y - sliderHeight, (landscape) ? DisplayUtils.DP2PX(320.0f) : DisplayUtils.DP2PX(300.0f), sliderHeight));
            // The preview is inset 5dp from the left edge and 5dp below the title bar, and is 10dp
            // narrower than the space left of the column. In portrait it ends 10dp above the font
            // slider's top. In landscape it runs down to 10dp above the content bottom.
            getPreviewView().setFrame(new Rect(DisplayUtils.DP2PX(5.0f), getTitleBar().getFrame().y + getTitleBar().getBounds().height + DisplayUtils.DP2PX(5.0f), getContentView().getBounds().width - left - DisplayUtils.DP2PX(10.0f), ((landscape) ? getContentView().getBounds().height : getFontScaleSlider().getFrame().y) - (getTitleBar().getFrame().y + getTitleBar().getBounds().height) - DisplayUtils.DP2PX(10.0f)));
        }

        // Every layout pass ends by reloading the preview document, including on non-phone devices
        // where nothing above runs.
        reloadPreview();
    }

    /**
     * Builds a 12dp gray circle wrapped in a StateListDrawable. Its one entry has an empty state
     * set, which StateListDrawable matches for any state, so the thumb looks the same in all
     * states.
     */
    public UIImage getThumbImageForTheme(String theme) {
        StateListDrawable stateList = new StateListDrawable();

        int height = (int)DisplayUtils.DP2PX(12.0f);
        int width = (int)DisplayUtils.DP2PX(12.0f);

        ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
        shapeDrawable.setIntrinsicHeight(height);
        shapeDrawable.setIntrinsicWidth(width);
        shapeDrawable.setBounds(0, 0, width, height);
        shapeDrawable.getPaint().setColor(Color.argb(255, 114, 114, 114));

        stateList.addState(new int[] { }, shapeDrawable);

        return new UIImage(stateList, 1.0f);
    }

    /**
     * The on-button selected with the off-button cleared is the pairing that reloadData shows for
     * auto sync false, and that value goes to the delegate.
     */
    public void autoSyncOffButtonPressed(View sender) {
        getAutoSyncOnButton().setSelected(true);
        getAutoSyncOffButton().setSelected(false);

        getDelegate().bookSettingsViewDidChangeAutoSync(this, false);
    }

    /**
     * The reverse pairing stands for auto sync true.
     */
    public void autoSyncOnButtonPressed(View sender) {
        getAutoSyncOnButton().setSelected(false);
        getAutoSyncOffButton().setSelected(true);

        getDelegate().bookSettingsViewDidChangeAutoSync(this, true);
    }

    /**
     * Toggles auto page turn. When it turns on, both sync buttons hide, the off-button becomes
     * selected and the delegate hears sync true. When it turns off, the buttons reappear with the
     * on-button selected and sync false.
     */
    public void autoPageTurnButtonPressed(View sender) {
        getAutoPageTurnButton().setSelected(!getAutoPageTurnButton().isSelected());

        getAutoSyncOnButton().setHidden(getAutoPageTurnButton().isSelected());
        getAutoSyncOnButton().setSelected(!getAutoPageTurnButton().isSelected());

        getAutoSyncOffButton().setHidden(getAutoPageTurnButton().isSelected());
        getAutoSyncOffButton().setSelected(getAutoPageTurnButton().isSelected());

        // The delegate gets the page-turn change first, then the sync change with the same
        // boolean.
        getDelegate().bookSettingsViewDidChangeAutoPageTurn(this, getAutoPageTurnButton().isSelected());
        getDelegate().bookSettingsViewDidChangeAutoSync(this, getAutoPageTurnButton().isSelected());
    }

    public void closeButtonPressed(View sender) {
        getDelegate().bookSettingsViewDidRequestToClose(this);
    }

    @Override
    public void touchesEnded(MotionEvent event) {
        if (event.getPointerCount() > 0) {
            Point touchLocation = UIView.getLocationInView(event, getContentView());

            if (!getContentView().getBounds().contains(touchLocation)) {
                getDelegate().bookSettingsViewDidRequestToClose(this);
            }
        }
    }

    @Override
    public void menuSliderTouchDown(BKMenuSlider slider) {
    }

    /**
     * Snaps each drag to the nearest table step. A value of 7.4 rounds to index 7, a font scale of
     * 1.0, and 7.5 rounds to index 8, or 1.05. setValue then puts the thumb on that step. The
     * preview reloads only when the index moves, but the delegate is told on every call.
     */
    @Override
    public void menuSliderDidChangeValue(BKMenuSlider slider, float value) {
        if (slider == getFontScaleSlider()) {
            int index = Math.round(value);
            float fontScale = sFontScales[index];

            getFontScaleSlider().setValue(index);
            // The font scale goes to the preview before the index check, so the preview holds it
            // even when no reload follows.
            getPreviewView().setFontScale(fontScale);

            if (mFontScaleIndex != index) {
                mFontScaleIndex = index;
                reloadPreview();
            }

            if (getDelegate() != null) {
                getDelegate().bookSettingsViewDidChangeFontScale(this, fontScale);
            }
        } else if (slider == getSpacingScaleSlider()) {
            int index = Math.round(value);
            float spacingScale = sSpacingScales[index];

            getSpacingScaleSlider().setValue(index);
            mSpacingScale = spacingScale;

            if (mSpacingScaleIndex != index) {
                mSpacingScaleIndex = index;
                reloadPreview();
            }

            if (getDelegate() != null) {
                getDelegate().bookSettingsViewDidChangeSpacingScale(this, spacingScale);
            }
        } else if (slider == getMarginScaleSlider()) {
            int index = Math.round(value);
            float marginScale = sMarginScales[index];

            getMarginScaleSlider().setValue(index);
            mMarginScale = marginScale;

            if (mMarginScaleIndex != index) {
                mMarginScaleIndex = index;
                reloadPreview();
            }

            if (getDelegate() != null) {
                getDelegate().bookSettingsViewDidChangeMarginScale(this, marginScale);
            }
        } else if (slider == getBrightnessSlider()) {
            // Brightness is not snapped. The raw value drives the mask alpha, with 0.6 giving 0.2,
            // and goes unchanged to the delegate.
            getBrightnessMask().setAlpha((1.0f - value) * 0.5f);

            if (getDelegate() != null) {
                getDelegate().bookSettingsViewDidChangeBrightness(this, value);
            }
        }
    }

    @Override
    public void menuSliderDidPressMaxButton(BKMenuSlider slider, View button) {
        if (slider == getFontScaleSlider()) {
            if (mFontScaleIndex < getFontScaleSlider().getMaximumValue()) {
                int index = mFontScaleIndex + 1;
                float fontScale = sFontScales[index];

                getFontScaleSlider().setValue(index);
                getPreviewView().setFontScale(fontScale);
                mFontScaleIndex = index;
                reloadPreview();

                getDelegate().bookSettingsViewDidChangeFontScale(this, fontScale);
            }
        } else if (slider == getSpacingScaleSlider()) {
            if (mSpacingScaleIndex < getSpacingScaleSlider().getMaximumValue()) {
                int index = mSpacingScaleIndex + 1;
                float spacingScale = sSpacingScales[index];

                getSpacingScaleSlider().setValue(index);
                mSpacingScale = spacingScale;
                mSpacingScaleIndex = index;
                reloadPreview();

                getDelegate().bookSettingsViewDidChangeSpacingScale(this, spacingScale);
            }
         } else if (slider == getMarginScaleSlider()) {
            if (mMarginScaleIndex < getMarginScaleSlider().getMaximumValue()) {
                int index = mMarginScaleIndex + 1;
                float marginScale = sMarginScales[index];

                getMarginScaleSlider().setValue(index);
                mMarginScale = marginScale;
                mMarginScaleIndex = index;
                reloadPreview();

                getDelegate().bookSettingsViewDidChangeMarginScale(this, marginScale);
            }
        }
    }

    @Override
    public void menuSliderDidPressMinButton(BKMenuSlider slider, View button) {
        if (slider == getFontScaleSlider()) {
            if (mFontScaleIndex > 0) {
                int index = mFontScaleIndex - 1;
                float fontScale = sFontScales[index];

                getFontScaleSlider().setValue(index);
                getPreviewView().setFontScale(fontScale);
                mFontScaleIndex = index;
                reloadPreview();

                getDelegate().bookSettingsViewDidChangeFontScale(this, fontScale);
            }
        } else if (slider == getSpacingScaleSlider()) {
            if (mSpacingScaleIndex > 0) {
                int index = mSpacingScaleIndex - 1;
                float spacingScale = sSpacingScales[index];

                getSpacingScaleSlider().setValue(index);
                mSpacingScale = spacingScale;
                mSpacingScaleIndex = index;
                reloadPreview();

                getDelegate().bookSettingsViewDidChangeSpacingScale(this, spacingScale);
            }
        } else if (slider == getMarginScaleSlider()) {
            if (mMarginScaleIndex > 0) {
                int index = mMarginScaleIndex - 1;
                float marginScale = sMarginScales[index];

                getMarginScaleSlider().setValue(index);
                mMarginScale = marginScale;
                mMarginScaleIndex = index;
                reloadPreview();

                getDelegate().bookSettingsViewDidChangeMarginScale(this, marginScale);
            }
        }
    }

    @Override
    public void menuSliderTouchUp(BKMenuSlider slider) {
    }

    @Override
    public void tabMenuViewDidSelectMenuAtIndex(BKTabMenuView menu, int index) {
        if (menu == getThemeMenu()) {
            getPreviewView().setTheme(sThemes[index]);
            reloadPreview();

            getDelegate().bookSettingsViewDidChangeTheme(this, sThemes[index]);
        } else if (menu == getTurnEffectMenu()) {
            getDelegate().bookSettingsViewDidChangeTurnEffect(this, sTurnEffects[index]);
        }
    }

    @Override
    public PapyrusResourceLoader getResourceLoaderForSbmlView(PapyrusSbmlView sbmlView) {
        return PapyrusResourceLoader.getSharedLoader();
    }

    @Override
    public UIViewController getRootViewControllerForSbmlView(PapyrusSbmlView sbmlView) {
        return UIViewController.getRootViewController();
    }

    @Override
    public PapyrusFontLoader getFontLoaderForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    @Override
    public HashMap<String, String> getEnvironmentForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    @Override
    public PapyrusInputHandler getInputHandlerForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    @Override
    public boolean needsBackgroundLoadingForSbmlView(PapyrusSbmlView sbmlView) {
        return false;
    }

    @Override
    public ArrayList<PapyrusTabBarItem> getTabBarItemsForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    @Override
    public void sbmlViewAddOperation(PapyrusSbmlView sbmlView, Runnable operation) {
    }

    @Override
    public void sbmlViewDidChangeStateForControl(PapyrusSbmlView sbmlView, PapyrusInputControl control, PapyrusObject owner) {
    }

    @Override
    public void sbmlViewDidPressCheckBox(PapyrusSbmlView sbmlView, PapyrusCheckBox checkBox, ArrayList<PapyrusObject> touchedObjects) {
    }

    @Override
    public void sbmlViewWillStartTouchingForControl(PapyrusSbmlView sbmlView, PapyrusInputControl control) {
    }

    @Override
    public void sbmlViewDidFinishTouchingForControl(PapyrusSbmlView sbmlView, PapyrusInputControl control, boolean success) {
    }

    @Override
    public void sbmlViewWillStartDraggingForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    @Override
    public void sbmlViewDidFinishDraggingForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView, boolean success) {
    }

    @Override
    public void sbmlViewDidFireAction(PapyrusSbmlView sbmlView, String method, PapyrusActionParams actionParams) {
    }

    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {
    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForOwner(PapyrusSbmlView sbmlView, String ownerIdentifier) {
        return null;
    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForGroup(PapyrusSbmlView sbmlView, String groupIdentifier) {
        return null;
    }

    @Override
    public PapyrusObjectView sbmlViewGetObjectViewForIdentifier(PapyrusSbmlView sbmlView, String objectIdentifier) {
        return null;
    }

    @Override
    public PapyrusObjectView sbmlViewCreateViewForObject(PapyrusSbmlView sbmlView, PapyrusObject object, PapyrusObjectHelper objectHelpler) {
        return null;
    }

    @Override
    public void sbmlViewDidAnswerForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> controlObjects, boolean failed) {
    }

    @Override
    public void sbmlViewDidSelectItemForTabBarViewWithIdentifier(PapyrusSbmlView sbmlView, PapyrusTabBarView tabBarView, String itemIdentifier) {
    }

    @Override
    public void sbmlViewDidPressButton(PapyrusSbmlView sbmlView, PapyrusButton buttonView, PapyrusObject object) {
    }

    @Override
    public void sbmlViewDidPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> correctObjects) {
    }

    @Override
    public void sbmlViewDidFailToPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> wrongObjects) {
    }

    @Override
    public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, String scriptDirectory, String scriptName, HashMap<String, Object> messageBody) {
    }

    @Override
    public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, String funcName, HashMap<String, Object> messageBody) {
    }

    @Override
    public void sbmlViewDidRestoreContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    @Override
    public void sbmlViewWillMaximizeContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    @Override
    public void sbmlViewPlaySound(PapyrusSbmlView sbmlView, Number soundIdentifier) {
    }

    @Override
    public UIScrollView sbmlViewGetOuterScrollView(PapyrusSbmlView sbmlView) {
        return null;
    }

    @Override
    public Number sbmlViewGetSoundWithURL(PapyrusSbmlView sbmlView, Uri soundURL) {
        return null;
    }

    @Override
    public boolean sbmlViewIsInLandscape(PapyrusSbmlView sbmlView) {
        return false;
    }

    @Override
    public PapyrusSbmlView sbmlViewGetSbmlViewForIdentifier(PapyrusSbmlView sbmlView, String viewIdentifier) {
        return null;
    }

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForIdentifier(PapyrusSbmlView sbmlView, String markIdentifier) {
        return null;
    }

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForObject(PapyrusSbmlView sbmlView, PapyrusObject object) {
        return null;
    }

    @Override
    public PapyrusMediaRelayServer sbmlViewGetMediaRelayServerForBasePath(PapyrusSbmlView sbmlView, String path) {
        return null;
    }

    @Override
    public BKWebProcessPool getWebProcessPoolForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    @Override
    public BKScriptContext getScriptContextForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    @Override
    public void sbmlViewDidRequestToBringObjectViewToTopmost(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    @Override
    public void sbmlViewDidRequestToSaveStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    @Override
    public void sbmlViewDidRequestToRestoreStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    @Override
    public void sbmlViewDidRequestToFreezeWithMessage(PapyrusSbmlView sbmlView, String message) {
    }

    @Override
    public void sbmlViewDidRequestToRequestToUnfreeze(PapyrusSbmlView sbmlView) {
    }

    public UIView getContentView() {
        return mContentView;
    }

    /**
     * The content view's bounds drive every size in layoutWithOrientation and define the dismiss
     * region in touchesEnded.
     */
    public void setContentView(UIView contentView) {
        mContentView = contentView;
    }

    public UIView getTitleBar() {
        return mTitleBar;
    }

    public void setTitleBar(UIView titleBar) {
        mTitleBar = titleBar;
    }

    public UILabel getTitleLabel() {
        return mTitleLabel;
    }

    public void setTitleLabel(UILabel titleLabel) {
        mTitleLabel = titleLabel;
    }

    public UIButton getCloseButton() {
        return mCloseButton;
    }

    public void setCloseButton(UIButton closeButton) {
        mCloseButton = closeButton;
    }

    public PapyrusSbmlScrollView getPreviewView() {
        return mPreviewView;
    }

    /**
     * configureSubviews makes this view the delegate of the preview present at that time. This
     * setter only stores the reference.
     */
    public void setPreviewView(PapyrusSbmlScrollView previewView) {
        mPreviewView = previewView;
    }

    public UIView getBrightnessMask() {
        return mBrightnessMask;
    }

    /**
     * reloadData and the brightness slider handler set this view's alpha.
     */
    public void setBrightnessMask(UIView brightnessMask) {
        mBrightnessMask = brightnessMask;
    }

    public BKMenuSlider getFontScaleSlider() {
        return mFontScaleSlider;
    }

    /**
     * The slider callbacks choose their branch by comparing the sender with these getters by
     * reference. A replacement slider must therefore be the object that reports events.
     */
    public void setFontScaleSlider(BKMenuSlider fontScaleSlider) {
        mFontScaleSlider = fontScaleSlider;
    }

    public BKMenuSlider getSpacingScaleSlider() {
        return mSpacingScaleSlider;
    }

    public void setSpacingScaleSlider(BKMenuSlider spacingScaleSlider) {
        mSpacingScaleSlider = spacingScaleSlider;
    }

    public BKMenuSlider getMarginScaleSlider() {
        return mMarginScaleSlider;
    }

    public void setMarginScaleSlider(BKMenuSlider marginScaleSlider) {
        mMarginScaleSlider = marginScaleSlider;
    }

    public BKTabMenuView getThemeMenu() {
        return mThemeMenu;
    }

    /**
     * The tab-menu callback compares the sender with this getter, and applyTheme and layout read
     * its buttons by position.
     */
    public void setThemeMenu(BKTabMenuView themeMenu) {
        mThemeMenu = themeMenu;
    }

    public BKMenuSlider getBrightnessSlider() {
        return mBrightnessSlider;
    }

    public void setBrightnessSlider(BKMenuSlider brightnessSlider) {
        mBrightnessSlider = brightnessSlider;
    }

    public BKTabMenuView getTurnEffectMenu() {
        return mTurnEffectMenu;
    }

    public void setTurnEffectMenu(BKTabMenuView turnEffectMenu) {
        mTurnEffectMenu = turnEffectMenu;
    }

    public UIButton getAutoPageTurnButton() {
        return mAutoPageTurnButton;
    }

    public void setAutoPageTurnButton(UIButton autoPageTurnButton) {
        mAutoPageTurnButton = autoPageTurnButton;
    }

    public UIButton getAutoSyncOnButton() {
        return mAutoSyncOnButton;
    }

    public void setAutoSyncOnButton(UIButton autoSyncOnButton) {
        mAutoSyncOnButton = autoSyncOnButton;
    }

    public UIButton getAutoSyncOffButton() {
        return mAutoSyncOffButton;
    }

    public void setAutoSyncOffButton(UIButton autoSyncOffButton) {
        mAutoSyncOffButton = autoSyncOffButton;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    /**
     * Set this before reloadData or any user interaction. Of the handlers, only
     * menuSliderDidChangeValue tolerates a null delegate.
     */
    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }
}

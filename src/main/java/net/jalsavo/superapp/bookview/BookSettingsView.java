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
import net.jalsavo.papyrus.PapyrusBookSettingsView;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;

/**
 * Binds the tagged subviews of the settings layout to the Papyrus settings view and wires their
 * targets and delegates.
 */
public class BookSettingsView extends PapyrusBookSettingsView {
	public BookSettingsView(Context context) {
		super(context);
	}
	public BookSettingsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public BookSettingsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public BookSettingsView(Context context, Rect frame) {
		super(context, frame);
	}

	@Override
	public void onInflateView() {
		super.onInflateView();

		// Each tag must match one in the layout. These setters must run before the wiring below,
		// which reads the views back through the getters.
		setContentView((UIView) findViewWithTag("contentView", UIView.class));
		setTitleBar((UIView) findViewWithTag("titleBar", UIView.class));
		setTitleLabel((UILabel) findViewWithTag("titleLabel", UILabel.class));
		setCloseButton((UIButton) findViewWithTag("closeButton", UIButton.class));
		setPreviewView((PapyrusSbmlScrollView) findViewWithTag("previewView", PapyrusSbmlScrollView.class));
		setBrightnessMask((UIView) findViewWithTag("brightnessMask", UIView.class));
		setFontScaleSlider((BKMenuSlider) findViewWithTag("fontScaleSlider", BKMenuSlider.class));
		setSpacingScaleSlider((BKMenuSlider) findViewWithTag("spacingScaleSlider", BKMenuSlider.class));
		setMarginScaleSlider((BKMenuSlider) findViewWithTag("marginScaleSlider", BKMenuSlider.class));
		setThemeMenu((BKTabMenuView) findViewWithTag("themeMenu", BKTabMenuView.class));
		setBrightnessSlider((BKMenuSlider) findViewWithTag("brightnessSlider", BKMenuSlider.class));
		setTurnEffectMenu((BKTabMenuView) findViewWithTag("turnEffectMenu", BKTabMenuView.class));
		setAutoPageTurnButton((UIButton) findViewWithTag("autoPageTurnButton", UIButton.class));
		setAutoSyncOnButton((UIButton) findViewWithTag("autoSyncOnButton", UIButton.class));
		setAutoSyncOffButton((UIButton) findViewWithTag("autoSyncOffButton", UIButton.class));

		// Each menu slider is wired in two levels: the inner UISlider reports to its BKMenuSlider,
		// and the BKMenuSlider reports to this view. The tags are searched inside each slider, so
		// the three sliders can reuse the same names.
		getFontScaleSlider().setSlider((UISlider) getFontScaleSlider().findViewWithTag("slider", UISlider.class));
		getFontScaleSlider().getSlider().setDelegate(getFontScaleSlider());
		getFontScaleSlider().setMaxButton((UIButton) getFontScaleSlider().findViewWithTag("maxButton", UIButton.class));
		// Handlers are named by string, so these names must stay in step with the methods on the
		// target. The max and min buttons target the slider, not this view.
		getFontScaleSlider().getMaxButton().addTargetWithAction(getFontScaleSlider(), "maxButtonPressed", 2);
		getFontScaleSlider().setMinButton((UIButton) getFontScaleSlider().findViewWithTag("minButton", UIButton.class));
		getFontScaleSlider().getMinButton().addTargetWithAction(getFontScaleSlider(), "minButtonPressed", 2);
		getFontScaleSlider().setDelegate(this);
		getSpacingScaleSlider().setSlider((UISlider) getSpacingScaleSlider().findViewWithTag("slider", UISlider.class));
		getSpacingScaleSlider().getSlider().setDelegate(getSpacingScaleSlider());
		getSpacingScaleSlider().setMaxButton((UIButton) getSpacingScaleSlider().findViewWithTag("maxButton", UIButton.class));
		getSpacingScaleSlider().getMaxButton().addTargetWithAction(getSpacingScaleSlider(), "maxButtonPressed", 2);
		getSpacingScaleSlider().setMinButton((UIButton) getSpacingScaleSlider().findViewWithTag("minButton", UIButton.class));
		getSpacingScaleSlider().getMinButton().addTargetWithAction(getSpacingScaleSlider(), "minButtonPressed", 2);
		getSpacingScaleSlider().setDelegate(this);
		getMarginScaleSlider().setSlider((UISlider) getMarginScaleSlider().findViewWithTag("slider", UISlider.class));
		getMarginScaleSlider().getSlider().setDelegate(getMarginScaleSlider());
		getMarginScaleSlider().setMaxButton((UIButton) getMarginScaleSlider().findViewWithTag("maxButton", UIButton.class));
		getMarginScaleSlider().getMaxButton().addTargetWithAction(getMarginScaleSlider(), "maxButtonPressed", 2);
		getMarginScaleSlider().setMinButton((UIButton) getMarginScaleSlider().findViewWithTag("minButton", UIButton.class));
		getMarginScaleSlider().getMinButton().addTargetWithAction(getMarginScaleSlider(), "minButtonPressed", 2);
		getMarginScaleSlider().setDelegate(this);
		// The list order is the menu's button order. Each get(i) refers to the button added just
		// before it, so inserting or reordering a button means renumbering the indexes that
		// follow. The buttons target the menu, which reports to this view.
		ArrayList<UIButton> themeButtons = new ArrayList<UIButton>();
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
		getThemeMenu().setButtons(themeButtons);
		getThemeMenu().setDelegate(this);
		// The brightness slider has icons in place of max and min buttons, so it registers no
		// button actions.
		getBrightnessSlider().setSlider((UISlider) getBrightnessSlider().findViewWithTag("slider", UISlider.class));
		getBrightnessSlider().getSlider().setDelegate(getBrightnessSlider());
		getBrightnessSlider().setMaxIcon((UIImageView) getBrightnessSlider().findViewWithTag("maxIcon", UIImageView.class));
		getBrightnessSlider().setMinIcon((UIImageView) getBrightnessSlider().findViewWithTag("minIcon", UIImageView.class));
		getBrightnessSlider().setDelegate(this);
		// Same ordering rule as the theme buttons: five entries, indexes 0 to 4 in the order they
		// are added.
		ArrayList<UIButton> turnEffectButtons = new ArrayList<UIButton>();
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
		getTurnEffectMenu().setButtons(turnEffectButtons);
		getTurnEffectMenu().setDelegate(this);
		// These four buttons report straight to this view, not through a menu or slider.
		getAutoPageTurnButton().addTargetWithAction(this, "autoPageTurnButtonPressed", 2);
		getAutoSyncOnButton().addTargetWithAction(this, "autoSyncOnButtonPressed", 2);
		getAutoSyncOffButton().addTargetWithAction(this, "autoSyncOffButtonPressed", 2);
		getCloseButton().addTargetWithAction(this, "closeButtonPressed", 2);
	}
}

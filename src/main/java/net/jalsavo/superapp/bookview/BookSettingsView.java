/*
 * Looks up the panel's subviews by string tag once the view is inflated, stores them on the
 * PapyrusBookSettingsView base, and then wires the controls into delegate and target chains.
 * Changes flow inward to outward: each inner slider reports to its BKMenuSlider wrapper, and each
 * tab-menu button reports to its menu. The wrappers and menus in turn report to the settings view,
 * while the remaining buttons target the view directly. The binder is static and works only on the
 * view passed in, not on this instance. It must run after super.onInflateView().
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
import net.jalsavo.papyrus.PapyrusBookSettingsView;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;

public class BookSettingsView extends PapyrusBookSettingsView {
	/**
	 * Each constructor forwards its arguments unchanged. The (Context, AttributeSet) and
	 * three-argument forms are the signatures Android uses when inflating a view from XML, and the
	 * Rect form takes an explicit frame.
	 */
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
		// Binding comes after the superclass's inflate step, so whatever that step sets up is in
		// place before any tag lookup runs.
		bindSubviews(this);
	}

	/**
	 * Binds the tagged subviews of a settings layout to the given view and wires their targets and
	 * delegates ("this view" below). The story and webtoon settings views use the same tags.
	 */
	static void bindSubviews(PapyrusBookSettingsView view) {
		// This first block only stores references. The wiring further down reads every subview
		// back through the matching getter, so these setters have to run before it.
		view.setContentView((UIView) view.findViewWithTag("contentView", UIView.class));
		view.setTitleBar((UIView) view.findViewWithTag("titleBar", UIView.class));
		view.setTitleLabel((UILabel) view.findViewWithTag("titleLabel", UILabel.class));
		view.setCloseButton((UIButton) view.findViewWithTag("closeButton", UIButton.class));
		view.setPreviewView((PapyrusSbmlScrollView) view.findViewWithTag("previewView", PapyrusSbmlScrollView.class));
		view.setBrightnessMask((UIView) view.findViewWithTag("brightnessMask", UIView.class));
		view.setFontScaleSlider((BKMenuSlider) view.findViewWithTag("fontScaleSlider", BKMenuSlider.class));
		view.setSpacingScaleSlider((BKMenuSlider) view.findViewWithTag("spacingScaleSlider", BKMenuSlider.class));
		view.setMarginScaleSlider((BKMenuSlider) view.findViewWithTag("marginScaleSlider", BKMenuSlider.class));
		view.setThemeMenu((BKTabMenuView) view.findViewWithTag("themeMenu", BKTabMenuView.class));
		view.setBrightnessSlider((BKMenuSlider) view.findViewWithTag("brightnessSlider", BKMenuSlider.class));
		view.setTurnEffectMenu((BKTabMenuView) view.findViewWithTag("turnEffectMenu", BKTabMenuView.class));
		view.setAutoPageTurnButton((UIButton) view.findViewWithTag("autoPageTurnButton", UIButton.class));
		view.setAutoSyncOnButton((UIButton) view.findViewWithTag("autoSyncOnButton", UIButton.class));
		view.setAutoSyncOffButton((UIButton) view.findViewWithTag("autoSyncOffButton", UIButton.class));

		// Each scale slider is wired on two levels: the inner UISlider's delegate is its
		// BKMenuSlider wrapper, and the wrapper's delegate is the settings view. The slider,
		// maxButton and minButton tags are searched inside each wrapper, not in the whole layout.
		// That is why the same three tags can repeat for the font, spacing and margin sliders.
		view.getFontScaleSlider().setSlider((UISlider) view.getFontScaleSlider().findViewWithTag("slider", UISlider.class));
		view.getFontScaleSlider().getSlider().setDelegate(view.getFontScaleSlider());
		// The max and min buttons send their actions to the wrapper, not to the settings view. The
		// action names are plain strings, so the compiler will not catch a renamed
		// maxButtonPressed or minButtonPressed.
		view.getFontScaleSlider().setMaxButton((UIButton) view.getFontScaleSlider().findViewWithTag("maxButton", UIButton.class));
		view.getFontScaleSlider().getMaxButton().addTargetWithAction(view.getFontScaleSlider(), "maxButtonPressed", 2);
		view.getFontScaleSlider().setMinButton((UIButton) view.getFontScaleSlider().findViewWithTag("minButton", UIButton.class));
		view.getFontScaleSlider().getMinButton().addTargetWithAction(view.getFontScaleSlider(), "minButtonPressed", 2);
		view.getFontScaleSlider().setDelegate(view);
		view.getSpacingScaleSlider().setSlider((UISlider) view.getSpacingScaleSlider().findViewWithTag("slider", UISlider.class));
		view.getSpacingScaleSlider().getSlider().setDelegate(view.getSpacingScaleSlider());
		view.getSpacingScaleSlider().setMaxButton((UIButton) view.getSpacingScaleSlider().findViewWithTag("maxButton", UIButton.class));
		view.getSpacingScaleSlider().getMaxButton().addTargetWithAction(view.getSpacingScaleSlider(), "maxButtonPressed", 2);
		view.getSpacingScaleSlider().setMinButton((UIButton) view.getSpacingScaleSlider().findViewWithTag("minButton", UIButton.class));
		view.getSpacingScaleSlider().getMinButton().addTargetWithAction(view.getSpacingScaleSlider(), "minButtonPressed", 2);
		view.getSpacingScaleSlider().setDelegate(view);
		view.getMarginScaleSlider().setSlider((UISlider) view.getMarginScaleSlider().findViewWithTag("slider", UISlider.class));
		view.getMarginScaleSlider().getSlider().setDelegate(view.getMarginScaleSlider());
		view.getMarginScaleSlider().setMaxButton((UIButton) view.getMarginScaleSlider().findViewWithTag("maxButton", UIButton.class));
		view.getMarginScaleSlider().getMaxButton().addTargetWithAction(view.getMarginScaleSlider(), "maxButtonPressed", 2);
		view.getMarginScaleSlider().setMinButton((UIButton) view.getMarginScaleSlider().findViewWithTag("minButton", UIButton.class));
		view.getMarginScaleSlider().getMinButton().addTargetWithAction(view.getMarginScaleSlider(), "minButtonPressed", 2);
		view.getMarginScaleSlider().setDelegate(view);
		// Theme buttons are added in a fixed order: white, sepia, gray, paper and black at indexes
		// 0 to 4. Each get(i) just after an add relies on that index. Inserting or reordering an
		// add shifts the position of every later button in the list the menu receives.
		ArrayList<UIButton> themeButtons = new ArrayList<UIButton>();
		themeButtons.add((UIButton) view.getThemeMenu().findViewWithTag("whiteButton", UIButton.class));
		themeButtons.get(0).addTargetWithAction(view.getThemeMenu(), "menuButtonPressed", 2);
		themeButtons.add((UIButton) view.getThemeMenu().findViewWithTag("sepiaButton", UIButton.class));
		themeButtons.get(1).addTargetWithAction(view.getThemeMenu(), "menuButtonPressed", 2);
		themeButtons.add((UIButton) view.getThemeMenu().findViewWithTag("grayButton", UIButton.class));
		themeButtons.get(2).addTargetWithAction(view.getThemeMenu(), "menuButtonPressed", 2);
		themeButtons.add((UIButton) view.getThemeMenu().findViewWithTag("paperButton", UIButton.class));
		themeButtons.get(3).addTargetWithAction(view.getThemeMenu(), "menuButtonPressed", 2);
		themeButtons.add((UIButton) view.getThemeMenu().findViewWithTag("blackButton", UIButton.class));
		themeButtons.get(4).addTargetWithAction(view.getThemeMenu(), "menuButtonPressed", 2);
		// The menu gets the list only after every button has its target. With the view as the
		// menu's delegate, a press travels from button to menu to view.
		view.getThemeMenu().setButtons(themeButtons);
		view.getThemeMenu().setDelegate(view);
		// The brightness slider has min and max icons rather than buttons, so unlike the scale
		// sliders it gets no button targets. Only the slider-to-wrapper and wrapper-to-view
		// delegates are set.
		view.getBrightnessSlider().setSlider((UISlider) view.getBrightnessSlider().findViewWithTag("slider", UISlider.class));
		view.getBrightnessSlider().getSlider().setDelegate(view.getBrightnessSlider());
		view.getBrightnessSlider().setMaxIcon((UIImageView) view.getBrightnessSlider().findViewWithTag("maxIcon", UIImageView.class));
		view.getBrightnessSlider().setMinIcon((UIImageView) view.getBrightnessSlider().findViewWithTag("minIcon", UIImageView.class));
		view.getBrightnessSlider().setDelegate(view);
		// Same pattern as the theme menu: curl, slide, dissolve, none and scroll fill indexes 0 to
		// 4 in that order.
		ArrayList<UIButton> turnEffectButtons = new ArrayList<UIButton>();
		turnEffectButtons.add((UIButton) view.getTurnEffectMenu().findViewWithTag("curlButton", UIButton.class));
		turnEffectButtons.get(0).addTargetWithAction(view.getTurnEffectMenu(), "menuButtonPressed", 2);
		turnEffectButtons.add((UIButton) view.getTurnEffectMenu().findViewWithTag("slideButton", UIButton.class));
		turnEffectButtons.get(1).addTargetWithAction(view.getTurnEffectMenu(), "menuButtonPressed", 2);
		turnEffectButtons.add((UIButton) view.getTurnEffectMenu().findViewWithTag("dissolveButton", UIButton.class));
		turnEffectButtons.get(2).addTargetWithAction(view.getTurnEffectMenu(), "menuButtonPressed", 2);
		turnEffectButtons.add((UIButton) view.getTurnEffectMenu().findViewWithTag("noneButton", UIButton.class));
		turnEffectButtons.get(3).addTargetWithAction(view.getTurnEffectMenu(), "menuButtonPressed", 2);
		turnEffectButtons.add((UIButton) view.getTurnEffectMenu().findViewWithTag("scrollButton", UIButton.class));
		turnEffectButtons.get(4).addTargetWithAction(view.getTurnEffectMenu(), "menuButtonPressed", 2);
		view.getTurnEffectMenu().setButtons(turnEffectButtons);
		view.getTurnEffectMenu().setDelegate(view);
		// These four buttons target the passed view itself, so the action strings name handlers on
		// whichever PapyrusBookSettingsView was given.
		view.getAutoPageTurnButton().addTargetWithAction(view, "autoPageTurnButtonPressed", 2);
		view.getAutoSyncOnButton().addTargetWithAction(view, "autoSyncOnButtonPressed", 2);
		view.getAutoSyncOffButton().addTargetWithAction(view, "autoSyncOffButtonPressed", 2);
		view.getCloseButton().addTargetWithAction(view, "closeButtonPressed", 2);
	}
}

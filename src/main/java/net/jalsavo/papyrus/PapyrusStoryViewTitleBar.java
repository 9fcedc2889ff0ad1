/*
 * Story-mode title bar that lays itself out as a bar tall enough to include the capped status bar,
 * and moves its content view below that status area. Theming sets the background and title colors
 * from the shared theme data and puts close-style images on the home button.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.graphics.Rect;

public class PapyrusStoryViewTitleBar extends PapyrusBookViewTitleBar {
    @Override
    public void layoutWithOrientation(PapyrusBook.Orientation orientation) {
        // Same bar height formula as PapyrusStorySettingsView. For example, a 24 dp status bar on
        // a phone gives 56 + 24 = 80 dp.
        float statusBarHeight = Math.min(BaseKit.getStatusBarHeight(), DisplayUtils.DP2PX(36.0f));
        float barHeight = DisplayUtils.DP2PX(BaseKit.isPhone() ? 56.0f : 88.0f) + statusBarHeight;
        // Only the height changes; the origin and width are kept.
        setFrame(new Rect(getOrigin().x, getOrigin().y, getFrame().width, barHeight));

        // content sits below the status bar area
        UIView.setViewFrame(getContentView().getOrigin().x, statusBarHeight, getContentView().getFrame().width,
                getBounds().height - statusBarHeight, getContentView());
    }

    public PapyrusStoryViewTitleBar(Context context) {
        super(context);
    }

    public PapyrusStoryViewTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusStoryViewTitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void applyTheme(String themeName, PapyrusBook.Orientation orientation) {
        PapyrusThemeData theme = PapyrusThemeData.getSharedData();

        // The background uses the theme's menu color at index 1, and the title uses its label
        // color at index 0.
        int menuColor = theme.getMenuColorForTheme(1, themeName);
        this.setBackgroundColor(menuColor);

        int fontColor = theme.getLabelColorForTheme(0, themeName);
        this.getTitleLabel().setTextColor(fontColor);

        // The normal close image goes to state 0 and the "down" image to state 1.
        UIImage image = theme.getImageNamed("storyview_btn_close.png", themeName, "BookView");
        this.getHomeButton().setImageForState(image, 0);
        image = theme.getImageNamed("storyview_btn_close_down.png", themeName, "BookView");
        this.getHomeButton().setImageForState(image, 1);
    }

    @Override
    public void configureSubviews() {
        super.configureSubviews();

        // Replaces the title font with the localized font for this bar, passing the label's
        // current font along.
        this.getTitleLabel().setFont(BKResources.getLocalizedFont("StoryViewTitleBar", "TitleLabel", this.getTitleLabel().getFont()));
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
    }
}

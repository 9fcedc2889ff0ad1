/*
 * A share panel with seven buttons, each over a circle view, on a content view. Each press handler
 * forwards the stored text to the Delegate, either as a copy request or as a share request tagged
 * with a target string, so a delegate must be set before any press. loadFromXmlWithText inflates
 * the panel from the bookview_shareview layout, while onCreateView can build it in code.
 * applyTheme colours the content view and circles and picks each button image by the button's
 * position.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.UIButton;
import net.jalsavo.basekit.UIColor;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;

public class PapyrusShareView extends BKView {
    private UIView mContentView;
    private ArrayList<UIView> mCircles;
    private ArrayList<UIButton> mButtons;
    private String mText;
    private Delegate mDelegate;
    private String mTheme;

    public interface Delegate {
        void shareViewDidRequestToClose(PapyrusShareView shareView);
        void shareViewDidRequestToCopyText(PapyrusShareView shareView, String text);
        void shareViewDidRequestToShareText(PapyrusShareView shareView, String text, String type);
    }

    public PapyrusShareView(Context context) {
        super(context);
    }

    public PapyrusShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusShareView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PapyrusShareView(Context context, Rect frame) {
        super(context, frame);
    }

    public static PapyrusShareView loadFromXmlWithText(String text) {
        // Casts the inflated root to this class, then stores the text used by later presses.
        PapyrusShareView shareView = (PapyrusShareView) BaseKit.loadFromXml("bookview_shareview");
        shareView.setText(text);
        return shareView;
    }

    public void applyTheme(String themeName) {
        final PapyrusThemeData themeData = PapyrusThemeData.getSharedData();

        // Menu colour 0 of the theme with alpha component 50 tints the content view; the circles
        // use menu colour 1.
        int backgroundColor = themeData.getMenuColorForTheme(0, themeName);
        mContentView.setBackgroundColor(UIColor.getColorWithAlphaComponent(backgroundColor, 50));

        // Images are chosen by each button's index in mButtons, so the list order must match this
        // array and hold at most seven buttons.
        final String[] names = new String[] { "facebook", "twitter", "kakaotalk", "kakaostory", "instagram", "mail", "copy" };
        for (UIButton button : mButtons) {
            button.setImageForState(themeData.getImageNamed(String.format("bookview_share_btn_%s.png", names[mButtons.indexOf(button)]), themeName, "BookView"), 0);
        }

        for (UIView view : mCircles) {
            view.setBackgroundColor(themeData.getMenuColorForTheme(1, themeName));
            // A radius of half the width makes each circle round when its bounds are square.
            view.setCornerRadius(view.getBounds().width / 2.0f);
        }
    }

    public void copyButtonPressed(View handler) {
        // Copy is the only action with its own delegate method; the others go through the share
        // callback with a type string.
        mDelegate.shareViewDidRequestToCopyText(this, mText);
    }

    public void emailButtonPressed(View handler) {
        mDelegate.shareViewDidRequestToShareText(this, mText, "Mail");
    }

    public void facebookButtonPressed(View handler) {
        mDelegate.shareViewDidRequestToShareText(this, mText, "Facebook");
    }

    public ArrayList<UIButton> getButtons() {
        return mButtons;
    }

    public ArrayList<UIView> getCircles() {
        return mCircles;
    }

    public UIView getContentView() {
        return mContentView;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public String getText() {
        return mText;
    }

    public void instagramButtonPressed(View handler) {
        mDelegate.shareViewDidRequestToShareText(this, mText, "Instagram");
    }

    public void kakaoStoryButtonPressed(View handler) {
        mDelegate.shareViewDidRequestToShareText(this, mText, "KakaoStory");
    }

    public void kakaoTalkButtonPressed(View handler) {
        mDelegate.shareViewDidRequestToShareText(this, mText, "KakaoTalk");
    }

    @Override
    public void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);
        // Only without attributes are the content view and the seven button and circle pairs
        // created here; otherwise they come through the setters.
        if (attrs == null) {
            mContentView = new UIView(this.getContext());
            mButtons = new ArrayList<UIButton>();
            mCircles = new ArrayList<UIView>();
            for (int i = 0; i < 7; i++) {
                mButtons.add(new UIButton(this.getContext()));
                mCircles.add(new UIView(this.getContext()));
            }
        }
    }

    public void setButtons(ArrayList<UIButton> buttons) {
        mButtons = buttons;
    }

    public void setCircles(ArrayList<UIView> circles) {
        mCircles = circles;
    }

    public void setContentView(UIView contentView) {
        mContentView = contentView;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setText(String text) {
        mText = text;
    }

    /**
     * Stores the theme name and repaints at once, so the content view, buttons and circles must
     * already be set.
     */
    public void setTheme(String theme) {
        mTheme = theme;
        this.applyTheme(theme);
    }

    public void twitterButtonPressed(View handler) {
        mDelegate.shareViewDidRequestToShareText(this, mText, "Twitter");
    }
}

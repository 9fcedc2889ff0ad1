/*
 * A popup with a content view, a title bar, a title label and a close button, themed through the
 * shared theme data. A tap outside the content view or a press on the close button asks the
 * delegate to close the popup. activate and deactivate toggle a flag and call overridable hooks
 * only on a real state change. Subviews are created here only when the view is not inflated from
 * attributes; otherwise they must be supplied through the setters before theming or layout.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.UIButton;
import net.jalsavo.basekit.UIGestureRecognizer;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UILabel;
import net.jalsavo.basekit.UITapGestureRecognizer;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;

public class PapyrusBookPopupView extends BKView {

    /* ===== TYPES ===== */

    public interface Delegate {
        void popupViewDidRequestToClose(PapyrusBookPopupView popupView);
    }

    /* ===== FIELDS ===== */

    private Delegate mDelegate;
    private PapyrusPageView mOwner;
    private PapyrusBook.Orientation mOrientation;
    private String mTheme;
    private UIView mContentView;
    private UIView mTitleBar;
    private UILabel mTitleLabel;
    private UIButton mCloseButton;
    private boolean mActivated;

    /* ===== CONSTRUCTOR ===== */

    public PapyrusBookPopupView(Context context) {
        super(context);
    }

    public PapyrusBookPopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusBookPopupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PapyrusBookPopupView(Context context, Rect frame) {
        super(context, frame);
    }

    /* ===== LAYOUT ===== */

    public void configureSubviews() {
        super.configureSubviews();
        // Localized title text and font, with a built-in fallback string and the label's current
        // font as defaults.
        mTitleLabel.setText(BKResources.getLocalizedString(R.string.label_show_content, "내용 보기"));
        mTitleLabel.setFont(BKResources.getLocalizedFont("BookPopupView", "TitleLabel", mTitleLabel.getFont()));
    }

    /**
     * Only on phones: the title bar height is min(status bar, 36 dp) plus 34 dp in landscape or 44
     * dp in portrait. Example at density 3 with a 72 px status bar: min(72, 108) + 132 = 204 px in
     * portrait.
     */
    public void layoutWithOrientation(PapyrusBook.Orientation orientation) {
        boolean isLandscape = (orientation == PapyrusBook.Orientation.LANDSCAPE);

        if (BaseKit.isPhone()) {
            float contentHeight;
            float statusBarHeight = BaseKit.getStatusBarHeight();
            float padding = DisplayUtils.DP2PX(36.0f);
            float navigationBarHeight = Math.min(statusBarHeight, padding);
            float cellHeight = isLandscape ? 34.0f : 44.0f;
            contentHeight = DisplayUtils.DP2PX(cellHeight);
            // Keeps the title bar's x, y and width and changes only its height.
            UIView.setViewFrame(mTitleBar.getFrame().x, mTitleBar.getFrame().y, mTitleBar.getBounds().width, navigationBarHeight + contentHeight, mTitleBar);
        }
    }

    /* ===== PRIVATE METHODS ===== */

    private void initTapRecognizer() {
        // A single tap anywhere on the popup is routed to didTapWithGestureRecognizer, which
        // decides whether to close.
        UITapGestureRecognizer recognizer = new UITapGestureRecognizer();
        recognizer.setNumberOfTapsRequired(1);
        recognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        addGestureRecognizer(recognizer);
    }

    /* ===== PUBLIC METHODS ===== */

    public void activate() {
        // Repeated calls do nothing, so didActivate runs once per transition.
        if (!mActivated) {
            mActivated = true;
            didActivate();
        }
    }

    /**
     * Menu colour index 0 paints the content view and index 1 the title bar; the close image comes
     * from the "BookView" group of the given theme and is set for state 0.
     */
    public void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();

        mContentView.setBackgroundColor(themeData.getMenuColorForTheme(0, theme));

        mTitleBar.setBackgroundColor(themeData.getMenuColorForTheme(1, theme));

        String imageFilename = "bookview_btn_close.png";
        UIImage image = themeData.getImageNamed(imageFilename, theme, "BookView");
        mCloseButton.setImageForState(image, 0);
    }

    public void closeButtonPressed(View sender) {
        didRequestToClose();
    }

    public void deactivate() {
        // Only a real active-to-inactive change calls didDeactivate.
        if (mActivated) {
            mActivated = false;
            didDeactivate();
        }
    }

    /**
     * Empty hook for subclasses, called once per activation.
     */
    public void didActivate() {
    }

    public void didDeactivate() {
    }

    public void didRequestToClose() {
        // The delegate must be set, because it is called without a null check.
        mDelegate.popupViewDidRequestToClose(PapyrusBookPopupView.this);
    }

    public void didTapWithGestureRecognizer(UIGestureRecognizer gestureRecognizer) {
        // The tap point is converted into content-view coordinates and checked against its bounds,
        // so only taps outside the content request closing.
        Point tapPosition = gestureRecognizer.getLocationInView(mContentView);
        Rect contentViewBounds = getContentView().getBounds();

        if (!contentViewBounds.contains(tapPosition)) {
            didRequestToClose();
        }
    }

    /* ===== ACCESSORS ===== */

    public UIButton getCloseButton() { return mCloseButton; }
    public void setCloseButton(UIButton closeButton) {mCloseButton = closeButton;}
    public UIView getContentView() {
        return mContentView;
    }
    public void setContentView(UIView contentView) { mContentView = contentView; }
    public Delegate getDelegate() {
        return mDelegate;
    }
    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }
    public PapyrusPageView getOwner() {
        return mOwner;
    }
    public void setOwner(PapyrusPageView owner) {
        mOwner = owner;
    }
    public String getTitle() {
        return mTitleLabel.getText();
    }
    public void setTitle(String title) {
        mTitleLabel.setText(title);
    }
    public UIView getTitleBar() { return mTitleBar; }
    public void setTitleBar(UIView titleBar) { mTitleBar = titleBar; }
    public UILabel getTitleLabel() { return mTitleLabel; }
    public void setTitleLabel(UILabel titleLabel) { mTitleLabel = titleLabel; }

    public void setOrientation(PapyrusBook.Orientation orientation) {
        // A change of orientation reapplies the theme and then the phone layout.
        mOrientation = orientation;
        applyTheme(mTheme, mOrientation);
        layoutWithOrientation(mOrientation);
    }

    public void setTheme(String theme) {
        mTheme = theme;
        // Only the theme is reapplied, so the title bar height is unchanged.
        applyTheme(mTheme, mOrientation);
    }

    public UIImage getThemeImageNamed(String imageFilename) {
        return PapyrusThemeData.getSharedData().getImageNamed(imageFilename, mTheme, "BookView");
    }

    /* ===== OVERRIDE METHODS ===== */

    public void initAttributes() {
        super.initAttributes();
        // Default theme until setTheme is called.
        mTheme = "White";
        initTapRecognizer();
    }

    public void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);
        // Subviews are created only when no XML attributes are given.
        if (attrs == null) {
            mContentView = new UIView(getContext());
            mTitleBar = new UIView(getContext());
            mTitleLabel = new UILabel(getContext());
            mCloseButton = new UIButton(getContext());
        }
    }

    public void release() {
        super.release();
    }
}

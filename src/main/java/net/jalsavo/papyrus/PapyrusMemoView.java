/*
 * Shows a highlight's quoted preview and an editable note under a title bar with delete, share and
 * done buttons, and passes each button press to a Delegate instead of acting on it. onCreateView
 * finds the subviews by tag in the loaded layout. configureSubviews gives them localized text and
 * fonts, and setHighlight fills them from a PapyrusHighlight. setTheme and setOrientation store
 * their value and recolor through applyTheme; setOrientation also lays the phone layout out again.
 * Keyboard focus for the whole view goes to the note text view.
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
import net.jalsavo.basekit.UILabel;
import net.jalsavo.basekit.UITextView;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;

public class PapyrusMemoView extends BKView {

    /**
     * Implemented by the owner of the memo view. Each method receives the view, so one delegate
     * can serve several memo views; the view itself never closes, deletes or shares anything.
     */
    public static interface Delegate {
        public void memoViewDidRequestToClose(PapyrusMemoView memoView);
        public void memoViewDidRequestToDelete(PapyrusMemoView memoView);
        public void memoViewDidRequestToShare(PapyrusMemoView memoView);
    }

    private UIView mContentView;
    private UIView mTitleBar;
    private UILabel mTitleLabel;
    private UITextView mPreviewView;
    private UITextView mNoteTextView;
    private UIButton mDeleteButton;
    private UIButton mShareButton;
    private UIButton mDoneButton;
    private boolean mKeyboardVisible;
    private String mTheme;
    private PapyrusBook.Orientation mOrientation;
    private PapyrusHighlight mHighlight;
    /**
     * Frame of the note text view, recorded at the end of layoutWithOrientation after any phone
     * resizing.
     */
    private Rect mOriginFrameForNoteTextView;
    private Delegate mDelegate;

    public PapyrusMemoView(Context context) {
        super(context);
    }

    public PapyrusMemoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusMemoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PapyrusMemoView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * Chooses the tablet or phone layout resource by device type, loads it through BaseKit and
     * casts the result, so the named layout's root must be a PapyrusMemoView. The highlight is set
     * last because setHighlight writes into the preview and note views, which must already be
     * assigned.
     */
    public static PapyrusMemoView loadFromXmlWithHighlight(PapyrusHighlight highlight)
    {
        String resourceName = (BaseKit.isTablet() ? "memoview_tablet" : "memoview_phone");
        PapyrusMemoView memoView = (PapyrusMemoView)BaseKit.loadFromXml(resourceName);
        memoView.setHighlight(highlight);
        return memoView;
    }

    @Override
    public void configureSubviews()
    {
        super.configureSubviews();

        // Each string lookup falls back to the given built-in text. Each font lookup is keyed by
        // "MemoView" plus an element name and falls back to the view's current font, so a missing
        // resource leaves the layout's font unchanged.
        mTitleLabel.setText(BKResources.getLocalizedString(R.string.label_memo, "메모"));
        mTitleLabel.setFont(BKResources.getLocalizedFont("MemoView", "TitleLabel", mTitleLabel.getFont()));

        // Button titles are set for state 0 only.
        mDeleteButton.setTitleForState(BKResources.getLocalizedString(R.string.label_delete, "삭제"), 0);
        mDeleteButton.getTitleLabel().setFont(BKResources.getLocalizedFont("MemoView", "MenuButton", mDeleteButton.getTitleLabel().getFont()));

        mShareButton.setTitleForState(BKResources.getLocalizedString(R.string.label_share, "공유"), 0);
        mShareButton.getTitleLabel().setFont(BKResources.getLocalizedFont("MemoView", "MenuButton", mShareButton.getTitleLabel().getFont()));

        mDoneButton.setTitleForState(BKResources.getLocalizedString(R.string.label_done, "완료"), 0);
        mDoneButton.getTitleLabel().setFont(BKResources.getLocalizedFont("MemoView", "MenuButton", mDoneButton.getTitleLabel().getFont()));

        mPreviewView.setFont(BKResources.getLocalizedFont("MemoView", "PreviewText", mPreviewView.getFont()));
        mNoteTextView.setFont(BKResources.getLocalizedFont("MemoView", "NoteText", mNoteTextView.getFont()));
    }

    /**
     * The orientation argument is not read here, so colors depend on the theme alone. Palette
     * indices 0, 1 and 2 are passed as they stand to PapyrusThemeData for label and menu colors.
     */
    public void applyTheme(String theme, PapyrusBook.Orientation orientation)
    {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();

        // Memo View
        mTitleLabel.setTextColor(themeData.getLabelColorForTheme(0, theme));
        mTitleBar.setBackgroundColor(themeData.getMenuColorForTheme(1, theme));
        mContentView.setBackgroundColor(themeData.getMenuColorForTheme(0, theme));

        // Preview View
        mPreviewView.setTextColor(themeData.getLabelColorForTheme(0, theme));
        mPreviewView.setBackgroundColor(themeData.getMenuColorForTheme(1, theme));

        // Note Text View
        mNoteTextView.setTextColor(themeData.getLabelColorForTheme(1, theme));
        mNoteTextView.setBackgroundColor(themeData.getMenuColorForTheme(2, theme));

        // Buttons
        UIButton[] buttons = { mDeleteButton, mShareButton, mDoneButton };

        // All three buttons share one pair of title colors, one for state 0 and one for state 1.
        for (UIButton button : buttons) {
            button.setTitleColorForState(themeData.getLabelColorForTheme(2, theme), 0);
            button.setTitleColorForState(themeData.getLabelColorForTheme(1, theme), 1);
        }
    }

    @Override
    public boolean becomeFirstResponder()
    {
        // Focus requests for the memo view go to the note editor, so the keyboard opens on the
        // note field.
        return UIView.becomeFirstResponder(mNoteTextView);
    }

    /**
     * The close, delete and share handlers call mDelegate without a check, so a delegate must be
     * set before any of these buttons can be pressed.
     */
    public void closeButtonPressed(View sender)
    {
        mDelegate.memoViewDidRequestToClose(this);
    }

    public void deleteButtonPressed(View sender)
    {
        mDelegate.memoViewDidRequestToDelete(this);
    }

    public UIView getContentView()
    {
        return mContentView;
    }

    public Delegate getDelegate() { return mDelegate; }

    public UIButton getDeleteButton()
    {
        return mDeleteButton;
    }

    public UIButton getDoneButton()
    {
        return mDoneButton;
    }

    public PapyrusHighlight getHighlight() { return mHighlight; }

    /**
     * Returns the editor's current text, which can differ from the highlight's stored note until
     * the owner copies it back.
     */
    public String getNoteText()
    {
        return mNoteTextView.getText().toString();
    }

    public UITextView getNoteTextView()
    {
        return mNoteTextView;
    }

    public UITextView getPreviewView()
    {
        return mPreviewView;
    }

    public UIButton getShareButton()
    {
        return mShareButton;
    }

    public UIView getTitleBar()
    {
        return mTitleBar;
    }

    public UILabel getTitleLabel()
    {
        return mTitleLabel;
    }

    @Override
    public void onCreateView(AttributeSet attrs)
    {
        super.onCreateView(attrs);

        // Subviews are looked up by tag only when no attributes are given. Otherwise they stay
        // null until the setters below assign them.
        if (attrs == null) {
            mContentView = (UIView)this.findViewWithTag("contentView");
            mTitleBar = (UIView)this.findViewWithTag("titleBar");
            mTitleLabel = (UILabel)this.findViewWithTag("titleLabel");
            mPreviewView = (UITextView)this.findViewWithTag("previewView");
            mNoteTextView = (UITextView)this.findViewWithTag("noteTextView");
            mDeleteButton = (UIButton)this.findViewWithTag("deleteButton");
            mShareButton = (UIButton)this.findViewWithTag("shareButton");
            // The done button is found under the tag "closeButton".
            mDoneButton = (UIButton)this.findViewWithTag("closeButton");
        }
    }

    @Override
    public boolean resignFirstResponder()
    {
        return UIView.resignFirstResponder(mNoteTextView);
    }

    public void setContentView(UIView contentView)
    {
        mContentView = contentView;
    }

    public void setDelegate(Delegate delegate)
    {
        mDelegate = delegate;
    }

    public void setDeleteButton(UIButton deleteButton)
    {
        mDeleteButton = deleteButton;
    }

    public void setDoneButton(UIButton doneButton)
    {
        mDoneButton = doneButton;
    }

    /**
     * A null highlight is stored, but both text views keep the text they showed before.
     */
    public void setHighlight(PapyrusHighlight highlight)
    {
        mHighlight = highlight;
        if (mHighlight != null) {
            mPreviewView.setText(mHighlight.getPreviewText());
            mNoteTextView.setText(mHighlight.getNoteText());
        }
    }

    public void setNoteText(String noteText)
    {
        mNoteTextView.setText(noteText);
    }

    public void setNoteTextView(UITextView noteTextView)
    {
        mNoteTextView = noteTextView;
    }

    /**
     * Recolors with the theme last given to setTheme, then lays the view out again for the new
     * orientation.
     */
    public void setOrientation(PapyrusBook.Orientation orientation)
    {
        mOrientation = orientation;
        this.applyTheme(mTheme, mOrientation);
        this.layoutWithOrientation(mOrientation);
    }

    public void setPreviewView(UITextView previewView)
    {
        mPreviewView = previewView;
    }

    public void setShareButton(UIButton shareButton)
    {
        mShareButton = shareButton;
    }

    /**
     * Recolors at once with the stored orientation and leaves the layout untouched.
     */
    public void setTheme(String theme)
    {
        mTheme = theme;
        this.applyTheme(mTheme, mOrientation);
    }

    public void setTitleBar(UIView titleBar)
    {
        mTitleBar = titleBar;
    }

    public void setTitleLabel(UILabel titleLabel)
    {
        mTitleLabel = titleLabel;
    }

    public void shareButtonPressed(View sender)
    {
        mDelegate.memoViewDidRequestToShare(this);
    }

    public void layoutWithOrientation(PapyrusBook.Orientation orientation)
    {
        boolean landscape = (orientation == PapyrusBook.Orientation.LANDSCAPE);

        // Only phones get their frames recomputed; on tablets the frames stay as loaded.
        if (BaseKit.isPhone()) {
            // The status-bar and bottom-edge insets are capped at 36dp and 16dp. The title bar is
            // therefore at most 36dp taller than its base of 34dp in landscape or 44dp in
            // portrait.
            float maxStatusbarHeight = Math.min(BaseKit.getStatusBarHeight(), DisplayUtils.DP2PX(36));
            float maxScreenEdgeBottom = Math.min(BaseKit.getScreenEdgeBottom(), DisplayUtils.DP2PX(16));
            UIView.setViewFrame(
                mTitleBar.getOrigin().x,
                mTitleBar.getOrigin().y,
                mTitleBar.getBounds().width,
                maxStatusbarHeight + DisplayUtils.DP2PX(landscape ? 34 : 44),
                mTitleBar
            );
            float x = mPreviewView.getOrigin().x;
            // The preview's left inset doubles as the vertical gap below the title bar, and the
            // note view does the same below the preview.
            float y = mTitleBar.getOrigin().y + mTitleBar.getBounds().height + x;
            float w = mPreviewView.getBounds().width;
            float h = mPreviewView.getBounds().height;
            mPreviewView.setFrame(new Rect(x, y, w, h));
            x = mNoteTextView.getOrigin().x;
            y = mPreviewView.getOrigin().y + mPreviewView.getBounds().height + x;
            w = mNoteTextView.getBounds().width;
            // The note view takes the remaining height. Example: view height 1000, note x 20, y
            // 400 and bottom edge 30 give h = 1000 − (20 + 400 + 30) = 550, so the left inset is
            // also kept as space at the bottom.
            h = this.getBounds().height - (x + y + maxScreenEdgeBottom);
            mNoteTextView.setFrame(new Rect(x, y, w, h));
        }

        // Recorded on every call, on tablet or phone.
        mOriginFrameForNoteTextView = mNoteTextView.getFrame();
    }
}

package net.jalsavo.basekit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.jalsavo.basekit.graphics.Rect;

/**
 * Search bar made of a keyword field, clear button, icons and background. Clearing and querying
 * are reported to the Delegate.
 */
public class BKSearchBarView extends BKView implements UITextField.Delegate {
    private UIImageView mBackgroundView;
    private UIImageView mBlankImageView;
    private UIButton mClearButton;
    private Delegate mDelegate;
    private UITextField mKeywordField;
    private UIImageView mQueryIcon;

    public BKSearchBarView(Context context) {
        super(context);
    }

    public BKSearchBarView(Context context, AttributeSet set) {
        super(context, set);
    }

    public BKSearchBarView(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
    }

    public BKSearchBarView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * Makes the keyword field of the search bar a first responder.
     * @return true if the field became a first responder, false otherwise.
     */
    public boolean becomeFirstResponder() {
        // Prefers the keyword field and falls back to the view itself when no field has been set.
        if(mKeywordField != null) {
            return (UIView.becomeFirstResponder(mKeywordField));
        } else {
            return (super.becomeFirstResponder());
        }
    }

    public void clear() {
        // The delegate is told before the text is emptied, so it can still read the old keyword
        // through getKeyword. A delegate must be set before calling this.
        mDelegate.searchBarDidClearKeyword(this);
        if(mKeywordField != null) mKeywordField.setText(null);
    }

    public void clearButtonPressed(View v) {
        clear();
    }

    public View getBackgroundView() {
        return (mBackgroundView);
    }

    public View getBlankImageView() {
        return (mBlankImageView);
    }

    public UIButton getClearButton() {
        return (mClearButton);
    }

    public Delegate getDelegate() {
        return (mDelegate);
    }

    public String getKeyword() {
        // Needs a keyword field. Unlike becomeFirstResponder, there is no fallback when it is
        // null.
        return (mKeywordField.getText().toString());
    }

    public UITextField getKeywordField() {
        return (mKeywordField);
    }

    public UIImageView getQueryIcon() {
        return (mQueryIcon);
    }

    // region Nib

    /**
     * Creates the subviews when no attribute set is given.
     * @param attrs The attribute set from the layout resource file, or null.
     */
    @Override
    public void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);

        // When attrs is given, nothing is created here and the fields stay null until their
        // setters assign them.
        if(attrs == null) {
            setKeywordField(new UITextField(getContext()));
            mClearButton = new UIButton(getContext());
            mQueryIcon = new UIImageView(getContext());
            mBlankImageView = new UIImageView(getContext());
            mBackgroundView = new UIImageView(getContext());
        }
    }

    // endregion

    /**
     * Makes the keyword field of the search bar a non-first responder.
     * @return true if the field became a non-first responder, false otherwise.
     */
    public boolean resignFirstResponder() {
        if(mKeywordField != null) {
            return (UIView.resignFirstResponder(mKeywordField));
        } else {
            return (super.resignFirstResponder());
        }
    }

    /**
     * Passes the current keyword to the delegate and resigns the keyword field.
     */
    public void search() {
        // Needs both a delegate and a keyword field. The keyword is passed before the field gives
        // up focus.
        mDelegate.searchBarDidQueryKeyword(this, mKeywordField.getText().toString());
        if(mKeywordField != null) UIView.resignFirstResponder(mKeywordField);
    }

    public void setBackgroundView(UIImageView backgroundView) {
        mBackgroundView = backgroundView;
    }

    public void setBlankImageView(UIImageView blankImageView) {
        mBlankImageView = blankImageView;
    }

    public void setClearButton(UIButton clearButton) {
        mClearButton = clearButton;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setKeyword(String keyword) {
        mKeywordField.setText(keyword);
    }

    public void setKeywordField(UITextField keywordField) {
        mKeywordField = keywordField;
        // Return in the field reaches textFieldShouldReturn, which queries the keyword.
        mKeywordField.setDelegate(this);
    }

    public void setQueryIcon(UIImageView queryIcon) {
        mQueryIcon = queryIcon;
    }

    // region UITextField.Delegate

    public void textFieldDidBeginEditing(UITextField sender) {
    }

    public void textFieldDidEndEditing(UITextField sender) {
    }

    public void textFieldDidInputDelete(UITextField sender) {
    }

    /**
     * Every edit is accepted as typed.
     */
    public boolean textFieldShouldChangeCharactersInRange(UITextField sender, NSRange range, String string) {
        return (true);
    }

    public boolean textFieldShouldReturn(UITextField sender) {
        // The return key does the same as search(): query with the current text, then give up
        // focus.
        mDelegate.searchBarDidQueryKeyword(this, mKeywordField.getText().toString());
        mKeywordField.resignFirstResponder();

        return (true);
    }

    // endregion

    public interface Delegate {
        /**
         * Both callbacks are made without a null check on the delegate.
         */
        void searchBarDidClearKeyword(BKSearchBarView searchBar);
        void searchBarDidQueryKeyword(BKSearchBarView searchBar, String keyword);
    }
}

/*
 * Wraps an editable text field inside a Papyrus input control and fills in its look and behaviour
 * from object properties. setObject and setProperties push those properties into the inner
 * UITextField. didLoadObject can turn the field into a tap-to-open date picker. When the control
 * activates, it collects companion placeholder, toolbar and clear-button views through its
 * delegate. As the user types, the inner field calls back into this class, which keeps the cached
 * text in mText, shows or hides the companion views, and raises "begin", "change", "delete" and
 * "end" events as configured actions and scripts. mEditing and mKeyboardShown are shared between
 * the editing and keyboard callbacks, so toolbars attach whichever of the two events comes second.
 */
package net.jalsavo.papyrus;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKViewController;
import net.jalsavo.basekit.NSCalendar;
import net.jalsavo.basekit.NSDate;
import net.jalsavo.basekit.NSDateComponents;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSText;
import net.jalsavo.basekit.UIFont;
import net.jalsavo.basekit.UIGeometry;
import net.jalsavo.basekit.UIPasteboard;
import net.jalsavo.basekit.UITextField;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.UIViewController;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Side;
import net.jalsavo.basekit.graphics.Size;

/**
 * Acts as the inner field's delegate, receiving begin, end, return, deletion and proposed-change
 * callbacks. It registers itself in initSubviews and again in didActivate, and didDeactivate
 * unregisters it, so no callbacks arrive while the control is inactive.
 */
public class PapyrusTextField extends PapyrusInputControl implements UITextField.Delegate {
    private UITextField mTextField;

    /**
     * Cached text that getText, getValue and every fired event report. It is set by setText and
     * textFieldDidChange and reset to null by clear, so it can differ from what the inner field
     * shows after a direct write to the field.
     */
    private String mText;
    /**
     * Text captured when editing last ended and set to null when editing begins;
     * setAnswerVisible(false) writes it back into the field.
     */
    private String mLastText;

    /**
     * These three lists are filled by configureControlsForObjectViews and emptied by
     * resetControls, and updateControls uses them to decide what is visible.
     */
    private ArrayList<PapyrusObjectView> mPlaceholderViews;
    private ArrayList<PapyrusObjectView> mToolbarViews;
    private ArrayList<PapyrusButton> mClearButtons;

    /**
     * Written only by the keyboard callbacks. Together with mEditing it lets toolbars attach
     * whether the keyboard appears before or after editing begins.
     */
    private boolean mKeyboardShown;
    private boolean mEditing;

    /**
     * These colours mirror what was last pushed to the inner field, and setObject reads them back
     * as fallbacks, so the initAttributes defaults apply when a colour property is absent.
     */
    private int mTextColor;
    private int mDisabledTextColor;
    private int mPlaceholderColor;
    private int mCursorColor;

    /**
     * Set by configureControls and cleared by resetControls. didResume checks it so the companion
     * lists are not filled twice, since the lists would otherwise hold the same view twice.
     */
    private boolean mControlsConfigured;
    /**
     * When true, textFieldShouldChangeCharactersInRange rejects any keystroke that would make the
     * text fail "valid-format".
     */
    private boolean mPreventsInvalidText;
    /**
     * When true, every text change through setText, textFieldDidChange or clear resizes the
     * control with fitContent.
     */
    private boolean mFitsWhenChange;

    public PapyrusTextField(Context context, Rect rect) {
        super(context, rect);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        mPlaceholderViews = new ArrayList<>();
        mToolbarViews = new ArrayList<>();
        mClearButtons = new ArrayList<>();
        // The defaults are opaque black text, disabled text and cursor, and a mid grey
        // placeholder.
        mTextColor = Color.argb(255, 0, 0, 0);
        mDisabledTextColor = Color.argb(255, 0, 0, 0);
        mPlaceholderColor = Color.argb(255, 102, 102, 102);
        mCursorColor = Color.argb(255, 0, 0, 0);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // The inner field is created at the control's bounds and its autoresizing mask makes it
        // follow later resizes, so it always covers the whole control.
        mTextField = new UITextField(getContext(), getBounds());
        // flexible width | flexible height
        mTextField.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mTextField.setBackgroundColor(Color.TRANSPARENT);
        mTextField.setTextAlignment(NSText.NSTextAlignment.Left);
        // This control is both the delegate, for begin, end, return and should-change callbacks,
        // and the editing-changed target. The target is named by the string "textFieldDidChange",
        // so that method's name has to stay as it is.
        mTextField.setDelegate(this);
        // 16: editing changed
        mTextField.addTargetWithAction(this, "textFieldDidChange", 16);
        addView(mTextField);
    }

    @Override
    public void didLoadObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.didLoadObject(object, helper);
        // "type" falls back to "normal", which matches no branch in configureEditorForType, so the
        // field keeps its usual keyboard input.
        configureEditorForType(valueForProperty("type", "normal"));
    }

    /**
     * For picker types, the field is made non-focusable so that a tap reaches its click listener
     * instead of raising a keyboard. relayAction relies on this to choose between performClick and
     * becomeFirstResponder.
     */
    public void configureEditorForType(String type) {
        if (type.equals("datetime")) {
            mTextField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            mTextField.setFocusable(false);
        } else if (type.equals("date")) {
            mTextField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker opens on the date parsed from the current text, or on today when
                    // the field is empty.
                    NSDateComponents components = getDateComponentsForText();

                    DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                            // The month comes straight from the DatePicker's callback, which
                            // counts from zero, and the picked date is written back through
                            // setTextForDate using the "format" property.
                            Date date = NSCalendar.getDate(NSCalendar.getCurrentCalendar(), year, month, dayOfMonth);
                            setTextForDate(date);
                            // setText does not refresh the companion views or fire events, so this
                            // listener does both itself once the picked date is in place.
                            updateControls();
                            performActionWhenEditingWithEvent("change");
                            performScriptWhenEditingWithEvent("change");
                        }
                    };

                    // NSDateComponents holds a month counted from one, while DatePickerDialog
                    // counts from zero, so month 3 is passed as index 2.
                    DatePickerDialog dialog = new DatePickerDialog(getContext(), dateListener, components.year, components.month - 1, components.day);
                    // The current responder control is released before the dialog appears.
                    resignResponderControl();
                    // The picker's upper limit is set to the current moment, so future days cannot
                    // be picked.
                    dialog.getDatePicker().setMaxDate(NSDate.getTimeIntervalSince1970(new Date()));
                    dialog.show();

                    // "begin" fires as the dialog opens; "change" fires later, only if the user
                    // confirms a date in the listener.
                    performActionWhenEditingWithEvent("begin");
                    performScriptWhenEditingWithEvent("begin");
                }
            });
            mTextField.setFocusable(false);
        } else if (type.equals("time")) {
            mTextField.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            mTextField.setFocusable(false);
        }
    }

    @Override
    public void didActivate() {
        super.didActivate();
        // The delegate is set again because didDeactivate cleared it.
        mTextField.setDelegate(this);
        // The companion lists were emptied on deactivation, so they are collected again and then
        // their visibility is refreshed.
        configureControls();
        updateControls();
    }

    @Override
    public void didDeactivate() {
        super.didDeactivate();
        // Clearing the lists before dropping the delegate leaves no stale references to companion
        // views while inactive.
        resetControls();
        mTextField.setDelegate(null);
    }

    @Override
    public void didResume() {
        super.didResume();
        // Controls are reconfigured only if nothing filled them since the last reset, which avoids
        // adding each companion view a second time.
        if (!mControlsConfigured) {
            configureControls();
            updateControls();
        }
    }

    @Override
    public void updateStatus() {
        super.updateStatus();
        updateControls();
    }

    /**
     * Placeholders show only when the field is empty, clear buttons only when it holds text, and
     * toolbars only while editing. It reads the inner field's live text rather than mText.
     */
    public void updateControls() {
        for (PapyrusObjectView view : mPlaceholderViews) {
            if (mTextField.getText().length() == 0) {
                view.setHidden(false);
            } else {
                view.setHidden(true);
            }
        }

        for (PapyrusButton button : mClearButtons) {
            if (mTextField.getText().length() == 0) {
                button.setHidden(true);
            } else {
                button.setHidden(false);
            }
        }

        for (PapyrusObjectView view : mToolbarViews) {
            if (mEditing) {
                view.setHidden(false);
            } else {
                view.setHidden(true);
            }
        }
    }

    public void configureControls() {
        // Without an identifier no companion views are looked up, but the flag is still set so
        // that didResume does not retry.
        String identifier = getIdentifier();
        if (identifier.length() > 0) {
            // The delegate supplies the views that name this control as their owner under its
            // identifier.
            ArrayList<PapyrusObjectView> views = getDelegate().objectViewGetObjectViewsForOwner(this, identifier);
            if (views.size() > 0) {
                configureControlsForObjectViews(views);
            }
        }
        mControlsConfigured = true;
    }

    public void configureControlsForObjectViews(ArrayList<PapyrusObjectView> views) {
        for (PapyrusObjectView view : views) {
            // Buttons are checked first. A button whose "type" is "clear" becomes a clear button
            // and any other button is ignored; every other view is sorted by "type" into
            // placeholders or toolbars, and unknown types are dropped.
            if (view instanceof PapyrusButton) {
                PapyrusButton button = (PapyrusButton) view;
                String type = view.valueForProperty("type");
                if (type.equals("clear")) {
                    mClearButtons.add(button);
                }
            } else if (view instanceof PapyrusObjectView) {
                String type = view.valueForProperty("type");
                ArrayList<PapyrusObjectView> list = null;
                if (type.equals("placeholder")) {
                    list = mPlaceholderViews;
                } else if (type.equals("toolbar")) {
                    list = mToolbarViews;
                }

                if (list != null) {
                    list.add(view);
                }
            }
        }
    }

    public void resetControls() {
        mPlaceholderViews.clear();
        mToolbarViews.clear();
        mClearButtons.clear();
        mControlsConfigured = false;
    }

    /**
     * Toolbars attach to the keyboard only when the topmost controller is a BKViewController;
     * otherwise nothing changes.
     */
    public void attachToolbarViews() {
        UIViewController viewController = UIViewController.getTopmostViewController();
        if (viewController instanceof BKViewController) {
            for (UIView view : mToolbarViews) {
                ((BKViewController) viewController).attachKeyboardToolbar(view);
                view.setHidden(false);
            }
        }
    }

    /**
     * This runs on every keyboard hide and every end of editing, so it can be called when nothing
     * is attached.
     */
    public void detachToolbarViews() {
        UIViewController viewController = UIViewController.getTopmostViewController();
        if (viewController instanceof BKViewController) {
            for (UIView view : mToolbarViews) {
                ((BKViewController) viewController).detachKeyboardToolbar(view);
                view.setHidden(true);
            }
        }
    }

    //region Focusable

    @Override
    public boolean becomeFirstResponder() {
        // Focus is handled entirely by the inner field.
        return mTextField.becomeFirstResponder();
    }

    @Override
    public boolean resignFirstResponder() {
        return mTextField.resignFirstResponder();
    }

    //endregion

    //region Relay Support

    @Override
    public void relayAction() {
        // textFieldShouldReturn calls this on the "next-control" view. A non-focusable picker
        // field reacts to it by opening its picker; an ordinary field takes keyboard focus
        // instead.
        if (!mTextField.isFocusable()) {
            mTextField.performClick();
        } else {
            becomeFirstResponder();
        }
    }

    //endregion

    //region Answerable

    @Override
    public String getValue() {
        // Returns the cached text, which is null after clear and also before any text has been
        // set.
        return getText();
    }

    @Override
    public void setAnswerVisible(boolean visible) {
        // Showing the answer writes the "answer" property into the field and locks it. Hiding it
        // writes back mLastText and restores the "editable" property.
        mTextField.setText(visible ? valueForProperty("answer", null) : mLastText);
        setEditable(visible ? false : boolValueForProperty("editable", true));
    }

    @Override
    public boolean isRightAnswer() {
        // The field's text is passed through NSString.getStringByTrimmingWhitespaces and then
        // compared with String.equals, which is case-sensitive. A missing "answer" never counts as
        // right.
        String text = mTextField.getText().toString();
        text = NSString.getStringByTrimmingWhitespaces(text);
        String answer = valueForProperty("answer", null);
        return answer != null && answer.equals(text);
    }

    @Override
    public boolean isWrongAnswer() {
        // With no "answer" configured, the field always counts as wrong, whatever its text.
        String text = mTextField.getText().toString();
        text = NSString.getStringByTrimmingWhitespaces(text);
        String answer = valueForProperty("answer", null);
        return answer == null || !answer.equals(text);
    }

    //endregion

    //region Validatable

    @Override
    public boolean validate() {
        // Validation runs on the trimmed text and fails for at most one reason, with "empty"
        // checked before "invalid".
        String text = mTextField.getText().toString();
        text = NSString.getStringByTrimmingWhitespaces(text);

        boolean isValid = true;
        
        String reason = null;
        String message = null;

        String validFormat = null;

        // When the text is empty but "invalid-when-empty" is false, the else branch still runs, so
        // the empty text is tested against "valid-format".
        if (text.length() == 0 && boolValueForProperty("invalid-when-empty", false)) {
            reason = "empty";
            message = valueForProperty("message-when-empty", null);
            isValid = false;
        } else if ((validFormat = valueForProperty("valid-format", null)) != null && !isValidText(text, validFormat)) {
            reason = "invalid";
            message = valueForProperty("message-when-invalid", null);
            isValid = false;
        }

        if (isValid) {
            return true;
        }

        // The failure reason, "empty" or "invalid", and the optional message go to both the action
        // handler and the script handler before the method returns false.
        performActionWhenInvalidForReason(reason, message);
        performScriptWhenInvalidForReason(reason, message);

        return false;
    }

    //endregion

    //region Resettable

    @Override
    public void resetStateParams() {
        // Writes the "text" property straight into the inner field, bypassing the cursor move, the
        // mText update and the fitting that setText performs.
        mTextField.setText(valueForProperty("text", null));
    }

    //endregion

    @Override
    public void fitContent() {
        // Measures at the current width with unbounded height, rounds up, raises to the minimum
        // size, then caps at the maximum size, where a maximum of zero or less means no cap. For
        // example, a measured 120.3 by 18.6 with minimum 0 by 30 and maximum 100 by 0 gives 121 by
        // 19, then 121 by 30, then 100 by 30.
        Size size = mTextField.getSizeThatFits(new Size(mTextField.getBounds().width, Float.MAX_VALUE));

        float width = (float) Math.ceil(size.width);
        float height = (float) Math.ceil(size.height);
        width = Math.max(width, getMinSize().width);
        height = Math.max(height, getMinSize().height);
        width = getMaxSize().width > 0 ? Math.min(width, getMaxSize().width) : width;
        height = getMaxSize().height > 0 ? Math.min(height, getMaxSize().height) : height;
        setBounds(new Rect(0, 0, width, height));
    }

    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        // Returns a zero size whatever helper and frame are passed.
        return new Size(0, 0);
    }

    @Override
    public void performAction(String type, PapyrusActionParams params) {
        // Handles "copy", "paste" and "text" here and passes every other action type to the
        // superclass.
        if (type.equals("copy")) {
            String target = params.valueForProperty("target", "clipboard");
            if (target.equals("clipboard")) {
                // Copies the cached text, not the field's live contents, and then shows a
                // localized confirmation with a built-in fallback string.
                UIPasteboard.setString(getText());
                showMessage(BKResources.getLocalizedString(R.string.msg_data_006, "클립보드에 복사되었습니다."));
            }
        } else if (type.equals("paste")) {
            String source = params.valueForProperty("source", "clipboard");
            if (source.equals("clipboard")) {
                // The pasted string replaces the whole text rather than being inserted at the
                // cursor, and "change" fires afterwards.
                String text = UIPasteboard.getString();
                setText(text);
                performActionWhenEditingWithEvent("change");
                performScriptWhenEditingWithEvent("change");
            }
        } else if (type.equals("text")) {
            String text = params.valueForProperty("text", "");
            // An empty or missing "text" parameter is ignored, so this action cannot empty the
            // field; clear does that.
            if (text.length() > 0) {
                setText(text);
                performActionWhenEditingWithEvent("change");
                performScriptWhenEditingWithEvent("change");
            }
        } else {
            super.performAction(type, params);
        }
    }

    public void performActionWhenEditingWithEvent(String event) {
        // The event-specific key, for example "action-when-editing@change", wins over
        // "action-when-editing".
        String actionName = valueForProperty(String.format("action-when-editing@%s", event), null);
        if (actionName == null) {
            actionName = valueForProperty("action-when-editing", null);
        }
        if (actionName != null) {
            // Parameters fall back to "params-when-editing" when the event-specific set is missing
            // or empty.
            HashMap<String, Object> actionParams = paramsForProperty(String.format("params-when-editing@%s", event));

            if (actionParams == null || actionParams.size() == 0) {
                actionParams = paramsForProperty("params-when-editing");
            }

            PapyrusActionParams params = new PapyrusDataActionParams(actionParams);

            // The current cached text is set last, so it replaces any configured parameter that is
            // also named "text".
            params.setValueForProperty("text", getText());

            getDelegate().objectViewDidFireAction(this, actionName, params);
        }
    }

    /**
     * Reports the rejected candidate text, not the text still in the field, to the
     * "action-when-prevent" action.
     */
    public void performActionWhenPreventWithText(String text) {
        String actionName = valueForProperty("action-when-prevent", null);
        if (actionName != null) {
            HashMap<String, Object> actionParams = paramsForProperty("params-when-prevent");
            PapyrusActionParams params = new PapyrusDataActionParams(actionParams);

            params.setValueForProperty("text", text);

            getDelegate().objectViewDidFireAction(this, actionName, params);
        }
    }

    public void performScriptWhenEditingWithEvent(String event) {
        // The script and the form id each fall back to their generic key on their own, so an
        // event-specific script can run with the generic form.
        String script = valueForProperty(String.format("script-when-editing@%s", event), null);
        if (script == null) {
            script = valueForProperty("script-when-editing", null);
        }
        if (script != null) {
            String formId = valueForProperty(String.format("form-when-editing@%s", event), null);
            if (formId == null) {
                formId = valueForProperty("form-when-editing", null);
            }

            HashMap<String, Object> variables = new HashMap<String, Object>();

            // Scripts receive the cached text and the event name, for example "change", as the
            // variables "text" and "event".
            variables.put("text", getText());
            variables.put("event", event);

            performScript(script, formId, variables);
        }
    }

    /**
     * The prevent script receives only the rejected candidate text as "text", with no "event"
     * variable.
     */
    public void performScriptWhenPreventWithText(String text) {
        String script = valueForProperty("script-when-prevent", null);
        if (script != null) {
            String formId = valueForProperty("form-when-prevent", null);

            HashMap<String, Object> variables = new HashMap<String, Object>();

            variables.put("text", text);

            performScript(script, formId, variables);
        }
    }

    //region Getters

    public String getText() {
        return mText;
    }

    public boolean isEditable() {
        // "Editable" maps to user interaction on the inner field, which is separate from the
        // enabled state that setEnabled controls.
        return mTextField.isUserInteractionEnabled();
    }

    public boolean isSecure() {
        return mTextField.isSecureTextEntry();
    }

    public int getKeyboardType() {
        return mTextField.getKeyboardType();
    }

    public int getReturnKeyType() {
        return mTextField.getReturnKeyType();
    }

    public UIFont getFont() {
        return mTextField.getFont();
    }

    public NSText.NSTextAlignment getTextAlignment2() {
        return mTextField.getTextAlignment2();
    }

    public int getTextColor() {
        return mTextColor;
    }

    public int getDisabledTextColor() {
        return mDisabledTextColor;
    }

    public String getPlaceholder() {
        return mTextField.getPlaceholder();
    }

    public int getPlaceholderColor() {
        return mPlaceholderColor;
    }

    public int getCursorColor() {
        return mCursorColor;
    }

    public int getAutoCapitalizationType() {
        return mTextField.getAutoCapitalizationType();
    }

    public boolean isSuggestionsDisabled() {
        return mTextField.isSuggestionsDisabled();
    }

    public boolean showsKeyboardWhenFocus() {
        return mTextField.showsKeyboardWhenFocus();
    }

    public boolean preventsInvalidText() {
        return mPreventsInvalidText;
    }

    public boolean fitsWhenChange() {
        return mFitsWhenChange;
    }

    /**
     * Copies the inner field's insets into a Side in top, right, bottom, left order;
     * setContentPadding converts them back.
     */
    public Side getContentPadding() {
        float top = mTextField.getContentEdgeInsets().top;
        float right = mTextField.getContentEdgeInsets().right;
        float bottom = mTextField.getContentEdgeInsets().bottom;
        float left = mTextField.getContentEdgeInsets().left;
        return new Side(top, right, bottom, left);
    }

    public boolean includesFontPadding() {
        return mTextField.getIncludeFontPadding();
    }

    //endregion

    //region Setters

    public void setText(String text) {
        // Moves the cursor to the end, updates the cache and refits when enabled. It neither fires
        // events nor refreshes companion views, so callers do those steps themselves.
        mTextField.setText(text);
        mTextField.setSelection(mTextField.length());
        mText = text;
        if (mFitsWhenChange) {
            fitContent();
        }
    }

    public void setEditable(boolean editable) {
        mTextField.setUserInteractionEnabled(editable);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The enabled state is applied to both the container and the inner field.
        mTextField.setEnabled(enabled);
    }

    public void setSecure(boolean secure) {
        mTextField.setSecureTextEntry(secure);
    }

    public void setKeyboardType(int keyboardType) {
        mTextField.setKeyboardType(keyboardType);
    }

    public void setReturnKeyType(int returnKeyType) {
        mTextField.setReturnKeyType(returnKeyType);
    }

    public void setFont(UIFont font) {
        mTextField.setFont(font);
    }

    public void setTextAlignment(NSText.NSTextAlignment textAlignment) {
        mTextField.setTextAlignment(textAlignment);
    }

    public void setTextColor(int textColor) {
        mTextField.setTextColor(textColor);
        // The field is updated first, then the colour is cached so the getter and setObject's
        // fallbacks return it.
        mTextColor = textColor;
    }

    public void setDisabledTextColor(int disabledTextColor) {
        mTextField.setDisabledTextColor(disabledTextColor);
        mDisabledTextColor = disabledTextColor;
    }

    public void setPlaceholder(String placeholder) {
        mTextField.setPlaceholder(placeholder);
    }

    public void setPlaceholderColor(int placeholderColor) {
        mTextField.setPlaceholderColor(placeholderColor);
        mPlaceholderColor = placeholderColor;
    }

    public void setCursorColor(int cursorColor) {
        mTextField.setCursorColor(cursorColor);
        mCursorColor = cursorColor;
    }

    public void setAutoCapitalizationType(int autoCapitalizationType) {
        mTextField.setAutoCapitalizationType(autoCapitalizationType);
    }

    public void setSuggestionsDisabled(boolean suggestionsDisabled) {
        mTextField.setSuggestionsDisabled(suggestionsDisabled);
    }

    public void setShowsKeyboardWhenFocus(boolean showsKeyboardWhenFocus) {
        mTextField.setShowsKeyboardWhenFocus(showsKeyboardWhenFocus);
    }

    public void setPreventsInvalidText(boolean preventsInvalidText) {
        mPreventsInvalidText = preventsInvalidText;
    }

    public void setFitsWhenChange(boolean fitsWhenChange) {
        mFitsWhenChange = fitsWhenChange;
    }

    public void setContentPadding(Side contentPadding) {
        float top = contentPadding.top;
        float right = contentPadding.right;
        float bottom = contentPadding.bottom;
        float left = contentPadding.left;
        mTextField.setContentEdgeInsets(new UIGeometry.UIEdgeInsets(top, right, bottom, left));
    }

    public void setIncludesFontPadding(boolean includesFontPadding) {
        mTextField.setIncludeFontPadding(includesFontPadding);
    }

    //endregion

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        // Each property is applied in turn. Because "fits-when-change" is applied after "text",
        // the initial setText only refits when the flag was already set by an earlier call.
        super.setObject(object, helper);

        setText(valueForProperty("text"));
        setPlaceholder(valueForProperty("placeholder"));
        setFont(helper.resolveFontForProperty("font", "1"));
        // When "text-align" is absent, the current alignment, set to Left in initSubviews, is
        // kept.
        setTextAlignment(textAlignmentForProperty("text-align", mTextField.getTextAlignment2()));
        setTextColor(colorForProperty("text-color", mTextColor));
        setDisabledTextColor(colorForProperty("disabled-text-color", mDisabledTextColor));
        setPlaceholderColor(colorForProperty("placeholder-color", mPlaceholderColor));
        setCursorColor(colorForProperty("cursor-color", mCursorColor));

        setSecure(boolValueForProperty("secure", false));
        setKeyboardType(keyboardTypeForProperty("keyboard-type"));
        setReturnKeyType(returnKeyTypeForProperty("return-key-type"));
        setAutoCapitalizationType(autoCapitalizationTypeForProperty("auto-capitalization-type"));
        setSuggestionsDisabled(boolValueForProperty("suggestions-disabled", false));
        setShowsKeyboardWhenFocus(boolValueForProperty("shows-keyboard-when-focus", true));
        setPreventsInvalidText(boolValueForProperty("prevents-invalid-text", false));
        setFitsWhenChange(boolValueForProperty("fits-when-change", false));
        setContentPadding(helper.resolveSideForProperty("content-padding"));
        setIncludesFontPadding(boolValueForProperty("includes-font-padding", true));
        // "editable" is applied last.
        setEditable(boolValueForProperty("editable", true));
    }

    @Override
    public void setProperties(HashMap<String, Object> properties) {
        // The superclass handles the shared keys first. Here only "text" and "placeholder" lead to
        // updateControls, because "text-color" and "editable" skip it with continue and all other
        // keys are ignored.
        super.setProperties(properties);

        for (String key : properties.keySet()) {
            String strValue = NSDictionary.getStringForKey(properties, key);
            if (key.equals("text")) {
                setText(strValue);
            } else if (key.equals("placeholder")) {
                setPlaceholder(strValue);
            } else if (key.equals("text-color")) {
                setTextColor(PapyrusObject.colorForValue(strValue));
                continue;
            } else if (key.equals("editable")) {
                setEditable(PapyrusObject.boolForValue(strValue));
                continue;
            } else {
                continue;
            }
            updateControls();
        }
    }

    @Override
    public void setStateParams(HashMap<String, Object> params) {
        // Like resetStateParams, this writes straight into the inner field rather than going
        // through setText.
        mTextField.setText(NSDictionary.getStringForKey(params, "text"));
    }

    @Override
    public HashMap<String, Object> getStateParams() {
        // The only saved state is the field's current text, under the key "text".
        if (mTextField.getText() != null) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("text", mTextField.getText().toString());
            return params;
        }
        return null;
    }

    @Override
    public Size getSizeThatFits(Size size) {
        return mTextField.getSizeThatFits(size);
    }

    @Override
    public void clear() {
        // The field is emptied while mText becomes null rather than an empty string. Focus then
        // returns to the field, so the user can type again at once, and the clear handlers run
        // last.
        mTextField.setText("");

        mText = null;

        updateControls();
        becomeFirstResponder();

        if (mFitsWhenChange) {
            fitContent();
        }

        performActionWhenClear();
        performScriptWhenClear();
    }

    //region Properties Builders

    private int keyboardTypeForProperty(String key) {
        // Missing or unrecognised values keep a plain text keyboard. For example, "number" gives
        // TYPE_CLASS_NUMBER, and "decimal" adds the decimal flag to it.
        int keyboardType = InputType.TYPE_CLASS_TEXT;
        String strValue = valueForProperty(key, null);

        if (strValue != null) {
            if (strValue.equals("email")) {
                keyboardType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            } else if (strValue.equals("url")) {
                keyboardType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
            } else if (strValue.equals("number")) {
                keyboardType = InputType.TYPE_CLASS_NUMBER;
            } else if (strValue.equals("decimal")) {
                keyboardType = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
            } else if (strValue.equals("phone")) {
                keyboardType = InputType.TYPE_CLASS_PHONE;
            } else if (strValue.equals("alphabet")) {
                keyboardType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            }
        }

        return keyboardType;
    }

    private int returnKeyTypeForProperty(String key) {
        int returnKeyType = EditorInfo.IME_ACTION_UNSPECIFIED;
        // Anything other than the six listed names leaves IME_ACTION_UNSPECIFIED; "join" maps to
        // IME_NULL.
        String strValue = valueForProperty(key);

        if (strValue.equals("next")) {
            returnKeyType = EditorInfo.IME_ACTION_NEXT;
        } else if (strValue.equals("done")) {
            returnKeyType = EditorInfo.IME_ACTION_DONE;
        } else if (strValue.equals("join")) {
            returnKeyType = EditorInfo.IME_NULL;
        } else if (strValue.equals("go")) {
            returnKeyType = EditorInfo.IME_ACTION_GO;
        } else if (strValue.equals("search")) {
            returnKeyType = EditorInfo.IME_ACTION_SEARCH;
        } else if (strValue.equals("send")) {
            returnKeyType = EditorInfo.IME_ACTION_SEND;
        }

        return returnKeyType;
    }

    private int autoCapitalizationTypeForProperty(String key) {
        // Sentence capitalisation is the default; "none" replaces it with TYPE_NULL, which sets no
        // capitalisation flag, and "all" with character capitalisation.
        int autoCapitalizationType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        String strValue = valueForProperty(key);

        if (strValue.equals("none")) {
            autoCapitalizationType = InputType.TYPE_NULL;
        } else if (strValue.equals("all")) {
            autoCapitalizationType = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
        }

        return autoCapitalizationType;
    }

    //endregion

    //region Text Operations

    public boolean isValidText(String text, String format) {
        // "email" and "decimal" are named formats; any other string is handed to
        // NSString.matchesStringWithPattern as a pattern.
        boolean isValid = false;
        if (format.equals("email")) {
            isValid = NSString.isEmailAddress(text);
        } else if (format.equals("decimal")) {
            isValid = NSString.isDecimalNumber(text);
        } else {
            isValid = NSString.matchesStringWithPattern(text, format);
        }
        return isValid;
    }

    public void setTextForDate(Date date) {
        // Picked dates are written with "format", but getDateComponentsForText reads them back
        // with "source-format". Both default to the same pattern, so if either is changed they
        // have to agree for the picker to reopen on the shown date.
        String format = valueForProperty("format", "yyyy.MM.dd");
        String text = getStringFromDate(date, format, localeForProperty("locale"));
        setText(text);
    }

    public NSDateComponents getDateComponentsForText() {
        Calendar calendar = NSCalendar.getCurrentCalendar();
        // Only year, month and day are extracted, which is all the DatePickerDialog needs.
        int unitFlags = NSCalendar.CalendarUnitYear | NSCalendar.CalendarUnitMonth | NSCalendar.CalendarUnitDay;
        String text = mTextField.getText().toString();
        Date date = new Date();
        if (text.length() > 0) {
            String format = valueForProperty("source-format", "yyyy.MM.dd");
            // Parsing uses "source-timezone", while writing uses "locale" and no time zone.
            date = getDateFromString(text, format, timeZoneForProperty("source-timezone"));
        }
        return NSCalendar.getComponentsFromDate(calendar, unitFlags, date);
    }

    //endregion

    //region Keyboard Awaking

    @Override
    public void keyboardWillShowForHeight(float keyboardHeight) {
        super.keyboardWillShowForHeight(keyboardHeight);
        // Attaching here covers the case where editing began before the keyboard appeared.
        if (mEditing) {
            attachToolbarViews();
        }
        mKeyboardShown = true;
    }

    @Override
    public void keyboardWillHide() {
        super.keyboardWillHide();
        // Toolbars are detached on every keyboard hide, even when editing continues.
        detachToolbarViews();
        mKeyboardShown = false;
    }

    //endregion

    //region UITextField Delegate

    @Override
    public void textFieldDidBeginEditing(UITextField textField) {
        // Registers this field as the current responder control and clears mLastText. mEditing is
        // set before the check so that a keyboard already on screen attaches the toolbars now.
        PapyrusInputControl.setResponderControl(this);
        mLastText = null;
        mEditing = true;
        if (mKeyboardShown) {
            attachToolbarViews();
        }
        performActionWhenEditingWithEvent("begin");
        performScriptWhenEditingWithEvent("begin");
    }

    @Override
    public void textFieldDidInputDelete(UITextField textField) {
        performActionWhenEditingWithEvent("delete");
        performScriptWhenEditingWithEvent("delete");
    }

    public void textFieldDidChange(View view) {
        // Copies the live text into the cache first, so the refit, the visibility refresh and the
        // "change" events all see the new value.
        mText = mTextField.getText().toString();
        if (mFitsWhenChange) {
            fitContent();
        }
        updateControls();
        performActionWhenEditingWithEvent("change");
        performScriptWhenEditingWithEvent("change");
    }

    @Override
    public boolean textFieldShouldReturn(UITextField textField) {
        // With "next-control", this field resigns and the target's relayAction runs; if that
        // identifier does not resolve to an input control, nothing happens. Without it, the field
        // resigns and its own action is invoked. Either way the result is true.
        String nextControl = valueForProperty("next-control", null);
        if (nextControl != null) {
            PapyrusObjectView view = getDelegate().objectViewGetObjectViewForIdentifier(this, nextControl);
            if (view instanceof PapyrusInputControl) {
                PapyrusInputControl inputView = (PapyrusInputControl) view;
                resignFirstResponder();
                inputView.relayAction();
            }
            return true;
        } else {
            resignFirstResponder();
            invokeAction();
            return true;
        }
    }

    @Override
    public boolean textFieldShouldChangeCharactersInRange(UITextField textField, NSRange range, String replacementString) {
        // Builds the text as it would look after the edit. When prevention is on and
        // "valid-format" is set, that candidate must pass isValidText. An emptied field is tested
        // too, so a format that rejects empty text also blocks deleting the last character.
        boolean valid = true;
        if (mPreventsInvalidText) {
            String text = textField.getText().toString();
            text = NSString.getStringByReplacingCharactersInRange(text, range, replacementString);

            String format = valueForProperty("valid-format", null);
            if (format != null) {
                if (!isValidText(text, format)) {
                    valid = false;
                }
            }

            // Rejected edits fire the prevent action and prevent script with the candidate text,
            // and returning false blocks the change.
            if (!valid) {
                performActionWhenPreventWithText(text);
                performScriptWhenPreventWithText(text);
            }
        }
        return valid;
    }

    @Override
    public void textFieldDidEndEditing(UITextField textField) {
        // The order is: resign focus, handle the input, save the final text into mLastText, clear
        // mEditing, detach toolbars, then fire "end".
        resignFirstResponder();
        handleInput();
        mLastText = mTextField.getText().toString();
        mEditing = false;
        detachToolbarViews();
        performActionWhenEditingWithEvent("end");
        performScriptWhenEditingWithEvent("end");
    }

    //endregion

    @Override
    public boolean usesSizeConstraints() {
        // Always true; fitContent clamps sizes with getMinSize and getMaxSize.
        return true;
    }

    @Override
    public void release() {
        // Adds nothing beyond the superclass release.
        super.release();
    }
}

/*
 * Wraps a UITextView as a Papyrus input control. setObject configures the text view from the
 * object's properties, and the control acts as the view's delegate. Each begin, change and end of
 * editing fires an action and a script looked up from "-when-editing" properties, with the current
 * text attached. The text is mirrored in mText, which getText, getValue and the fired events read,
 * while the answer checks and validate read the view's own text, trimmed of whitespace. mEditing
 * marks an open edit session so that deactivation or suspension can report it through
 * didChangeState.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;

import java.util.HashMap;

import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSText;
import net.jalsavo.basekit.UIFont;
import net.jalsavo.basekit.UIPasteboard;
import net.jalsavo.basekit.UITextView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusTextView extends PapyrusInputControl implements UITextView.Delegate {

	/**
	 * Cached copy of the text, written only by setText, textViewDidChange and clear;
	 * setStateParams and resetStateParams write the view and leave this unchanged.
	 */
	private String mText;
	private int mTextColor;
	private UITextView mTextView;
	/**
	 * True from textViewDidBeginEditing until textViewDidEndEditing.
	 */
	private boolean mEditing;

	public PapyrusTextView(Context context, Rect frame) {
		super(context, frame);
	}

	/**
	 * Always reports a zero size, whatever helper or frame is passed.
	 */
	public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
		return new Size(0, 0);
	}

	@Override
	public boolean becomeFirstResponder() {
		return mTextView.becomeFirstResponder();
	}

	@Override
	public void clear() {
		mTextView.setText("");
		mText = null;

		becomeFirstResponder();

		performActionWhenClear();
		performScriptWhenClear();
	}

	@Override
	public void didDeactivate() {
		super.didDeactivate();
		// An open edit session is reported before the delegate is detached; after that, text view
		// callbacks no longer reach this control.
		if (mEditing) {
			didChangeState();
		}
		mTextView.setDelegate(null);
	}

	@Override
	public void didSuspend() {
		super.didSuspend();
		// Same report as on deactivation, but the delegate stays attached.
		if (mEditing) {
			didChangeState();
		}
	}

	public UIFont getFont() {
		return mTextView.getFont();
	}

	public String getPlaceholder() {
		return mTextView.getHint().toString();
	}

	@Override
	public HashMap<String, Object> getStateParams() {
		// Returns null rather than an empty map when the view has no text, otherwise a map with
		// the single key text.
		final CharSequence text = mTextView.getText();
		if (text != null) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("text", mTextView.getText().toString());
			return params;
		} else {
			return null;
		}
	}

	public String getText() {
		return mText;
	}

	public NSText.NSTextAlignment getTextAlignment2() {
		return mTextView.getTextAlignment2();
	}

	public int getTextColor() {
		return mTextColor;
	}

	@Override
	public String getValue() {
		String text = getText();
		// Each newline becomes the two characters backslash and n, so a multi-line value comes out
		// on one line; null text gives an empty string.
		return (text != null ? text.replace("\n", "\\n") : "");
	}

	@Override
	public void initAttributes() {
		super.initAttributes();
		// Opaque black, which setObject uses as the default when no text-color property is set.
		mTextColor = Color.argb(255, 0, 0, 0);
	}

	@Override
	public void initSubviews() {
		super.initSubviews();

		// text view 생성하기
		mTextView = new UITextView(getContext(), getBounds());
		mTextView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
		mTextView.setBackgroundColor(Color.TRANSPARENT);
		mTextView.setTextAlignment(NSText.NSTextAlignment.Left);
		mTextView.setDelegate(this);

		addView(mTextView);
	}

	public boolean isEditable() {
		return mTextView.isEditable();
	}

	public boolean isIncludesFontPadding() {
		return mTextView.getIncludeFontPadding();
	}

	@Override
	public boolean isRightAnswer() {
		// Compares the trimmed view text with the answer property exactly; with no answer property
		// the result is false.
		String text = mTextView.getText().toString();
		text = NSString.getStringByTrimmingWhitespaces(text);
		String answer = valueForProperty("answer", null);
		return (answer != null && answer.equals(text));
	}

	/**
	 * format must be non-null: email and decimal select built-in checks, and any other string is
	 * used as a pattern.
	 */
	public boolean isValidText(String text, String format) {
		if (format.equals("email")) {
			return NSString.isEmailAddress(text);
		} else if (format.equals("decimal")) {
			return NSString.isDecimalNumber(text);
		} else {
			return NSString.matchesStringWithPattern(text, format);
		}
	}

	@Override
	public boolean isWrongAnswer() {
		// Exact negation of isRightAnswer, so a control without an answer property counts as
		// wrong.
		String text = mTextView.getText().toString();
		text = NSString.getStringByTrimmingWhitespaces(text);
		String answer = valueForProperty("answer", null);
		return !(answer != null && answer.equals(text));
	}

	@Override
	public void performAction(String actionName, PapyrusActionParams params) {
		if (actionName.equals("copy")) {
			// Only the clipboard target is handled; any other target makes copy do nothing.
			String to = params.valueForProperty("target", "clipboard");
			if (to.equals("clipboard")) {
				// 클립보드로 복사하기
				UIPasteboard.setString(getText());
				showMessage(BKResources.getLocalizedString(R.string.msg_data_006, "클립보드에 복사되었습니다."));
			}
		} else if (actionName.equals("paste")) {
			String to = params.valueForProperty("source", "clipboard");
			// A paste fires the change action and script, the same as a typed edit in
			// textViewDidChange.
			if (to.equals("clipboard")) {
				setText(UIPasteboard.getString());
				performActionWhenEditingWithEvent("change");
				performScriptWhenEditingWithEvent("change");
			}
		} else {
			super.performAction(actionName, params);
		}
	}

	/**
	 * The event-specific key wins over the generic one: for event change,
	 * action-when-editing@change is tried before action-when-editing. Parameters fall back the
	 * same way when the specific map is null or empty, and the current text is added under text
	 * before the delegate receives the action.
	 */
	public void performActionWhenEditingWithEvent(String event) {
		String actionName = valueForProperty(String.format("action-when-editing@%s", event), null);
		if (actionName == null) {
			actionName = valueForProperty("action-when-editing", null);
		}
		if (actionName != null) {
			HashMap<String, Object> actionParams = paramsForProperty(String.format("params-when-editing@%s", event));
			if (actionParams == null || actionParams.size() == 0) {
				actionParams = paramsForProperty("params-when-editing");
			}
			PapyrusActionParams params = new PapyrusDataActionParams(actionParams);
			params.setValueForProperty("text", getText());
			getDelegate().objectViewDidFireAction(this, actionName, params);
		}
	}

	/**
	 * Script and form names use the same event-specific then generic fallback; the form name may
	 * stay null while the script still runs with the text in its context.
	 */
	public void performScriptWhenEditingWithEvent(String event) {
		String scriptName = valueForProperty(String.format("script-when-editing@%s", event), null);
		if (scriptName == null) {
			scriptName = valueForProperty("script-when-editing", null);
		}
		if (scriptName != null) {
			String formName = valueForProperty(String.format("form-when-editing@%s", event), null);
			if (formName == null) {
				formName = valueForProperty("form-when-editing", null);
			}

			HashMap<String, Object> context = new HashMap<String, Object>();
			context.put("text", getText());
			performScript(scriptName, formName, context);
		}
	}

	@Override
	public void relayAction() {
		becomeFirstResponder();
	}

	@Override
	public void release() {
		super.release();
	}

	@Override
	public void resetStateParams() {
		// Restores the text and the enabled state from the object's properties, defaulting to
		// enabled.
		mTextView.setText(valueForProperty("text", null));
		mTextView.setEnabled(boolValueForProperty("enabled", true));
	}

	@Override
	public boolean resignFirstResponder() {
		return mTextView.resignFirstResponder();
	}

	public void setEditable(boolean flag) {
		mTextView.setEditable(flag);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		mTextView.setEnabled(enabled);
	}

	public void setFont(UIFont font) {
		mTextView.setFont(font);
	}

	public void setIncludesFontPadding(boolean includesFontPadding) {
		mTextView.setIncludeFontPadding(includesFontPadding);
	}

	@Override
	public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
		super.setObject(object, helper);

		// Defaults: empty text, font 1, the view's current alignment, the color from
		// initAttributes, font padding on, and editable.
		setText(valueForProperty("text", ""));
		setFont(helper.resolveFontForProperty("font", "1"));
		setTextAlignment(textAlignmentForProperty("text-align", mTextView.getTextAlignment2()));
		setTextColor(colorForProperty("text-color", mTextColor));
		setIncludesFontPadding(boolValueForProperty("includes-font-padding", true));
		setEditable(boolValueForProperty("editable", true));
	}

	@Override
	public void setProperties(HashMap<String, Object> properties) {
		super.setProperties(properties);

		// Only the text key is handled here; every other key is left to the superclass.
		for (String key : properties.keySet()) {
			String value = NSDictionary.getStringForKey(properties, key);
			if (key.equals("text")) {
				setText(value);
			}
		}
	}

	@Override
	public void setStateParams(HashMap<String, Object> params) {
		mTextView.setText(NSDictionary.getStringForKey(params, "text"));
	}

	public void setText(String text) {
		mTextView.setText(text);
		mText = text;
	}

	public void setTextAlignment(NSText.NSTextAlignment alignment) {
		mTextView.setTextAlignment(alignment);
	}

	public void setTextColor(int color) {
		mTextView.setTextColor(color);
		mTextColor = color;
	}

	@Override
	public void textViewDidBeginEditing(UITextView textView) {
		// The control registers as responder and opens the edit session before the begin events
		// fire, so their handlers already see it editing.
		PapyrusInputControl.setResponderControl(this);
		mEditing = true;

		// 액션/스크립트 발생하기
		performActionWhenEditingWithEvent("begin");
		performScriptWhenEditingWithEvent("begin");
	}

	@Override
	public void textViewDidChange(UITextView textView) {
		// The cache is refreshed first so that the change action and script receive the new value.
		mText = mTextView.getText().toString();

		// 액션/스크립트 발생하기
		performActionWhenEditingWithEvent("change");
		performScriptWhenEditingWithEvent("change");
	}

	@Override
	public void textViewDidEndEditing(UITextView textView) {
		// The responder is released and the session closed before the end events fire.
		PapyrusInputControl.resignResponderControl();
		mEditing = false;

		// 액션/스크립트 발생하기
		performActionWhenEditingWithEvent("end");
		performScriptWhenEditingWithEvent("end");
	}

	@Override
	public boolean textViewShouldChangeTextInRange(UITextView textView, NSRange range, String text) {
		// Accepts every edit; no length or character filtering happens here.
		return true;
	}

	@Override
	public boolean validate() {
		// 유효성 체크하기
		String text = mTextView.getText().toString();
		text = NSString.getStringByTrimmingWhitespaces(text);
		// The empty check applies only when invalid-when-empty is true; otherwise even empty text
		// goes on to the format check.
		if (text.length() == 0 && boolValueForProperty("invalid-when-empty", false)) {
			String message = valueForProperty("message-when-empty", null);
			performActionWhenInvalidForReason("empty", message);
			performScriptWhenInvalidForReason("empty", message);
			return false;
		} else {
			// 정규식으로 유효성 체크하기
			String format = valueForProperty("valid-format", null);
			// With no valid-format property, any text passes.
			if (format != null && !isValidText(text, format)) {
				String message = valueForProperty("message-when-invalid", null);
				performActionWhenInvalidForReason("invalid", message);
				performScriptWhenInvalidForReason("invalid", message);
				return false;
			} else {
				return true;
			}
		}
	}
}

/*
 * Implements a multiple-choice question view: it lays out a list of choices, an optional
 * blank-text line above them and an optional number column to their left. It draws a marker image
 * on the choice the reader taps and, when answers are shown, on the correct one. getSizeWithHelper
 * estimates the size from the helper alone, while recalcLayout computes the real per-choice
 * rectangles that onDraw and the tap handlers read. Setters relayout immediately unless lockLayout
 * was called, in which case commitLayout does one relayout at the end, as setObject does. The
 * tapped index is the view's state, saved and restored through the state-param methods.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSParagraphStyle;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.UIFont;
import net.jalsavo.basekit.UIGestureRecognizer;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UITapGestureRecognizer;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusChoicesView extends PapyrusInputControl {
	
	private boolean mLockLayout;
	private Rect mBoundary;
	private ArrayList<PapyrusChoice> mChoiceArray;
	private ArrayList<Rect> mChoiceRects;
	private ArrayList<Rect> mSymbolRects;
	private String mBlankText;
	private String mNumber;
	private String mAnswer;
	private float mParagraphSpacing;
	private UIFont mFont;
	private float mLineSpacing;
	private int mTextColor;
	private NSParagraphStyle.NSLineBreakMode mLineBreakMode;
	private UIImage mChoiceImage;
	private UIImage mAnswerImage;
	private boolean mShowsAnswer;
	private int mChoiceIndex;
	
	public PapyrusChoicesView(Context context, Rect frame) {
		super(context, frame);
	}
	
	/**
	 * Works out the preferred size before any view exists, from the helper's properties. If there
	 * is a number, its width plus 10dp is taken off the wrapping width and added back to the
	 * result. Each choice and the blank text add their wrapped height plus one paragraph spacing,
	 * and a spacing of padding goes on each side. For example, two choices 20px high with spacing
	 * 4 give 24 + 24 + 8 = 56px.
	 */
	public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
		ArrayList<PapyrusChoice> choiceArray;
		String blankText;
		String number;
		UIFont font;
		float lineSpacing;
		NSParagraphStyle.NSLineBreakMode lineBreakMode;
		float paragraphSpacing;
		Size size;
		float width;
		float height;
		Size f;
		
		choiceArray = PapyrusChoice.getChoicesWithHelper(helper);
		
		blankText = helper.valueForProperty("blank-text", null);
		number = helper.valueForProperty("number", null);
		
		font = helper.resolveFontForProperty("font", "1");
		lineSpacing = helper.resolveLengthForProperty("line-spacing");
		lineBreakMode = helper.lineBreakModeForProperty("line-break-mode", NSParagraphStyle.NSLineBreakMode.WordWrapping);
		
		paragraphSpacing = helper.getParagraphSpacing();
		
		size = frame.size();
		width = 0.0f;
		height = 0.0f;
		
		// number
		float ns = 0;
		if (number != null) {
			f = NSString.getSizeWithFont(number, font);
			// The 10dp gap must match the gap recalcLayout uses, or the estimated width will
			// differ from the laid-out width.
			ns = f.width + DisplayUtils.DP2PX(10);
			size.width -= ns;
		}
		
		// choices
		for (PapyrusChoice choice : choiceArray) {
			Size s = NSString.getBoundingSize(choice.getFullText(), size, font, lineSpacing, lineBreakMode);
			width = Math.max(width, s.width);
			height += (s.height + paragraphSpacing);
		}
		
		// include the number column
		width += ns;
		
		// blank text
		if (blankText != null) {	
			Size s = NSString.getBoundingSize(blankText, size, font, lineSpacing, lineBreakMode);
			width = Math.max(width, s.width);
			height += (s.height + paragraphSpacing);
		}
		
		// padding
		width += paragraphSpacing * 2;
		height += paragraphSpacing * 2;
		
		return (new Size(width, height)).ceil();
	}
	
	@Override
	public void initAttributes() {
		// setWillNotDraw(false) is needed because without it Android skips onDraw for this view.
		super.initAttributes();
		setWillNotDraw(false);
		mChoiceArray = new ArrayList<PapyrusChoice>();
		mChoiceRects = new ArrayList<Rect>();
		mSymbolRects = new ArrayList<Rect>();
		mTextColor = Color.argb(255, 0, 0, 0);
		mLineBreakMode = NSParagraphStyle.NSLineBreakMode.WordWrapping;
		// NotFound marks "no choice tapped". onDraw, getStateParams and the tap toggle all test
		// for it.
		mChoiceIndex = BaseKit.NotFound;
		initTapRecognizer();
	}
	
	@Override
	public void release() {
		super.release();
		releaseImage(mChoiceImage);
		mChoiceImage = null;
		releaseImage(mAnswerImage);
		mAnswerImage = null;
	}
	
	/**
	 * Suppresses the relayout each setter would otherwise do, so a batch of changes costs one
	 * recalcLayout in commitLayout.
	 */
	public void lockLayout() {
		mLockLayout = true;
	}
	
	/**
	 * Relayout happens only while attached to a parent. An unattached view is laid out later by
	 * didMoveToSuperview.
	 */
	public void commitLayout() {
		if (getParent() != null) {
			recalcLayout();
			invalidate();
		}
		mLockLayout = false;
	}
	
	/**
	 * Reads mBoundary and mFont. This is why setObject locks layout until setBoundary and setFont
	 * have been called. It rebuilds mChoiceRects and mSymbolRects with one entry per choice, in
	 * choice order, which onDraw and the tap code index by position.
	 */
	public void recalcLayout() {
		float x;
		float y;
		float height;
		Size size;
		
		// 全体のwidthは制限範囲いっぱい
		size = mBoundary.size();
		// The blank text sits in the first row, so the choices start below it. Each row is
		// followed by one paragraph spacing.
		y = mParagraphSpacing;
		height = 0.0f;
		
		// blank text
		if (mBlankText != null) {
			Size s = NSString.getSizeWithFont(mBlankText, mFont);
			y += (s.height + mParagraphSpacing);
			height += (s.height + mParagraphSpacing);
		}
		
		// number
		float ns = 0;
		float gap = 0;
		if (mNumber != null) {
			Size f = NSString.getSizeWithFont(mNumber, mFont);
			gap = DisplayUtils.DP2PX(10);
			ns = (f.width + gap);
			// Narrows the wrapping width so choice text fits to the right of the number column.
			size.width -= ns;
		}
		
		mChoiceRects.clear();
		mSymbolRects.clear();
		
		float maxWidth = 0.0f;
		for (PapyrusChoice choice : mChoiceArray) {
			Size sc = NSString.getBoundingSize(choice.getFullText(), size, mFont, mLineSpacing, mLineBreakMode);
			Size ss = NSString.getSizeWithFont(choice.getSymbol(), mFont);
			x = ns + mParagraphSpacing;
			mChoiceRects.add(new Rect(x, y, sc.width, sc.height));
			// The symbol rect shares the choice's top-left corner but has only the symbol's size.
			// Marker images are drawn there, over the choice symbol.
			mSymbolRects.add(new Rect(x, y, ss.width, ss.height));
			maxWidth = Math.max(maxWidth, sc.width);
			y += (sc.height + mParagraphSpacing);
			height += (sc.height + mParagraphSpacing);
		}
		
		float width = ns + maxWidth;
		
		x = mBoundary.x;
		// Vertically the view starts at the object's own frame top. The content offsets computed
		// above are relative to that.
		y = getObject().getFrame().y;
		
		if (mBlankText != null) {
			// align with the blank text, clamped to the boundary
			x = getObject().getFrame().x - Math.max(width - getObject().getFrame().width / 2.0f, 0.0f);
			x = Math.max(x, mBoundary.x + gap);
			x = Math.min(x, mBoundary.getMaxX() - gap - width);
		}
		
		// padding
		width += (mParagraphSpacing * 2);
		height += (mParagraphSpacing * 2);
		
		setFrame(new Rect(x, y, width, height));
	}
	
	public void resetChoices() {
		mChoiceArray.clear();
		
		if (!mLockLayout) {
			recalcLayout();
			invalidate();
		}
	}
	
	public void addChoice(PapyrusChoice choice) {
		mChoiceArray.add(choice);
		
		if (!mLockLayout) {
			recalcLayout();
			invalidate();
		}
	}
	
	public void setBoundary(Rect boundary) {
		mBoundary = boundary;
	}
	
	public Rect getBoundary() {
		return mBoundary;
	}
	
	public void setParagraphSpacing(float paragraphSpacing) {
		mParagraphSpacing = paragraphSpacing;
	}
	
	public float getParagraphSpacing() {
		return mParagraphSpacing;
	}
	
	public void setLineSpacing(float lineSpacing) {
		mLineSpacing = lineSpacing;
	}
	
	public float getLineSpacing() {
		return mLineSpacing;
	}
	
	public void setLineBreakMode(NSParagraphStyle.NSLineBreakMode lineBreakMode) {
		mLineBreakMode = lineBreakMode;
	}
	
	public NSParagraphStyle.NSLineBreakMode getLineBreakMode() {
		return mLineBreakMode;
	}
	
	public void setBlankText(String blankText) {
		mBlankText = blankText;
		
		if (!mLockLayout) {
			recalcLayout();
			invalidate();
		}
	}
	
	public String getBlankText() {
		return mBlankText;
	}
	
	public void setNumber(String number) {
		mNumber = number;
		
		if (!mLockLayout) {
			recalcLayout();
			invalidate();
		}
	}
	
	public String getNumber() {
		return mNumber;
	}
	
	/**
	 * No relayout here, because the answer only affects drawing and the right/wrong checks.
	 */
	public void setAnswer(String answer) {
		mAnswer = answer;
	}
	
	public String getAnswer() {
		return mAnswer;
	}
	
	/**
	 * Parses answers of the form "choice-N" with N starting at 1 and returns N - 1. For example,
	 * "choice-3" gives index 2. Any other text, or no answer, gives NotFound.
	 */
	public int getAnswerIndex() {
		if (mAnswer != null) {
			String value = NSString.searchStringWithPattern(mAnswer, "choice-([1-9][0-9]*)", 1);
			
			if (value != null) { 
				return NSString.integerValue(value) - 1;
			}
		}
		return BaseKit.NotFound;
	}
	
	/**
	 * Releases the old image and retains the new one, so the view holds one reference per image
	 * until release() drops it.
	 */
	public void setChoiceImage(UIImage choiceImage) {
		releaseImage(mChoiceImage);
		mChoiceImage = retainImage(choiceImage);
		
		if (!mLockLayout) {
			recalcLayout();
			invalidate();
		}
	}
	
	public UIImage getChoiceImage() {
		return mChoiceImage;
	} 
	
	public void setAnswerImage(UIImage answerImage) {
		releaseImage(mAnswerImage);
		mAnswerImage = retainImage(answerImage);
		
		if (!mLockLayout) {
			recalcLayout();
			invalidate();
		}
	}
	
	public UIImage getAnswerImage() {
		return mAnswerImage;
	} 
	
	@Override
	public void setAnswerVisible(boolean shown) {
		mShowsAnswer = shown;
		invalidate();
	}
	
	public Point getOriginForBlankText() {
		// The blank text is drawn at the object's x, converted into this view's coordinates, at
		// the top row.
		return new Point(getObject().getFrame().x - getFrame().x, 0.0f);
	}
	
	public Point getOriginForNumber() {
		if (mChoiceRects.size() > 0) {
			return new Point(0.0f, mChoiceRects.get(0).y);
		} else {
			return new Point(0.0f, 0.0f);
		}
	}
	
	public void setFont(UIFont font) {
		mFont = font;
		invalidate();
	}
	
	public UIFont getFont() {
		return mFont;
	}
	
	public void setTextColor(int textColor) {
		mTextColor = textColor;
		invalidate();
	}
	
	public int getTextColor() {
		return mTextColor;
	}
	
	@Override
	public boolean isRightAnswer() {
		// Rebuilds the "choice-N" string from the 0-based tapped index, so index 1 matches an
		// answer of "choice-2".
		String answer = String.format("choice-%d", mChoiceIndex + 1);
		return (mAnswer != null && mAnswer.equals(answer));
	}
	
	@Override
	public boolean isWrongAnswer() {
		String answer = String.format("choice-%d", mChoiceIndex + 1);
		// This is exactly the negation of isRightAnswer, so a missing answer always counts as
		// wrong.
		return (mAnswer == null || !mAnswer.equals(answer));
	}
	
	@Override
	public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
		// Layout stays locked during the whole batch, so the choices, boundary, font and spacing
		// are all set before the single recalcLayout in commitLayout.
		super.setObject(object, helper);
		
		lockLayout();
		
		ArrayList<PapyrusChoice> choices = PapyrusChoice.getChoicesWithHelper(helper);
		for (PapyrusChoice choice : choices) {
			addChoice(choice);
		}
		setBlankText(valueForProperty("blank-text", null));
		setNumber(valueForProperty("number", null));
		setAnswer(valueForProperty("answer", null));
		setChoiceImage(imageForProperty("choice-image", false));
		setAnswerImage(imageForProperty("answer-image", false));
		setFont(helper.resolveFontForProperty("font", "1"));
		setBoundary(helper.getBoundary());
		setParagraphSpacing(helper.getParagraphSpacing());
		setLineSpacing((helper.resolveLengthForProperty("line-spacing")));
		setLineBreakMode(lineBreakModeForProperty("line-break-mode", mLineBreakMode));
		setTextColor(helper.colorForProperty("text-color", mTextColor));
		
		commitLayout();
	}
	
	@Override
	public void onDraw(Canvas g) {
		if (mBlankText != null) {
			NSString.drawAtPoint(mBlankText, g, getOriginForBlankText(), mFont, mTextColor);
		}
		
		if (mNumber != null) {
			NSString.drawAtPoint(mNumber, g, getOriginForNumber(), mFont, mTextColor);
		}
		
		// Assumes mChoiceRects holds one rect per choice, which recalcLayout keeps in step with
		// mChoiceArray.
		for (int i = 0; i < mChoiceArray.size(); i++) {
			PapyrusChoice choice = mChoiceArray.get(i);
			Rect rect = mChoiceRects.get(i);
			NSString.drawInRect(choice.getFullText(), g, rect, mFont, mTextColor, mLineSpacing, mLineBreakMode);
		}
		
		if (mChoiceIndex != BaseKit.NotFound) {
			if (mChoiceImage != null && mChoiceIndex < mSymbolRects.size()) {
				Rect symbolRect = mSymbolRects.get(mChoiceIndex);
				UIImage.drawInRect(mChoiceImage, g, symbolRect);
			}
		}
		
		if (mShowsAnswer) {
			if (mAnswerImage != null) {
				int answerIndex = getAnswerIndex();
				if (answerIndex < mSymbolRects.size()) {
					Rect symbolRect = mSymbolRects.get(answerIndex);
					UIImage.drawInRect(mAnswerImage, g, symbolRect);
				}
			}
		}
	}
	
	@Override
	public HashMap<String, Object> getStateParams() {
		// Returns null when nothing is selected, so no selection is saved. Otherwise it returns
		// {"choice": index}.
		if (mChoiceIndex != BaseKit.NotFound) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("choice", mChoiceIndex);
			return params;
		}
		return null;
	}
	
	@Override
	public void setStateParams(HashMap<String, Object> params) {
		// A missing "choice" key leaves the current selection unchanged rather than clearing it.
		Number number = NSDictionary.getNumberForKey(params, "choice");
		if (number != null) {
			mChoiceIndex = number.intValue();
		}
		invalidate();
	}
	
	@Override
	public void resetStateParams() {
		mChoiceIndex = BaseKit.NotFound;
		invalidate();
	}
	
	@Override
	public void didMoveToSuperview() {
		if (getParent() != null) {
			recalcLayout();
			invalidate();
		}
	}
	
	public void initTapRecognizer() {
		UITapGestureRecognizer recognizer;
		recognizer = new UITapGestureRecognizer();
		recognizer.setDelegate(this);
		recognizer.setNumberOfTapsRequired(1);
		recognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
		addGestureRecognizer(recognizer);
	}
	
	@Override
	public void didTapWithGestureRecognizer(UIGestureRecognizer recognizer) {
		Point loc = recognizer.getLocationInView(this);
		// Each hit box grows by half the paragraph spacing on every side. Neighbouring choices,
		// spaced one paragraph spacing apart, therefore meet with no dead gap between them.
		float inset = mParagraphSpacing / 2;
		for (int i = 0; i < mChoiceArray.size(); i++) {
			Rect rect = mChoiceRects.get(i);
			if (rect.inset(-inset, -inset).contains(loc)) {
				// Tapping the selected choice again clears the selection, and tapping another
				// choice moves it. didChangeState is called after the redraw is requested.
				mChoiceIndex = (mChoiceIndex == i) ? BaseKit.NotFound : i;
				invalidate();
				didChangeState();
				break;
			}
		}
	}
	
	@Override
	public boolean gestureRecognizerShouldReceiveTouch(UIGestureRecognizer recognizer, MotionEvent touch) {
		Point loc = recognizer.getLocationInView(this);
		float inset = mParagraphSpacing / 2;
		for (int i = 0; i < mChoiceArray.size(); i++) {
			Rect rect = mChoiceRects.get(i);
			if (rect.inset(-inset, -inset).contains(loc)) {
				return true;
			}
		}
		return false;
	}
	
}

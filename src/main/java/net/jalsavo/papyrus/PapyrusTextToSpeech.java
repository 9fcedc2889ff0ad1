/*
 * Reads a range of a book aloud one line at a time through BKTextToSpeech. speakTextForRange
 * splits the range's text on newlines in the background and speaks the first line. Each finished
 * utterance calls back into speakNextText for the next line, and empty lines add a half-second
 * delay instead. mCurrentText is the index of the next line, and NotFound means idle. Either way
 * the run ends, the delegate gets one finish call: true after the last line, false on cancel. A
 * delegate must be set before speaking, since it is called without a null check.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;

import net.jalsavo.basekit.BKTextToSpeech;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSString;

public class PapyrusTextToSpeech implements BKTextToSpeech.Delegate {
	public interface Delegate {
		void textToSpeechWillSpeakTextForRange(PapyrusTextToSpeech textToSpeech, NSRange range);
		void textToSpeechDidStartSpeaking(PapyrusTextToSpeech textToSpeech);
		void textToSpeechDidFinishSpeakingSuccessfully(PapyrusTextToSpeech textToSpeech, boolean successfully);
	}

	private PapyrusBook mBook;
	private BKTextToSpeech mTextToSpeech;
	private Delegate mDelegate;
	private NSRange mSpeechRange;
	private ArrayList<String> mTexts;
	/**
	 * Index of the next line to speak; set to BaseKit.NotFound when nothing is in progress, which
	 * makes speakNextText a no-op.
	 */
	private int mCurrentText;

	public PapyrusTextToSpeech(PapyrusBook book) {
		mBook = book;
		mTextToSpeech = new BKTextToSpeech();
		mTextToSpeech.setDelegate(this);
		mTextToSpeech.setLanguage(mBook.getLanguage());
		mTextToSpeech.setPitch(0.6f);
		mCurrentText = BaseKit.NotFound;
	}

	private void buildTextsToSpeakForRange(NSRange rangeToSpeak) {
		String selectedText = mBook.getTextInRange(rangeToSpeak);
		selectedText = NSString.safeString(selectedText);
		mTexts = NSString.getComponentsSeparatedByString(selectedText, "\n");
	}

	private String cleanupTextForSpeech(String text) {
		// Periods become spaces before speaking, e.g. "A.B" is read as "A B".
		return text.replace(".", " ");
	}

	private void speakNextText() {
		// Stops the chain after a cancel, including a delayed call still pending from an empty
		// line.
		if (mCurrentText == BaseKit.NotFound) {
			return;
		}
		String text;
		if (mCurrentText < mTexts.size()) {
			text = mTexts.get(mCurrentText);
			if (text.length() == 0) {
				// pause half a second on empty lines
				BaseKit.performBlockAfterDelay(500, new Runnable() {
					@Override
					public void run() {
						speakNextText();
					}
				});
			} else {
				text = cleanupTextForSpeech(text);
				mTextToSpeech.speakText(text, false);
			}
			// Advanced before the next callback or delayed run fires, so that call picks up the
			// following line; for "A.\n\nB" the steps are speak "A ", wait 500 ms, speak "B", then
			// finish.
			mCurrentText++;
		} else {
			mCurrentText = BaseKit.NotFound;
			mDelegate.textToSpeechDidFinishSpeakingSuccessfully(this, true);
		}
	}

	public void cancelSpeaking() {
		mTextToSpeech.stopSpeaking();
		mCurrentText = BaseKit.NotFound;
		mDelegate.textToSpeechDidFinishSpeakingSuccessfully(this, false);
	}

	public PapyrusBook getBook() {
		return mBook;
	}

	public PapyrusTextToSpeech.Delegate getDelegate() {
		return mDelegate;
	}

	public NSRange getSpeechRange() {
		return mSpeechRange;
	}

	public boolean isSpeaking() {
		return mTexts != null && mCurrentText < mTexts.size();
	}

	public void setDelegate(PapyrusTextToSpeech.Delegate delegate) {
		mDelegate = delegate;
	}

	public void speakTextForRange(final NSRange rangeToSpeak) {
		BaseKit.performBlockInBackground(new Runnable() {
			@Override
			public void run() {
				buildTextsToSpeakForRange(rangeToSpeak);
				mCurrentText = 0;
				speakNextText();
			}
		});
		// Recorded on the caller's thread right after the background work is scheduled, so it may
		// be set before the lines are built.
		mSpeechRange = rangeToSpeak;
	}

	@Override
	public void textToSpeechDidFinishSpeakingText(BKTextToSpeech textToSpeech, String text, boolean successfully) {
		// Each completed utterance, successful or not, moves on to the next line.
		speakNextText();
	}

	@Override
	public void textToSpeechDidStartSpeakingText(BKTextToSpeech textToSpeech, String text) {
	}

}

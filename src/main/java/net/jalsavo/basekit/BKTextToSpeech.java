/*
 * Speaks text through Android's TextToSpeech engine and reports when each utterance starts and
 * ends. The constructor creates the engine, and engine setup finishes later in OnInitListener,
 * which sets mReadyToSpeak. Before that, speakText only stores the latest text and its duck flag,
 * and onInit speaks it. Once ready, speakText applies the language, rate and pitch, activates a
 * transient audio session, and speaks from the session's callback. The progress listener
 * deactivates that session when an utterance ends or fails and informs the delegate. Bridge
 * exposes language, speak and stop to script.
 */
package net.jalsavo.basekit;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;
import java.util.Random;

public class BKTextToSpeech implements BKTextToSpeechExportImpl {

    public interface Delegate {
        void textToSpeechDidStartSpeakingText(BKTextToSpeech textToSpeech, String text);
        void textToSpeechDidFinishSpeakingText(BKTextToSpeech textToSpeech, String text, boolean finished);
    }
    
    public static class Bridge extends JSObject implements BKTextToSpeechExport {
        private BKTextToSpeech mTextToSpeech;
        
        public Bridge(BKScriptContext context, BKTextToSpeech textToSpeech) {
            super(context, BKTextToSpeechExport.class);
            mTextToSpeech = textToSpeech;
        }
        
        public BKTextToSpeech getTextToSpeech() {
            return mTextToSpeech;
        }
        
        @Override
        public Object language(Object language) {
            BKScriptContext scriptContext = (BKScriptContext)getContext();
            return mTextToSpeech.scriptSpeakingLanguage(scriptContext, toString(language));
        }
        @Override
        public void speak(String text, boolean duckOthers) {
            BKScriptContext scriptContext = (BKScriptContext)getContext();
            mTextToSpeech.scriptSpeakText(scriptContext, text, duckOthers);
        }
        @Override
        public void stop() {
            BKScriptContext scriptContext = (BKScriptContext)getContext();
            mTextToSpeech.scriptStopSpeaking(scriptContext);
        }
    }
    
    /**
     * If init fails, mReadyToSpeak stays false, and every later speakText call just overwrites the
     * deferred text.
     */
    public class OnInitListener implements TextToSpeech.OnInitListener {
        public OnInitListener() {
        }
        
        @Override
        public void onInit(int status) {
            if (status == TextToSpeech.SUCCESS) {
                mReadyToSpeak = true;
                if (mDeferredText != null) speakText(mDeferredText, mDuckOthers);
            }
        }
    }
    
    private Delegate mDelegate;
    private String mLanguage;
    private float mPitch;
    private float mSpeechRate;
    private String mDeferredText;
    private boolean mDuckOthers;
    private boolean mReadyToSpeak;
    
    private TextToSpeech mSynthesizer;
    /**
     * The engine reports only the utterance ID, so the delegate receives that generated ID in its
     * text parameter, not the spoken words.
     */
    private UtteranceProgressListener mUtteranceProgressListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceID) {
            if (mDelegate != null) {
                mDelegate.textToSpeechDidStartSpeakingText(BKTextToSpeech.this, utteranceID);
            }
        }
        @Override
        public void onDone(String utteranceID) {
            // Ends the transient session that speakText activated; a failed utterance in onError
            // does the same.
            BKAudioSession.deactivateWithSessionType(BKAudioSession.BKAudioSessionType.Transient, null);
            if (mDelegate != null) {
                mDelegate.textToSpeechDidFinishSpeakingText(BKTextToSpeech.this, utteranceID, true);
            }
        }
        @Override
        public void onError(String utteranceID) {
            BKAudioSession.deactivateWithSessionType(BKAudioSession.BKAudioSessionType.Transient, null);
            if (mDelegate != null) {
                mDelegate.textToSpeechDidFinishSpeakingText(BKTextToSpeech.this, utteranceID, false);
            }
        }
    };
    
    private Locale getLocaleForLanguage(String languageCode) {
        // Takes a BCP 47 tag, for example "en-US" or "ko", and turns it into a Locale.
        return Locale.forLanguageTag(languageCode);
    }
    
    public BKTextToSpeech() {
        mSynthesizer = new TextToSpeech(BaseKit.getApplication(), new OnInitListener());
        mSynthesizer.setOnUtteranceProgressListener(mUtteranceProgressListener);
        // Defaults to the device's language code only: for a device locale of en_US this gives
        // "en".
        mLanguage = Locale.getDefault().getLanguage().toLowerCase();
        mSpeechRate = 1.0f;
        // Pitch starts at 0.8, where TextToSpeech treats 1.0 as normal pitch.
        mPitch = 0.8f;
    }
    
    public Delegate getDelegate() {
        return mDelegate;
    }
    public String getLanguage() {
        return mLanguage;
    }
    public float getPitch() {
        return mPitch;
    }
    public float getSpeechRate() {
        return mSpeechRate;
    }
    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }
    public void setLanguage(String language) {
        mLanguage = language;
    }
    public void setPitch(float pitch) {
        mPitch = pitch;
    }
    public void setSpeechRate(float speechRate) {
        mSpeechRate = speechRate;
    }
    
    public void speakText(final String text, final boolean duckOthers) {
        if (mReadyToSpeak == true) {
            // Settings are applied on every call, so a setter takes effect from the next
            // utterance.
            Locale locale = getLocaleForLanguage(mLanguage);
            mSynthesizer.setLanguage(locale);
            mSynthesizer.setSpeechRate(mSpeechRate);
            mSynthesizer.setPitch(mPitch);
            
            // The remainder keeps the sign of nextInt, so IDs range from -9999998 to 9999998 (for
            // example "-4821"), and two utterances can get the same ID.
            final String utteranceID = "" + (new Random().nextInt() % 9999999);
            // duckOthers asks the session to lower other audio instead of taking full focus;
            // speaking starts only in the callback after activation.
            BKAudioSession.activateWithSessionType(BKAudioSession.BKAudioSessionType.Transient, duckOthers, null, new RunBlock() {
                @Override
                public void run(Object param) {
                    // QUEUE_FLUSH drops whatever is playing or queued in favour of this text.
                    mSynthesizer.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceID);
                }
            });
        }
        else {
            // Not initialized yet; spoken from onInit
            mDeferredText = text;
            // Only the last call before init is kept; earlier deferred texts are lost.
            mDuckOthers = duckOthers;
        }
    }
    public void stopSpeaking() {
        mSynthesizer.stop();
        // Stopping also releases the transient audio session that speaking activated.
        BKAudioSession.deactivateWithSessionType(BKAudioSession.BKAudioSessionType.Transient, null);
    }
    public void continueSpeaking() {
    }
    public void pauseSpeaking() {
    }

    
    @Override
    public void scriptSpeakText(BKScriptContext context, String text, boolean duckOthers) {
        speakText(text, duckOthers);
    }
    @Override
    public Object scriptSpeakingLanguage(BKScriptContext context, String language) {
        Object ret = null;
        if (language != null) {
            this.setLanguage(language);
        }
        else {
            ret = this.getLanguage();
        }
        return ret;
    }
    @Override
    public void scriptStopSpeaking(BKScriptContext context) {
        stopSpeaking();
    }
}

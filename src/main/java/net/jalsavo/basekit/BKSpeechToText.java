/*
 * Wraps the platform speech recognizer for one listening session at a time: startListening checks
 * or requests the record-audio permission and then creates a recognizer on the main thread, and
 * the listener callbacks hand results or errors to the delegate and destroy it. In continuous mode
 * each result, and each error after the recognizer was ready, starts a new recognizer at once. A
 * null mRecognizer means idle; both start and stop check it, so repeated calls do nothing. A
 * nested Bridge exposes listen and stop to script code through the script entry points.
 */
package net.jalsavo.basekit;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

public class BKSpeechToText implements BKSpeechToTextExportImpl, RecognitionListener {
    /**
     * Language put into each recognition intent; it is read when a session starts, so a change
     * applies to the next session.
     */
    private String mLanguage;
    private SpeechRecognizer mRecognizer;
    /**
     * When true, a new session starts after each result or post-ready error until stopListening.
     */
    private boolean mContinuous;
    private boolean mReadyForSpeech;
    private Delegate mDelegate;

    // 음성 인식 요청 인텐트를 만든다.
    private Intent getRecognizerIntent() {
        Intent intent=new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, mLanguage);
        // The calling package identifies this app to the recognition service.
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, BaseKit.getPackageName());
        return intent;
    }

    /**
     * SpeechRecognizer must be used from the main thread, which is why startListening and
     * stopListening post to it. mReadyForSpeech is reset so that errors before onReadyForSpeech
     * only release the recognizer.
     */
    private void startRecognizer() {
        // 음성 인식을 시작한다.
        mRecognizer = SpeechRecognizer.createSpeechRecognizer(BaseKit.getApplication());
        mRecognizer.setRecognitionListener(this);
        mRecognizer.startListening(getRecognizerIntent());
        mReadyForSpeech = false;
    }

    private void stopRecognizer() {
        // 음성 인식을 중지한다.
        mRecognizer.destroy();
        // Cleared so the start guards see the session as ended and a later startListening can
        // create a new one.
        mRecognizer = null;
    }

    /** SpeechToTextDelegate
     */
    public interface Delegate {
        // 음성 인식에 성공했을 때
        void speechToTextDidRecognizeText(BKSpeechToText recognizer, ArrayList<String> results);
        // 음성 인식에 실패했을 때
        void speechToTextDidFailToRecognizeText(BKSpeechToText recognizer, int error);
    }

    /** 인스턴스 메소드
     */
    public BKSpeechToText() {
        // Starts with the current locale's language code; setLanguage replaces it.
        mLanguage = NSLocale.getCurrentLocale().getLanguageCode();
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public void setLanguage(String language) {
        mLanguage = language;
    }

    public boolean isContinuous() {
        return mContinuous;
    }

    public void setContinuous(boolean continuous) {
        mContinuous = continuous;
    }

    public void startListening() {
        // Without record permission the start waits for the permission request; its callback
        // receives the granted permissions, and an empty array leaves recognition off with no
        // delegate call.
        if (!BaseKit.checkPermission(Manifest.permission.RECORD_AUDIO)) {
            String[] permissions = new String[]{
                    Manifest.permission.RECORD_AUDIO,
            };
            BaseKit.requestPermissions(permissions, new RunBlock() {
                @Override
                public void run(Object value) {
                    // 녹음 권한이 허용됐는지 체크한다.
                    String[] grantedPermissions = (String[])value;
                    if (grantedPermissions.length > 0) {
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked on the main thread right before creating, so a session
                                // already running is kept instead of being replaced.
                                if (mRecognizer == null) {
                                    startRecognizer();
                                }
                            }
                        });
                    }
                }
            });
        } else {
            BaseKit.performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (mRecognizer == null) {
                        startRecognizer();
                    }
                }
            });
        }
    }

    public void stopListening() {
        // Runs on the main thread and does nothing when no session is active.
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mRecognizer != null) {
                    stopRecognizer();
                }
            };
        });
    }

    // RecognitionListener
    @Override
    public void onBeginningOfSpeech() {
        // 스피치의 시작을 나타낸다
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
        // 라이브 오디오를 나타낸다.
    }

    @Override
    public void onEndOfSpeech() {
        // 스피치의 끝을 나타낸다.
    }

    @Override
    public void onError(int error) {
        // 음성 인식 에러가 발생했을 때
        if (mReadyForSpeech) {
            if (mDelegate != null) {
                mDelegate.speechToTextDidFailToRecognizeText(this, error);
            }
            stopRecognizer();
            // 연속 청취 모드인 경우 음성 인식을 재시작한다.
            if (mContinuous) {
                startRecognizer();
            }
        } else if (mRecognizer != null) {
            stopRecognizer();
        }
    }

    @Override
    public void onEvent(int type, Bundle bundle) {
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        // 중간에 받은 인식결과를 포함한다. 따라서 항상 정확하지 않을 수 있다.
    }

    @Override
    public void onReadyForSpeech(Bundle bundle) {
        // speech를 받을 준비가 되면 호출
        mReadyForSpeech = true;
    }

    @Override
    public void onResults(Bundle bundle) {
        // 음성 인식이 성공한 경우
        ArrayList<String> matches = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (mDelegate != null) {
            mDelegate.speechToTextDidRecognizeText(this, matches);
        }
        // A session ends on every result, even in continuous mode, which only starts a fresh one.
        stopRecognizer();
        // 연속 청취 모드인 경우 음성 인식을 재시작한다.
        if (mContinuous) {
            startRecognizer();
        }
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        // 입력 소리의 크기(dB)가 변할 때 호출된다.
    }

    // JavaScript checking
    @Override
    public void scriptStartListening(BKScriptContext context) {
        // The script context is not used, so a script start behaves like a Java start, permission
        // request included.
        startListening();
    }

    @Override
    public void scriptStopListening(BKScriptContext context) {
        stopListening();
    }

    // JavaScript class export
    public static class Bridge extends JSObject implements BKSpeechToTextExport {
        private BKSpeechToText mSpeechToText;

        public Bridge(BKScriptContext context, BKSpeechToText speechToText) {
            super(context, BKSpeechToTextExport.class);
            mSpeechToText = speechToText;
        }

        public BKSpeechToText getSpeechToText() {
            return mSpeechToText;
        }

        // BKSpeechToTextExport
        @Override
        public void listen() {
            // The context this bridge was created with is handed to the implementation entry
            // point.
            BKScriptContext scriptContext = (BKScriptContext)getContext();
            mSpeechToText.scriptStartListening(scriptContext);
        }

        @Override
        public void stop() {
            BKScriptContext scriptContext = (BKScriptContext)getContext();
            mSpeechToText.scriptStopListening(scriptContext);
        }
    }
}

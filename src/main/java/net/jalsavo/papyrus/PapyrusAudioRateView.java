/*
 * Presents five fixed audio playback rates, shows a check mark beside the current one and reports
 * choices and close requests to a delegate. The layout is picked by device type and cast to this
 * class. Each select method maps to one slot of the rate table, updates the marks through setRate
 * and then notifies the delegate. A single-tap recognizer installed in initAttributes asks the
 * delegate to close the view when a tap lands outside the content view. setRate assumes the mark
 * list is in the same order as the rate table.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.UIGestureRecognizer;
import net.jalsavo.basekit.UIImageView;
import net.jalsavo.basekit.UITapGestureRecognizer;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;

public class PapyrusAudioRateView extends BKView implements UIGestureRecognizer.Delegate {

    // CONSTANTS
    private static float[] sAudioRates = new float[] {0.8f,1.0f,1.2f,1.5f,2.0f};

    // VARIABLES
    private UIView mContentView;
    /**
     * One mark per rate, in rate-table order; only the mark at the current rate's index is
     * visible.
     */
    private ArrayList<UIImageView> mSelectMarks;
    /**
     * The close button and the select methods call this without a null check, so it must be set
     * before they run.
     */
    private Delegate mDelegate;

    // INITIALIZATION
    public PapyrusAudioRateView(Context context) {
        super(context);
    }

    public PapyrusAudioRateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusAudioRateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PapyrusAudioRateView(Context context, Rect frame) {
        super(context, frame);
    }

    private void initTapRecognizer() {
        UITapGestureRecognizer recognizer = new UITapGestureRecognizer();
        recognizer.setDelegate(this);
        recognizer.setNumberOfTapsRequired(1);
        // The action is given as a method name string, so it must match
        // didTapWithGestureRecognizer exactly.
        recognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        addGestureRecognizer(recognizer);
    }

    public static PapyrusAudioRateView loadFromXml()
    {
        // The chosen layout's root must be this class, or the cast below fails.
        String nibName = BaseKit.isTablet() ? "audiorateview_tablet" : "audiorateview_phone";
        return (PapyrusAudioRateView)BaseKit.loadFromXml(nibName);
    }

    public void closeButtonPressed(View view) {
        mDelegate.audioRateViewDidRequestToClose(this);
    }

    public void didTapWithGestureRecognizer(UIGestureRecognizer recognizer) {
        // The touch is converted to content-view coordinates so it can be tested against that
        // view's own bounds; taps inside the content view are left alone.
        Point touchPoint = recognizer.getLocationInView(mContentView);
        if (!mContentView.getBounds().contains(touchPoint)) {
            if (mDelegate != null) {
                mDelegate.audioRateViewDidRequestToClose(this);
            }
        }
    }

    @Override
    public boolean gestureRecognizerShouldReceiveTouch(UIGestureRecognizer recognizer, MotionEvent event) {
        return true;
    }

    // GETTER & SETTER
    public UIView getContentView() {
        return mContentView;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public ArrayList<UIImageView> getSelectMarks() {
        return mSelectMarks;
    }

    // Override Methods
    @Override
    public void initAttributes() {
        super.initAttributes();

        initTapRecognizer();
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();

        // Every mark gets the same selected icon; visibility alone decides which one shows.
        for(UIImageView selectedMark : mSelectMarks) {
            selectedMark.setImage(themeData.getImageNamed("bookview_mediabar_icon_selected.png","White", "BookView"));
        }
    }

    @Override
    public void onCreateView(AttributeSet attrs) {
        super.onCreateView(attrs);
        // Without attributes, an empty content view and mark list are created; with attributes
        // both stay null until the setters run.
        if (attrs == null) {
            mContentView = new UIView(this.getContext());
            mSelectMarks = new ArrayList<>();
        }
    }

    public void selectFifth(View view) {
        // Index 4 is 2.0x; selectFirst through selectFourth follow the same pattern with indices 0
        // to 3.
        float selectedRate = sAudioRates[4];
        setRate(selectedRate);
        mDelegate.audioRateViewDidSelectToRate(this, selectedRate);
    }

    public void selectFirst(View view) {
        float selectedRate = sAudioRates[0];
        setRate(selectedRate);
        mDelegate.audioRateViewDidSelectToRate(this, selectedRate);
    }

    public void selectFourth(View view) {
        float selectedRate = sAudioRates[3];
        setRate(selectedRate);
        mDelegate.audioRateViewDidSelectToRate(this, selectedRate);
    }

    public void selectSecond(View view) {
        float selectedRate = sAudioRates[1];
        setRate(selectedRate);
        mDelegate.audioRateViewDidSelectToRate(this, selectedRate);
    }

    public void selectThird(View view) {
        float selectedRate = sAudioRates[2];
        setRate(selectedRate);
        mDelegate.audioRateViewDidSelectToRate(this, selectedRate);
    }

    public void setContentView(UIView contentView) {
        mContentView = contentView;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setRate(float paramRate) {
        UIImageView selectedMark = null;

        for(int i = 0; i < sAudioRates.length; i++) {
            // A tolerance avoids exact float equality: setRate(1.2f) matches index 2 and shows
            // only that mark, while 1.25f matches nothing and leaves every mark hidden.
            if (Math.abs(sAudioRates[i] - paramRate) < 0.001f){
                selectedMark = mSelectMarks.get(i);
                break;
            }
        }

        for(UIImageView selectMark : mSelectMarks) {
            selectMark.setHidden(true);
        }

        if (selectedMark != null) {
            selectedMark.setHidden(false);
        }
    }

    // GETTER & SETTER
    public void setSelectMarks(ArrayList<UIImageView> selectMarks) {
        mSelectMarks = selectMarks;
    }

    // Delegate
    public interface Delegate {
        void audioRateViewDidRequestToClose(PapyrusAudioRateView audioRateView);
        void audioRateViewDidSelectToRate(PapyrusAudioRateView audioRateView, float rate);
    }
}

package net.jalsavo.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;

import com.airbnb.lottie.LottieAnimationView;

import java.time.Duration;
import java.util.HashMap;

import net.jalsavo.basekit.AVCaptureVideoPreviewLayer;
import net.jalsavo.basekit.BKPageScrollView;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.UIImageView;
import net.jalsavo.basekit.UITextField;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusCaptionView;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusGroupMark;
import net.jalsavo.papyrus.PapyrusInputMark;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusPhotoView;
import net.jalsavo.papyrus.PapyrusPhotoZoomView;
import net.jalsavo.papyrus.PapyrusProgressView;
import net.jalsavo.papyrus.PapyrusSlider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import browser.ShadowWebView;
import stubserver.StubServer;

/**
 * The objects sample book (item-9), opened from the store as a member would: each test pages to
 * the object it tries and uses it as a reader would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookObjectsTest {
    private PapyrusBookViewController mReader;

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /** Lets time pass on the main looper and draws a frame, as the screen would, every 100 ms. */
    private void settle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            if (mReader != null) {
                View window = mReader.getWindow().getDecorView();
                window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
            }
        }
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /** Signs in, opens item-9 as the store page's link does and starts the reader it asks for. */
    private void openObjectsBook() throws Exception {
        MainViewBaseController main = AppStart.startApp().get();
        AppStart.signIn(main);
        HashMap<String, Object> link = new HashMap<>();
        link.put("item", "item-9");
        main.performActionWithParams("open", new PapyrusDataActionParams(link), null, null);
        Intent reader = null;
        for (int waited = 0; reader == null && waited < 10000; waited += 500) {
            settle(500);
            reader = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        mReader = (PapyrusBookViewController) start(reader);
        settle(1500);
    }

    private int pageOf(String identifier) {
        PapyrusBook book = mReader.getBook();
        for (int i = 0; i < book.getNumberOfPages(); i++) {
            for (net.jalsavo.sbml.Object object : book.getPageAtIndex(i).getImpl().getObjects()) {
                if (identifier.equals(object.getProps().get("id"))) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void turnTo(int page) throws Exception {
        mReader.setCurrentPage(page, false);
        settle(1000);
    }

    /** Turns to the page holding the object and returns its view. */
    private PapyrusObjectView showObject(String identifier) throws Exception {
        turnTo(pageOf(identifier));
        return mReader.getBookView().getObjectViewForIdentifier(identifier);
    }

    /** A finger's tap at the middle of the view. */
    private void tap(View view) throws Exception {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        float x = location[0] + view.getWidth() / 2f;
        float y = location[1] + view.getHeight() / 2f;
        View window = mReader.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle(1000);
    }

    private static boolean holdsImage(View view) {
        if (view instanceof UIImageView && ((UIImageView) view).getDrawable() != null && view.getWidth() > 0 && view.getHeight() > 0) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (holdsImage(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void cameraObjectFindsTheCamera() throws Exception {
        // The camera as Android reports it: one back camera with its stream sizes.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadowCharacteristics = Shadow.extract(characteristics);
        shadowCharacteristics.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowCharacteristics.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(640, 480)).build());
        ShadowCameraManager cameraManager = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE));
        cameraManager.addCamera("0", characteristics);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);

        openObjectsBook();
        ViewGroup cameraView = (ViewGroup) ((ViewGroup) showObject("camera-1")).getChildAt(0);
        assertTrue(cameraView.getChildAt(0) instanceof AVCaptureVideoPreviewLayer);
        // The map beside it has loaded its page, which takes the object's place and zoom.
        ShadowWebView map = Shadow.extract(findWebView(showObject("map-1")));
        assertTrue(String.valueOf(map.getLines()), map.getLines().get(0).startsWith("\"Location 37.5665, 126.978 (zoom "));
    }

    @Test
    public void photosShowTheBookImagesAndAZoomPhotoOpensOnATap() throws Exception {
        openObjectsBook();
        PapyrusPhotoView photo = (PapyrusPhotoView) showObject("photo-1");
        assertNotNull(photo.getImage());
        assertTrue(holdsImage(photo));
        assertTrue(holdsImage(showObject("photoroll-1")));
        assertTrue(holdsImage(showObject("multiphoto-1")));

        PapyrusPhotoZoomView zoom = (PapyrusPhotoZoomView) showObject("photozoom-1");
        int page = mReader.getBookView().getCurrentPage();
        View photoView = zoom.getChildAt(0);
        tap(photoView);
        // The photo leaves the page for the reader's window: the viewer is open, the page stays.
        assertTrue(photoView.getParent() != zoom);
        assertEquals(page, mReader.getBookView().getCurrentPage());
    }

    /** Answers the prompt an exam button raised (its OK). */
    private void confirm() throws Exception {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(500);
    }

    /** The page's buttons start the exam and score it: the ticked box's group counts, of 2 points. */
    @Test
    public void aRightAnswerInACheckBoxGroupCountsInTheExamScore() throws Exception {
        openObjectsBook();
        tap(showObject("exam-start"));
        confirm();
        tap(showObject("box-1"));
        PapyrusInputMark mark = mReader.getBook().getInputMarkForIdentifier("boxes");
        assertTrue(mark instanceof PapyrusGroupMark);
        assertTrue(mark.isRightAnswer());
        assertEquals(1, mReader.getBook().getTotalScoreForExamSection(mReader.getBook().getExamSectionForIdentifier("exam-1")));
        tap(showObject("exam-score"));
        confirm();
        assertEquals("전체 점수\n1/2", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    /** An answer typed into the text field is recorded on Return; the answer button tells it is right. */
    @Test
    public void aTypedAnswerIsRecordedOnReturnAndTheAnswerButtonTellsItRight() throws Exception {
        openObjectsBook();
        UITextField field = (UITextField) ((ViewGroup) showObject("text-1")).getChildAt(0);
        field.requestFocus();
        field.setText("seven");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle(500);
        assertTrue(mReader.getBook().getInputMarkForIdentifier("text-1").isRightAnswer());
        tap(showObject("button-1"));
        assertEquals("Right", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    /** The book's share action hands its message to the mail app, as a mail to fill in. */
    @Test
    public void aShareButtonComposesAMail() throws Exception {
        openObjectsBook();
        tap(showObject("share-1"));
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (started != null && !Intent.ACTION_SENDTO.equals(started.getAction()));
        assertEquals("mailto:", started.getDataString());
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void webtoonAndEffectObjectsLoadTheirFiles() throws Exception {
        openObjectsBook();
        // The webtoon's page is loaded beside the page before it, then released unshown.
        turnTo(pageOf("webtoon-1") - 1);
        turnTo(0);
        assertTrue(holdsImage(showObject("webtoon-1")));
        LottieAnimationView animation = findAnimation(showObject("effect-1"));
        assertNotNull(animation.getComposition());
    }

    private static LottieAnimationView findAnimation(View view) {
        if (view instanceof LottieAnimationView) {
            return (LottieAnimationView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            LottieAnimationView found = findAnimation(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The caption view of the full-screen photo pager in the window, or null. */
    private static PapyrusCaptionView fullScreenCaption(View view) {
        if (view instanceof PapyrusCaptionView && view.getParent() instanceof BKPageScrollView) {
            return (PapyrusCaptionView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                PapyrusCaptionView found = fullScreenCaption(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The slider and the progress bar start at their progress attributes; a finger dragged along
     * the slider leaves it at the value it was dragged to, which it reports;
     * a tap on the multiphoto opens it full screen with the photo's caption across the screen.
     */
    @Test
    public void aDraggedSliderReportsItsValueAndAFullScreenPhotoShowsItsCaption() throws Exception {
        openObjectsBook();
        PapyrusSlider slider = (PapyrusSlider) showObject("slider-1");
        assertEquals(0.5f, NSString.floatValue(slider.getValue()), 0.001f);
        assertEquals(0.4f, NSString.floatValue(((PapyrusProgressView) showObject("progress-1")).getValue()), 0.001f);
        int[] location = new int[2];
        slider.getLocationInWindow(location);
        float y = location[1] + slider.getHeight() / 2f;
        View window = mReader.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, location[0] + slider.getWidth() * 0.5f, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, location[0] + slider.getWidth() * 0.7f, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, location[0] + slider.getWidth() * 0.9f, y, 0));
        settle(500);
        assertTrue(slider.getValue(), NSString.floatValue(slider.getValue()) > 0.8f);

        tap(showObject("multiphoto-1"));
        PapyrusCaptionView caption = fullScreenCaption(window);
        assertEquals("Blue", caption.getCaption());
        assertEquals(((View) caption.getParent()).getWidth(), caption.getWidth());
    }
}

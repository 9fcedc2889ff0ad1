package net.jalsavo.baseapp;

import static net.jalsavo.baseapp.AppStart.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.airbnb.lottie.LottieAnimationView;


import net.jalsavo.basekit.AVCaptureVideoPreviewLayer;
import net.jalsavo.basekit.BKImageView;
import net.jalsavo.basekit.BKPageScrollView;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIImageView;
import net.jalsavo.basekit.UITextField;
import net.jalsavo.papyrus.PapyrusAudioRecordView;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusBookViewController;
import net.jalsavo.papyrus.PapyrusCaptionView;
import net.jalsavo.papyrus.PapyrusChoicesView;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusGroupMark;
import net.jalsavo.papyrus.PapyrusInputMark;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusPhotoView;
import net.jalsavo.papyrus.PapyrusPhotoZoomView;
import net.jalsavo.papyrus.PapyrusProgressView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusSlider;
import net.jalsavo.papyrus.PapyrusWebVideoView;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Set;

import browser.ShadowWebView;
import device.CameraFrames;
import stubserver.StubServer;

/**
 * The objects sample book (item-9), opened from the store as a member would: each test pages to
 * the object it tries and uses it as a reader would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookObjectsTest {
    private MainViewBaseController mMain;
    private PapyrusBookViewController mReader;

    @After
    public void tearDown() {
        AppStart.endApp();
        StubServer.stop();
    }

    /** Signs in, opens item-9 as the store page's link does and starts the reader it asks for. */
    private void openObjectsBook() throws Exception {
        MainViewBaseController main = mMain = AppStart.startApp().get();
        AppStart.signIn(main);
        mReader = (PapyrusBookViewController) AppStart.openItem(main, "item-9").get();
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

    /** The camera as Android reports it: one back camera with its stream sizes. */
    private static void addBackCamera() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadowCharacteristics = Shadow.extract(characteristics);
        shadowCharacteristics.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowCharacteristics.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(640, 480)).build());
        ShadowCameraManager cameraManager = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE));
        cameraManager.addCamera("0", characteristics);
    }

    /** A CAMERA request cancelled (its dialog finished by a link: empty results) is asked again when the page shows again. */
    @Test
    public void aCancelledCameraRequestIsAskedAgain() throws Exception {
        addBackCamera();
        openObjectsBook();
        // The screen gives the preview its surface as it first draws it: the camera object asks for CAMERA.
        TextureView preview = (TextureView) ((ViewGroup) ((ViewGroup) showObject("camera-1")).getChildAt(0)).getChildAt(0);
        preview.setSurfaceTexture(new SurfaceTexture(false));
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(preview.getSurfaceTexture(), preview.getWidth(), preview.getHeight());
        AppStart.settleUntil(() -> shadowOf(mMain).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadowOf(mMain).getLastRequestedPermission();
        mMain.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        turnTo(pageOf("camera-1") + 1);
        showObject("camera-1");
        assertTrue(AppStart.settleUntil(() -> shadowOf(mMain).getLastRequestedPermission() != request));
    }

    /** Opens the book at the camera object, on a device with one back camera the app may use; the camera opens. */
    private void openCameraObject() throws Exception {
        addBackCamera();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);

        openObjectsBook();
        showCamera();
    }

    /** Shows the camera object: the screen gives its preview a surface, and the back camera opens. */
    private void showCamera() throws Exception {
        ViewGroup cameraView = (ViewGroup) ((ViewGroup) showObject("camera-1")).getChildAt(0);
        assertTrue(cameraView.getChildAt(0) instanceof AVCaptureVideoPreviewLayer);
        // The screen gives the preview its surface as it first draws it (the test's software drawing makes none): the
        // listener the layer set hears of it, and the capture session opens the back camera.
        TextureView preview = (TextureView) cameraView.getChildAt(0);
        SurfaceTexture surface = new SurfaceTexture(false);
        preview.setSurfaceTexture(surface);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, preview.getWidth(), preview.getHeight());
        Set<CameraDevice> opened = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "createdCameras");
        AppStart.settleUntil(() -> !opened.isEmpty());
        assertEquals("0", opened.iterator().next().getId());
    }

    @Test
    public void cameraObjectFindsTheCamera() throws Exception {
        openCameraObject();
        // The map beside it has loaded its page, which takes the object's place and zoom.
        ShadowWebView map = Shadow.extract(AppStart.find(showObject("map-1"), WebView.class));
        // fetched and shown from another thread
        AppStart.settleUntil(() -> map.getLines().get(0).startsWith("\"Location"));
        assertTrue(String.valueOf(map.getLines()), map.getLines().get(0).startsWith("\"Location 37.5665, 126.978 (zoom "));
    }

    /** A QR code the camera sees is read by the camera object, whose action (a toast) shows its text. */
    @Test
    public void aCodeTheCameraSeesGoesToTheCameraObjectsAction() throws Exception {
        openCameraObject();
        CameraFrames.show(CameraFrames.code("Hello camera"));
        AppStart.settleUntil(() -> {
            CameraFrames.send();
            return "Hello camera".equals(ShadowToast.getTextOfLatestToast());
        });
        assertEquals("Hello camera", ShadowToast.getTextOfLatestToast());
    }

    /** The flash turned on stays lit on the back camera after Front, tapped twice, brings the position back. */
    @Test
    public void theFlashStaysOnAfterThePositionComesBack() throws Exception {
        openCameraObject();
        AppStart.tap(showObject("camera-flash"));
        AppStart.tap(showObject("camera-position"));
        AppStart.tap(showObject("camera-position"));
        Set<CameraDevice> opened = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "createdCameras");
        assertTrue(AppStart.settleUntil(() -> opened.stream().anyMatch(camera -> CameraFrames.getRepeatingRequest(camera) != null
                && CameraFrames.getRepeatingRequest(camera).get(CaptureRequest.FLASH_MODE) == CaptureRequest.FLASH_MODE_TORCH)));
    }

    /** The flash turned on, then the book left and opened again: the back camera captures with no torch, Flash not selected. */
    @Test
    public void theFlashIsOffWhenTheBookIsOpenedAgain() throws Exception {
        openCameraObject();
        AppStart.tap(showObject("camera-flash"));
        mReader.onBackPressed();
        settle(1000);
        mReader = (PapyrusBookViewController) AppStart.openItem(mMain, "item-9").get();
        showCamera();
        Set<CameraDevice> opened = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "createdCameras");
        assertTrue(AppStart.settleUntil(() -> opened.stream().anyMatch(camera -> CameraFrames.getRepeatingRequest(camera) != null)));
        settle(1000);
        assertFalse(showObject("camera-flash").isSelected());
        assertTrue(opened.stream().noneMatch(camera -> CameraFrames.getRepeatingRequest(camera) != null
                && Integer.valueOf(CaptureRequest.FLASH_MODE_TORCH).equals(CameraFrames.getRepeatingRequest(camera).get(CaptureRequest.FLASH_MODE))));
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
        AppStart.tap(photoView);
        // The photo leaves the page for the reader's window: the viewer is open, the page stays.
        assertTrue(photoView.getParent() != zoom);
        assertEquals(page, mReader.getBookView().getCurrentPage());
        // It fills the window's host view, over a dim view as large.
        ViewGroup host = (ViewGroup) photoView.getParent();
        View dim = host.getChildAt(host.indexOfChild(photoView) - 1);
        assertEquals(host.getWidth() + "x" + host.getHeight(), photoView.getWidth() + "x" + photoView.getHeight());
        assertEquals(host.getWidth() + "x" + host.getHeight(), dim.getWidth() + "x" + dim.getHeight());
    }

    @Test
    public void aZoomPhotoPutBackKeepsItsImageAtItsSize() throws Exception {
        openObjectsBook();
        PapyrusPhotoZoomView zoom = (PapyrusPhotoZoomView) showObject("photozoom-1");
        ViewGroup photoView = (ViewGroup) zoom.getChildAt(0);
        AppStart.tap(photoView);
        settle(2000);
        // a tap on the enlarged photo puts it back in its place on the page
        AppStart.tap(photoView);
        settle(2000);
        assertEquals(zoom, photoView.getParent());
        View image = photoView.getChildAt(0);
        assertEquals(photoView.getWidth() + "x" + photoView.getHeight(), image.getWidth() + "x" + image.getHeight());
    }

    /** Back pressed while a plus photo grows to fill the window is taken by it: the photo opens, and the next back puts it back on its page. */
    @Test
    public void backWhileAPlusPhotoOpensLetsItOpenAndTheNextBackPutsItBack() throws Exception {
        openObjectsBook();
        ViewGroup plus = (ViewGroup) showObject("photoplus-1");
        View photoView = AppStart.find(plus, BKImageView.class);
        int[] at = new int[2];
        photoView.getLocationInWindow(at);
        float x = at[0] + photoView.getWidth() / 2f;
        float y = at[1] + photoView.getHeight() / 2f;
        View window = mReader.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // the tap is taken once no second tap can follow; back comes right then, while the photo grows for 300 ms
        new Handler(Looper.getMainLooper()).postDelayed(() -> mReader.onBackPressed(), ViewConfiguration.getDoubleTapTimeout());
        settle(1000);
        assertNull(photoView.getParent());
        mReader.onBackPressed();
        settle(1000);
        assertEquals(plus, photoView.getParent());
    }

    /**
     * A photo's image view that scales in the background, given another image while the first one's resize still
     * runs, keeps the image set last: the first resize, ending later, is dropped.
     */
    @Test
    public void anImageScaledInTheBackgroundKeepsTheImageSetLast() throws Exception {
        net.jalsavo.basekit.BaseKit.initialize(RuntimeEnvironment.getApplication());
        Context context = RuntimeEnvironment.getApplication();
        final java.util.concurrent.CountDownLatch firstResize = new java.util.concurrent.CountDownLatch(1);
        final UIImage firstResized = new UIImage(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888)), 1);
        final UIImage secondResized = new UIImage(firstResized.getDrawable(), 1);
        BitmapDrawable picture = new BitmapDrawable(context.getResources(), Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        UIImage first = new UIImage(picture, 1) {
            @Override
            public UIImage getResizedImageWithSize(net.jalsavo.basekit.graphics.Size size, boolean keepsAspectRatio) {
                try { firstResize.await(); } catch (InterruptedException e) {}
                return firstResized;
            }
        };
        UIImage second = new UIImage(picture, 1) {
            @Override
            public UIImage getResizedImageWithSize(net.jalsavo.basekit.graphics.Size size, boolean keepsAspectRatio) {
                return secondResized;
            }
        };
        final UIImage[] shown = new UIImage[1];
        BKImageView view = new BKImageView(context, new net.jalsavo.basekit.graphics.Rect(0, 0, 50, 50)) {
            @Override
            public void didLoadImage(UIImage image) {
                super.didLoadImage(image);
                shown[0] = image;
            }
        };
        view.setScalesInBackground(true);
        view.setImage(first);
        view.setImage(second);
        AppStart.settleUntil(() -> shown[0] == secondResized);
        firstResize.countDown();
        settle(500);
        assertEquals(secondResized, shown[0]);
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
        AppStart.tap(showObject("exam-start"));
        confirm();
        AppStart.tap(showObject("box-1"));
        PapyrusInputMark mark = mReader.getBook().getInputMarkForIdentifier("boxes");
        assertTrue(mark instanceof PapyrusGroupMark);
        assertTrue(mark.isRightAnswer());
        assertEquals(1, mReader.getBook().getTotalScoreForExamSection(mReader.getBook().getExamSectionForIdentifier("exam-1")));
        // The choices have the mark a chosen one shows over its symbol.
        assertNotNull(((PapyrusChoicesView) showObject("choices-1")).getChoiceImage());
        AppStart.tap(showObject("exam-score"));
        confirm();
        assertEquals("전체 점수\n1/2", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    /**
     * A finger's tap on a choice chooses it, and its mark shows over the choice's symbol. Choice A, the first line: the
     * exam's page begins below the exam bar, which lies over the top of the page during the exam.
     */
    @Test
    public void aTappedChoiceIsChosen() throws Exception {
        openObjectsBook();
        AppStart.tap(showObject("exam-start"));
        confirm();
        PapyrusChoicesView choices = (PapyrusChoicesView) showObject("choices-1");
        int[] at = new int[2];
        choices.getLocationInWindow(at);
        AppStart.tap(choices, at[0] + choices.getWidth() / 4f, at[1] + choices.getHeight() / 4f);
        assertEquals(0, choices.getStateParams().get("choice"));
    }

    /**
     * A reader finished without dismissViewController (as Android clears it from above the main activity that a link
     * goes to) ends its reading as a closed one does: the book is closed, and opened again it shows the page it was on.
     */
    @Test
    public void aReaderFinishedWithoutDismissalClosesTheBookAtItsPage() throws Exception {
        openObjectsBook();
        turnTo(4);
        Instrumentation android = InstrumentationRegistry.getInstrumentation();
        android.callActivityOnPause(mReader);
        android.callActivityOnStop(mReader);
        mReader.finish();
        android.callActivityOnDestroy(mReader);
        settle(1000);
        assertFalse(mReader.getBook().isLoaded());
        mReader = (PapyrusBookViewController) AppStart.openItem(mMain, "item-9").get();
        assertEquals(4, mReader.getBookView().getCurrentPage());
    }

    /** Back while the exam runs leaves the reader, as Android ends it: the exam is kept paused in the book, with its time. */
    @Test
    public void backDuringAnExamKeepsItPausedInTheBook() throws Exception {
        openObjectsBook();
        AppStart.tap(showObject("exam-start"));
        confirm();
        settle(1000);
        mReader.onBackPressed();
        Instrumentation android = InstrumentationRegistry.getInstrumentation();
        android.callActivityOnPause(mReader);
        android.callActivityOnStop(mReader);
        android.callActivityOnDestroy(mReader);
        PapyrusBook book = mReader.getBook();
        assertFalse(book.isLoaded());
        book.reload();
        assertTrue(NSDictionary.getNumberForKey(book.getDictionaryForKey("exam"), "time").intValue() > 0);
    }

    /** Types into the text field and hits Return, as a reader does. */
    private UITextField typeAnswer(String text) throws Exception {
        UITextField field = (UITextField) ((ViewGroup) showObject("text-1")).getChildAt(0);
        field.requestFocus();
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle(500);
        return field;
    }

    /** A wrong answer typed is recorded on Return; the answer button grades it, then shows the answer. */
    @Test
    public void aTypedAnswerIsGradedBeforeTheAnswerButtonShowsTheAnswer() throws Exception {
        openObjectsBook();
        UITextField field = typeAnswer("eight");
        assertFalse(mReader.getBook().getInputMarkForIdentifier("text-1").isRightAnswer());
        AppStart.tap(showObject("button-1"));
        assertEquals("Wrong", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals("seven", field.getText().toString());
    }

    /**
     * The answer typed is written with the book's marks and read back, as when the book opens again;
     * an answer typed again once the cloud holds the first is the one the next sync keeps.
     */
    @Test
    public void aTypedAnswerIsKeptWithTheBooksMarks() throws Exception {
        openObjectsBook();
        typeAnswer("eight");
        PapyrusBook book = mReader.getBook();
        book.synchronize();
        book.loadMarks();
        assertEquals("eight", book.getInputMarkForIdentifier("text-1").getStateParamsForIdentifier("text-1").get("text"));
        MyBooksStorage storage = mMain.getBooksStorage();
        mMain.getMainCloud().inquireItemList();
        settle(1500);
        storage.syncMarksForItem(storage.getItemForIdentifier("item-9"));
        settle(1500);
        // A bookmark made before the synced answer's place: the next sync's merged list (the cloud's marks, then the
        // local ones) reaches the book in its order.
        book.setBookmarkAtLocation(0);
        storage.syncMarksForItem(storage.getItemForIdentifier("item-9"));
        settle(1500);
        assertEquals(0, book.getMarks().get(0).getLocation());
        typeAnswer("nine");
        storage.syncMarksForItem(storage.getItemForIdentifier("item-9"));
        settle(1500);
        assertEquals("nine", book.getInputMarkForIdentifier("text-1").getStateParamsForIdentifier("text-1").get("text"));
    }

    /** The timer counts down in its own label; a button's action targets the list of SBML pages, which loads one. */
    @Test
    public void aTimerShowsItsTimeAndAButtonLoadsAPageIntoTheList() throws Exception {
        openObjectsBook();
        assertTrue(((PapyrusLabel) showObject("timer-time")).getText().matches("0:\\d\\d"));
        View list = showObject("sbmls-1");
        assertNull(AppStart.find(list, PapyrusSbmlView.class));
        AppStart.tap(showObject("sbmls-load"));
        assertNotNull(AppStart.find(list, PapyrusSbmlView.class));
    }

    /** Paused twice (its pause fired again while paused), the timer still goes on from where it stopped when started. */
    @Test
    public void aTimerPausedTwiceGoesOnFromWhereItStopped() throws Exception {
        openObjectsBook();
        PapyrusLabel label = (PapyrusLabel) showObject("timer-time");
        PapyrusObjectView timer = mReader.getBookView().getObjectViewForIdentifier("timer-1");
        PapyrusDataActionParams none = new PapyrusDataActionParams(new HashMap<String, Object>());
        timer.performAction("restart", none);
        Thread.sleep(3000);
        timer.performAction("pause", none);
        timer.performAction("pause", none);
        timer.performAction("start", none);
        settle(300);
        // 10 s less the 3 s it ran: not a fresh 0:10.
        String left = label.getText();
        assertTrue(left, Integer.parseInt(left.substring(2)) <= 8);
    }

    /** The first pixel of the view drawn that matches, or null. */
    private static int[] pixel(View view, java.util.function.IntPredicate color) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (color.test(bitmap.getPixel(x, y))) {
                    return new int[] {x, y};
                }
            }
        }
        return null;
    }

    /** A finger's stroke across the drawing draws a red line (its pen) and the page stays. */
    @Test
    public void aStrokeOnTheDrawingDrawsAndThePageStays() throws Exception {
        openObjectsBook();
        View drawing = showObject("drawing-1");
        int page = mReader.getBookView().getCurrentPage();
        int[] at = new int[2];
        drawing.getLocationInWindow(at);
        View window = mReader.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 20, at[1] + 20, 0));
        for (int i = 1; i <= 10; i++) {
            int action = i < 10 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            window.dispatchTouchEvent(MotionEvent.obtain(now, now + 30 * i, action, at[0] + 20 + 20 * i, at[1] + 20 + 5 * i, 0));
        }
        settle(1000);
        assertEquals(page, mReader.getBookView().getCurrentPage());
        assertNotNull(pixel(drawing, color -> Color.red(color) > 200 && Color.green(color) < 60));
    }

    /** The PDF object shows the page its file holds: a blue square beside a red one, on grey. */
    @Test
    public void thePdfObjectShowsItsPage() throws Exception {
        openObjectsBook();
        View pdf = showObject("pdf-1");
        AppStart.settleUntil(() -> pixel(pdf, color -> Color.blue(color) > 150 && Color.red(color) < 80) != null);
        assertNotNull(pixel(pdf, color -> Color.blue(color) > 150 && Color.red(color) < 80));
        assertNotNull(pixel(pdf, color -> Color.red(color) > 150 && Color.blue(color) < 80));
    }

    /** The book's share action hands its message to the mail app, as a mail to fill in. */
    @Test
    public void aShareButtonComposesAMail() throws Exception {
        openObjectsBook();
        AppStart.tap(showObject("share-1"));
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (started != null && !Intent.ACTION_SENDTO.equals(started.getAction()));
        assertEquals("mailto:", started.getDataString());
        assertTrue(started.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("The Objects Book plays its media."));
    }

    @Test
    public void webtoonAndEffectObjectsLoadTheirFiles() throws Exception {
        openObjectsBook();
        // The webtoon's page is loaded beside the page before it, then released unshown.
        turnTo(pageOf("webtoon-1") - 1);
        turnTo(0);
        assertTrue(holdsImage(showObject("webtoon-1")));
        LottieAnimationView animation = AppStart.find(showObject("effect-1"), LottieAnimationView.class);
        assertNotNull(animation.getComposition());
    }

    /**
     * The reader closed releases the objects of the page it showed: the recorder's view lets its recorder go (and
     * stops its update timer), so it reports finished.
     */
    @Test
    public void aClosedReaderReleasesTheRecorderOfItsPage() throws Exception {
        openObjectsBook();
        PapyrusAudioRecordView record = (PapyrusAudioRecordView) showObject("record-1");
        assertFalse(record.isFinished());
        AppStart.endApp();
        assertTrue(record.isFinished());
    }

    /**
     * The web video loads its file from the web and is ready with the file's duration; its page's buttons play it,
     * pause it (its time held) and play it on, and it finishes at its end, on the host's clock.
     */
    @Test
    public void theWebVideoPlaysItsFileToItsEnd() throws Exception {
        openObjectsBook();
        PapyrusWebVideoView video = (PapyrusWebVideoView) showObject("webvideo-1");
        View play = showObject("webvideo-play");
        AppStart.tap(play);
        assertTrue(video.isPlaying());
        assertEquals(5000, video.getDuration());
        AppStart.tap(showObject("webvideo-pause"));
        long time = video.getCurrentTime();
        settle(1000);
        assertTrue(time > 0 && video.isPaused());
        assertEquals(time, video.getCurrentTime());
        AppStart.tap(play);
        settle(5000);
        assertTrue(video.isStopped() && !video.isPlaying());
    }

    /** A jump from the videos' page to a far page releases the web video's view, and its update timer stops with it. */
    @Test
    public void aJumpAwayFromTheWebVideoStopsItsUpdateTimer() throws Exception {
        openObjectsBook();
        PapyrusWebVideoView video = (PapyrusWebVideoView) showObject("webvideo-1");
        assertNotNull(ReflectionHelpers.getField(video, "mUpdateTimer"));
        showObject("text-1");
        assertNull(ReflectionHelpers.getField(video, "mUpdateTimer"));
    }

    /** Stop while the web video plays stops it (Stop selected, as at its end) with its time back at its start. */
    @Test
    public void theWebVideoStoppedWhilePlayingIsStoppedAtItsStart() throws Exception {
        openObjectsBook();
        PapyrusWebVideoView video = (PapyrusWebVideoView) showObject("webvideo-1");
        AppStart.tap(showObject("webvideo-play"));
        AppStart.tap(showObject("webvideo-stop"));
        assertTrue(video.isStopped());
        assertEquals(0, video.getCurrentTime());
    }

    /** Back pressed while a tapped multiphoto still grows to full screen waits for it; the next back puts it back. */
    @Test
    public void backWhileAMultiphotoEnlargesLeavesItOpenToPutBack() throws Exception {
        openObjectsBook();
        View multiphoto = showObject("multiphoto-1");
        BKPageScrollView photos = AppStart.find(multiphoto, BKPageScrollView.class);
        int[] at = new int[2];
        multiphoto.getLocationInWindow(at);
        float x = at[0] + multiphoto.getWidth() / 2f;
        float y = at[1] + multiphoto.getHeight() / 2f;
        View window = mReader.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Taken, the tap hides the page's photos as the photo starts to grow to full screen.
        for (int i = 0; i < 1000 && photos.isShown(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertFalse(photos.isShown());
        mReader.onBackPressed();
        settle(1000);
        assertNotNull(fullScreenCaption(window));
        mReader.onBackPressed();
        settle(1000);
        assertNull(fullScreenCaption(window));
        assertTrue(photos.isShown());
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

        AppStart.tap(showObject("multiphoto-1"));
        PapyrusCaptionView caption = fullScreenCaption(window);
        assertEquals("Blue", caption.getCaption());
        assertEquals(((View) caption.getParent()).getWidth(), caption.getWidth());
    }
}

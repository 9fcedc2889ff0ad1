package kr.co.fennenia.jjang;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Size;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.RemoteMessage;

import net.jalsavo.basekit.BKAudioPlayer;
import net.jalsavo.basekit.BKJukebox;
import net.jalsavo.basekit.UIButton;
import net.jalsavo.basekit.UILabel;
import net.jalsavo.basekit.UIScrollView;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusPageContentView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.sbml.Page;
import net.jalsavo.sbml.TextBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import browser.ShadowWebView;
import device.CameraFrames;
import device.DeviceMediaStore;
import device.ShadowMediaButtons;
import device.ShadowMediaSessions;
import device.ShadowSoundCard;
import device.ContactsProvider;
import device.ShadowSpeechEngine;
import device.ShadowVideoDecoder;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host: starts the app under Robolectric as Android would (the Application from the manifest,
 * then the launcher activity, or with {@code -Dhost.open=URI} the launcher with that VIEW intent),
 * on a device with a back and a front camera and a phone's sensors, brings up the main screen,
 * then runs the commands of the file named by the system property {@code host.commands}, printing
 * what each leaves on the screen. It plays the part of Android (intents, broadcasts, services,
 * alarms, notifications, settings and permission screens), of Firebase (tokens, messages) and of
 * a finger (touches, keys). Not a test: the README gives the command that runs it.
 * {@code -Dhost.log=true} also prints the log.
 *
 * Commands, one a line: {@code open [URI]}, {@code tap ID|TAG|TEXT|X Y}, {@code type [ID|TAG] TEXT},
 * {@code swipe X1 Y1 X2 Y2}, {@code longpress ID|TEXT|X Y}, {@code key NAME}, {@code back},
 * {@code tree}, {@code wait MS}, {@code screenshot FILE.png}, {@code token TEXT},
 * {@code push KEY=VALUE ...}, {@code notification N}, {@code boot}, {@code media ACTION},
 * {@code allow}, {@code sensor TYPE V1 V2 V3}, {@code content URI FILE}, {@code camera FILE|qr TEXT}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowSoundCard.class, ShadowSpeechEngine.class, ShadowMediaSessions.class, ShadowMediaButtons.class, AppHost.ServiceCalls.class, AppHost.Cameras.class})
public class AppHost {
    /** The home screen: shows over the app once it moved its task to the back (or the Home key), until the app is opened again. */
    private static final String HOME = "home screen";
    private static final Pattern PAIR = Pattern.compile("(\\S+?)=(.*?)(?=\\s+\\S+?=|$)");
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
    private final List<Notification> mShown = new ArrayList<>();
    private Toast mLastToast;
    private Intent mSettingsScreen;
    private ShadowActivity.PermissionsRequest mPermissions;
    private Activity mPermissionsCaller;
    private BiometricPrompt mBiometricPrompt;
    private Intent mPermissionsIntent;
    private String mSpoken;
    private String mClipboard;
    private long[] mVibration;
    private int mShortcuts;
    private String mPlayback;
    private String mSound;
    private volatile int mFrames;
    private int mFramesShown;
    private int mStartId;
    private boolean mCovered;
    private Intent mPicker;
    private String mScreen;
    private ActivityController<? extends Activity> mUnder;
    private ActivityController<? extends Activity> mPaused;
    /** The activities the app started while its task was under the home screen (it shows them when it comes back). */
    private final List<Intent> mBehind = new ArrayList<>();
    /** The next activity start is the user's (a link, a notification tapped), not one the app makes in the background. */
    private boolean mTapped;
    private int mGallery;
    private String mCameras = "";

    @Test
    public void run() throws Exception {
        String commands = System.getProperty("host.commands");
        if (Boolean.getBoolean("host.log")) {
            ShadowLog.stream = System.out;
        }
        setUpDevice();
        // The servers: the stand-in on a free port, written into the MainApp catalog's settings.
        StubServer.start(new File("stubs/server-data"));
        // -Dhost.store=google|onestore: the app store the build names (its settings' Store/DefaultStore).
        String store = System.getProperty("host.store");
        StubServer.writeSettings(new File(new PapyrusCatalog("MainApp").getDataPath(), "settings.bon"), store);
        System.out.println("== server: " + StubServer.getBaseURL() + (store != null ? ", store: " + store : ""));
        // The activity names are written here as Android would find them in the manifest.
        String link = System.getProperty("host.open");
        Intent launcher = link != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        launcher.setClassName(RuntimeEnvironment.getApplication(), LaunchScreenViewController.class.getName());
        ContactsProvider.install();
        mStack.add(Robolectric.buildActivity(LaunchScreenViewController.class, launcher).setup());
        settle(3000, false);
        System.out.println("== started: " + top().getClass().getName());
        printTree();
        if (commands == null) {
            return;
        }
        for (String line : Files.readAllLines(new File(commands).toPath())) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("== " + line);
            String[] parts = line.split("\\s+", 2);
            String arg = parts.length > 1 ? parts[1] : "";
            // While another app's screen or a permission dialog shows, the finger and the keys reach it, not the app
            // (the Home key goes home over the dialog).
            boolean finger = List.of("tap", "type", "swipe", "longpress", "key").contains(parts[0]) && !line.equals("key back");
            switch ((mScreen != null || mPermissionsCaller != null && !line.equals("key home")) && finger ? "" : parts[0]) {
                case "": System.out.println(mScreen != null ? "(" + mScreen + " shows: " + (HOME.equals(mScreen) ? "open brings the app back)" : "back leaves it)")
                        : "(permission dialog shows: allow grants it, back refuses it)"); break;
                case "open": open(arg); break;
                case "tap": tap(arg); break;
                case "type": type(arg); break;
                case "swipe": swipe(arg); break;
                case "longpress": longpress(arg); break;
                case "key": key(arg); break;
                case "back": key("back"); break;
                case "wait": settle(Long.parseLong(arg), true); break;
                case "tree": break;
                case "screenshot": screenshot(arg); break;
                case "token": firebase(arg, null); break;
                case "push": push(arg); break;
                case "notification": notification(Integer.parseInt(arg)); break;
                case "boot": RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); break;
                case "media": media(arg); break;
                case "allow": allow(); break;
                case "sensor": sensor(arg); break;
                case "content": content(arg); break;
                case "mail": mail(); break;
                case "contact": contact(arg); break;
                case "camera": camera(arg); break;
                default: System.out.println("unknown command: " + parts[0]);
            }
            settle(1500, false);
            if (!"screenshot".equals(parts[0])) {
                printTree();
            }
            printReadouts();
        }
    }

    /**
     * The hardware Android reports: a screen that shows a frame each 1/60 s (frames come as time
     * passes), a back and a front camera, a phone's motion and light sensors, a photo in its media
     * store (device.DeviceMediaStore). The H.264 video
     * decoder, the sound card and the speech engine are stand-ins (device.ShadowVideoDecoder,
     * device.ShadowSoundCard, device.ShadowSpeechEngine).
     */
    private void setUpDevice() throws Exception {
        // Frames wait for the clock (Robolectric's default moves the clock on for each frame asked
        // for, so an animation that asks for the next frame from each one never lets the looper idle).
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofNanos(1_000_000_000L / 60));
        CameraManager cameras = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        for (int facing : new int[] {CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT}) {
            CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(camera).set(CameraCharacteristics.LENS_FACING, facing);
            shadowOf(camera).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                    .addOutputSize(new Size(1280, 720)).addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720)).build());
            shadowOf(cameras).addCamera(String.valueOf(cameras.getCameraIdList().length), camera);
        }
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_LIGHT, Sensor.TYPE_PROXIMITY}) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        // The video decoder (device.ShadowVideoDecoder), its frames counted as it hands them on.
        ShadowMediaCodec.addDecoder(ShadowVideoDecoder.NAME, new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> {
            out.put(in);
            mFrames++;
        }));
        // The media provider (device.DeviceMediaStore) with a photo in the device's Pictures; the
        // app holds the permission to read them, as the camera's once the user allowed it.
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        try (FileOutputStream out = new FileOutputStream(new File(DeviceMediaStore.getPictures(), "photo-1.png"))) {
            Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            photo.eraseColor(0xFF4CAF50);
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @After
    public void stopServer() {
        StubServer.stop();
    }

    private Activity top() {
        return mStack.get(mStack.size() - 1).get();
    }

    /**
     * Lets time pass on the main looper while background work posts back, drawing the windows shown,
     * starting each activity and service the app asks for, stopping services, firing the alarms that
     * fall due and dropping the activities that finished. With wallClock (wait MS) the time passes
     * on the wall clock too (java.util.Timer, new Date()), in step with the looper's; else 20 ms a step.
     */
    private void settle(long millis, boolean wallClock) throws Exception {
        long started = System.currentTimeMillis();
        for (long waited = 0; waited <= millis; waited += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Each camera capturing sends what it sees to the image readers its capture session's request targets.
            CameraFrames.send();
            Thread.sleep(wallClock ? Math.max(0, started + waited + 100 - System.currentTimeMillis()) : 20);
            draw();
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                start(next);
            }
            while (!ServiceCalls.CALLS.isEmpty()) {
                Map.Entry<Boolean, Intent> call = ServiceCalls.CALLS.remove(0);
                if (call.getKey()) {
                    startService(call.getValue());
                } else {
                    stopService(call.getValue().getComponent().getClassName());
                }
            }
            for (Map.Entry<String, ServiceController<? extends Service>> service : new ArrayList<>(mServices.entrySet())) {
                if (shadowOf(service.getValue().get()).isStoppedBySelf()) {
                    stopService(service.getKey());
                }
            }
            for (ActivityController<? extends Activity> controller : mStack) {
                if (shadowOf(controller.get()).isTaskMovedToBack()) {
                    // The app moved its task to the back (moveTaskToBack): the home screen shows over it.
                    ReflectionHelpers.setField(shadowOf(controller.get()), "isTaskMovedToBack", false);
                    System.out.println("(home screen: the app's task moved to the back; open brings it back)");
                    cover(HOME);
                }
            }
            ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
            ShadowAlarmManager.ScheduledAlarm alarm;
            while ((alarm = alarms.peekNextScheduledAlarm()) != null && alarm.getTriggerAtMs() <= (alarm.getType() >= AlarmManager.ELAPSED_REALTIME_WAKEUP
                    ? SystemClock.elapsedRealtime() : ShadowSystem.currentTimeMillis())) {
                System.out.println("(alarm fired)");
                alarms.fireAlarm(alarm);
            }
            for (int i = mStack.size() - 1; i >= 0; i--) {
                if (mStack.get(i).get().isFinishing()) {
                    // The windows shown over it (dialogs, popups, media controls) go with it.
                    List<View> windows = windows(mStack.get(i).get());
                    mStack.remove(i).pause().stop().destroy();
                    for (View window : windows.subList(1, windows.size())) {
                        top().getWindowManager().removeViewImmediate(window);
                    }
                    // The activity it covered shows again (unless another app's screen covers it): stopped when
                    // covered (start), it restarts. One under others (the launch screen) covered none.
                    ActivityController<? extends Activity> shown = mStack.get(mStack.size() - 1);
                    if (i < mStack.size() || shown == mUnder) {
                        continue;
                    }
                    if (!shown.get().isFinishing()) {
                        shown.restart();
                    }
                    shown.resume();
                }
            }
            for (ActivityController<? extends Activity> controller : mStack) {
                ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
                if (request != null && request != mPermissions) {
                    mPermissions = request;
                    if (mPermissionsCaller != null) {
                        // Asked while the dialog shows, it is refused at once (an activity asks one set at a time).
                        continue;
                    }
                    mPermissionsCaller = controller.get();
                    System.out.println("(permission dialog: " + String.join(", ", request.requestedPermissions) + "; allow grants it, back refuses it)");
                    if (mUnder == null) {
                        // The dialog is an activity over the one in front (the asking one or one above it): that one
                        // is paused until the dialog is answered.
                        mPaused = mStack.get(mStack.size() - 1).pause();
                        System.out.println("(" + mPaused.get().getClass().getSimpleName() + " paused)");
                    }
                }
            }
            // The system's biometric prompt the app asked for: allow recognizes the finger, back cancels it.
            BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
            if (prompt != null && prompt != mBiometricPrompt) {
                System.out.println("(biometric prompt: \"" + prompt.getTitle() + "\" \"" + prompt.getSubtitle() + "\" [" + prompt.getNegativeButtonText()
                        + "]; allow recognizes the finger, back cancels it)");
            }
            mBiometricPrompt = prompt;
        }
    }

    /** The services the app starts and stops, in the order it does (Robolectric keeps its starts and its stops apart). */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class ServiceCalls extends ShadowContextImpl {
        static final List<Map.Entry<Boolean, Intent>> CALLS = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            CALLS.add(Map.entry(true, service));
            return super.startService(service);
        }

        @Implementation
        @Override
        protected boolean stopService(Intent service) {
            CALLS.add(Map.entry(false, service));
            return super.stopService(service);
        }
    }

    /** Draws the windows shown at the frame's time, as ViewRootImpl does (animated scrolls and a view's animations advance as their views draw). */
    private void draw() {
        for (View window : windows()) {
            if (window.getWidth() > 0 && window.getHeight() > 0) {
                ReflectionHelpers.setField(ReflectionHelpers.getField(window, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
                window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
                makeSurfaces(window);
            }
        }
    }

    /**
     * The screen draws a TextureView through its hardware layer: the first time it draws one in sight, the view gets
     * its SurfaceTexture, at its size, and its listener onSurfaceTextureAvailable. (The host's Canvas is software,
     * which draws none.) When the view leaves its window, TextureView itself calls onSurfaceTextureDestroyed.
     */
    private static void makeSurfaces(View view) {
        if (view instanceof TextureView && view.isShown() && ((TextureView) view).getSurfaceTexture() == null
                && view.getGlobalVisibleRect(new android.graphics.Rect())) {
            TextureView texture = (TextureView) view;
            SurfaceTexture surface = new SurfaceTexture(false);
            surface.setDefaultBufferSize(view.getWidth(), view.getHeight());
            texture.setSurfaceTexture(surface);
            if (texture.getSurfaceTextureListener() != null) {
                texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, view.getWidth(), view.getHeight());
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            makeSurfaces(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * Android's camera service (Robolectric's opens any camera asked for): an app not granted CAMERA is refused
     * (openCamera throws SecurityException), and a camera the app opens again is taken from its earlier open, which
     * is told onDisconnected.
     */
    @Implements(CameraManager.class)
    public static class Cameras extends ShadowCameraManager {
        @Implementation(minSdk = 35, maxSdk = 35)
        @Override
        protected CameraDevice openCameraDeviceUserAsync(String cameraId, CameraDevice.StateCallback callback, Executor executor, int uid, int oomScoreOffset, int rotationOverride) {
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Lacking privileges to access camera service");
            }
            CameraDevice earlier = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
            if (earlier != null && earlier.getId().equals(cameraId) && !((AtomicBoolean) ReflectionHelpers.getField(earlier, "mClosing")).get()) {
                CameraDevice.StateCallback earlierCallback = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastCallback");
                ((Executor) ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastCallbackExecutor")).execute(() -> earlierCallback.onDisconnected(earlier));
            }
            return super.openCameraDeviceUserAsync(cameraId, callback, executor, uid, oomScoreOffset, rotationOverride);
        }
    }

    /** A service the app starts is created once, then given each start, as Android does. */
    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws ClassNotFoundException {
        ComponentName name = intent.getComponent();
        if (name == null) {
            System.out.println("(no service for " + intent + ")");
            return;
        }
        ServiceController<? extends Service> service = mServices.get(name.getClassName());
        if (service == null) {
            service = Robolectric.buildService((Class<? extends Service>) Class.forName(name.getClassName()), intent).create();
            mServices.put(name.getClassName(), service);
            System.out.println("(service started " + name.getClassName() + ")");
        }
        service.withIntent(intent).startCommand(0, ++mStartId);
    }

    private void stopService(String name) {
        ServiceController<? extends Service> service = mServices.remove(name);
        if (service != null) {
            service.destroy();
            System.out.println("(service stopped " + name + ")");
            // Its foreground notification goes with it, as Android removes it (whether or not onDestroy calls Service's).
            if (shadowOf(service.get()).isLastForegroundNotificationAttached()) {
                RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).cancel(shadowOf(service.get()).getLastForegroundNotificationId());
                System.out.println("(notification \"" + shadowOf(service.get()).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE) + "\" removed)");
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        boolean tapped = mTapped;
        mTapped = false;
        if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(intent.getAction())) {
            // The settings screen: the user switches the permission on there (allow) and comes back.
            mSettingsScreen = intent;
            System.out.println("(settings screen: " + intent.getAction() + "; allow grants it, back leaves it)");
            cover("settings screen");
            return;
        }
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            // The permission dialog: noted from the activity's request; allow answers it.
            mPermissionsIntent = intent;
            return;
        }
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            // The share sheet: what the app hands to the app the user would choose.
            Intent shared = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            System.out.println("(chooser: " + shared.getAction() + " " + shared.getType() + " \"" + shared.getStringExtra(Intent.EXTRA_TEXT) + "\"; back leaves it)");
            cover("chooser");
            return;
        }
        if (Intent.ACTION_GET_CONTENT.equals(intent.getAction()) || MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
            // The gallery (or camera) the app asked a picture of: content URI FILE picks that file.
            mPicker = intent;
            System.out.println("(picker: " + intent.getAction() + " " + intent.getType() + "; content URI FILE picks a file, back leaves it)");
            cover("picker");
            return;
        }
        if (intent.getComponent() == null) {
            // Android starts the activity whose intent filter takes the intent (the launcher takes the app's own jjang:// links).
            ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            String action = String.valueOf(intent.getAction());
            if (found == null && (action.startsWith("android.settings.") || Intent.ACTION_SENDTO.equals(action))) {
                // Android's settings (the app's App info) or the mail app: its screen shows until back.
                String screen = action.startsWith("android.settings.") ? "settings screen" : "mail app";
                System.out.println("(" + screen + ": " + intent + "; back leaves it)");
                cover(screen);
                return;
            }
            if (found == null) {
                System.out.println("(not started: " + intent + ")");
                return;
            }
            intent = new Intent(intent).setClassName(found.activityInfo.packageName, found.activityInfo.name);
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            for (ActivityController<? extends Activity> controller : mStack) {
                if (controller.get().getClass() == cls && !controller.get().isFinishing()) {
                    // singleTask/singleTop: the running activity gets the intent. Another app's screen the app opened
                    // is above it in its task: it goes (one opened for a result answers RESULT_CANCELED).
                    ActivityController<? extends Activity> under = mUnder;
                    if (mScreen != null) {
                        System.out.println("(" + mScreen + " gone)");
                    }
                    Intent request = leaveScreen();
                    // singleTask: the activities above it in its task are finished, as Android does: the one shown is
                    // paused, those stopped under it are destroyed at once; the activity gets the intent, restarts and
                    // resumes; then the one that showed stops and is destroyed, the windows over each going with it.
                    List<ActivityController<? extends Activity>> above = new ArrayList<>(mStack.subList(mStack.indexOf(controller) + 1, mStack.size()));
                    Activity asker = null;
                    if (RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode != ActivityInfo.LAUNCH_SINGLE_TASK) {
                        above.clear();
                    } else if (mPermissionsCaller != null) {
                        // A permission dialog is an activity on top of the task: it is finished too, and its request
                        // answered as cancelled (empty results).
                        System.out.println("(permission dialog gone)");
                        asker = mPermissionsCaller;
                        mPermissionsCaller = null;
                    }
                    for (ActivityController<? extends Activity> finished : above) {
                        if (!finished.get().isFinishing()) {
                            System.out.println("(" + finished.get().getClass().getSimpleName() + " finished)");
                            ReflectionHelpers.setField(finished.get(), "mFinished", true);
                        }
                    }
                    ActivityController<? extends Activity> shown = above.isEmpty() || above.get(above.size() - 1) == under ? null : above.remove(above.size() - 1);
                    if (shown != null) {
                        mStack.remove(shown == mPaused ? shown : shown.pause());
                    }
                    for (int i = above.size() - 1; i >= 0; i--) {
                        drop(above.get(i));
                    }
                    controller.newIntent(intent);
                    if (request != null && mStack.contains(under)) {
                        shadowOf(under.get()).receiveResult(request, Activity.RESULT_CANCELED, null);
                    }
                    if (asker != null && !asker.isFinishing()) {
                        shadowOf(asker).receiveResult(mPermissionsIntent, Activity.RESULT_CANCELED, null);
                    }
                    if (controller.get() == top() && (shown != null || !above.isEmpty() || under == controller)) {
                        // Stopped under what went, it shows again (one under a finishing activity shows once that goes: settle).
                        controller.restart().resume();
                        System.out.println("(" + controller.get().getClass().getSimpleName() + " restarted, resumed)");
                    } else if (asker != null && mPaused == controller) {
                        // It showed under the dialog: it resumes.
                        controller.resume();
                        System.out.println("(" + controller.get().getClass().getSimpleName() + " resumed)");
                    }
                    if (asker != null) {
                        mPaused = null;
                    }
                    if (shown != null) {
                        drop(shown.stop());
                    }
                    return;
                }
            }
            if (HOME.equals(mScreen) && !tapped) {
                // Started by the app while its task is under the home screen: Android (10 and later) puts the activity
                // on top of its task without showing the task; it is created and shows when the app comes back.
                mBehind.add(intent);
                System.out.println("(" + cls.getSimpleName() + " put on top of the app's task, under the home screen)");
                return;
            }
            ActivityController<? extends Activity> previous = mStack.get(mStack.size() - 1);
            if (!previous.get().isFinishing() && previous != mUnder) {
                // Covered, it is paused, its state saved and stopped, as Android does (one under another app's
                // screen already is, one under a permission dialog is paused already).
                (previous == mPaused ? previous : previous.pause()).saveInstanceState(new Bundle()).stop();
            }
            mStack.add(Robolectric.buildActivity(cls, intent).setup());
            System.out.println("(started " + cls.getName() + ")");
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
            System.out.println("(no activity " + intent.getComponent() + ")");
        }
    }

    /** A finished activity goes: destroyed, and the windows shown over it (dialogs, popups, media controls) with it. */
    private void drop(ActivityController<? extends Activity> controller) {
        List<View> windows = windows(controller.get());
        mStack.remove(controller);
        controller.destroy();
        for (View window : windows.subList(1, windows.size())) {
            top().getWindowManager().removeViewImmediate(window);
        }
    }

    /**
     * Another app's screen shows over the app's activity (the top one that is not finishing): it is paused, its
     * state saved and stopped, as Android does, until the screen is left (uncover) or a running activity of the app
     * gets a new intent (start: a link to the main activity), which clears it.
     */
    private void cover(String screen) {
        int i = mStack.size() - 1;
        while (i > 0 && mStack.get(i).get().isFinishing()) {
            i--;
        }
        mScreen = screen;
        mUnder = mStack.get(i);
        if (i == mStack.size() - 1) {
            // (One under a finishing activity was stopped when that covered it; one under a permission dialog is paused already.)
            (mUnder == mPaused ? mUnder : mUnder.pause()).saveInstanceState(new Bundle()).stop();
        }
        System.out.println("(" + mUnder.get().getClass().getSimpleName() + " paused, stopped)");
    }

    /** The user leaves the other app's screen: the activity under it restarts, gets the result it waits for, and resumes. */
    private void uncover(int result, Intent data) {
        ActivityController<? extends Activity> shown = mUnder;
        Intent request = leaveScreen();
        shown.restart();
        if (request != null) {
            shadowOf(shown.get()).receiveResult(request, result, data);
        }
        if (shown == mPaused) {
            // The permission dialog left on top of the task (the Home key over it) shows again: the activity stays paused under it.
            System.out.println("(" + shown.get().getClass().getSimpleName() + " restarted; permission dialog: "
                    + String.join(", ", mPermissions.requestedPermissions) + "; allow grants it, back refuses it)");
            return;
        }
        shown.resume();
        System.out.println("(" + shown.get().getClass().getSimpleName() + " restarted, resumed)");
    }

    /** The other app's screen goes; returns the request the app waits on an answer to (a picker's, the overlay settings'), or null. */
    private Intent leaveScreen() {
        Intent request = mSettingsScreen != null ? mSettingsScreen : mPicker;
        mScreen = null;
        mUnder = null;
        mSettingsScreen = null;
        mPicker = null;
        mBehind.clear();
        return request;
    }

    /** A link (a VIEW intent) or, with none, the app's icon on the home screen (the launcher's MAIN intent). */
    private void open(String uri) {
        if (uri.isEmpty()) {
            // The launcher's intent brings the app's running task to the front as it was left (no new activity): from
            // the home screen the activity under it restarts and resumes.
            if (HOME.equals(mScreen) && !mBehind.isEmpty()) {
                // The activity the app started under the home screen is on top of its task: it is created and shows
                // over the one it covers, which stays stopped.
                System.out.println("(home screen left)");
                mScreen = null;
                for (Intent behind : new ArrayList<>(mBehind)) {
                    start(behind);
                }
                leaveScreen();
            } else if (HOME.equals(mScreen)) {
                System.out.println("(home screen left)");
                uncover(Activity.RESULT_CANCELED, null);
            } else {
                System.out.println("(the app's task is in front already)");
            }
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.setClassName(RuntimeEnvironment.getApplication(), LaunchScreenViewController.class.getName());
        // The launcher activity owns the jjang scheme; it hands the data on to the running main activity.
        mTapped = true;
        start(intent);
    }

    private View find(View view, String key, boolean text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (key.equals(idName(view)) || key.equals(view.getTag()) || (text && key.equals(textOf(view)))
                || (view instanceof PapyrusObjectView && ((PapyrusObjectView) view).getObject() != null && key.equals(((PapyrusObjectView) view).getIdentifier()))) {
            int[] at = new int[2];
            view.getLocationOnScreen(at);
            float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
            if (!covered(view, new float[] {x, y, x, y})) {
                return view;
            }
            mCovered = true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), key, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The screen point of a line of text that an SBML or book page draws (links are text), or null; when seen, only
     * of a line in sight, nothing scrolled.
     */
    private float[] findText(View view, String key, boolean seen) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        Page page = pageOf(view);
        if (page != null) {
            for (int i = 0; i < page.getBoxCount(); i++) {
                if (page.getBoxAt(i) instanceof TextBox && key.equals(((TextBox) page.getBoxAt(i)).getText().trim())) {
                    Rect rect = page.getBoxAt(i).getRect();
                    if (view.getParent() instanceof UIScrollView && !seen) {
                        // A finger first scrolls the line into sight, on a page it sees.
                        UIScrollView scroll = (UIScrollView) view.getParent();
                        int[] at = new int[2];
                        scroll.getLocationOnScreen(at);
                        if (covered(scroll, new float[] {at[0], at[1], at[0] + scroll.getWidth(), at[1] + scroll.getHeight()})) {
                            mCovered = true;
                            break;
                        }
                        float max = Math.max(0, scroll.getContentSize().height - scroll.getHeight());
                        scroll.setContentOffset(new Point(0, Math.min(max, Math.max(0, rect.y + rect.height / 2 - scroll.getHeight() / 2f))));
                        shadowOf(Looper.getMainLooper()).idle();
                    }
                    int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    // A page scrolled inside another (a subview's page in the main page) also needs
                    // the outer scroll to bring the line into sight.
                    boolean unseen = false;
                    for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
                        if (parent instanceof UIScrollView) {
                            UIScrollView outer = (UIScrollView) parent;
                            int[] at = new int[2];
                            outer.getLocationOnScreen(at);
                            // A row that scrolls sideways (a showcase's cells) brings the line in from the side; the
                            // screen draws it there (its content offset follows its drawn scroll) before the finger comes.
                            // A row that pages (a book's pages, cards, a banner) is not dragged: its line is off the screen.
                            float x = location[0] + rect.x + rect.width / 2 - at[0];
                            if ((x < 0 || x >= outer.getWidth()) && !seen && !outer.isPagingEnabled()) {
                                float max = Math.max(0, outer.getContentSize().width - outer.getWidth());
                                outer.setContentOffset(new Point(Math.min(max, Math.max(0, outer.getContentOffset().x + x - outer.getWidth() / 2f)), outer.getContentOffset().y));
                                shadowOf(Looper.getMainLooper()).idle();
                                draw();
                                view.getLocationOnScreen(location);
                            }
                            // Scrolled up or down, the screen draws it too: a row's drawn offset picks the cell under the finger.
                            float y = location[1] + rect.y + rect.height / 2 - at[1];
                            unseen |= x < 0 || x >= outer.getWidth() || y < 0 || y >= outer.getHeight();
                            if ((y < 0 || y >= outer.getHeight()) && !seen && !outer.isPagingEnabled()) {
                                float max = Math.max(0, outer.getContentSize().height - outer.getHeight());
                                outer.setContentOffset(new Point(outer.getContentOffset().x, Math.min(max, Math.max(0, outer.getContentOffset().y + y - outer.getHeight() / 2f))));
                                shadowOf(Looper.getMainLooper()).idle();
                                draw();
                                view.getLocationOnScreen(location);
                            }
                        }
                    }
                    if (seen && unseen) {
                        continue;
                    }
                    float[] point = {location[0] + rect.x + rect.width / 2, location[1] + rect.y + rect.height / 2};
                    if (!covered(view, new float[] {point[0], point[1], point[0], point[1]})) {
                        return point;
                    }
                    mCovered = true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                float[] found = findText(((ViewGroup) view).getChildAt(i), key, seen);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Whether a view drawn after this one in its window (a controller's or a page's view over it)
     * draws opaque over the whole screen rect {x0, y0, x1, y1}: a finger there touches that view.
     */
    private static boolean covered(View view, float[] rect) {
        for (View child = view; child.getParent() instanceof ViewGroup; child = (View) child.getParent()) {
            ViewGroup parent = (ViewGroup) child.getParent();
            for (int i = parent.indexOfChild(child) + 1; i < parent.getChildCount(); i++) {
                if (opaque(parent.getChildAt(i), rect)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the view, or one inside it, shows an opaque background over the whole screen rect. */
    private static boolean opaque(View view, float[] rect) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() < 1 || rect[0] < at[0] || rect[1] < at[1]
                || rect[2] > at[0] + view.getWidth() || rect[3] > at[1] + view.getHeight()) {
            return false;
        }
        if (view.getBackground() != null && view.getBackground().getOpacity() == PixelFormat.OPAQUE) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (opaque(((ViewGroup) view).getChildAt(i), rect)) {
                return true;
            }
        }
        return false;
    }

    /** The windows shown, bottom to top: the top activity's and those over it. */
    private List<View> windows() {
        return windows(top());
    }

    /**
     * An activity's window, then those the window manager added over it up to the next activity's
     * (dialogs, popups, a video's media controls), bottom to top.
     */
    private List<View> windows(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        List<View> shown = new ArrayList<>(List.of(decor));
        boolean above = false;
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            if (above && ((WindowManager.LayoutParams) window.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                break;
            }
            if (above && window.isShown()) {
                shown.add(window);
            }
            above |= window == decor;
        }
        return shown;
    }

    /** The topmost window that takes focus (a floating overlay takes none): it has the keys. */
    private View root() {
        List<View> windows = windows();
        int i = windows.size() - 1;
        while (i > 0 && (((WindowManager.LayoutParams) windows.get(i).getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0) {
            i--;
        }
        return windows.get(i);
    }

    /**
     * The windows a finger reaches, top first: down to the first that takes every touch (a dialog's,
     * the activity's); a window that lets touches outside it through (media controls) takes those inside.
     */
    private List<View> reachable() {
        List<View> windows = windows();
        List<View> reachable = new ArrayList<>();
        for (int i = windows.size() - 1; i >= 0; i--) {
            reachable.add(windows.get(i));
            if (modal(windows.get(i))) {
                break;
            }
        }
        return reachable;
    }

    /** As Android: a window that takes no focus (a floating overlay) is not touch modal either. */
    private static boolean modal(View window) {
        return (((WindowManager.LayoutParams) window.getLayoutParams()).flags & (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)) == 0;
    }

    /** The view with that id name, tag or (with text) text that shows in the windows a finger reaches, or null. */
    private View find(String key, boolean text) {
        mCovered = false;
        for (View window : reachable()) {
            View view = find(window, key, text);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    /**
     * A finger's tap on a view by id name, tag or text, on a line of SBML or web page text, or at a
     * screen point; a disabled view takes none.
     */
    private void tap(String key) {
        View view = find(key, true);
        if (view != null && !view.isEnabled()) {
            System.out.println("(not enabled: " + key + ")");
            return;
        }
        // A view that listens for clicks takes the tap; a label or image inside one takes it at its centre.
        if (view != null && view.hasOnClickListeners()) {
            view.performClick();
            return;
        }
        ShadowWebView page = view == null ? webPage(reachable().get(0)) : null;
        if (page != null && page.click(key)) {
            return;
        }
        float[] point = pointOf(key, view);
        if (point != null) {
            touch(point, point, 50);
        }
    }

    private void swipe(String arg) throws InterruptedException {
        String[] v = arg.split("\\s+");
        touch(new float[] {Float.parseFloat(v[0]), Float.parseFloat(v[1])}, new float[] {Float.parseFloat(v[2]), Float.parseFloat(v[3])}, 300);
    }

    private void longpress(String key) {
        float[] point = pointOf(key, find(key, true));
        if (point != null) {
            touch(point, point, ViewConfiguration.getLongPressTimeout() + 200);
        }
    }

    /** The screen point of "X Y", of the view, or of a line of SBML text; null (and says so) when none is on the screen. */
    private float[] pointOf(String key, View view) {
        if (key.matches("-?[\\d.]+\\s+-?[\\d.]+")) {
            String[] v = key.split("\\s+");
            return new float[] {Float.parseFloat(v[0]), Float.parseFloat(v[1])};
        }
        if (view != null) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            return inWindow(key, new float[] {location[0] + view.getWidth() / 2f, location[1] + view.getHeight() / 2f}, view.getRootView());
        }
        for (View window : reachable()) {
            // A finger takes a copy of the text in sight first.
            float[] point = findText(window, key, true);
            point = point != null ? point : findText(window, key, false);
            if (point != null) {
                return inWindow(key, point, window);
            }
        }
        // Text that a page or controller's view over it hides is not under the finger.
        System.out.println((mCovered ? "(covered: " : "(nothing to touch: ") + key + ")");
        return null;
    }

    /** The point, or null (and says so) when it lies out of its window: a view or line scrolled out of it (another page of a book) is not under the finger. */
    private static float[] inWindow(String key, float[] point, View window) {
        int[] at = new int[2];
        window.getLocationOnScreen(at);
        if (point[0] < at[0] || point[0] >= at[0] + window.getWidth() || point[1] < at[1] || point[1] >= at[1] + window.getHeight()) {
            System.out.println("(off the screen: " + key + ")");
            return null;
        }
        return point;
    }

    /**
     * A finger down at from, moving to to over millis, then up (screen points); the clock runs as it
     * moves. The topmost window that takes the touch gets it, in its own coordinates.
     */
    private void touch(float[] from, float[] to, long millis) {
        View window = null;
        int[] at = new int[2];
        for (View reached : reachable()) {
            reached.getLocationOnScreen(at);
            if (modal(reached) || (from[0] >= at[0] && from[0] < at[0] + reached.getWidth() && from[1] >= at[1] && from[1] < at[1] + reached.getHeight())) {
                window = reached;
                break;
            }
        }
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(event(down, down, MotionEvent.ACTION_DOWN, from[0], from[1], at));
        int steps = from[0] == to[0] && from[1] == to[1] ? 1 : 10;
        for (int i = 1; i <= steps; i++) {
            // The screen goes on drawing while the finger moves (a scroll view's offset follows its drawn scroll).
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis / steps));
            draw();
            float x = from[0] + (to[0] - from[0]) * i / steps;
            float y = from[1] + (to[1] - from[1]) * i / steps;
            int action = i == steps ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            window.dispatchTouchEvent(event(down, SystemClock.uptimeMillis(), action, x, y, at));
        }
    }

    /** A touch at a screen point, as a window at that place gets it: raw on the screen, else in the window. */
    private static MotionEvent event(long down, long time, int action, float x, float y, int[] at) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        event.offsetLocation(-at[0], -at[1]);
        return event;
    }

    /**
     * A key: Enter in a text field is its keyboard's action (search, go, done...) unless the field
     * takes new lines; any other (back, del, tab, media_play...) is a key event to the window.
     */
    private void key(String name) {
        if (name.equals("back") && ShadowBiometricPrompt.getCurrentPrompt() != null) {
            // The biometric prompt takes the back key: the user cancels it.
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Authentication canceled by user");
            return;
        }
        if (name.equals("back") && mScreen == null && mPermissionsCaller != null) {
            // Back refuses the permission dialog: each permission denied.
            answerPermissions(false);
            return;
        }
        if (name.equals("back") && HOME.equals(mScreen)) {
            // Back on the home screen leaves nothing.
            System.out.println("(home screen shows: open brings the app back)");
            return;
        }
        if (name.equals("home")) {
            // The Home key is Android's, never the app's: the home screen shows over the app's task.
            System.out.println("(home screen: the Home key; open brings the app back)");
            cover(HOME);
            return;
        }
        if (name.equals("back") && mScreen != null) {
            // Back leaves another app's screen: the overlay's settings screen unchanged, the picker with nothing picked.
            System.out.println("(" + mScreen + " left)");
            uncover(Activity.RESULT_CANCELED, null);
            return;
        }
        View focus = root().findFocus();
        if (name.equals("enter") && focus instanceof TextView && focus.onCheckIsTextEditor()) {
            EditorInfo info = new EditorInfo();
            InputConnection connection = focus.onCreateInputConnection(info);
            if (connection != null && (info.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) == 0) {
                connection.performEditorAction(info.imeOptions & EditorInfo.IME_MASK_ACTION);
                return;
            }
        }
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name.toUpperCase());
        if (code == KeyEvent.KEYCODE_UNKNOWN) {
            System.out.println("(no key " + name + ")");
            return;
        }
        long now = SystemClock.uptimeMillis();
        root().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        root().dispatchKeyEvent(new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, code, 0));
    }

    private void type(String arg) {
        String[] parts = arg.split("\\s+", 2);
        View view = find(parts[0], false);
        if (view != null && !(view instanceof EditText)) {
            // An SBML form field (found by its object id) holds its text field inside; a view holding none (a button)
            // names no field.
            view = firstEditText(view, false);
        }
        ShadowWebView page = view == null ? webPage(reachable().get(0)) : null;
        // "" or no text after a field's name types nothing: the field is emptied.
        String text = parts.length > 1 && !parts[1].equals("\"\"") ? parts[1] : "";
        if (page != null && page.type(parts[0], text)) {
            return;
        }
        // Named no field: the whole text is typed.
        text = view != null ? text : arg.equals("\"\"") ? "" : arg;
        if (view == null) {
            // The keyboard types into the focused field, else into the first one in sight that a finger can reach.
            view = root().findFocus() instanceof EditText ? firstEditText(root().findFocus(), false) : null;
            view = view != null ? view : firstEditText(root(), true);
        }
        if (view == null) {
            System.out.println("(no field to type into)");
            return;
        }
        view.requestFocus();
        ((EditText) view).setText(text);
        // The keyboard leaves the cursor after what it typed (a del then deletes the last letter).
        ((EditText) view).setSelection(text.length());
    }

    /** The topmost web page showing in the window (not wholly under a view drawn over it), or null. */
    private static ShadowWebView webPage(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof WebView) {
            int[] at = new int[2];
            view.getLocationOnScreen(at);
            return covered(view, new float[] {at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight()}) ? null : (ShadowWebView) Shadow.extract(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                ShadowWebView page = webPage(((ViewGroup) view).getChildAt(i));
                if (page != null) {
                    return page;
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------------------------
    // Firebase, Android's broadcasts and screens, the device

    /** Firebase's part: a new token (onNewToken) or a message (onMessageReceived), off the main thread. */
    private void firebase(String token, RemoteMessage message) throws InterruptedException {
        ServiceController<MessagingService> service = Robolectric.buildService(MessagingService.class).create();
        Thread delivery = new Thread(() -> {
            if (message != null) {
                service.get().onMessageReceived(message);
            } else {
                service.get().onNewToken(token);
            }
        }, "Firebase-Messaging-Intent-Handle");
        delivery.start();
        delivery.join();
        service.destroy();
    }

    /** The message Firebase delivers for the data pairs KEY=VALUE (a value runs to the next KEY=). */
    private void push(String arg) throws InterruptedException {
        Bundle data = new Bundle();
        data.putString("from", "jjang");
        Matcher pair = PAIR.matcher(arg);
        while (pair.find()) {
            data.putString(pair.group(1), pair.group(2));
        }
        firebase(null, new RemoteMessage(data));
    }

    /** Taps the Nth notification shown (1 first, in the order they were posted): its content intent is sent; one that cancels itself when tapped goes. */
    private void notification(int number) throws Exception {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        if (number < 1 || number > mShown.size() || mShown.get(number - 1).contentIntent == null) {
            System.out.println("(no notification " + number + ")");
            return;
        }
        mTapped = mShown.get(number - 1).contentIntent.isActivity();
        mShown.get(number - 1).contentIntent.send();
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            if (posted.getNotification() == mShown.get(number - 1) && (posted.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                manager.cancel(posted.getTag(), posted.getId());
            }
        }
    }

    /** A media key (play, pause, next, previous, stop...), routed as Android does to the app's media button receiver. */
    private void media(String action) {
        String name = action.equals("previous") ? "MEDIA_PREVIOUS" : "MEDIA_" + action.toUpperCase();
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<android.content.pm.ResolveInfo> receivers = RuntimeEnvironment.getApplication().getPackageManager().queryBroadcastReceivers(button, 0);
        if (code == KeyEvent.KEYCODE_UNKNOWN || receivers.isEmpty()) {
            System.out.println("(no media key " + action + ")");
            return;
        }
        button.setClassName(receivers.get(0).activityInfo.packageName, receivers.get(0).activityInfo.name);
        for (int keyAction : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(button).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(keyAction, code)));
        }
    }

    /** The user allows what the app asked for: the biometric prompt, the overlay settings screen or a permission dialog. */
    private void allow() {
        if (ShadowBiometricPrompt.getCurrentPrompt() != null) {
            // The biometric prompt: the sensor recognizes the finger.
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        } else if (mSettingsScreen != null) {
            ShadowSettings.setCanDrawOverlays(true);
            uncover(Activity.RESULT_CANCELED, null);
        } else if (mPermissionsCaller != null && mScreen == null) {
            answerPermissions(true);
        } else {
            System.out.println("(nothing to allow)");
        }
    }

    /** The user answers the permission dialog: allow grants each permission asked for, back denies each. */
    private void answerPermissions(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(mPermissions.requestedPermissions);
        }
        for (String permission : mPermissions.requestedPermissions) {
            // Once refused, Android tells the app to show its rationale before it asks again.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(permission, !granted);
        }
        // The dialog's answer comes back as Android sends it, as the result of the activity's request, which also
        // ends that request (a later one would otherwise be refused at once).
        int[] results = new int[mPermissions.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadowOf(mPermissionsCaller).receiveResult(mPermissionsIntent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", mPermissions.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        mPermissionsCaller = null;
        if (!granted) {
            System.out.println("(permission dialog refused)");
        }
        if (mPaused != null) {
            mPaused.resume();
            System.out.println("(" + mPaused.get().getClass().getSimpleName() + " resumed)");
            mPaused = null;
        }
    }

    /** A sensor event (TYPE as Sensor.TYPE_*: accelerometer, magnetic_field...) to the listeners of that sensor. */
    private void sensor(String arg) throws Exception {
        String[] v = arg.split("\\s+");
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        Sensor sensor = sensors.getDefaultSensor(Sensor.class.getField("TYPE_" + v[0].toUpperCase()).getInt(null));
        float[] values = new float[v.length - 1];
        for (int i = 1; i < v.length; i++) {
            values[i - 1] = Float.parseFloat(v[i]);
        }
        int listening = 0;
        for (android.hardware.SensorEventListener listener : shadowOf(sensors).getListeners()) {
            listening += shadowOf(sensors).hasListener(listener, sensor) ? 1 : 0;
        }
        System.out.println("(" + v[0] + " event to " + listening + " listener(s))");
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values)
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build(), sensor);
    }

    /** The cameras see a picture from now on: FILE, or {@code qr TEXT} (a QR code of TEXT). */
    private void camera(String arg) throws Exception {
        CameraFrames.show(arg.startsWith("qr ") ? CameraFrames.code(arg.substring(3)) : BitmapFactory.decodeFile(arg));
    }

    /**
     * The content resolver serves FILE for the content:// URI from now on; a folder (a book's
     * NAME.bxp, an app's NAME.jam in stubs/server-data/files) is served zipped, as the server sends it.
     */
    private void content(String arg) throws IOException {
        String[] v = arg.split("\\s+", 2);
        File file = new File(v[1]);
        byte[] zip = file.isDirectory() ? StubServer.zip(file) : null;
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(Uri.parse(v[0]), () -> {
            try {
                return zip != null ? new ByteArrayInputStream(zip) : new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new UncheckedIOException(e);
            }
        });
        System.out.println("(" + v[0] + " serves " + file + ", " + (zip != null ? zip.length : file.length()) + " bytes)");
        if (mPicker != null) {
            // The picker the app opened returns the picked file to it.
            System.out.println("(picked " + v[0] + ")");
            uncover(Activity.RESULT_OK, new Intent().setData(Uri.parse(v[0])));
        }
    }

    /** The phone's owner saves a contact in the phone's address book: NAME NUMBER (the number last). */
    private void contact(String arg) {
        int at = arg.lastIndexOf(' ');
        ContactsProvider.add(arg.substring(0, at), arg.substring(at + 1));
        System.out.println("(contact saved: " + arg + ")");
    }

    /** The member reads the last mail the cloud sent and follows its link in a browser, when it holds one. */
    private void mail() throws IOException {
        String body = StubServer.getLastMail();
        System.out.println("(mail: " + body + ")");
        if (body != null && body.startsWith("http")) {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(body).openConnection();
            System.out.println("(link followed: " + connection.getResponseCode() + " " + connection.getResponseMessage() + ")");
            connection.disconnect();
        }
    }

    /** The first text field inside the view that shows (in sight, if asked), not hidden by a view drawn over it, or null. */
    private EditText firstEditText(View view, boolean inSight) {
        if (view instanceof EditText && view.isShown() && (!inSight || view.getGlobalVisibleRect(new android.graphics.Rect()))) {
            int[] at = new int[2];
            view.getLocationOnScreen(at);
            float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
            return covered(view, new float[] {x, y, x, y}) ? null : (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((ViewGroup) view).getChildAt(i), inSight);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void screenshot(String file) throws Exception {
        View view = root();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(saved " + file + ", " + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID || (view.getId() >>> 24) == 0) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String textOf(View view) {
        if (view instanceof TextView) {
            return String.valueOf(((TextView) view).getText());
        }
        if (view instanceof UILabel) {
            return ((UILabel) view).getText();
        }
        if (view instanceof UIButton) {
            return ((UIButton) view).getTitleForState(0);
        }
        return null;
    }

    private void printTree() {
        System.out.println("-- " + top().getClass().getName());
        List<View> windows = windows();
        print(windows.get(0), "");
        for (View window : windows.subList(1, windows.size())) {
            // A dialog takes every touch; other windows (popups, media controls) only those on them.
            int[] at = new int[2];
            window.getLocationOnScreen(at);
            System.out.println(modal(window) ? "-- dialog" : "-- window at " + at[0] + ',' + at[1]);
            print(window, "");
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != mLastToast) {
            System.out.println("-- toast \"" + ShadowToast.getTextOfLatestToast() + '"');
            mLastToast = toast;
        }
    }

    /**
     * What Android shows outside the window, where it changed: the notifications posted since, the
     * shortcuts pinned to the home screen since, the playback state of the app's media session, the
     * sound the device plays and the video frames it decoded, the last text TextToSpeech spoke and
     * the text on the clipboard, and each vibration and how long it ran.
     */
    private void printReadouts() throws IllegalAccessException {
        // Numbered as shown, in the order they were posted (those gone leave their place).
        List<Notification> all = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
        mShown.retainAll(all);
        for (Notification notification : all) {
            if (!mShown.contains(notification)) {
                mShown.add(notification);
                System.out.println("-- notification " + mShown.size() + " \"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + "\" \"" + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + '"');
            }
        }
        // The shortcuts pinned to the home screen since (a tap on one is its link: open it).
        List<ShortcutInfo> pinned = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class).getPinnedShortcuts();
        for (int i = mShortcuts; i < pinned.size(); i++) {
            System.out.println("-- shortcut \"" + pinned.get(i).getShortLabel() + "\" " + pinned.get(i).getIntent().getData());
        }
        mShortcuts = pinned.size();
        // The app's media session, as the system's media controls read it.
        ServiceController<? extends Service> media = mServices.get(MediaService.class.getName());
        PlaybackStateCompat state = media != null
                ? ((MediaSessionCompat) ReflectionHelpers.getField(media.get(), "mMediaSession")).getController().getPlaybackState() : null;
        boolean playing = state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING;
        String position = state == null ? null : " at " + state.getPosition() / 1000f + " s";
        // While it plays the position runs on; it is printed when playing starts or stops, or a stop moves, and anew for
        // each session (the service stopped and started again).
        if (state != null && !(media.get() + (playing ? "playing" : position)).equals(mPlayback)) {
            System.out.println("-- media " + (playing ? "playing" : "not playing") + position);
            mPlayback = media.get() + (playing ? "playing" : position);
        }
        // The device's sound output (stopped once the app released the tracks it played) and video decoder.
        String sound = ShadowSoundCard.getOutput();
        sound = sound == null && mSound != null ? "stopped" : sound;
        // While it plays, the sound is named by the file of the app's player that plays (another file is printed anew).
        String file = sound != null && sound.startsWith("playing") ? playingFile() : null;
        sound = file != null ? sound.replace("playing", "playing " + file) : sound;
        String shown = sound != null && sound.startsWith("playing") ? sound.substring(0, sound.indexOf(" at ")) : sound;
        if (sound != null && !shown.equals(mSound)) {
            System.out.println("-- sound " + sound);
            mSound = shown;
        }
        if (mFrames != mFramesShown) {
            System.out.println("-- video " + mFrames + " frames decoded");
            mFramesShown = mFrames;
        }
        String spoken = ShadowSpeechEngine.getLastSpoken();
        if (spoken != null && !spoken.equals(mSpoken)) {
            System.out.println("-- spoken \"" + spoken + '"');
            mSpoken = spoken;
        }
        // The pictures the app saved to the gallery since.
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements();
        for (int i = mGallery; i < inserts.size(); i++) {
            if (MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(inserts.get(i).getUri())) {
                System.out.println("-- gallery \"" + inserts.get(i).getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME) + "\" "
                        + inserts.get(i).getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
            }
        }
        mGallery = inserts.size();
        ClipData clip = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class).getPrimaryClip();
        String copied = clip != null && clip.getItemCount() > 0 ? String.valueOf(clip.getItemAt(0).getText()) : null;
        if (copied != null && !copied.equals(mClipboard)) {
            System.out.println("-- clipboard \"" + copied + '"');
            mClipboard = copied;
        }
        // The cameras open (the status bar's camera indicator), whether a capture session captures on each, and the flash
        // mode its request sets.
        StringBuilder cameras = new StringBuilder();
        for (CameraDevice camera : new ArrayList<CameraDevice>(ReflectionHelpers.getStaticField(ShadowCameraManager.class, "createdCameras"))) {
            if (!((AtomicBoolean) ReflectionHelpers.getField(camera, "mClosing")).get()) {
                CaptureRequest request = CameraFrames.getRepeatingRequest(camera);
                Integer flash = request != null ? request.get(CaptureRequest.FLASH_MODE) : null;
                cameras.append(" camera ").append(camera.getId()).append(request != null ? " open, capturing" : " open")
                        .append(flash != null ? ", flash " + new String[] {"off", "single", "torch"}[flash] : "");
            }
        }
        if (!cameras.toString().equals(mCameras)) {
            System.out.println("--" + (cameras.length() > 0 ? cameras : " cameras closed"));
            mCameras = cameras.toString();
        }
        // Each vibration leaves its own pattern (a new array of its timings), so one as long as the last shows too.
        ShadowVibrator vibrator = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator.class));
        if (vibrator.getPattern() != mVibration) {
            System.out.println("-- vibrated " + vibrator.getMilliseconds() + " ms");
            mVibration = vibrator.getPattern();
        }
    }

    /**
     * The file that the app's player that plays holds (its BKAudioPlayer: the shared jukebox's, or one that an app view
     * in the windows holds or an object it holds, as a page's controller), or null.
     */
    private String playingFile() throws IllegalAccessException {
        List<Object> holders = new ArrayList<>(Collections.singletonList(ReflectionHelpers.getStaticField(BKJukebox.class, "sSharedInstance")));
        for (View window : windows()) {
            addViews(window, holders);
        }
        for (int i = 0; i < holders.size(); i++) {
            Object holder = holders.get(i);
            for (Class<?> type = holder == null ? null : holder.getClass(); type != null && type.getName().startsWith("net.jalsavo."); type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    field.setAccessible(true);
                    Object value = field.get(holder);
                    if (value instanceof BKAudioPlayer && ((BKAudioPlayer) value).isPlaying() && ((BKAudioPlayer) value).getURL() != null) {
                        return ((BKAudioPlayer) value).getURL().getLastPathSegment();
                    }
                    if (holder instanceof View && value != null && !(value instanceof View) && value.getClass().getName().startsWith("net.jalsavo.") && !holders.contains(value)) {
                        holders.add(value);
                    }
                }
            }
        }
        return null;
    }

    private static void addViews(View view, List<Object> views) {
        views.add(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            addViews(((ViewGroup) view).getChildAt(i), views);
        }
    }

    /** The SBML page a view draws: a store page's, or the reader's book page. */
    private static Page pageOf(View view) {
        if (view instanceof PapyrusSbmlView && ((PapyrusSbmlView) view).getPage() != null) {
            return ((PapyrusSbmlView) view).getPage().getImpl();
        }
        if (view instanceof PapyrusPageContentView && ((PapyrusPageContentView) view).getBook() != null
                && ((PapyrusPageContentView) view).getBook().isLoaded()) {
            PapyrusPageContentView content = (PapyrusPageContentView) view;
            return content.getBook().getPageAtIndex(content.getIndex()).getImpl();
        }
        return null;
    }

    private void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        String id = idName(view);
        if (id != null) {
            line.append(" #").append(id);
        }
        if (view.getTag() instanceof String) {
            line.append(" tag=").append(view.getTag());
        }
        String text = textOf(view);
        if (text != null && !text.isEmpty()) {
            line.append(" \"").append(text.replace('\n', ' ')).append('"');
        }
        if (view instanceof ProgressBar) {
            // A bar (progress, slider) shows how far it is filled.
            line.append(" progress=").append(((ProgressBar) view).getProgress()).append('/').append(((ProgressBar) view).getMax());
        }
        if (view.isSelected()) {
            // As the eye sees it: a ticked check box, a chosen tab.
            line.append(" selected");
        }
        line.append(" [").append(view.getLeft()).append(',').append(view.getTop()).append(' ')
                .append(view.getWidth()).append('x').append(view.getHeight()).append(']');
        System.out.println(line);
        if (view instanceof WebView) {
            for (String webLine : ((ShadowWebView) Shadow.extract(view)).getLines()) {
                System.out.println(indent + "  | " + webLine);
            }
        }
        Page page = pageOf(view);
        if (page != null) {
            for (int i = 0; i < page.getBoxCount(); i++) {
                if (page.getBoxAt(i) instanceof TextBox) {
                    Rect rect = page.getBoxAt(i).getRect();
                    System.out.println(indent + "  | \"" + ((TextBox) page.getBoxAt(i)).getText().trim() + "\" ["
                            + (int) rect.x + ',' + (int) rect.y + ' ' + (int) rect.width + 'x' + (int) rect.height + ']');
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}

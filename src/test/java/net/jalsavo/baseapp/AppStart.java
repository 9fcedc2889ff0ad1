package net.jalsavo.baseapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;


import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.co.fennenia.jjang.LaunchScreenViewController;
import net.jalsavo.basekit.UIScrollView;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.sbml.Page;
import net.jalsavo.sbml.TextBox;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubserver.StubServer;

/**
 * The app's start for the tests (the server stand-in, the launcher, the main screen, a sign-in),
 * and a look into its views.
 */
public final class AppStart {

    private AppStart() {
    }

    /**
     * Lets time pass on the main looper while the server answers on other threads, the windows
     * shown drawing as a screen draws them (animated scrolls end as their views draw).
     */
    public static void settle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (View window : ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(WindowManager.class))).getViews()) {
                if (window.isShown() && window.getWidth() > 0 && window.getHeight() > 0) {
                    window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
                }
            }
            Thread.sleep(20);
        }
    }

    /** Starts the server stand-in, points the app's settings at it and starts the app. */
    public static ActivityController<? extends MainViewBaseController> startApp() throws Exception {
        return startApp(null);
    }

    /** Starts the app as a build for that app store does: its settings' Store/DefaultStore names it. */
    public static ActivityController<? extends MainViewBaseController> startApp(String store) throws Exception {
        StubServer.start(new File("stubs/server-data"));
        StubServer.writeSettings(new File(new PapyrusCatalog("MainApp").getDataPath(), "settings.bon"), store);
        return launchApp();
    }

    /**
     * Buys the product through its purchase link and prompt, as a tap on a Buy link does; the
     * errors the store reports its purchase failing with.
     */
    public static List<Object> purchase(MainViewBaseController main, String product) throws InterruptedException {
        ArrayList<Object> errors = new ArrayList<>();
        main.getMainStore().addObserver((MainStore.StoreObserver) Proxy.newProxyInstance(AppStart.class.getClassLoader(),
                new Class<?>[]{MainStore.StoreObserver.class}, (proxy, method, args) -> {
                    if (method.getName().equals("storeDidFailToPurchaseProductWithError")) {
                        errors.add(args[3]);
                    }
                    return method.getName().equals("equals") ? proxy == args[0] : null;
                }));
        HashMap<String, Object> link = new HashMap<>();
        link.put("product", product);
        main.performActionWithParams("purchase", new PapyrusDataActionParams(link), null, null);
        settle(2000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(3000);
        return errors;
    }

    /** Starts the app as a tap on its icon does: the launcher, then the main activity it starts. */
    public static ActivityController<? extends MainViewBaseController> launchApp() throws Exception {
        Robolectric.buildActivity(LaunchScreenViewController.class).setup();
        settle(3000);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<? extends MainViewBaseController> main = Robolectric.buildActivity(
                Class.forName(started.getComponent().getClassName()).asSubclass(MainViewBaseController.class), started).setup();
        settle(3000);
        return main;
    }

    /** Starts the activity the intent names, as Android does for an intent the app sent. */
    public static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    }

    /** Signs in as the server data's reader. */
    public static void signIn(MainViewBaseController main) throws InterruptedException {
        HashMap<String, Object> credentials = new HashMap<>();
        credentials.put("email", "reader@example.com");
        credentials.put("password", "password");
        main.getMainCloud().loginViaChannel("jalsavo", credentials);
        settle(3000);
    }

    /** The first view of the type in the tree under view, depth first. */
    public static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * A finger's tap on a line of text (a link) that an SBML page shown under view draws, the
     * topmost first; a page that scrolls is first scrolled to bring the line into sight.
     */
    public static boolean tap(View view, String text) throws InterruptedException {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            if (tap(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        Page page = view instanceof PapyrusSbmlView && ((PapyrusSbmlView) view).getPage() != null ? ((PapyrusSbmlView) view).getPage().getImpl() : null;
        for (int i = 0; page != null && i < page.getBoxCount(); i++) {
            if (page.getBoxAt(i) instanceof TextBox && text.equals(((TextBox) page.getBoxAt(i)).getText().trim())) {
                Rect line = page.getBoxAt(i).getRect();
                if (view.getParent() instanceof UIScrollView) {
                    UIScrollView scroll = (UIScrollView) view.getParent();
                    scroll.setContentOffset(new Point(0, Math.max(0, Math.min(line.y, scroll.getContentSize().height - scroll.getHeight()))));
                    settle(500);
                }
                int[] at = new int[2];
                view.getLocationInWindow(at);
                long now = SystemClock.uptimeMillis();
                float x = at[0] + line.x + line.width / 2;
                float y = at[1] + line.y + line.height / 2;
                view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                settle(1500);
                return true;
            }
        }
        return false;
    }
}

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
import android.widget.Toast;


import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import kr.co.fennenia.jjang.LaunchScreenViewController;
import net.jalsavo.basekit.UIScrollView;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusCatalog;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.sbml.Page;
import net.jalsavo.sbml.TextBox;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubserver.StubServer;

/**
 * The app's start for the tests (the server stand-in, the launcher, the main screen, a sign-in),
 * and a look into its views.
 */
public final class AppStart {

    /** The activities started for the test, as Android keeps them in the app's task. */
    private static final List<ActivityController<? extends Activity>> STARTED = new ArrayList<>();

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
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        main.performActionWithParams("purchase", new PapyrusDataActionParams(link), null, null);
        // the prompt, once the payment server has priced the product
        settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(3000);
        return errors;
    }

    /** Starts the app as a tap on its icon does: the launcher, then the main activity it starts. */
    public static ActivityController<? extends MainViewBaseController> launchApp() throws Exception {
        STARTED.add(Robolectric.buildActivity(LaunchScreenViewController.class).setup());
        settle(3000);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<? extends MainViewBaseController> main = Robolectric.buildActivity(
                Class.forName(started.getComponent().getClassName()).asSubclass(MainViewBaseController.class), started).setup();
        STARTED.add(main);
        settle(3000);
        return main;
    }

    /** Starts the activity the intent names, as Android does for an intent the app sent. */
    public static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        ActivityController<? extends Activity> activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        STARTED.add(activity);
        return activity;
    }

    /**
     * Ends the app as Android does when its task goes: the activities started are destroyed, the
     * last first, so their views stop what they run (an audio object's update timer).
     */
    public static void endApp() {
        for (int i = STARTED.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> activity = STARTED.remove(i);
            if (!activity.get().isDestroyed()) {
                activity.close();
            }
        }
    }

    /** Signs in as the server data's reader. */
    public static void signIn(MainViewBaseController main) throws InterruptedException {
        HashMap<String, Object> credentials = new HashMap<>();
        credentials.put("email", "reader@example.com");
        credentials.put("password", "password");
        main.getMainCloud().loginViaChannel("jalsavo", credentials);
        settle(3000);
        settleUntil(() -> main.getMainCloud().isLoggedIn());
    }

    /**
     * A finger's tap on a line of text (as tap does), then time passing until the app shows a new toast (at most 10 s:
     * a page's script answers from its own thread); that toast's text, or null.
     */
    public static String tapForToast(View view, String text) throws InterruptedException {
        Toast last = ShadowToast.getLatestToast();
        if (!tap(view, text)) {
            return null;
        }
        return settleUntil(() -> ShadowToast.getLatestToast() != last) ? ShadowToast.getTextOfLatestToast() : null;
    }

    /**
     * Time passing (as settle) until the condition holds, at most 10 s: a page's script, the server and the app's
     * workers answer from their own threads; whether it holds. It is not asked again once it holds, so it may be a
     * click that lands once its page is shown.
     */
    public static boolean settleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (holds(done)) {
                return true;
            }
            settle(100);
        }
        return holds(done);
    }

    /**
     * Whether the condition holds; one that reads a view or value not there yet, or a set that a background thread
     * (a camera opening) changes while it is read, does not.
     */
    private static boolean holds(BooleanSupplier done) {
        try {
            return done.getAsBoolean();
        } catch (NullPointerException | IndexOutOfBoundsException | ConcurrentModificationException notYetThere) {
            return false;
        }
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

    /** A finger's tap at the point (x, y) of the window that view is in. */
    public static void tap(View view, float x, float y) throws InterruptedException {
        View window = view.getRootView();
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle(1000);
    }

    /** A finger's tap at the middle of the view. */
    public static void tap(View view) throws InterruptedException {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        tap(view, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
    }

    /** A finger's swipe from (x1, y1) to (x2, y2) of the window that view is in, the screen drawing as it moves. */
    public static void swipe(View view, float x1, float y1, float x2, float y2) throws InterruptedException {
        View window = view.getRootView();
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 10; i++) {
            settle(100);
            window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
        }
        settle(1000);
    }

    /** The line of text that the SBML page draws, or null. */
    public static Rect line(PapyrusSbmlView view, String text) {
        Page page = view.getPage() != null ? view.getPage().getImpl() : null;
        for (int i = 0; page != null && i < page.getBoxCount(); i++) {
            if (page.getBoxAt(i) instanceof TextBox && text.equals(((TextBox) page.getBoxAt(i)).getText().trim())) {
                return page.getBoxAt(i).getRect();
            }
        }
        return null;
    }

    /** The SBML page shown under view that draws the line of text, the topmost first. */
    public static PapyrusSbmlView pageWithText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            PapyrusSbmlView found = pageWithText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return view instanceof PapyrusSbmlView && line((PapyrusSbmlView) view, text) != null ? (PapyrusSbmlView) view : null;
    }

    /**
     * A finger's scroll of the scroll view that holds view (a page, or an object on it) to the
     * offset y, kept within its content; the screen then draws it (a page takes its new offset, and
     * activates the objects that come into sight, as it draws).
     */
    public static void scroll(View view, float y) throws InterruptedException {
        UIScrollView scroll = (UIScrollView) view.getParent();
        scroll.setContentOffset(new Point(0, Math.max(0, Math.min(y, scroll.getContentSize().height - scroll.getHeight()))));
        settle(1000);
    }

    /**
     * A finger's tap on a line of text (a link) that an SBML page shown under view draws, the
     * topmost first, once shown (at most 10 s: pages load on other threads); a page that scrolls is first scrolled
     * to bring the line into sight.
     */
    public static boolean tap(View view, String text) throws InterruptedException {
        settleUntil(() -> pageWithText(view, text) != null);
        PapyrusSbmlView page = pageWithText(view, text);
        if (page == null) {
            return false;
        }
        if (page.getParent() instanceof UIScrollView) {
            scroll(page, line(page, text).y);
        }
        Rect line = line(page, text);
        int[] at = new int[2];
        page.getLocationInWindow(at);
        tap(page, at[0] + line.x + line.width / 2, at[1] + line.y + line.height / 2);
        settle(500);
        return true;
    }

    /**
     * Opens the item as its store link does ({ action: open; item: ... }): the app gets its free
     * product and the book, then starts the reader; that reader, started as Android starts it.
     */
    public static ActivityController<? extends Activity> openItem(MainViewBaseController main, String item) throws Exception {
        return fire(main, "open", "item", item);
    }

    /** Fires the action with one property as a link does; the activity the app starts for it (waited for). */
    public static ActivityController<? extends Activity> fire(MainViewBaseController main, String action, String key, String value) throws Exception {
        HashMap<String, Object> link = new HashMap<>();
        link.put(key, value);
        main.performActionWithParams(action, new PapyrusDataActionParams(link), null, null);
        settleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        ActivityController<? extends Activity> activity = start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        settle(1500);
        return activity;
    }

    /** Fires the action with the keys and values of a link, as a link does; then the app settles. */
    public static void perform(MainViewBaseController main, String action, String... keysAndValues) throws InterruptedException {
        HashMap<String, Object> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        main.performActionWithParams(action, new PapyrusDataActionParams(data), null, null);
        settle(1500);
    }

    /** The values under key of the units that the list's cells show, in cell order. */
    public static ArrayList<String> cells(ShowcaseObjectView list, String key) {
        ArrayList<String> values = new ArrayList<>();
        for (int i = 0; i < list.getNumberOfCells(); i++) {
            DisplayUnit unit = list.getViewForCellAtIndex(i).getDisplayUnit();
            values.add(String.valueOf(unit.getDataDict().get(key)));
        }
        return values;
    }
}

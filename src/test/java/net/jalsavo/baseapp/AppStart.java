package net.jalsavo.baseapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;

import kr.co.fennenia.jjang.LaunchScreenViewController;
import net.jalsavo.papyrus.PapyrusCatalog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * The app's start for the tests (the server stand-in, the launcher, the main screen, a sign-in),
 * and a look into its views.
 */
public final class AppStart {

    private AppStart() {
    }

    /** Lets time pass on the main looper while the server answers on other threads. */
    public static void settle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Starts the server stand-in, points the app's settings at it and starts the app. */
    public static ActivityController<? extends MainViewBaseController> startApp() throws Exception {
        StubServer.start(new File("stubs/server-data"));
        StubServer.writeSettings(new File(new PapyrusCatalog("MainApp").getDataPath(), "settings.bon"));
        return launchApp();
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

    /** Starts the activity the intent names, as Android does: created, started, resumed and shown. */
    public static Activity start(Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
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
}

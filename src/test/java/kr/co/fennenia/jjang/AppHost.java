package kr.co.fennenia.jjang;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host: starts the app under Robolectric as Android would (the Application from the manifest,
 * then the launcher activity), brings up the main screen, then runs the commands of the file named
 * by the system property {@code host.commands}, printing what each leaves on the screen. Not a
 * test: the README gives the command that runs it. {@code -Dhost.log=true} also prints the log.
 *
 * Commands, one a line: {@code open URI}, {@code tap ID|TAG|TEXT}, {@code type [ID|TAG] TEXT},
 * {@code back}, {@code tree}, {@code wait MS}, {@code screenshot FILE.png}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    private Toast mLastToast;

    @Test
    public void run() throws Exception {
        String commands = System.getProperty("host.commands");
        if (Boolean.getBoolean("host.log")) {
            ShadowLog.stream = System.out;
        }
        // The servers: the stand-in on a free port, written into the MainApp catalog's settings.
        StubServer.start(new File("stubs/server-data"));
        StubServer.writeSettings(new File(new PapyrusCatalog("MainApp").getDataPath(), "settings.bon"));
        System.out.println("== server: " + StubServer.getBaseURL());
        // The activity names are written here as Android would find them in the manifest.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), LaunchScreenViewController.class.getName());
        mStack.add(Robolectric.buildActivity(LaunchScreenViewController.class, launcher).setup());
        settle(3000);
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
            switch (parts[0]) {
                case "open": open(arg); break;
                case "tap": tap(arg); break;
                case "type": type(arg); break;
                case "back": top().onBackPressed(); break;
                case "wait": settle(Long.parseLong(arg)); break;
                case "tree": break;
                case "screenshot": screenshot(arg); break;
                default: System.out.println("unknown command: " + parts[0]);
            }
            settle(1500);
            if (!"screenshot".equals(parts[0])) {
                printTree();
            }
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
     * Lets time pass on the main looper while background work posts back, starting each activity
     * the app asks for and dropping those that finished.
     */
    private void settle(long millis) throws InterruptedException {
        for (long waited = 0; waited <= millis; waited += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                start(next);
            }
            for (int i = mStack.size() - 1; i > 0; i--) {
                if (mStack.get(i).get().isFinishing()) {
                    mStack.remove(i).pause().stop().destroy();
                    mStack.get(mStack.size() - 1).resume();
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        if (intent.getComponent() == null) {
            System.out.println("(not started: " + intent + ")");
            return;
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            for (ActivityController<? extends Activity> controller : mStack) {
                if (controller.get().getClass() == cls && !controller.get().isFinishing()) {
                    // singleTask/singleTop: the running activity gets the intent.
                    controller.newIntent(intent);
                    return;
                }
            }
            ActivityController<? extends Activity> previous = mStack.get(mStack.size() - 1);
            if (!previous.get().isFinishing()) {
                previous.pause();
            }
            mStack.add(Robolectric.buildActivity(cls, intent).setup());
            System.out.println("(started " + cls.getName() + ")");
        } catch (ClassNotFoundException e) {
            System.out.println("(no activity " + intent.getComponent() + ")");
        }
    }

    private void open(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.setClassName(RuntimeEnvironment.getApplication(), LaunchScreenViewController.class.getName());
        // The launcher activity owns the jjang scheme; it hands the data on to the running main activity.
        start(intent);
    }

    private View find(View view, String key) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (key.equals(idName(view)) || key.equals(view.getTag()) || key.equals(textOf(view))
                || (view instanceof PapyrusObjectView && ((PapyrusObjectView) view).getObject() != null && key.equals(((PapyrusObjectView) view).getIdentifier()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = find(group.getChildAt(i), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The window point of a line of text that an SBML page draws (links are text), or null. */
    private float[] findText(View view, String key) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof PapyrusSbmlView && ((PapyrusSbmlView) view).getPage() != null) {
            Page page = ((PapyrusSbmlView) view).getPage().getImpl();
            for (int i = 0; i < page.getBoxCount(); i++) {
                if (page.getBoxAt(i) instanceof TextBox && key.equals(((TextBox) page.getBoxAt(i)).getText().trim())) {
                    Rect rect = page.getBoxAt(i).getRect();
                    if (view.getParent() instanceof UIScrollView) {
                        // A finger first scrolls the line into sight.
                        UIScrollView scroll = (UIScrollView) view.getParent();
                        float max = Math.max(0, scroll.getContentSize().height - scroll.getHeight());
                        scroll.setContentOffset(new Point(0, Math.min(max, Math.max(0, rect.y + rect.height / 2 - scroll.getHeight() / 2f))));
                        shadowOf(Looper.getMainLooper()).idle();
                    }
                    int[] location = new int[2];
                    view.getLocationInWindow(location);
                    return new float[] {location[0] + rect.x + rect.width / 2, location[1] + rect.y + rect.height / 2};
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                float[] found = findText(((ViewGroup) view).getChildAt(i), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The window a finger reaches: the topmost showing dialog's, else the top activity's. */
    private View root() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i).getWindow().getDecorView();
            }
        }
        return top().getWindow().getDecorView();
    }

    private void tap(String key) {
        View view = find(root(), key);
        float[] point = view == null ? findText(root(), key) : null;
        if (view == null && point == null) {
            System.out.println("(nothing to tap: " + key + ")");
            return;
        }
        // A label or image inside a button takes the tap where a finger would: at its centre.
        if (view != null && view.hasOnClickListeners()) {
            view.performClick();
            return;
        }
        if (view != null) {
            int[] location = new int[2];
            view.getLocationInWindow(location);
            point = new float[] {location[0] + view.getWidth() / 2f, location[1] + view.getHeight() / 2f};
        }
        float x = point[0];
        float y = point[1];
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        root().dispatchTouchEvent(down);
        root().dispatchTouchEvent(up);
    }

    private void type(String arg) {
        String[] parts = arg.split("\\s+", 2);
        View view = parts.length > 1 ? find(root(), parts[0]) : null;
        String text = view != null ? parts[1] : arg;
        if (view != null && !(view instanceof EditText)) {
            // An SBML form field (found by its object id) holds its text field inside.
            view = firstEditText(view);
        }
        if (view == null) {
            view = root().findFocus() instanceof EditText ? root().findFocus() : firstEditText(root());
        }
        if (view == null) {
            System.out.println("(no field to type into)");
            return;
        }
        view.requestFocus();
        ((EditText) view).setText(text);
    }

    private EditText firstEditText(View view) {
        if (view instanceof EditText && view.isShown()) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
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
        print(top().getWindow().getDecorView(), "");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("-- dialog");
                print(dialog.getWindow().getDecorView(), "");
            }
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != mLastToast) {
            System.out.println("-- toast \"" + ShadowToast.getTextOfLatestToast() + '"');
            mLastToast = toast;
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
        line.append(" [").append(view.getLeft()).append(',').append(view.getTop()).append(' ')
                .append(view.getWidth()).append('x').append(view.getHeight()).append(']');
        System.out.println(line);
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

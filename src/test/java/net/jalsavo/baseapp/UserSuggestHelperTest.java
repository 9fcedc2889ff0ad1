/*
 * Checks that UserSuggestHelper stops its login, update and rate prompts only for what was ignored
 * or snoozed. Each test gets a new helper whose delegate reports the cloud as enabled, the user as
 * signed out and no product for any identifier. The delegate records each login prompt's message,
 * and "rate" for each rate prompt, in mPrompts, so a test can check that none fired. Only the rate
 * test starts the whole app, and it reads the standard user defaults directly to see which keys
 * each dialog button writes.
 */
package net.jalsavo.baseapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSUserDefaults;
import net.jalsavo.papyrus.store.StoreProduct;

import stubserver.StubServer;

/**
 * The ignore and snooze keys of the login, update and rate prompts are written and read through
 * the one default preferences store.
 */
@RunWith(RobolectricTestRunner.class)
public class UserSuggestHelperTest {
    private UserSuggestHelper mHelper;
    /**
     * Filled only by the delegate's two prompt callbacks, in the order they fire.
     */
    private final List<String> mPrompts = new ArrayList<>();

    @Before
    public void setUp() {
        BaseKit.initialize(RuntimeEnvironment.getApplication());
        mHelper = new UserSuggestHelper();
        mHelper.setDelegate(new UserSuggestHelper.Delegate() {
            @Override public boolean isCloudEnabledForUserSuggestHelper(UserSuggestHelper helper) { return true; }
            @Override public boolean isLoggedInForUserSuggestHelper(UserSuggestHelper helper) { return false; }
            @Override public StoreProduct userSuggestHelperGetProductForIdentifier(UserSuggestHelper helper, String identifier) { return null; }
            @Override public void userSuggestHelperDidSuggestToLoginWithMessage(UserSuggestHelper helper, String message) { mPrompts.add(message); }
            @Override public void userSuggestHelperDidSuggestToRateApp(UserSuggestHelper helper) { mPrompts.add("rate"); }
        });
    }

    @Test
    public void loginPromptStopsForIgnoredOrSnoozedReasonOnly() {
        // With nothing ignored or snoozed, both reasons still ask for a sign-in.
        assertTrue(mHelper.needsToLoginForReason("Coupon"));
        assertTrue(mHelper.needsToLoginForReason("Review"));

        mHelper.ignoreReasonToLogin("Coupon");
        mHelper.snoozeReasonToLogin("Review");

        assertFalse(mHelper.needsToLoginForReason("Coupon"));
        assertFalse(mHelper.needsToLoginForReason("Review"));
        // A reason never ignored or snoozed still asks, so the stored keys are kept per reason.
        assertTrue(mHelper.needsToLoginForReason("Purchase"));
    }

    /** A short reading whose end is reported twice prompts nothing: the second end has no start to measure from. */
    @Test
    public void readingEndedTwiceAfterAShortReadingPromptsNothing() {
        mHelper.didStartReadingBook(null, 0);
        mHelper.didEndReadingBook(null, 0);
        mHelper.didEndReadingBook(null, 0);
        // Runs main-looper tasks due within the next second, so a prompt posted for later would
        // already be in mPrompts.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertTrue(mPrompts.toString(), mPrompts.isEmpty());
    }

    @Test
    public void updatePromptStopsForIgnoredVersionOnly() {
        assertTrue(mHelper.needsUpdatingApp("2.0"));

        mHelper.ignoreUpdatingApp("2.0");

        assertFalse(mHelper.needsUpdatingApp("2.0"));
        // Ignoring 2.0 leaves 2.1 prompting, so the ignore is kept per version string.
        assertTrue(mHelper.needsUpdatingApp("2.1"));
    }

    /** The rate prompt's Later (나중에) snoozes it; only Stop showing (그만 보기) stops it for good. */
    @Test
    public void ratePromptLaterSnoozesAndStopShowingIgnores() throws Exception {
        try {
            MainViewBaseController main = AppStart.startApp().get();
            SharedPreferences prefs = NSUserDefaults.getStandardUserDefaults();

            main.promptToRateApp();
            // The neutral button is Later: it should store a non-zero date to rate the app but
            // leave the ignore flag false.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            // Lets the click's queued work run before the preferences are read.
            ShadowLooper.idleMainLooper();
            assertFalse(prefs.getBoolean("UserSuggest:IgnoreRatingApp", false));
            assertNotEquals(0, prefs.getLong("UserSuggest:DateToRateApp", 0));

            main.promptToRateApp();
            // The negative button is Stop showing, which sets the ignore flag for good.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(prefs.getBoolean("UserSuggest:IgnoreRatingApp", false));
        } finally {
            // Runs in finally because this class has no @After, so the app and stub server stop
            // even when an assertion fails.
            AppStart.endApp();
            StubServer.stop();
        }
    }
}

package net.jalsavo.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static net.jalsavo.baseapp.AppStart.find;
import static net.jalsavo.baseapp.AppStart.tap;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.jalsavo.basekit.BKBiometricManager;
import net.jalsavo.basekit.UILabel;
import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTextField;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import browser.ShadowWebView;
import stubserver.StubServer;

/**
 * The page actions of items, outside links, placed showcases, the quiz, object actions and the web
 * and SBML page subviews, each tapped from the start.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemActionsTest {

    private MainViewBaseController mMain;
    private View mScreen;

    @Before
    public void startApp() throws Exception {
        mMain = AppStart.startApp().get();
        mScreen = mMain.getWindow().getDecorView();
    }

    @After
    public void stopServer() {
        AppStart.endApp();
        StubServer.stop();
    }

    /** The last web view under view (the topmost page's), or null. */
    private static WebView lastWebView(View view) {
        WebView found = view instanceof WebView ? (WebView) view : null;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView inner = lastWebView(((ViewGroup) view).getChildAt(i));
            found = inner != null ? inner : found;
        }
        return found;
    }

    /** The page's object of that id shown under view (a settings box), or null. */
    private static PapyrusObjectView object(View view, String id) {
        if (view instanceof PapyrusObjectView && view.isShown() && id.equals(((PapyrusObjectView) view).getIdentifier())) {
            return (PapyrusObjectView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            PapyrusObjectView found = object(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first view under view that turns (a rotate action's animation), or null. */
    private static View rotating(View view) {
        if (view.getAnimation() instanceof RotateAnimation) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = rotating(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A label under view that shows the text. */
    private static boolean showsLabel(View view, String text) {
        boolean found = view instanceof UILabel && text.equals(((UILabel) view).getText());
        for (int i = 0; !found && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = showsLabel(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    /**
     * New books' purchase of the selected books waits for their payment products, as a
     * detail page's does, so it reaches the payment server: the free First Book is bought.
     */
    @Test
    public void newBooksPurchaseOfTheSelectedFreeBookGoesThrough() throws Exception {
        AppStart.signIn(mMain);
        assertTrue(tap(mScreen, "Adventure only"));
        assertTrue(tap(mScreen, "Select all new books"));
        assertTrue(tap(mScreen, "Buy the selected new books"));
        // the payment server answers on its own thread
        AppStart.settleUntil(() -> mMain.getMainStore().hasAnyPurchasedProduct(new ArrayList<>(Arrays.asList("p_item-1"))));

        assertTrue(mMain.getMainStore().hasAnyPurchasedProduct(new ArrayList<>(Arrays.asList("p_item-1"))));
    }

    /**
     * The gift token's code typed into its field adds its coins, and the coins label runs its
     * script again (script by target: object); the same code again is refused, the member is told
     * so, and the page comes free (its Close closes it).
     */
    @Test
    public void giftTokenTypedAddsCoinsAndTheSameCodeAgainIsRefused() throws Exception {
        AppStart.signIn(mMain);
        assertTrue(tap(mScreen, "Recharge points"));
        StoreViewBaseController recharger = (StoreViewBaseController) mMain.getTopmostSubViewController();
        ((PapyrusTextField) recharger.getObjectViewForIdentifier("code")).setText("GIFT-30");
        assertTrue(tap(mScreen, "Add the coins of my gift token"));
        // the server's answer and the label's script, each on its own thread
        AppStart.settleUntil(() -> showsLabel(mScreen, "You have 530 Coins"));
        assertTrue(showsLabel(mScreen, "You have 530 Coins"));

        Object told = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(tap(mScreen, "Add the coins of my gift token"));
        AppStart.settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != told);
        assertEquals("요청한 정보를 찾을 수 없습니다. (ERROR=404)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertTrue(tap(mScreen, "Close"));
        assertNotSame(recharger, mMain.getTopmostSubViewController());
    }

    /** My Books' "In my cloud" before signing in: the cloud's refusal is taken on the main thread. */
    @Test
    public void theCloudsBooksBeforeSignInAreRefusedWithoutACrash() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            AppStart.perform(mMain, "subview", "subview", "mybooks");
            assertTrue(tap(mScreen, "In my cloud"));
            // The cloud's answer comes in on the cloud agent's thread.
            AppStart.settleUntil(() -> ShadowLog.getLogsForTag("CloudAgent").stream().anyMatch(log -> log.msg.endsWith("anonymous/items")));
            AppStart.settle(1000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals("[]", crashes.toString());
    }

    /** The showcase of that id under view, or null. */
    private static ShowcaseObjectView showcase(View view, String id) {
        ShowcaseObjectView found = view instanceof ShowcaseObjectView && id.equals(((ShowcaseObjectView) view).getIdentifier()) ? (ShowcaseObjectView) view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = showcase(((ViewGroup) view).getChildAt(i), id);
        }
        return found;
    }

    /** A plain showcase's remove takes the selected new books off the list. */
    @Test
    public void newBooksHideTheSelectedBooks() throws Exception {
        assertTrue(tap(mScreen, "Adventure only"));
        assertTrue(tap(mScreen, "Select all new books"));
        assertTrue(tap(mScreen, "Hide the selected new books"));

        assertEquals(0, showcase(mScreen, "new-showcase").getNumberOfDisplayUnitsForImpl());
    }

    /**
     * The Tales list (series mode) opens the Tale last read (open current), and its next
     * Tale, a paid one, is offered for purchase (open next).
     */
    @Test
    public void talesListGoesOnWithTheLastReadTaleAndOffersTheNext() throws Exception {
        AppStart.signIn(mMain);
        AppStart.openItem(mMain, "ep-1").get().onBackPressed();
        AppStart.settle(1000);
        assertTrue(tap(mScreen, "Go on with the Tales"));
        AppStart.settleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName().endsWith("BookViewController"));

        Object before = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(tap(mScreen, "The next Tale"));
        // its purchase prompt, once the server has priced it
        AppStart.settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        assertTrue(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("The Lost Map"));
    }

    /** The purchases page's invoice keeps the free first Tale in the purchases. */
    @Test
    public void invoiceKeepsTheFreeTaleInThePurchases() throws Exception {
        assertTrue(tap(mScreen, "Purchases"));
        assertTrue(tap(mScreen, "Keep the free first Tale in my purchases"));
        // the payment server answers on its own thread
        AppStart.settleUntil(() -> mMain.getMainStore().hasAnyPurchasedProduct(new ArrayList<>(Arrays.asList("p_ep-1"))));

        assertTrue(mMain.getMainStore().hasAnyPurchasedProduct(new ArrayList<>(Arrays.asList("p_ep-1"))));
    }

    /**
     * The quiz's answers go to the URL the quiz's unit names, and the store's marking shows on the
     * result page; tried again, the new answers are sent and their marking replaces the first.
     */
    @Test
    public void quizAnswersAreSentToBeMarked() throws Exception {
        assertTrue(tap(mScreen, "Quiz"));
        assertTrue(tap(mScreen, "Start"));
        assertTrue(tap(mScreen, "Stop and see my score"));
        assertTrue(tap(mScreen, "Send my answers to be marked"));
        // the store's marking, on its own thread
        AppStart.settleUntil(() -> AppStart.pageWithText(mScreen, "0 of 3 answers right") != null);
        assertNotNull(AppStart.pageWithText(mScreen, "0 of 3 answers right"));

        assertTrue(tap(mScreen, "Try again"));
        AppStart.tap(object(mScreen, "choice-1"));
        assertTrue(tap(mScreen, "Stop and see my score"));
        assertTrue(tap(mScreen, "Send my answers to be marked"));
        AppStart.settleUntil(() -> AppStart.pageWithText(mScreen, "1 of 3 answers right") != null);
        assertNotNull(AppStart.pageWithText(mScreen, "1 of 3 answers right"));
    }

    /**
     * The settings page's boxes turn notifications off and on by their actions, and its script is
     * told the result even though, with notifications allowed, the system answers at once; opened
     * again, the page shows them off; biometric unlock the system's prompt refuses stays off and its
     * box is unticked again, and it is turned on once the prompt recognizes the finger.
     */
    @Test
    public void settingsBoxesSwitchNotificationsAndBiometricsAndTellTheResult() throws Exception {
        assertTrue(tap(mScreen, "Settings"));
        AppStart.tap(object(mScreen, "RemoteNotificationEnabled"));
        assertFalse(mMain.getUserSettings().isRemoteNotificationEnabled());
        assertTrue(tap(mScreen, "Close"));
        assertTrue(tap(mScreen, "Settings"));
        assertFalse(mMain.getUserSettings().isRemoteNotificationEnabled());
        assertFalse(object(mScreen, "RemoteNotificationEnabled").isSelected());

        AppStart.tap(object(mScreen, "RemoteNotificationEnabled"));
        assertTrue(mMain.getUserSettings().isRemoteNotificationEnabled());
        // the page's script tells it from its own thread
        AppStart.settleUntil(() -> "Notifications: enabled".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Notifications: enabled", ShadowToast.getTextOfLatestToast());

        // Unticked, then ticked: the system's biometric prompt refuses, then recognizes the finger.
        AppStart.tap(object(mScreen, "BiometricEnabled"));
        assertFalse(mMain.getUserSettings().isBiometricEnabled());
        AppStart.tap(object(mScreen, "BiometricEnabled"));
        BKBiometricManager.getSharedInstance().onAuthenticationError(13, "Cancel");
        AppStart.settle(500);
        assertFalse(mMain.getUserSettings().isBiometricEnabled());
        assertFalse(object(mScreen, "BiometricEnabled").isSelected());
        AppStart.tap(object(mScreen, "BiometricEnabled"));
        BKBiometricManager.getSharedInstance().onAuthenticationSucceeded(null);
        AppStart.settle(500);
        assertTrue(mMain.getUserSettings().isBiometricEnabled());
        AppStart.settleUntil(() -> "Biometric unlock: enabled".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Biometric unlock: enabled", ShadowToast.getTextOfLatestToast());
    }

    /** The settings page's intent opens the app's own page of Android's settings. */
    @Test
    public void appInfoOpensTheAppsPageOfAndroidSettings() throws Exception {
        assertTrue(tap(mScreen, "Settings"));
        assertTrue(tap(mScreen, "App info in Android settings"));

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + RuntimeEnvironment.getApplication().getPackageName(), intent.getDataString());
        assertTrue(intent.hasCategory(Intent.CATEGORY_DEFAULT));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** While My Books' books are edited, each book's cell ticks its edit box. */
    @Test
    public void myBooksTicksEachBooksEditBoxWhileEditing() throws Exception {
        AppStart.signIn(mMain);
        AppStart.openItem(mMain, "item-1");
        assertTrue(tap(mScreen, "My Books"));
        // The books list loads its cells once it is in sight.
        AppStart.scroll(AppStart.pageWithText(mScreen, "Edit books"), 460);
        assertTrue(tap(mScreen, "Edit books"));

        PapyrusCheckBox box = find(find(mScreen, BookcaseObjectView.class), PapyrusCheckBox.class);
        assertTrue(box.isSelected());
        assertTrue(tap(mScreen, "Done editing"));
        assertFalse(find(find(mScreen, BookcaseObjectView.class), PapyrusCheckBox.class).isSelected());
    }

    /** Signed in, the two books read (The Long Voyage last), My Books' books list open. */
    private void myBooksWithTwoBooksRead() throws Exception {
        AppStart.signIn(mMain);
        AppStart.openItem(mMain, "item-1").get().onBackPressed();
        AppStart.openItem(mMain, "item-8").get().onBackPressed();
        assertTrue(tap(mScreen, "My Books"));
        assertTrue(tap(mScreen, "Books"));
    }

    /** A review typed in the second book's cell of My Books is saved for that book, the first cell's field left empty. */
    @Test
    public void aReviewInTheSecondBooksCellIsSaved() throws Exception {
        myBooksWithTwoBooksRead();
        BookcaseObjectView books = find(mScreen, BookcaseObjectView.class);
        ShowcaseViewCell second = books.getViewForCellAtIndex(1);
        AppStart.scroll(books, books.getTop() + second.getTop());
        find(second, PapyrusTextField.class).setText("Kept in the second cell");
        assertTrue(tap(second, "Save review of " + second.getDisplayUnit().getDataDict().get("title")));
        String item = String.valueOf(second.getDisplayUnit().getDataDict().get("item"));
        assertEquals("Kept in the second cell", MyBooksStorage.getMainStorage().getItemForIdentifier(item).getReview().getText());
    }

    /** A tap on the review field in the cell of the book read last focuses that field, which takes the keys. */
    @Test
    public void aTapOnTheReviewFieldOfTheBookReadLastFocusesIt() throws Exception {
        myBooksWithTwoBooksRead();
        ShowcaseViewCell first = find(mScreen, BookcaseObjectView.class).getViewForCellAtIndex(0);
        View field = find(first, android.widget.EditText.class);
        AppStart.tap(field);
        assertEquals(field, mMain.getWindow().getCurrentFocus());
    }

    /** Whether the page shown under view that draws the heading draws the line too, once loaded (on another thread). */
    private static boolean shows(View view, String heading, String line) throws InterruptedException {
        return AppStart.settleUntil(() -> {
            PapyrusSbmlView page = AppStart.pageWithText(view, heading);
            return page != null && AppStart.pageWithText(page, line) == page;
        });
    }

    /** A question's answer, back to it, the next question and the previous one, each as its page shows it. */
    @Test
    public void quizShowsTheAnswerAndStepsBetweenQuestions() throws Exception {
        assertTrue(tap(mScreen, "Quiz"));
        assertTrue(tap(mScreen, "Start"));
        assertTrue(shows(mScreen, "Question 1 of 3", "Which book came first?"));

        assertTrue(tap(mScreen, "Show the answer"));
        assertTrue(shows(mScreen, "Answer to question 1 of 3", "The First Book: selected"));
        assertTrue(tap(mScreen, "Back to the question"));
        assertNull(AppStart.pageWithText(mScreen, "Answer to question 1 of 3"));
        assertTrue(shows(mScreen, "Question 1 of 3", "Which book came first?"));
        assertTrue(tap(mScreen, "Next question"));
        assertNull(AppStart.pageWithText(mScreen, "Question 1 of 3"));
        assertTrue(shows(mScreen, "Question 2 of 3", "Who wrote The Second Book?"));
        assertTrue(tap(mScreen, "Previous question"));
        assertNull(AppStart.pageWithText(mScreen, "Question 2 of 3"));
        assertTrue(shows(mScreen, "Question 1 of 3", "Which book came first?"));
    }

    /** The compass's heading turns while it is calibrated, and stops. */
    @Test
    public void compassHeadingTurnsWhileCalibrated() throws Exception {
        assertTrue(tap(mScreen, "Compass"));
        assertTrue(tap(mScreen, "Calibrate"));
        View heading = rotating(mScreen);
        assertNotNull(heading);

        assertTrue(tap(mScreen, "Done calibrating"));
        assertNull(heading.getAnimation());
    }

    /**
     * The reading guide, a bundled web page in its own subview, follows its link to the
     * page beside it and its Previous page goes back; the reading tips are an SBML page subview.
     */
    @Test
    public void readingGuideFollowsItsLinksAndTipsShowTheirPage() throws Exception {
        assertTrue(tap(mScreen, "Support"));
        assertTrue(tap(mScreen, "Reading guide"));
        ShadowWebView guide = Shadow.extract(lastWebView(mScreen));
        // each page fetched and shown from another thread; its link tapped once shown
        assertTrue(AppStart.settleUntil(() -> guide.click("Marks and notes")));
        AppStart.settleUntil(() -> guide.getLines().contains("\"Hold a finger on a line to mark it; your marks follow you to your other devices.\""));
        assertTrue(guide.getLines().toString(), guide.getLines().contains("\"Hold a finger on a line to mark it; your marks follow you to your other devices.\""));

        assertTrue(tap(mScreen, "Previous page"));
        AppStart.settleUntil(() -> guide.getLines().contains("\"Tap Read on a book's page to download it and open it in the reader.\""));
        assertTrue(guide.getLines().contains("\"Tap Read on a book's page to download it and open it in the reader.\""));

        assertTrue(tap(mScreen, "Close the guide"));
        assertTrue(tap(mScreen, "Reading tips"));
        assertTrue(tap(mScreen, "Close the tips"));
        assertFalse(tap(mScreen, "Close the tips"));
    }
}

package net.jalsavo.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static net.jalsavo.baseapp.AppStart.settle;
import static net.jalsavo.baseapp.AppStart.settleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.jalsavo.basekit.BKVpnService;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.sbml.Page;
import net.jalsavo.sbml.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import kr.co.fennenia.jjang.LaunchScreenViewController;
import kr.co.fennenia.jjang.WorkerService;
import kr.co.fennenia.jjang.appview.AppViewController;
import stubserver.StubServer;

/**
 * The shell's jobs from the start: the app is launched as Android launches it, against the server
 * stand-in, and each job is reached by the jjang:// link that a page, a notification or a
 * home-screen shortcut delivers.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

    private ActivityController<? extends Activity> mMainActivity;
    private MainViewBaseController mMain;

    @Before
    public void startApp() throws Exception {
        mMainActivity = AppStart.startApp();
        mMain = (MainViewBaseController) mMainActivity.get();
    }

    @After
    public void stopServer() {
        AppStart.endApp();
        StubServer.stop();
    }

    /** A VIEW intent as Android delivers it: to the launcher, which hands it on to the running main activity. */
    private void open(Intent view) throws Exception {
        view.setClassName(RuntimeEnvironment.getApplication(), LaunchScreenViewController.class.getName());
        Robolectric.buildActivity(LaunchScreenViewController.class, view).setup();
        settle(500);
        mMainActivity.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        settle(2500);
    }

    /** The intent of the next service of that class that the app started (others are passed over). */
    private static Intent nextStartedService(Class<? extends Service> cls) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(cls.getName()));
        return intent;
    }

    /** The intent of the next service of that class that the app stopped (others are passed over). */
    private static Intent nextStoppedService(Class<? extends Service> cls) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        } while (!intent.getComponent().getClassName().equals(cls.getName()));
        return intent;
    }

    private void open(String uri) throws Exception {
        open(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    /** The lines of text that the visible SBML pages under the view draw. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof PapyrusSbmlView && ((PapyrusSbmlView) view).getPage() != null) {
            Page page = ((PapyrusSbmlView) view).getPage().getImpl();
            for (int i = 0; i < page.getBoxCount(); i++) {
                if (page.getBoxAt(i) instanceof TextBox) {
                    texts.add(((TextBox) page.getBoxAt(i)).getText().trim());
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The visible object view of an SBML page under the view, by its object id. */
    private static PapyrusObjectView objectView(View view, String identifier) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof PapyrusObjectView && identifier.equals(((PapyrusObjectView) view).getObject().getIdentifier())) {
            return (PapyrusObjectView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                PapyrusObjectView found = objectView(((ViewGroup) view).getChildAt(i), identifier);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void sidebarShowsTheMenuPage() throws Exception {
        open("jjang://app?action=sidebar");

        assertTrue(texts(mMain).toString(), texts(mMain).contains("Close menu"));
    }

    @Test
    public void removeSubviewLinkRemovesTheSubview() throws Exception {
        open("jjang://app?action=subview&subview=mybooks");
        assertTrue(mMain.getSubViewControllers().containsKey("mybooks"));

        open("jjang://app?action=remove-subview&subview=mybooks");

        assertFalse(mMain.getSubViewControllers().containsKey("mybooks"));
    }

    /**
     * The server holds a second app's catalog under its id, and the app view shows its pages; the
     * app's package is imported, pinned to the home screen with its icon, and its shortcut opens it.
     */
    @Test
    public void appByIdAndItsPackageShortcutOpenTheAppView() throws Exception {
        open("jjang://app?action=app&app=notes");
        Intent appView = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AppViewController.class.getName(), appView.getComponent().getClassName());
        ActivityController<? extends Activity> served = AppStart.start(appView);
        // its catalog, downloaded from the server on another thread
        settleUntil(() -> texts(served.get()).contains("A second app, served by its id."));
        assertEquals("notes", ((MainViewBaseController) served.get()).getIdentifier());
        assertTrue(texts(served.get()).toString(), texts(served.get()).contains("A second app, served by its id."));
        served.get().onBackPressed();
        settle(1000);

        open("jjang://app?action=import&format=jam&root-path=catalog.notes.MainApp@resource&filename=notes.jam");
        // installed on a worker thread
        settleUntil(() -> mMain.getPackageStorage().getPackageForIdentifier("notes") != null);
        open("jjang://app?action=shortcut&app=notes");
        ShortcutManager shortcuts = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class);
        assertEquals(1, shortcuts.getPinnedShortcuts().size());
        ShortcutInfo shortcut = shortcuts.getPinnedShortcuts().get(0);
        assertEquals("notes", shortcut.getId());
        assertEquals("Notes", shortcut.getShortLabel().toString());

        open(shortcut.getIntent());
        Activity installed = AppStart.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).get();
        settleUntil(() -> texts(installed).contains("Installed from its package."));
        assertTrue(texts(installed).toString(), texts(installed).contains("Installed from its package."));
    }

    /**
     * The main page's "Install the Notes package" tapped before the Notes app was ever opened: the app
     * downloads the notes app's catalog, which holds the package file, then installs the package.
     */
    @Test
    public void notesPackageInstallsWhenTappedBeforeItsApp() throws Exception {
        // The main store outlives each test's app: the notes catalog an earlier test got goes, as on a new device.
        mMain.getMainStore().getCatalogForIdentifier("notes.MainApp").reset();
        AppStart.tap(mMain.getWindow().getDecorView(), "Install the Notes package");
        // the catalog downloaded, then the package installed, on other threads
        settleUntil(() -> ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(net.jalsavo.basekit.R.string.msg_data_007)));
        assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(net.jalsavo.basekit.R.string.msg_data_007)));
        assertEquals("Notes", mMain.getPackageStorage().getPackageForIdentifier("notes").getTitle());
    }

    /** A package file refused for lacking its id imports once it is corrected at the same path. */
    @Test
    public void packageFileCorrectedAtTheSamePathImports() throws Exception {
        File file = File.createTempFile("package", ".jam");
        file.deleteOnExit();
        for (String bon : new String[] { "{ \"title\": \"Corrected\" }", "{ \"id\": \"corrected\", \"title\": \"Corrected\" }" }) {
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
                // a zip holding a single top-level folder, as an archived folder is
                out.putNextEntry(new ZipEntry("corrected/package.bon"));
                out.write(bon.getBytes());
                out.closeEntry();
            }
            AppStart.perform(mMain, "import", "format", "jam", "path", file.getPath());
        }
        settleUntil(() -> mMain.getPackageStorage().getPackageForIdentifier("corrected") != null);
        assertEquals("Corrected", mMain.getPackageStorage().getPackageForIdentifier("corrected").getTitle());
    }

    /**
     * The store page's search: a word typed in its field and a tap on Search list the store's
     * books whose title holds it.
     */
    @Test
    public void storeSearchListsTheBooksWhoseTitleHoldsTheWord() throws Exception {
        View decor = mMain.getWindow().getDecorView();
        PapyrusObjectView keyword = objectView(decor, "keyword");
        ((EditText) keyword.getChildAt(0)).setText("second");
        PapyrusSbmlView page = AppStart.pageWithText(decor, "Search");
        AppStart.scroll(page, 700);
        settle(500);
        // The list holds every book until a keyword is searched; the search runs once it has them.
        ShowcaseObjectView results = (ShowcaseObjectView) objectView(decor, "search-results");
        settleUntil(() -> results.getNumberOfDisplayUnits() > 0);

        AppStart.tap(mMain.getWindow().getDecorView(), "Search");
        settleUntil(() -> "[The Second Book]".equals(titles(results).toString()));

        assertEquals("[The Second Book]", titles(results).toString());
    }

    /** The titles of the display units the list holds. */
    private static List<String> titles(ShowcaseObjectView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getNumberOfDisplayUnits(); i++) {
            titles.add(String.valueOf(list.getDisplayUnitAtIndex(i).getDataDict().get("title")));
        }
        return titles;
    }

    /** vpn-start starts the VPN service and vpn-stop stops it; then what runs when each is done runs. */
    @Test
    public void vpnServiceStartsAndStops() throws Exception {
        open("jjang://app?action=vpn-start&action-when-done=toast&params-when-done=message%3DVPN%20started");
        Intent started = nextStartedService(BKVpnService.class);
        ServiceController<BKVpnService> service = Robolectric.buildService(BKVpnService.class, started).create().startCommand(0, 1);
        settleUntil(() -> "VPN started".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("VPN started", ShadowToast.getTextOfLatestToast());

        open("jjang://app?action=vpn-stop&action-when-done=toast&params-when-done=message%3DVPN%20stopped");
        nextStoppedService(BKVpnService.class);
        service.destroy();
        settleUntil(() -> "VPN stopped".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("VPN stopped", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A work started for the store subview runs that subview in the background, with the worker
     * service's notification, and the works screen lists it.
     */
    @Test
    public void backgroundWorkRunsInTheWorkerServiceAndIsListed() throws Exception {
        open("jjang://app?action=work-start&subview=home");

        assertEquals(1, mMain.getWorkManager().getNumberOfAllWorks());
        assertEquals("home", mMain.getWorkManager().getWorkAtIndexForAllWorks(0).getSubView());
        Service service = Robolectric.buildService(WorkerService.class, nextStartedService(WorkerService.class)).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("04_background_work_channel_id", notification.getChannelId());

        open("jjang://app?action=subview&subview=works");
        assertTrue(mMain.getSubViewControllers().get("works") instanceof WorksViewBaseController);
        // Named by its subview in the main app's catalog.
        WorksObjectView works = AppStart.find(mMain.getWindow().getDecorView(), WorksObjectView.class);
        assertEquals("Store", works.getDisplayUnitAtIndex(0).getDataDict().get("title"));
    }

    /**
     * An event of the normal kind opens its link, the app's own: Android hands it to the launcher
     * the manifest names for it, and when the app comes back the event is submitted and rewards.
     */
    @Test
    public void normalEventRewardsOnceItsLinkBringsTheAppBack() throws Exception {
        AppStart.signIn(mMain);
        open("jjang://app?action=event&event=ev-welcome");
        // the event, as the server gives it
        settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(1000);

        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ResolveInfo taker = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(LaunchScreenViewController.class.getName(), taker.activityInfo.name);
        open(link);
        // the server's answer to the event submitted
        settleUntil(() -> "100 coins are yours.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));

        assertEquals("100 coins are yours.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** The quiz opens as a subview of the main page, and its Close takes it away: the store page shows again. */
    @Test
    public void quizCloseRemovesTheQuiz() throws Exception {
        open("jjang://app?action=subview&subview=quiz");

        AppStart.tap(mMain.getWindow().getDecorView(), "Close");

        assertFalse(mMain.getSubViewControllers().containsKey("quiz"));
        assertEquals("home", mMain.getCurrentSubView());
        assertEquals(1f, mMain.getCurrentSubViewController().getView().getAlpha(), 0);
    }

    /** The settings page's Clear the cache asks first (its prompt message), then clears and says so. */
    @Test
    public void settingsClearTheCacheOnceTheUserAgrees() throws Exception {
        open("jjang://app?action=settings");
        AppStart.tap(mMain.getWindow().getDecorView(), "Clear the cache");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Clear the cached store pages, images and downloads?", shadowOf(prompt).getMessage().toString());

        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // cleared on a worker thread
        settleUntil(() -> "The cache is cleared.".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("The cache is cleared.", ShadowToast.getTextOfLatestToast());
    }

    /** Shares a folder of the server data as a file through a content link (zipped, as the server sends it). */
    private void share(String name) throws Exception {
        byte[] file = StubServer.zip(new File("stubs/server-data/files", name));
        Uri uri = Uri.parse("content://kr.co.fennenia.jjang.files/" + name);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(file));
        open(new Intent(Intent.ACTION_VIEW, uri));
    }

    /** A book file and an app file shared with the app through content links are imported. */
    @Test
    public void sharedBookAndAppFilesAreImported() throws Exception {
        share("reading-notebook.bxp");
        share("reading-notes.jam");

        MyBooksItemList bookcase = mMain.getBookcaseStorage().getDefaultBookcase();
        // imported and installed on worker threads
        settleUntil(() -> bookcase.getNumberOfItems() > 0 && mMain.getPackageStorage().getPackageForIdentifier("reading-notes") != null);
        assertEquals(1, bookcase.getNumberOfItems());
        assertEquals("My Reading Notebook", bookcase.getItemAtIndex(0).getTitle());
        assertEquals("Reading Notes", mMain.getPackageStorage().getPackageForIdentifier("reading-notes").getTitle());
    }

    /**
     * My Books' Apps list, below the page's fold, lists an installed package once scrolled into
     * sight (objects load as they come into sight), and its cell's Pin pins it.
     */
    @Test
    public void appsListShowsAnInstalledPackageThatItsCellPins() throws Exception {
        share("reading-notes.jam");
        settleUntil(() -> mMain.getPackageStorage().getPackageForIdentifier("reading-notes") != null);
        open("jjang://app?action=subview&subview=mybooks");
        PapyrusSbmlView page = AppStart.pageWithText(mMain.getWindow().getDecorView(), "Apps");
        PackagesObjectView apps = (PackagesObjectView) objectView((View) page.getParent(), "packages");
        AppStart.scroll(page, apps.getTop() - 40);
        settle(1000);
        // The first package listed (another installed package may sort before this one).
        Map<String, Object> first = apps.getDisplayUnitAtIndex(0).getDataDict();
        assertTrue(texts(mMain).toString(), texts(mMain).contains(first.get("title") + " (pinned: no)"));

        AppStart.tap(mMain.getWindow().getDecorView(), "Pin " + first.get("title"));

        assertTrue(mMain.getPackageStorage().getPackageForIdentifier((String) first.get("app")).isPinning());
    }

    /**
     * With two apps, the second cell of My Books' Apps list, brought into sight by a finger's swipe
     * inside the list, shows its package (a cell made while the list scrolls gets its unit once
     * loaded), and its Pin pins it.
     */
    @Test
    public void appsListSwipedShowsTheSecondPackage() throws Exception {
        open("jjang://app?action=import&format=jam&root-path=catalog.notes.MainApp@resource&filename=notes.jam");
        share("reading-notes.jam");
        settleUntil(() -> mMain.getPackageStorage().getPackageForIdentifier("notes") != null && mMain.getPackageStorage().getPackageForIdentifier("reading-notes") != null);
        open("jjang://app?action=subview&subview=mybooks");
        PapyrusSbmlView page = AppStart.pageWithText(mMain.getWindow().getDecorView(), "Apps");
        PackagesObjectView apps = (PackagesObjectView) objectView((View) page.getParent(), "packages");
        AppStart.scroll(page, apps.getTop() - 40);
        int[] at = new int[2];
        apps.getLocationInWindow(at);
        AppStart.swipe(apps, at[0] + 160, at[1] + 130, at[0] + 160, at[1] + 20);
        Map<String, Object> second = apps.getDisplayUnitAtIndex(1).getDataDict();

        AppStart.tap(mMain.getWindow().getDecorView(), "Pin " + second.get("title"));

        assertTrue(mMain.getPackageStorage().getPackageForIdentifier((String) second.get("app")).isPinning());
    }

    /**
     * floating-start sends the user to the overlay settings screen; once overlays are allowed, the
     * home page floats in its own window at the frame its page gives (floating-size/-point).
     */
    @Test
    public void floatingHomeShowsInItsWindowOnceOverlaysAreAllowed() throws Exception {
        open("jjang://app?action=floating-start&subview=home");
        ShadowActivity.IntentForResult settings = shadowOf(mMainActivity.get()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());

        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(mMainActivity.get()).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        settle(500);

        View floating = null;
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(mMainActivity.get().getWindowManager())).getViews()) {
            floating = window instanceof FloatingContentView ? window : floating;
        }
        assertEquals(240, floating.getWidth());
        assertEquals(320, floating.getHeight());
        assertTrue(texts(floating).toString(), texts(floating).contains("Sample Comic"));
    }

    /** The ads stand-in loads nothing: the app leaves its "requesting" state and says so. */
    @Test
    public void rewardedAdThatDoesNotLoadIsReported() throws Exception {
        open("jjang://app?action=ad&ad=ad-1");

        assertEquals(RuntimeEnvironment.getApplication().getString(net.jalsavo.basekit.R.string.msg_ad_002), ShadowToast.getTextOfLatestToast());
    }

    /** The settings page saves its checkboxes when it closes; the biometric one shows its own setting. */
    @Test
    public void closingSettingsKeepsTheBiometricSetting() throws Exception {
        mMain.getUserSettings().setBiometricEnabled(false);
        mMain.getUserSettings().setRemoteNotificationEnabled(true);
        open("jjang://app?action=settings");
        assertTrue(texts(mMain).contains("Unlock with biometrics"));

        mMainActivity.get().onBackPressed();
        settle(1000);

        assertFalse(texts(mMain).contains("Unlock with biometrics"));
        assertFalse(mMain.getUserSettings().isBiometricEnabled());
    }

    /**
     * The quiz page's Start gives the questions; a tap on a question's check box answers it and
     * the right answer counts in the score.
     */
    @Test
    public void quizRunsToItsScoreWithTheRightAnswerCounted() throws Exception {
        open("jjang://app?action=subview&subview=quiz");
        AppStart.tap(mMain.getWindow().getDecorView(), "Start");
        // each page loaded on another thread
        assertTrue(settleUntil(() -> texts(mMain).contains("Question 1 of 3")));

        AppStart.tap(objectView(mMain.getWindow().getDecorView(), "choice-1"));
        assertTrue(settleUntil(() -> texts(mMain).contains("Question 2 of 3")));
        AppStart.tap(mMain.getWindow().getDecorView(), "Stop and see my score");

        assertTrue(texts(mMain).toString(), settleUntil(() -> texts(mMain).contains("1 right, 2 wrong of 3.")));
    }

    /**
     * A tap on the settings page's screen lock box is a check box press, and closing the page saves
     * it: the passcode lock is on.
     */
    @Test
    public void settingsScreenLockBoxTurnsTheLockOn() throws Exception {
        mMain.getUserSettings().setScreenLockEnabled(false);
        open("jjang://app?action=settings");
        PapyrusSbmlView page = AppStart.pageWithText(mMain.getWindow().getDecorView(), "Lock the app with my passcode");
        List<String> presses = new ArrayList<>();
        PapyrusSbmlView.Delegate delegate = page.getDelegate();
        page.setDelegate((PapyrusSbmlView.Delegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { PapyrusSbmlView.Delegate.class }, (proxy, method, args) -> {
                    presses.add(method.getName());
                    return method.invoke(delegate, args);
                }));

        AppStart.tap(objectView(mMain.getWindow().getDecorView(), "ScreenLockEnabled"));
        assertTrue(presses.toString(), presses.contains("sbmlViewDidPressCheckBox"));
        assertFalse(presses.contains("sbmlViewDidPressButton"));
        mMainActivity.get().onBackPressed();
        settle(1000);

        assertTrue(mMain.getUserSettings().isScreenLockEnabled());
    }

    /**
     * Background work makes its own controller, which has no window; a card purchase afterwards
     * still shows the payment page on the main screen.
     */
    @Test
    public void cardPurchaseAfterBackgroundWorkShowsThePaymentPage() throws Exception {
        open("jjang://app?action=work-start&subview=home");

        open("jjang://app?action=purchase&product=p_coins_500");
        // its prompt, once the server has priced it
        settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(1000);

        assertTrue(mMain.isPopupControllerForSubViewPresented(mMain.getSubViewForType("payment")));
    }
}

/*
 * Runs the app under Robolectric against the stub server, taps labelled text on store pages, and
 * checks what each page action leaves behind: the topmost store view, showcase counts, label
 * texts, clipboard and share intents, content-resolver inserts, alarms, player and recorder
 * states, and log lines. Each test gets a newly started main controller and its window from the
 * shared fields set before it, and the app and server are ended after it. Page scripts and server
 * replies arrive on other threads, so many checks first wait with settleUntil and only then
 * assert. The last four tests put a view that records its load environment inside the genres
 * catalog view, to check that SUBCATALOG reaches the load.
 */
package net.jalsavo.baseapp;

import static net.jalsavo.baseapp.AppStart.settle;
import static net.jalsavo.baseapp.AppStart.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.provider.MediaStore;
import android.view.View;

import java.util.HashMap;

import net.jalsavo.basekit.BKAudioPlayer;
import net.jalsavo.basekit.BKAudioRecorder;
import net.jalsavo.basekit.BKLabel;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.PapyrusImageView;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTextField;
import net.jalsavo.papyrus.store.StoreCatalog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import device.ShadowSoundCard;
import stubserver.StubServer;

/**
 * The page actions of the store controller, each from the start, tapped on the page it serves:
 * the store page's genres, the Reading Club's sheet and a book's popup, the Reading room catalog
 * (music, readings, the reader's own list), the support page's form.
 */
@RunWith(RobolectricTestRunner.class)
public class PageActionsTest {

    /**
     * Kept so a test can step the same activity through pause and resume while tapping its window.
     */
    private ActivityController<? extends MainViewBaseController> mStarted;
    private MainViewBaseController mMain;
    private View mWindow;

    /**
     * Runs before every test, so each test starts from a newly started main controller; mWindow is
     * the decor view that tap searches for text.
     */
    @Before
    public void startApp() throws Exception {
        mStarted = AppStart.startApp();
        mMain = mStarted.get();
        mWindow = mMain.getWindow().getDecorView();
    }

    /**
     * Runs after every test, even a failed one, so the next test does not meet this test's app or
     * server.
     */
    @After
    public void stopServer() {
        AppStart.endApp();
        StubServer.stop();
    }

    /**
     * Read again after each tap, because opening Reading room, Support and similar links changes
     * the topmost sub-view controller; the cast throws ClassCastException if that controller is
     * not a store controller.
     */
    private StoreViewBaseController current() {
        return (StoreViewBaseController) mMain.getTopmostSubViewController();
    }

    /** Types into a form field of the page shown, as a finger and the keyboard do. */
    private void type(String field, String text) throws InterruptedException {
        ((PapyrusTextField) current().getObjectViewForIdentifier(field)).setText(text);
        // Gives the page 300 ms to react to the new text before the next step reads the field.
        settle(300);
    }

    /** The text of a label of the Reading room's page. */
    private String roomLabel(String id) {
        // Finds the Reading room page by a text only it shows, then the object view with the
        // identifier on it, then the first BKLabel under that; a missing page, object or label
        // throws NullPointerException.
        return AppStart.find(AppStart.pageWithText(mWindow, "Drop my next book").getObjectViewForIdentifier(id), BKLabel.class).getText().toString();
    }

    /** That a label of the Reading room's page shows the text, once the page's script (on its own thread) has set it. */
    private void assertRoomLabel(String expected, String id) throws InterruptedException {
        // The result of the wait is not checked, so a timeout still ends in assertEquals, which
        // reports the expected and the actual text.
        AppStart.settleUntil(() -> expected.equals(roomLabel(id)));
        assertEquals(expected, roomLabel(id));
    }

    /**
     * Null until a dialog has been shown, which lets callers wait on it with settleUntil.
     */
    private AlertDialog alert() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void theGenresSlideInWithTheirBooksAndGoBack() throws Exception {
        // Held across taps because the genres and each genre open their own catalog views on this
        // controller; each Back closes one, so two Backs return to the catalog view itself.
        StoreViewBaseController store = current();
        assertTrue(tap(mWindow, "Browse by genre"));
        assertEquals("genres", ((StoreCatalogBaseView) store.getTopmostStoreView()).getSubcatalog());
        assertTrue(tap(mWindow, "Adventure"));
        StoreCatalogBaseView genre = (StoreCatalogBaseView) store.getTopmostStoreView();
        assertEquals("adventure", genre.getCategory().getIdentifier());
        // The Adventure genre's showcase has exactly one book in the stub catalog.
        assertEquals(1, ((ShowcaseObjectView) store.getObjectViewForIdentifier("genre-books")).getNumberOfDisplayUnits());
        assertTrue(tap(mWindow, "Back"));
        assertEquals("genres", ((StoreCatalogBaseView) store.getTopmostStoreView()).getSubcatalog());
        assertTrue(tap(mWindow, "Back"));
        assertSame(store.getCatalogView(), store.getTopmostStoreView());
    }

    /** The text the shared book's chooser hands on. */
    private static String shared() {
        // getNextStartedActivity removes the intent it returns, so each share tap must be followed
        // by exactly one call; if nothing was started it returns null and getAction throws.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real share intent in EXTRA_INTENT; this typed getParcelableExtra
        // overload needs API level 33 or later.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void aPageIsDrawnOnItsOwnWhiteBackground() throws Exception {
        assertTrue(tap(mWindow, "Listen"));
        // 0xFFFFFFFF is opaque white as ARGB; the cast fails if the background is not a
        // ColorDrawable.
        assertEquals(0xFFFFFFFF, ((ColorDrawable) current().getTopmostStoreView().getBackground()).getColor());
    }

    @Test
    public void aBooksPopupNamesTheBookAndCopiesAndSharesIt() throws Exception {
        StoreViewBaseController store = current();
        assertTrue(tap(mWindow, "The Second Book"));
        // Two seconds lets the book's detail page open and load before its link is tapped.
        settle(2000);
        assertTrue(tap(mWindow, "Share or copy the title"));
        StoreBaseView popup = store.getTopmostStoreView();
        // The popup opened by the link must now be the topmost store view, holding the book's own
        // unit.
        assertTrue(popup instanceof StorePopupBaseView);
        assertEquals("new-2", popup.getDisplayUnit().getIdentifier());
        // what its detail page shows (host), as the popup's script sets it from its own thread
        AppStart.settleUntil(() -> AppStart.find(popup.getObjectViewForIdentifier("facts"), BKLabel.class).getText() != null);
        assertEquals("By B. Writer, Local Press; 1000 won, not bought",
                AppStart.find(popup.getObjectViewForIdentifier("facts"), BKLabel.class).getText().toString());
        // Tapping within the popup view keeps the search for the label to the popup rather than
        // the page beneath it.
        assertTrue(tap(popup, "Copy the title"));
        assertEquals("The Second Book", String.valueOf(RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText()));
        assertTrue(tap(popup, "Share the book"));
        // The plain share sends only the sentence; the share with a line, below, adds a colon and
        // the text typed in the note box.
        assertEquals("I am reading The Second Book in jjang.", shared());
        // the line typed in its note box, an SBML object with its own form
        AppStart.find(popup.getObjectViewForIdentifier("note-box"), PapyrusTextField.class).setText("A quiet mystery");
        assertTrue(tap(popup, "Share the book with my line"));
        assertEquals("I am reading The Second Book in jjang: A quiet mystery", shared());
        assertTrue(tap(popup, "Close"));
        // Close must leave something other than a popup on top.
        assertFalse(store.getTopmostStoreView() instanceof StorePopupBaseView);
    }

    @Test
    public void theReadingRoomIsKeptSmallAndOpenedAgain() throws Exception {
        assertTrue(tap(mWindow, "Reading room"));
        StoreViewBaseController room = current();
        // The Reading room link switches to a controller whose catalog is the Reading room's own.
        assertEquals("ReadingRoom", room.getCatalog().getName());
        // the room's navibar (room_navibar.sbml) keeps it small over the store, and opens it again
        assertTrue(tap(mWindow, "Keep it small"));
        // The minimized flag is toggled by the navibar links while the same controller stays
        // current.
        assertTrue(room.isViewMinimized());
        assertTrue(tap(mWindow, "Open the reading room"));
        assertFalse(room.isViewMinimized());
    }

    @Test
    public void theNextBookIsKeptFiledAndDroppedAndASuggestionSent() throws Exception {
        assertTrue(tap(mWindow, "Reading room"));
        StoreCatalog room = current().getCatalog();
        // Before anything is kept, the page's script shows zero for both counts.
        assertRoomLabel("0 books kept, 0 started", "list-status");
        assertRoomLabel("Next book: not kept yet", "next-status");
        type("title", "The Lighthouse Keeper");
        assertTrue(tap(mWindow, "Keep it as my next book"));
        // Keeping adds one unit to the "next" showcase; the Started link then files that unit
        // under the "started" category.
        assertEquals(1, room.getNumberOfDisplayUnitsInShowcaseOfName("next"));
        assertTrue(tap(mWindow, "Started it, or not yet"));
        assertEquals(1, room.getNumberOfDisplayUnitsInShowcaseOfNameForCategory("next", "started"));
        // the page's script counts the list and names the next book and how it is filed
        assertRoomLabel("1 books kept, 1 started", "list-status");
        assertRoomLabel("Next book: The Lighthouse Keeper, started", "next-status");
        assertTrue(tap(mWindow, "Drop my next book"));
        // Dropping empties the "next" showcase.
        assertEquals(0, room.getNumberOfDisplayUnitsInShowcaseOfName("next"));
        // the next book kept after a dropped one is not started: the dropped one's filing went with it
        type("title", "The Long Voyage");
        assertTrue(tap(mWindow, "Keep it as my next book"));
        assertRoomLabel("1 books kept, 0 started", "list-status");
        assertRoomLabel("Next book: The Long Voyage", "next-status");
        assertTrue(tap(mWindow, "Drop my next book"));

        assertTrue(tap(mWindow, "Suggest a book to the store"));
        // The suggestion form is opened as a page of its own; waiting for its button makes sure
        // the title is typed into that form's field.
        AppStart.settleUntil(() -> AppStart.pageWithText(mWindow, "Send it to the store") != null);
        type("title", "The Lighthouse Keeper");
        assertTrue(tap(mWindow, "Send it to the store"));
        // the server's answer, on its own thread
        AppStart.settleUntil(() -> room.getDisplayUnitAtIndexInCollectionOfName(0, "suggestions").getDataDict().get("status") != null);
        assertEquals("Received by the store, suggestion 1",
                room.getDisplayUnitAtIndexInCollectionOfName(0, "suggestions").getDataDict().get("status"));
        assertTrue(tap(mWindow, "Take my suggestion back"));
        // Taking the suggestion back removes the only unit, so index 0 then returns null.
        assertNull(room.getDisplayUnitAtIndexInCollectionOfName(0, "suggestions"));
    }

    @Test
    public void theSupportFormsHelpersWork() throws Exception {
        assertTrue(tap(mWindow, "Support"));
        StoreViewBaseController support = current();
        assertTrue(tap(mWindow, "No phone number"));
        // The two links hide and show the phone field without clearing it.
        assertTrue(support.getObjectViewForIdentifier("tel").isHidden());
        assertTrue(tap(mWindow, "Add a phone number"));
        assertFalse(support.getObjectViewForIdentifier("tel").isHidden());
        PapyrusTextField message = (PapyrusTextField) support.getObjectViewForIdentifier("message");
        assertTrue(tap(mWindow, "A book does not open"));
        assertEquals("A book I bought does not open.", message.getText());
        assertTrue(tap(mWindow, "Clear the message"));
        // Clearing leaves the message text null, while Start over below leaves the phone field as
        // an empty string; both results are asserted exactly.
        assertNull(message.getText());
        assertTrue(tap(mWindow, "Send me a copy"));
        assertTrue(((PapyrusCheckBox) support.getObjectViewForIdentifier("copy")).isSelected());
        // A typed phone number and a checked copy box are both reset by Start over.
        type("tel", "010-1234");
        assertTrue(tap(mWindow, "Start over"));
        assertEquals("", ((PapyrusTextField) support.getObjectViewForIdentifier("tel")).getText());
        assertFalse(((PapyrusCheckBox) support.getObjectViewForIdentifier("copy")).isSelected());
    }

    @Test
    @Config(shadows = ShadowSoundCard.class)
    public void theReadingRoomPlaysItsMusicAndReadingsAndRecordsTheReader() throws Exception {
        assertTrue(tap(mWindow, "Reading room"));
        StoreViewBaseController room = current();
        // The fields are read by their private names; renaming them in the controller makes
        // getField throw here.
        BKAudioPlayer music = ReflectionHelpers.getField(room, "mBgmPlayer");
        BKAudioPlayer player = ReflectionHelpers.getField(room, "mAudioPlayer");
        BKAudioRecorder recorder = ReflectionHelpers.getField(room, "mAudioRecorder");
        // the room's own music (the catalog's bgm) plays as it opens: switched off, then on
        assertTrue(music.isPlaying());
        assertTrue(tap(mWindow, "Music on or off"));
        assertFalse(music.isPlaying());
        assertTrue(tap(mWindow, "Music on or off"));
        assertTrue(music.isPlaying());
        assertTrue(tap(mWindow, "Listen to a sample reading"));
        assertTrue(player.isPlaying());
        assertTrue(player.getURL().getPath().endsWith("reading-sample.wav"));
        // A second tap on the same sample pauses it rather than starting it again.
        assertTrue(tap(mWindow, "Listen to a sample reading"));
        assertTrue(player.isPaused());
        assertTrue(tap(mWindow, "Stop playing"));
        // Stop leaves the player neither playing nor paused.
        assertFalse(player.isPlaying() || player.isPaused());

        // Android asks for the microphone the first time; the reader allows it and taps again
        assertTrue(tap(mWindow, "Record my reading"));
        // The first record tap only asks Android for the microphone; the test grants it and passes
        // the answer back as Android would.
        ShadowActivity.PermissionsRequest request = shadowOf(mMain).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // new int[n] holds zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every requested
        // permission is reported as granted.
        mMain.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        assertTrue(tap(mWindow, "Record my reading"));
        assertTrue(recorder.isRecording());
        assertTrue(tap(mWindow, "Pause the recording"));
        assertTrue(recorder.isPaused());
        // Tapping record while paused resumes the same recording.
        assertTrue(tap(mWindow, "Record my reading"));
        assertTrue(recorder.isRecording());
        assertTrue(tap(mWindow, "Stop the recording"));
        assertTrue(recorder.isFinished());
    }

    /** A recording paused and then stopped is finished (saved) too. */
    @Test
    @Config(shadows = ShadowSoundCard.class)
    public void theReadingRoomFinishesARecordingStoppedWhilePaused() throws Exception {
        assertTrue(tap(mWindow, "Reading room"));
        BKAudioRecorder recorder = ReflectionHelpers.getField(current(), "mAudioRecorder");
        // Granting up front skips the permission request, so the first record tap starts recording
        // at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        assertTrue(tap(mWindow, "Record my reading"));
        assertTrue(tap(mWindow, "Pause the recording"));
        assertTrue(tap(mWindow, "Stop the recording"));
        assertTrue(recorder.isFinished());
    }

    @Test
    public void theReadingRoomsGreetingIsSnoozed() throws Exception {
        assertTrue(tap(mWindow, "Reading room"));
        StoreViewBaseController room = current();
        // back in the foreground, the app updates its catalogs: the room's autorun greets the reader
        mStarted.pause().resume();
        settle(3000);
        // The snooze link is searched for inside the greeting popup, the topmost store view.
        assertTrue(tap(room.getTopmostStoreView(), "Don't greet me again"));
        assertTrue(tap(mWindow, "Close the greeting"));
        assertFalse(room.getTopmostStoreView() instanceof StorePopupBaseView);
        // A second return to the foreground must not show the greeting again once it is snoozed.
        mStarted.pause().resume();
        settle(3000);
        assertFalse(room.getTopmostStoreView() instanceof StorePopupBaseView);
    }

    @Test
    public void theClubSheetSavesItsCardToThePhotosAndCloses() throws Exception {
        StoreViewBaseController store = current();
        assertTrue(tap(mWindow, "What the Reading Club gives you"));
        assertTrue(store.getTopmostStoreView() instanceof StoreBottomSheetBaseView);
        assertTrue(tap(store.getTopmostStoreView(), "Save the club card to my photos"));
        // Only inserts into the external images table are looked at; findFirst().get() throws
        // NoSuchElementException if the card was never saved there.
        assertEquals("club_card.png", shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().stream()
                .filter(insert -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(insert.getUri())).findFirst().get()
                .getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertTrue(tap(store.getTopmostStoreView(), "Close"));
        // Closing the sheet returns to the catalog view itself.
        assertSame(store.getCatalogView(), store.getTopmostStoreView());
    }

    @Test
    public void theFeaturedCardIsSavedAsAPicture() throws Exception {
        // the card in sight, its link under it, tapped there
        assertTrue(tap(mWindow, "Featured"));
        PapyrusSbmlView page = AppStart.pageWithText(mWindow, "Save the featured card as a picture");
        Rect link = AppStart.line(page, "Save the featured card as a picture");
        // The link's rectangle is in page coordinates, so the page's position in the window is
        // added: a page at (0, 100) and a link at (20, 300) sized 200 by 40 give a tap at (120,
        // 420).
        int[] at = new int[2];
        page.getLocationInWindow(at);
        AppStart.tap(page, at[0] + link.x + link.width / 2, at[1] + link.y + link.height / 2);
        assertEquals("featured-card.png", shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().stream()
                .filter(insert -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(insert.getUri())).findFirst().get()
                .getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
    }

    @Test
    public void theSupportPagesPromptRunsTheActionOfTheButtonTapped() throws Exception {
        assertTrue(tap(mWindow, "Support"));
        assertTrue(tap(mWindow, "Other ways to reach us"));
        // the page's script asks from its own thread
        AppStart.settleUntil(() -> alert() != null);
        AlertDialog prompt = alert();
        assertEquals("Other ways to reach us", shadowOf(prompt).getTitle().toString());
        // The positive button runs its action, which puts the support address on the clipboard.
        AppStart.tap(prompt.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("support@jjang.example", String.valueOf(RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText()));
    }

    /** The Support page's other ways to reach us name the address its prompt copies and its mail link writes to. */
    @Test
    public void theSupportPagesContactsNameTheAddressOfItsPrompt() throws Exception {
        assertTrue(tap(mWindow, "Support"));
        // Here the result of settleUntil is itself asserted, so a timeout fails the test.
        assertTrue(AppStart.settleUntil(() -> AppStart.pageWithText(mWindow, "E-mail: support@jjang.example") != null));
    }

    /**
     * The genre saved on the profile page shows on it, read again from the cloud; the photo picked in the gallery is
     * saved to the cloud and shows on the page, read again with the genre saved before.
     */
    @Test
    public void theProfilesPhotoPickedInTheGalleryIsSavedAndShowsWithTheSavedGenre() throws Exception {
        AppStart.signIn(mMain);
        assertTrue(tap(mWindow, "Sign in"));
        assertTrue(tap(mWindow, "My profile"));
        // The genre is typed on the profile page, then saved and read back from the cloud before
        // the photo is picked.
        type("genre", "Mystery");
        assertTrue(tap(mWindow, "Save"));
        assertTrue(AppStart.settleUntil(() -> AppStart.pageWithText(mWindow, "Favourite genre: Mystery") != null));
        assertTrue(tap(mWindow, "Choose my photo"));
        // the picker's dialog: the gallery
        AppStart.tap(ShadowAlertDialog.getLatestDialog().findViewById(net.jalsavo.basekit.R.id.lytGalleryPick));
        Intent gallery = shadowOf(mMain).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        android.net.Uri photo = android.net.Uri.parse("content://media/external/images/media/7");
        // The content URI is mapped to a real PNG from the app's assets, read relative to the
        // working directory, so the picked photo has image bytes to load.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(photo,
                new java.io.FileInputStream("src/main/assets/catalogs/MainApp/Images/club_card.png"));
        // Delivers RESULT_OK with the photo's URI as the gallery would, through the activity's
        // result path.
        shadowOf(mMain).receiveResult(gallery, android.app.Activity.RESULT_OK, new Intent().setData(photo));
        // The page's script says so, and the page, read again, shows the photo and the genre the cloud keeps.
        AppStart.settleUntil(() -> "Your photo is chosen.".equals(ShadowToast.getTextOfLatestToast())
                && ((PapyrusImageView) current().getObjectViewForIdentifier("photo")).getImage() != null);
        assertNotNull(AppStart.pageWithText(mWindow, "Favourite genre: Mystery"));
        assertEquals("Your photo is chosen.", ShadowToast.getTextOfLatestToast());
        assertNotNull(((PapyrusImageView) current().getObjectViewForIdentifier("photo")).getImage());
    }

    /** A pick whose source type is the camera starts the camera, with no dialog asking for camera or gallery. */
    @Test
    public void aPickFromTheCameraStartsTheCamera() throws Exception {
        java.util.HashMap<String, Object> pick = new java.util.HashMap<>();
        pick.put("source-type", "camera");
        current().presentImagePickerWithParams(new net.jalsavo.papyrus.PapyrusDataActionParams(pick));
        settle(300);
        ShadowActivity.IntentForResult camera = shadowOf(mMain).getNextStartedActivityForResult();
        // A null camera result is compared as null, so the test fails with both values shown
        // rather than a NullPointerException.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera == null ? null : camera.intent.getAction());
    }

    @Test
    public void theReadingRoomsReminderIsCancelledBeforeItIsDue() throws Exception {
        assertTrue(tap(mWindow, "Reading room"));
        ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        // Counted first, because the app may already have alarms scheduled when the room opens.
        int scheduled = alarms.getScheduledAlarms().size();
        assertTrue(tap(mWindow, "Remind me to come back in a minute"));
        assertEquals(scheduled + 1, alarms.getScheduledAlarms().size());
        assertTrue(tap(mWindow, "Cancel the reminder"));
        assertEquals(scheduled, alarms.getScheduledAlarms().size());
    }

    @Test
    public void theClubSheetTellsAnalyticsOfTheInterest() throws Exception {
        assertTrue(tap(mWindow, "What the Reading Club gives you"));
        assertTrue(tap(current().getTopmostStoreView(), "Tell the store I am interested"));
        // The first log line tagged Analytics names the event, its category and action, and a null
        // last field.
        assertEquals("event club/interested/bottom-sheet null", ShadowLog.getLogsForTag("Analytics").get(0).msg);
    }

    /**
     * Sets the view, put in the genres' catalog view (whose environment has SUBCATALOG=genres), the
     * book's unit as its detail page has it.
     */
    private void setTheBookInTheGenres(StoreBaseView view) throws Exception {
        // Opens the book's detail page only to take its unit and catalog, then goes back and into
        // the genres, whose catalog view receives the view under test.
        StoreViewBaseController store = current();
        assertTrue(tap(mWindow, "The Second Book"));
        settle(2000);
        // The first entry of the navigation view's detail stack is the detail page just opened.
        StoreDetailBaseView detail = store.getTopmostNavigationView().getDetailStack().get(0);
        assertTrue(tap(mWindow, "Back"));
        assertTrue(tap(mWindow, "Browse by genre"));
        view.setDelegate(store);
        store.getTopmostStoreView().addView(view);
        // setDisplayUnit comes last, after the view has its delegate and its place in the genres
        // view, so the environment it loads with is the one the tests assert.
        view.setDisplayUnit(detail.getDisplayUnit(), detail.getCatalog());
    }

    /** An SBML view that keeps the environment it is given to load with. */
    private PapyrusSbmlView loadRecorder(HashMap<String, String> loaded) {
        // The override records the environment and reports success without loading any file, so
        // the view stays empty.
        return new PapyrusSbmlView(mMain) {
            @Override
            public boolean loadContentsOfFileNamed(String name, HashMap<String, String> env, HashMap<String, String> variables) {
                loaded.putAll(env);
                return true;
            }
        };
    }

    /** An SBML scroll view that keeps the environment it is given to load with. */
    private PapyrusSbmlScrollView scrollLoadRecorder(HashMap<String, String> loaded) {
        return new PapyrusSbmlScrollView(mMain) {
            @Override
            public boolean loadContentsOfFileNamed(String name, HashMap<String, String> env, HashMap<String, String> variables) {
                loaded.putAll(env);
                return true;
            }
        };
    }

    @Test
    public void aDetailPageInACatalogViewLoadsWithItsEnvironment() throws Exception {
        HashMap<String, String> loaded = new HashMap<>();
        // Builds the controller's own detail view class, whose SBML view is replaced before it is
        // given a unit.
        StoreDetailBaseView detail = (StoreDetailBaseView) BaseKit.loadFromXmlForClass(current().getClassForDetailView());
        detail.setSbmlView(scrollLoadRecorder(loaded));
        setTheBookInTheGenres(detail);
        assertEquals("genres", loaded.get("SUBCATALOG"));
    }

    @Test
    public void aDetailNavibarInACatalogViewLoadsWithItsEnvironment() throws Exception {
        HashMap<String, String> loaded = new HashMap<>();
        StoreDetailNavibarView navibar = new StoreDetailNavibarView(mMain, new Rect(0, 0, 320, 44));
        // The navibar's SBML view field is set directly, since it is given no setter here.
        navibar.mSbmlView = loadRecorder(loaded);
        setTheBookInTheGenres(navibar);
        assertEquals("genres", loaded.get("SUBCATALOG"));
    }

    @Test
    public void aPageInACatalogViewLoadsWithItsEnvironment() throws Exception {
        HashMap<String, String> loaded = new HashMap<>();
        // Same check as the detail view, with the controller's page view class in its place.
        StorePageBaseView page = (StorePageBaseView) BaseKit.loadFromXmlForClass(current().getClassForPageView());
        page.setSbmlView(scrollLoadRecorder(loaded));
        setTheBookInTheGenres(page);
        assertEquals("genres", loaded.get("SUBCATALOG"));
    }

    @Test
    public void aPageNavibarInACatalogViewLoadsWithItsEnvironment() throws Exception {
        HashMap<String, String> loaded = new HashMap<>();
        // Same check as the detail navibar, with a page navibar at the same 320 by 44 frame.
        StorePageNavibarView navibar = new StorePageNavibarView(mMain, new Rect(0, 0, 320, 44));
        navibar.mSbmlView = loadRecorder(loaded);
        setTheBookInTheGenres(navibar);
        assertEquals("genres", loaded.get("SUBCATALOG"));
    }
}

package net.jalsavo.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static net.jalsavo.baseapp.AppStart.find;
import static net.jalsavo.baseapp.AppStart.tap;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.ads.AdView;

import net.jalsavo.basekit.BKAudioPlayer;
import net.jalsavo.basekit.BKJukebox;
import net.jalsavo.basekit.DispatchOnce;
import net.jalsavo.papyrus.PapyrusAudioView;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import device.ShadowSoundCard;

import stubserver.StubServer;

/**
 * The store page's media, feeds, videos and ad, from its links: a lesson plays on the listening
 * page's player, the feeds the server serves list their items and play their enclosures on the
 * page's player, the videos page lists the channel's playlists and the playlist's
 * videos, and the store page's banner ad takes the catalog's ad.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSoundCard.class)
public class MediaShowcasesTest {
    private MainViewBaseController mMain;
    private View mWindow;

    @Before
    public void setUp() throws Exception {
        // The jukebox is the process's one, made anew in each test's process.
        ReflectionHelpers.setStaticField(BKJukebox.class, "sSharedInstanceOnce", new DispatchOnce());
        mMain = AppStart.startApp().get();
        mWindow = mMain.getWindow().getDecorView();
    }

    @After
    public void tearDown() {
        AppStart.endApp();
        StubServer.stop();
    }

    /** The object of the page shown (the store page, or a page opened over it). */
    private <T> T object(String id, Class<T> type) {
        return type.cast(((StoreViewBaseController) mMain.getCurrentSubViewController()).getObjectViewForIdentifier(id));
    }

    /** The titles of the list's units, in order. */
    private ArrayList<String> titles(String id) {
        ShowcaseObjectView list = object(id, ShowcaseObjectView.class);
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getNumberOfDisplayUnits(); i++) {
            titles.add(String.valueOf(list.getDisplayUnitAtIndex(i).getDataDict().get("title")));
        }
        return titles;
    }

    @Test
    public void aLessonPlaysOnTheListeningPagesPlayer() throws Exception {
        assertTrue(tap(mWindow, "Listen"));
        assertTrue(tap(mWindow, "Lesson 1: Reading aloud"));
        PapyrusAudioView player = object("player", PapyrusAudioView.class);
        assertTrue(player.isPlaying());
        assertTrue(player.getMediaName().endsWith("/Audios/reading-1.wav"));
    }

    /** A pause button of the lessons (the page's Next, made one) is selected while the lesson is paused, not playing. */
    @Test
    public void theLessonsPauseButtonIsSelectedWhilePausedNotWhilePlaying() throws Exception {
        assertTrue(tap(mWindow, "Listen"));
        MediaObjectView lessons = object("lessons", MediaObjectView.class);
        PapyrusButton pause = object("lessons-next", PapyrusButton.class);
        lessons.removeControlsForObjectViews(new ArrayList<>(List.of(pause)));
        pause.getObject().getObjectBox().getProps().put("type", "pause");
        lessons.configureControlsForObjectViews(new ArrayList<>(List.of(pause)));
        assertTrue(tap(mWindow, "Lesson 1: Reading aloud"));
        lessons.updateControls();
        assertFalse(pause.isSelected());
        object("player", PapyrusAudioView.class).pause();
        lessons.updateControls();
        assertTrue(pause.isSelected());
    }

    /** The listening page's "Now" line, text beside its labels, ends above the lessons' heading. */
    @Test
    public void theListeningPagesNowLineEndsAboveTheLessonsHeading() throws Exception {
        assertTrue(tap(mWindow, "Listen"));
        net.jalsavo.papyrus.PapyrusSbmlView page = AppStart.pageWithText(mWindow, "Now");
        net.jalsavo.basekit.graphics.Rect now = AppStart.line(page, "Now");
        assertTrue(now.y + now.height <= AppStart.line(page, "Lessons, played on this page").y);
    }

    @Test
    public void theServedFeedsListTheirItemsAndPlayAnEpisodeOnThePage() throws Exception {
        assertTrue(tap(mWindow, "News and podcasts"));
        // the feeds, as the server answers on another thread
        AppStart.settleUntil(() -> !titles("news").isEmpty() && object("episodes-here", ShowcaseObjectView.class).getNumberOfDisplayUnits() > 1);
        assertEquals("[The Third Book is out, Tales of the Library: all episodes]", titles("news").toString());
        ShowcaseObjectView episodes = object("episodes-here", ShowcaseObjectView.class);
        assertEquals("0:05", episodes.getDisplayUnitAtIndex(1).getDataDict().get("itunes.duration"));
        assertTrue(tap(mWindow, "Episode 2: B. Writer on The Second Book"));
        PapyrusAudioView player = object("player", PapyrusAudioView.class);
        assertTrue(player.isPlaying());
        assertEquals(StubServer.getBaseURL() + "/store/feeds/episode-2.wav", player.getMediaName());
    }


    @Test
    public void theVideosPageListsTheChannelsPlaylistsAndVideos() throws Exception {
        assertTrue(tap(mWindow, "Videos"));
        // the channel, as the server answers on another thread
        AppStart.settleUntil(() -> object("channel-image", YouTubeImageView.class).getImage() != null && !titles("playlists").isEmpty() && !titles("videos").isEmpty());
        assertNotNull(object("channel-image", YouTubeImageView.class).getImage());
        assertEquals("[The First Book read aloud]", titles("playlists").toString());
        assertEquals("[Chapter one, Chapter two]", titles("videos").toString());
    }

    @Test
    public void theNewsReadAloudPlaysFromTheStoreOnThePagesOwnPlayer() throws Exception {
        assertTrue(tap(mWindow, "News and podcasts"));
        assertTrue(tap(mWindow, "Hear the news read aloud"));
        BKAudioPlayer player = ReflectionHelpers.getField(mMain.getCurrentSubViewController(), "mAudioPlayer");
        assertTrue(player.isPlaying());
        assertEquals(StubServer.getBaseURL() + "/store/feeds/bulletin-1.wav", player.getURL().toString());
    }

    @Test
    public void aSearchOnTheVideosPageListsWhatTheChannelHolds() throws Exception {
        assertTrue(tap(mWindow, "Videos"));
        object("keyword", PapyrusTextField.class).setText("Chapter");
        assertTrue(tap(mWindow, "Search the channel"));
        ShowcaseObjectView playlists = object("playlists", ShowcaseObjectView.class);
        AppStart.settleUntil(() -> playlists.getSearchResultAtIndex(1) != null);
        assertEquals("Chapter one", playlists.getSearchResultAtIndex(0).getDataDict().get("title"));
        assertEquals("Chapter two", playlists.getSearchResultAtIndex(1).getDataDict().get("title"));
    }

    @Test
    public void theStoreBannerAdTakesTheCatalogsAd() throws Exception {
        StoreAdView ad = find(mWindow, StoreAdView.class);
        assertEquals("ad-banner", ad.getAd().getIdentifier());
        assertEquals("store-banner", ReflectionHelpers.getField(find(ad, AdView.class), "mAdUnitId"));
    }
}

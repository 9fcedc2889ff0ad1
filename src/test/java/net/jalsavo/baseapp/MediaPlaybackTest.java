package net.jalsavo.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static net.jalsavo.baseapp.AppStart.settle;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashMap;

import kr.co.fennenia.jjang.MediaService;
import net.jalsavo.basekit.BKJukebox;
import net.jalsavo.basekit.DispatchOnce;
import net.jalsavo.papyrus.PapyrusDataActionParams;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import device.ShadowMediaButtons;
import device.ShadowMediaSessions;
import device.ShadowSoundCard;

import stubserver.StubServer;

/**
 * Media playback from a store page: { action: play; url: ... } plays the audio in the store's
 * player, the same action with toggle pauses it, once more resumes it, and the track plays out; the
 * media keys pause the jukebox's track (a reading on the store's Listen page) and skip to the next
 * track, through the main page's control script.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlaybackTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @After
    public void tearDown() {
        AppStart.endApp();
        StubServer.stop();
    }

    /** Half a second of 8 kHz mono 16-bit silence as a WAV file. */
    private File writeWav() throws Exception {
        int dataSize = 8000;
        ByteBuffer wav = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataSize);
        File file = mFolder.newFile("track.wav");
        Files.write(file.toPath(), wav.array());
        return file;
    }

    private static PapyrusDataActionParams play(Uri url, boolean toggle) {
        HashMap<String, Object> values = new HashMap<>();
        values.put("url", url.toString());
        if (toggle) values.put("toggle", "yes");
        return new PapyrusDataActionParams(values);
    }

    @Test
    public void playActionPlaysPausesAndResumes() throws Exception {
        MainViewBaseController main = AppStart.startApp().get();
        StoreViewBaseController store = (StoreViewBaseController) main.getTopmostSubViewController();
        Uri track = Uri.fromFile(writeWav());

        store.didFireAction("play", null, play(track, true));
        assertTrue(store.storeViewIsPlayingURLForMedia(track, "audio"));
        store.didFireAction("play", null, play(track, true));
        assertFalse(store.storeViewIsPlayingURLForMedia(null, "audio"));
        store.didFireAction("play", null, play(track, false));
        assertTrue(store.storeViewIsPlayingURLForMedia(track, "audio"));

        // Only the end of the track stops the player by itself: the file was loaded and played out.
        AppStart.settleUntil(() -> !store.storeViewIsPlayingURLForMedia(track, "audio"));
        assertFalse(store.storeViewIsPlayingURLForMedia(track, "audio"));
    }

    /** A media key, as the app's media button receiver hands it to its media service. */
    private static void mediaKey(ServiceController<MediaService> media, int keyCode) throws InterruptedException {
        media.withIntent(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, keyCode))).startCommand(0, 1);
    }

    @Test
    @Config(shadows = {ShadowMediaSessions.class, ShadowMediaButtons.class, ShadowSoundCard.class})
    public void mediaKeysActOnTheJukeboxsTrack() throws Exception {
        View window = AppStart.startApp().get().getWindow().getDecorView();
        assertTrue(AppStart.tap(window, "Listen"));
        assertTrue(AppStart.tap(window, "The First Book, chapter 1"));
        ServiceController<MediaService> media = Robolectric.buildService(MediaService.class).create();
        MediaControllerCompat controller = ((MediaSessionCompat) ReflectionHelpers.getField(media.get(), "mMediaSession")).getController();
        AppStart.settleUntil(() -> controller.getPlaybackState() != null);
        BKJukebox jukebox = BKJukebox.getSharedInstance();

        // The main page's control script runs on the script queue, the jukebox on the main thread.
        mediaKey(media, KeyEvent.KEYCODE_MEDIA_PAUSE);
        AppStart.settleUntil(() -> jukebox.getStatus() != BKJukebox.BKJukeboxStatus.Playing);
        assertEquals(BKJukebox.BKJukeboxStatus.Paused, jukebox.getStatus());
        mediaKey(media, KeyEvent.KEYCODE_MEDIA_NEXT);
        AppStart.settleUntil(() -> "The First Book, chapter 2".equals(jukebox.getCurrentTrack().getTitle()));
        assertEquals("The First Book, chapter 2", jukebox.getCurrentTrack().getTitle());
        assertEquals(BKJukebox.BKJukeboxStatus.Playing, jukebox.getStatus());
    }

    /** After the list's last reading has played out, a media service started again shows no track. */
    @Test
    @Config(shadows = {ShadowMediaSessions.class, ShadowMediaButtons.class, ShadowSoundCard.class})
    public void aMediaServiceStartedAfterTheListEndedShowsNoTrack() throws Exception {
        // The jukebox is the process's one, made anew in this test's process.
        ReflectionHelpers.setStaticField(BKJukebox.class, "sSharedInstanceOnce", new DispatchOnce());
        View window = AppStart.startApp().get().getWindow().getDecorView();
        assertTrue(AppStart.tap(window, "Listen"));
        assertTrue(AppStart.tap(window, "The First Book, chapter 2"));
        BKJukebox jukebox = BKJukebox.getSharedInstance();
        for (int i = 0; i < 300 && jukebox.getCurrentTrack() != null; i++) {
            settle(100);
        }
        ServiceController<MediaService> media = Robolectric.buildService(MediaService.class).create();
        assertNull(((MediaSessionCompat) ReflectionHelpers.getField(media.get(), "mMediaSession")).getController().getPlaybackState());
    }
}

package net.jalsavo.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.jalsavo.baseapp.AppStart.find;
import static net.jalsavo.baseapp.AppStart.settle;
import static net.jalsavo.baseapp.AppStart.tap;

import android.Manifest;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import net.jalsavo.basekit.BKLabel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import device.DeviceMediaStore;
import stubserver.StubServer;

/**
 * The device's and the layout's objects on the catalog's pages of the running app: My Books'
 * photos from the device's media store, the files page's downloaded files, the Support page's
 * contacts, the Works page's cell for the store page's background work (paused and started again,
 * and its Open showing the store page)
 * and the store page's week-by-week panes, one pane per unit of the served panes list.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAndLayoutTest {
    private MainViewBaseController mMain;

    @Before
    public void setUp() throws Exception {
        mMain = AppStart.startApp().get();
    }

    @After
    public void tearDown() {
        AppStart.endApp();
        StubServer.stop();
    }

    private View screen() {
        return mMain.getWindow().getDecorView();
    }

    @Test
    public void myBooksPhotosListTheDevicesImages() throws Exception {
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        try (FileOutputStream out = new FileOutputStream(new File(DeviceMediaStore.getPictures(), "photo-1.png"))) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        AppStart.perform(mMain, "subview", "subview", "mybooks");
        assertTrue(tap(screen(), "Photos on this device"));
        settle(1000);

        ShowcaseObjectView photos = find(screen(), PhotosObjectView.class);
        // the page's script counts them from its own thread
        AppStart.settleUntil(() -> find(AppStart.pageWithText(screen(), "Photos on this device").getObjectViewForIdentifier("album-info"), BKLabel.class).getText() != null);
        assertEquals("[file://" + new File(DeviceMediaStore.getPictures(), "photo-1.png") + "]", AppStart.cells(photos, "url").toString());
        // The page's script counts them through the media album (controller.module "media-album").
        assertEquals("1 photos, the newest 64 by 48", find(AppStart.pageWithText(screen(), "Photos on this device").getObjectViewForIdentifier("album-info"), BKLabel.class).getText().toString());
    }

    @Test
    public void theFilesPageListsTheDownloadedBookFile() throws Exception {
        AppStart.perform(mMain, "subview", "subview", "mybooks");
        assertTrue(tap(screen(), "Book and app files"));
        assertTrue(tap(screen(), "Import the book file reading-notebook.bxp"));
        settle(3000);
        // imported on a worker thread
        AppStart.settleUntil(() -> mMain.getBookcaseStorage().getDefaultBookcase().getNumberOfItems() > 0);

        // Back on the page again, its list of the data folder shows the file.
        assertTrue(tap(screen(), "Back"));
        assertTrue(tap(screen(), "Book and app files"));
        assertEquals("[reading-notebook.bxp]", AppStart.cells(find(screen(), FolderObjectView.class), "name").toString());
    }

    @Test
    public void theSupportPageListsTheContacts() throws Exception {
        AppStart.perform(mMain, "support");
        assertEquals("[E-mail, Phone]", AppStart.cells(find(screen(), ContactsObjectView.class), "title").toString());
    }

    @Test
    public void theWorksPageCellPausesAndStartsTheStorePagesWork() throws Exception {
        AppStart.perform(mMain, "work-start", "subview", "home");
        AppStart.perform(mMain, "works");
        WorkObjectView cell = find(screen(), WorkObjectView.class);
        assertEquals("yes", cell.getEnvironment().get("IS_VALID"));

        assertTrue(tap(screen(), "Pause the work"));
        assertEquals("yes", cell.getEnvironment().get("PAUSED"));
        assertTrue(tap(screen(), "Start or pause the work"));
        assertFalse(cell.getEnvironment().containsKey("PAUSED"));
    }

    @Test
    public void theWorksPageCellsOpenShowsTheWorksOwnPage() throws Exception {
        AppStart.perform(mMain, "work-start", "subview", "home");
        AppStart.perform(mMain, "works");
        assertTrue(tap(screen(), "Open"));
        // the store page, whose work it is, over the Works page
        assertTrue(AppStart.settleUntil(() -> "home".equals(mMain.getTopmostPopupController().getSubView())));
    }

    @Test
    public void theWeekByWeekPanesShowOnePanePerServedUnit() throws Exception {
        assertTrue(tap(screen(), "The Tales week by week"));
        settle(2000);

        PanesObjectView panes = find(screen(), PanesObjectView.class);
        // the served list, as the server answers on another thread
        AppStart.settleUntil(() -> panes.getNumberOfDisplayUnits() > 0);
        assertEquals(3, panes.getNumberOfDisplayUnits());
    }
}

package net.jalsavo.papyrus;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.jalsavo.basekit.UIView;

/**
 * The contents and marks panels the main screen opens through loadFromXml, with no reader to bind
 * them: they must come detached from their layout and with their parts in place.
 */
@RunWith(RobolectricTestRunner.class)
public class PapyrusPanelsTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void panelsFromLoadFromXmlCanBeThemedAndPresented() {
        // The same steps as MainViewBaseController.presentContentsView / presentMarksView.
        PapyrusBook book = new PapyrusBook(new File(mFolder.getRoot(), "BK_0001").getAbsolutePath(), false);
        UIView rootView = new UIView(RuntimeEnvironment.getApplication());

        PapyrusContentsView contentsView = PapyrusContentsView.loadFromXml();
        contentsView.setBook(book);
        contentsView.setTheme("White");
        rootView.addView(contentsView);
        assertNotNull(contentsView.getContentsTable());

        PapyrusMarksView marksView = PapyrusMarksView.loadFromXml();
        marksView.setBook(book);
        marksView.setTheme("White");
        rootView.addView(marksView);
        assertNotNull(marksView.getMarksTable());

        // What the panels were loaded from configures itself a moment later: nothing in it may be
        // left without the parts its configuration uses.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}

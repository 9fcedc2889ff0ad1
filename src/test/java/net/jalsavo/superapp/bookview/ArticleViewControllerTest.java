package net.jalsavo.superapp.bookview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.papyrus.PapyrusMarksView;

/**
 * The article reader binds its marks panel as the book reader does: the panel leaves the layout
 * with its menus and table wired to it.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleViewControllerTest {

    @Test
    public void marksPanelIsBoundToItsParts() {
        BaseKit.initialize(RuntimeEnvironment.getApplication());
        ArticleViewController controller = Robolectric.buildActivity(ArticleViewController.class).get();
        controller.loadView(null);

        PapyrusMarksView marksView = controller.getMarksView();
        assertNull(marksView.getParent());
        assertNotNull(marksView.getMarksTable());
        assertEquals(4, marksView.getModeMenu().getButtons().size());
        assertEquals(7, marksView.getColorMenu().getButtons().size());
    }
}

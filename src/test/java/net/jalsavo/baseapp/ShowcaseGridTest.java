package net.jalsavo.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;

import stubserver.StubServer;

/**
 * A showcase with display-type "grid" on a store page (the store page's series list): its units
 * become boxes laid out in rows of as many boxes as its columns take, and a tap on a box runs the
 * unit's action (its detail page, as a tile's cell does).
 */
@RunWith(RobolectricTestRunner.class)
public class ShowcaseGridTest {

    @After
    public void tearDown() {
        AppStart.endApp();
        StubServer.stop();
    }

    @Test
    public void gridShowcaseLaysOutItsBoxesAndATapOpensTheDetail() throws Exception {
        MainViewBaseController main = AppStart.startApp().get();
        StoreViewBaseController store = (StoreViewBaseController) main.getCurrentSubViewController();
        ShowcaseObjectView showcase = (ShowcaseObjectView) store.getObjectViewForIdentifier("series-showcase");
        AppStart.scroll(showcase, UIView.getFrame(showcase).y);

        ShowcaseGridView grid = AppStart.find(showcase, ShowcaseGridView.class);
        // The series' three episodes, one 320 x 40 box a row (column-count 1).
        assertEquals(3, grid.getNumberOfCells());
        assertEquals(1, grid.getNumberOfColumns());
        Rect second = UIView.getFrame(grid.getViewForCellAtIndex(1));
        assertEquals(0f, second.x, 0.01f);
        assertEquals(40f, second.y, 0.01f);
        assertEquals(320f, second.width, 0.01f);
        assertEquals(40f, second.height, 0.01f);
        assertSame(grid.getScrollView(), grid.getViewForCellAtIndex(1).getParent());

        AppStart.tap(grid.getViewForCellAtIndex(1));

        // The unit's detail page, with its title.
        StoreDetailBaseView detail = AppStart.find(main.getWindow().getDecorView(), StoreDetailBaseView.class);
        assertNotNull(AppStart.pageWithText(detail, String.valueOf(showcase.getDisplayUnitAtIndex(1).getDataDict().get("title"))));
    }
}

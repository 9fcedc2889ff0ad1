/*
 * Lays out BKPageControl dots and reads the first dot view's frame to see which size the layout
 * used. setUp gives each test a fresh control 100 wide, a 6x6 active dot image and 4 points of
 * spacing between dots. Each test then sets a dot size and lays the dots out, either through
 * setNumberOfPages or by calling layoutPageDotViews.
 */
package net.jalsavo.basekit;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

/**
 * Page dots take the set dot size; an unset (0x0) or null size falls back to the active dot
 * image's size.
 */
@RunWith(RobolectricTestRunner.class)
public class BKPageControlTest {
    private BKPageControl mPageControl;
    private UIImage mActiveDot;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        BaseKit.initialize(RuntimeEnvironment.getApplication());
        // A blank 6x6 bitmap at scale 1.0 serves as the active dot. The fallback test reads its
        // UIImage size back rather than assuming 6.
        mActiveDot = new UIImage(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888)), 1.0f);
        mPageControl = new BKPageControl(context, new Rect(0, 0, 100, 20));
        mPageControl.setActivePageDot(mActiveDot);
        mPageControl.setPageDotSpacing(4);
    }

    /**
     * Relies on the dot views being the control's children, with the first dot at index 0.
     */
    private Rect firstDotFrame() {
        return ((UIImageView) mPageControl.getChildAt(0)).getFrame();
    }

    @Test
    public void setDotSizeIsUsed() {
        mPageControl.setPageDotSize(new Size(10, 10));
        mPageControl.setNumberOfPages(3);

        // 10 * 3 + 4 * 2 = 38 wide, centred in 100
        assertEquals(31f, firstDotFrame().x, 0.001f);
        assertEquals(10f, firstDotFrame().width, 0.001f);
    }

    @Test
    public void unsetOrNullDotSizeFallsBackToActiveDotImage() {
        float activeWidth = mActiveDot.getSize().width;

        mPageControl.setPageDotSize(new Size(0, 0));
        mPageControl.setNumberOfPages(3);
        assertEquals(activeWidth, firstDotFrame().width, 0.001f);

        // The page count is already set, so the layout is run again by hand to check the null size
        // on fresh frames.
        mPageControl.setPageDotSize(null);
        mPageControl.layoutPageDotViews();
        assertEquals(activeWidth, firstDotFrame().width, 0.001f);
    }
}

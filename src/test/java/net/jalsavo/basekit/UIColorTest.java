package net.jalsavo.basekit;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Colour strings of the markup and themes: "#RRGGBB", "#RGB" and "#RRGGBBAA" with the alpha last.
 */
@RunWith(RobolectricTestRunner.class)
public class UIColorTest {

    @Test
    public void parsesTheThreeHexForms() {
        assertEquals(Color.rgb(0x10, 0x10, 0x10), UIColor.getColorFromString("#101010"));
        assertEquals(Color.rgb(0xFF, 0x00, 0xCC), UIColor.getColorFromString("#f0c"));
        // The dim layer of the thumbnails: black at alpha 0x77, not a transparent blue.
        assertEquals(Color.argb(0x77, 0, 0, 0), UIColor.getColorFromString("#00000077"));
    }

    @Test
    public void unreadableStringIsTransparent() {
        assertEquals(Color.TRANSPARENT, UIColor.getColorFromString("#12345"));
        assertEquals(Color.TRANSPARENT, UIColor.getColorFromString("#zzzzzz"));
        assertEquals(Color.TRANSPARENT, UIColor.getColorFromString(null));
    }

    @Test
    public void alphaComponentReplacesTheAlphaOnly() {
        int color = UIColor.getColorWithAlphaComponent(Color.rgb(1, 2, 3), 0x4C);
        assertEquals(Color.argb(0x4C, 1, 2, 3), color);
        assertEquals(Color.argb(50, 1, 2, 3), UIColor.getColorWithAlphaComponent(Color.argb(200, 1, 2, 3), 50));
    }
}

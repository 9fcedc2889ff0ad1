/*
 * Checks, under Robolectric, that a BKButton gives back the title colour set for a state. BaseKit
 * is initialized with the test application before the button is built.
 */
package net.jalsavo.basekit;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.jalsavo.basekit.graphics.Rect;

/**
 * A BKButton answers for its inner button's title and colours per state.
 */
@RunWith(RobolectricTestRunner.class)
public class BKButtonTest {

    @Test
    public void titleColorForStateIsTheColorSetForIt() {
        Context context = RuntimeEnvironment.getApplication();
        BaseKit.initialize(RuntimeEnvironment.getApplication());
        BKButton button = new BKButton(context, new Rect(0, 0, 100, 40));
        button.setTitleForState("Read", 0);
        button.setTitleColorForState(Color.RED, 0);
        // State 0 is used for both the title and its colour, so the getter must return the colour
        // set for that same state.
        assertEquals(Color.RED, button.getTitleColorForState(0));
    }
}

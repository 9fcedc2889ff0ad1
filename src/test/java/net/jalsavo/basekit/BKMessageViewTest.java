/*
 * Builds a BKMessageView in code under Robolectric and checks that, after a message is set, its
 * label is still a child of the view and as wide as the view's frame.
 */
package net.jalsavo.basekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.jalsavo.basekit.graphics.Rect;

/**
 * A message view made in code shows its message in a label of its own size.
 */
@RunWith(RobolectricTestRunner.class)
public class BKMessageViewTest {

    @Test
    public void aMessageViewMadeInCodeShowsItsMessageLabel() {
        Context context = RuntimeEnvironment.getApplication();
        BaseKit.initialize(RuntimeEnvironment.getApplication());
        BKMessageView view = new BKMessageView(context, new Rect(0, 0, 200, 40));
        // The assertions below run after this call, so setting a message must neither detach the
        // label nor resize it.
        view.setMessage("요청 중...");
        assertSame(view, view.getMessageLabel().getParent());
        // 200 is the width of the 200x40 frame given above, compared with a tolerance of 0.001.
        assertEquals(200f, view.getMessageLabel().getFrame().width, 0.001f);
    }
}

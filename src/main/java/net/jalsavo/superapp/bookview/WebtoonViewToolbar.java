/*
 * Lets layouts in this package name the Papyrus webtoon toolbar. Each of its four constructor
 * forms (context alone, with attributes, with a default style, or with a frame) passes straight to
 * the base class.
 */
package net.jalsavo.superapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusWebtoonViewToolbar;

public class WebtoonViewToolbar extends PapyrusWebtoonViewToolbar
{
    public WebtoonViewToolbar(Context context) {
        super(context);
    }

    public WebtoonViewToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebtoonViewToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WebtoonViewToolbar(Context context, Rect frame) {
        super(context, frame);
    }
}

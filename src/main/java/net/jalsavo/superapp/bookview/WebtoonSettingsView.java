package net.jalsavo.superapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusWebtoonSettingsView;

/**
 * Gives layouts a class in this package for the Papyrus webtoon settings view, and binds its
 * tagged subviews as in the book settings view.
 */
public class WebtoonSettingsView extends PapyrusWebtoonSettingsView
{
    public WebtoonSettingsView(Context context) {
        super(context);
    }

    public WebtoonSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebtoonSettingsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WebtoonSettingsView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void onInflateView() {
        super.onInflateView();
        BookSettingsView.bindSubviews(this);
    }
}

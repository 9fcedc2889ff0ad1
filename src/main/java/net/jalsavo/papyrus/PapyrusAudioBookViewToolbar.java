/*
 * Extends the book-view toolbar with a delegate callback for saving a bookmark at a time, and
 * renders the toolbar see-through.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

public class PapyrusAudioBookViewToolbar extends PapyrusBookViewToolbar {

    public interface Delegate extends PapyrusBookViewToolbar.Delegate {
        void audioBookViewToolbarDidRequestToSaveBookmarkAtTime(PapyrusAudioBookViewToolbar toolbar, long time);
    }

    private Delegate mDelegate;

    public PapyrusAudioBookViewToolbar(Context context) {
        super(context);
    }

    public PapyrusAudioBookViewToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusAudioBookViewToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        super.applyTheme(theme, orientation);

        // Runs after the base theme so these transparent colors override it: the background, the
        // page-info background and the title text.
        setBackgroundColor(Color.TRANSPARENT);
        getPageInfoView().setBackgroundColor(Color.TRANSPARENT);
        getTitleLabel().setTextColor(Color.TRANSPARENT);
    }
}

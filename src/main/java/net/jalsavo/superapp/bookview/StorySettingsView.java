package net.jalsavo.superapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusStorySettingsView;

/**
 * Story settings view. All four constructors pass straight through to the base class; the tagged
 * subviews are bound as in the book settings view.
 */
public class StorySettingsView extends PapyrusStorySettingsView {
	
	public StorySettingsView(Context context) {
		super(context);
	}
	
    public StorySettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StorySettingsView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    }

    public StorySettingsView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void onInflateView() {
        super.onInflateView();
        BookSettingsView.bindSubviews(this);
    }
}

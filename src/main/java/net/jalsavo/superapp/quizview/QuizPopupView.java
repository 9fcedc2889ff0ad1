/*
 * Binds a quiz popup's sbml scroll view after inflation. Unlike the other quiz views, it sets no
 * navibar and resizes nothing. The four constructors only forward to the base view.
 */
package net.jalsavo.superapp.quizview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.baseapp.QuizPopupBaseView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.superapp.R;

public class QuizPopupView extends QuizPopupBaseView
{
    public QuizPopupView(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
    }

    public QuizPopupView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public QuizPopupView(Context context) {
        super(context);
    }

    public QuizPopupView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void onInflateView() {
        // Base inflation runs before the lookup.
        super.onInflateView();

        // The cast throws ClassCastException if a different view type sits at that id.
        setSbmlView((PapyrusSbmlScrollView)findViewById(R.id.sbmlView));
    }
}

/*
 * Prepares a quiz detail view once its layout is inflated. It binds the sbml scroll view and the
 * navibar. Then it stretches the navibar's height to cover the status bar plus a 44 dp bar,
 * keeping its position and width. The four constructors only forward to the base view: three use
 * the standard context and attribute forms, and one takes a frame rectangle.
 */
package net.jalsavo.superapp.quizview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.baseapp.QuizDetailBaseView;
import net.jalsavo.baseapp.SubViewNavibarView;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.superapp.R;

public class QuizDetailView extends QuizDetailBaseView
{
    @Override
    public void onInflateView() {
        // Base inflation runs before these lookups.
        super.onInflateView();

        setSbmlView((PapyrusSbmlScrollView)findViewById(R.id.sbmlView));
        // The navibar is stored first because the frame call reads it back. With a status bar of
        // 48 and DP2PX(44) of 88, its height becomes 136.
        setNavibarView((SubViewNavibarView)findViewById(R.id.navibarView));

        // Statusbarの高さ
        float statusbarHeight = BaseKit.getStatusBarHeight();

        // custom navibarの初期化
        UIView.setViewFrame(
                getNavibarView().getFrame().x,
                getNavibarView().getFrame().y,
                getNavibarView().getBounds().width,
                statusbarHeight + DisplayUtils.DP2PX(44.0F),
                getNavibarView());
    }

    public QuizDetailView(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
    }

    public QuizDetailView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public QuizDetailView(Context context) {
        super(context);
    }

    /**
     * Creates the view from a Rect frame instead of layout attributes.
     */
    public QuizDetailView(Context context, Rect frame) {
        super(context, frame);
    }
}

/*
 * Catalog variant for a category screen that reuses all of the catalog view's inflation steps and
 * then resizes the navibar at inflation time. It also inherits the catalog's initSubviews, which
 * resizes the navibar again if one is set.
 */
package net.jalsavo.superapp.storeview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.baseapp.SubViewNavibarView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.superapp.R;

public class StoreCategoryView extends StoreCatalogView {

    public StoreCategoryView(Context context) {
        super(context);
    }

    public StoreCategoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreCategoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public StoreCategoryView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void onInflateView() {
        super.onInflateView();

        // Both lookups repeat what the superclass onInflateView already did, storing the views for
        // the same ids again.
        this.setSbmlView((PapyrusSbmlScrollView)findViewById(R.id.sbmlView));
        this.setNavibarView((SubViewNavibarView)findViewById(R.id.navibarView));

        // Navibar 높이조절
        float statusBarHeight = BaseKit.getStatusBarHeight();
        // x, y and width are kept and only the height changes. For example, a status bar of 24 and
        // a DP2PX result of 132 give 156.
        UIView.setViewFrame(
                getNavibarView().getFrame().x, getNavibarView().getFrame().y,
                getNavibarView().getBounds().width, statusBarHeight + DisplayUtils.DP2PX(44f),
                getNavibarView());
    }
}

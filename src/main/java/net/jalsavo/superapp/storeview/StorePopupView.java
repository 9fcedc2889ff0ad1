/*
 * Store popup view whose four constructors only delegate to the base class. After the base
 * inflation it adds one step: it looks up the view with id sbmlView and stores it as the popup's
 * sbml view.
 */
package net.jalsavo.superapp.storeview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.baseapp.StorePopupBaseView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.superapp.R;

public class StorePopupView extends StorePopupBaseView {

    public StorePopupView(Context context) {
        super(context);
    }

    public StorePopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StorePopupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public StorePopupView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void onInflateView() {
        super.onInflateView();

        this.setSbmlView((PapyrusSbmlScrollView)findViewById(R.id.sbmlView));
    }
}

/*
 * Bottom sheet view for the store. Its four constructors only pass their arguments to the base
 * class, and its inflation hook adds one step: after the base inflation it looks up the view with
 * id sbmlView and stores it as the sheet's sbml view.
 */
package net.jalsavo.superapp.storeview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.baseapp.StoreBottomSheetBaseView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusSbmlScrollView;
import net.jalsavo.superapp.R;

public class StoreBottomSheetView extends StoreBottomSheetBaseView {

    public StoreBottomSheetView(Context context) {
        super(context);
    }

    public StoreBottomSheetView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreBottomSheetView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public StoreBottomSheetView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void onInflateView() {
        super.onInflateView();

        this.setSbmlView((PapyrusSbmlScrollView)findViewById(R.id.sbmlView));
    }
}

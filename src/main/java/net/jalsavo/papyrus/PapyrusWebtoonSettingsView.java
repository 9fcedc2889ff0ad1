/*
 * Positions the webtoon settings panel for an orientation, and does so only on phones; on tablets
 * the override changes nothing. It pins the content view to the bottom of this view (80dp
 * landscape, 100dp portrait) and places the brightness slider near the panel's bottom.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.BKGeometry;
import net.jalsavo.basekit.graphics.Rect;

public class PapyrusWebtoonSettingsView extends PapyrusBookSettingsView {
    public PapyrusWebtoonSettingsView(Context context) {
        super(context);
    }

    public PapyrusWebtoonSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusWebtoonSettingsView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public PapyrusWebtoonSettingsView(Context context, Rect frame)
    {
        super(context, frame);
    }

    @Override
    public void layoutWithOrientation(PapyrusBook.Orientation orientation)
    {
        boolean landscape = (orientation == PapyrusBook.Orientation.LANDSCAPE);
        if (!BaseKit.isTablet()) {
            // The panel keeps its x and width and gets its y as the bounds height minus the panel
            // height; for example, with 800px bounds at one pixel per dp in portrait, y = 800 -
            // 100 = 700.
            UIView.setViewFrame(
                    UIView.getOrigin(getContentView()).x, getBounds().height - (landscape ? DisplayUtils.DP2PX(80.0F) : DisplayUtils.DP2PX(100.0F)),
                    getContentView().getBounds().width, landscape ? DisplayUtils.DP2PX(80.0F) : DisplayUtils.DP2PX(100.0F),
                    getContentView());

            float cx = DisplayUtils.DP2PX(10.0F);
            float cy = DisplayUtils.DP2PX(6.0F);
            float w1 = getContentView().getBounds().width - cx;
            float w2 = landscape ? DisplayUtils.DP2PX(320.0F) : DisplayUtils.DP2PX(300.0F);
            float h2 = landscape ? DisplayUtils.DP2PX(68.0F) : DisplayUtils.DP2PX(88.0F);
            // The slider's x comes from BKGeometry.centeredOffset over the panel width less a 10dp
            // inset.
            float gx = BKGeometry.centeredOffset(w1, w2, 2.0F, cx);
            float gy = landscape ? DisplayUtils.DP2PX(68.0F) : DisplayUtils.DP2PX(88.0F);
            // The slider's top is the panel height minus (gy + 6dp): in portrait 100 - 94 = 6dp
            // with an 88dp height, and in landscape 80 - 74 = 6dp with a 68dp height, so its
            // bottom always sits 6dp above the panel's bottom.
            getBrightnessSlider().setFrame(new Rect(gx, getContentView().getBounds().height - (gy + cy), w2, h2));
        }
    }
}

/*
 * Story-mode settings panel that sizes itself as a top bar plus two stacked buttons. It places the
 * auto page-turn button within the bar and the sync-off and sync-on buttons one under the other
 * below it. The bar height uses the same formula as PapyrusStoryViewTitleBar.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.BKGeometry;
import net.jalsavo.basekit.graphics.Rect;

public class PapyrusStorySettingsView extends PapyrusBookSettingsView {
    public PapyrusStorySettingsView(Context context) {
        super(context);
    }

    public PapyrusStorySettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusStorySettingsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PapyrusStorySettingsView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void layoutWithOrientation(PapyrusBook.Orientation orientation) {
        // The status bar share is capped at 36 dp; for example, a 48 dp status bar counts as 36
        // dp.
        float statusBarHeight = Math.min(BaseKit.getStatusBarHeight(), DisplayUtils.DP2PX(36.0f));
        // A phone with a 24 dp status bar gives 56 + 24 = 80 dp.
        float barHeight = DisplayUtils.DP2PX(BaseKit.isPhone() ? 56.0f : 88.0f) + statusBarHeight;

        // Keeps origin and width; the height fits the bar plus both sync buttons.
        setFrame(new Rect(getOrigin().x, getOrigin().y, getFrame().width,
                getAutoSyncOffButton().getFrame().height + barHeight + getAutoSyncOnButton().getFrame().height));

        // the page turn button is centered vertically in the bar below the status bar
        float pageTurnY = BKGeometry.centeredOffset(barHeight, statusBarHeight, 2.0f, statusBarHeight)
                - getAutoPageTurnButton().getFrame().height / 2.0f;
        getAutoPageTurnButton().setFrame(new Rect(getAutoPageTurnButton().getOrigin().x, pageTurnY, getAutoPageTurnButton().getFrame().width, getAutoPageTurnButton().getFrame().height));

        // The sync-off button starts right at the bottom of the bar.
        getAutoSyncOffButton().setFrame(new Rect(getAutoSyncOffButton().getOrigin().x, barHeight, getAutoSyncOffButton().getFrame().width, getAutoSyncOffButton().getFrame().height));

        // Reads the origin just set on the sync-off button, so that button must be framed first.
        float buttonOrigin = getAutoSyncOffButton().getOrigin().y + getAutoSyncOffButton().getFrame().height;
        getAutoSyncOnButton().setFrame(new Rect(getAutoSyncOnButton().getOrigin().x, buttonOrigin, getAutoSyncOnButton().getFrame().width, getAutoSyncOnButton().getFrame().height));
    }
}

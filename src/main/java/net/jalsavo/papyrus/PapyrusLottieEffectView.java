/*
 * Adapts BKLottieView for use as a Papyrus effect view implementation, adding nothing beyond
 * construction.
 */
package net.jalsavo.papyrus;

import android.content.Context;

import net.jalsavo.basekit.BKLottieView;
import net.jalsavo.basekit.graphics.Rect;

public class PapyrusLottieEffectView extends BKLottieView implements PapyrusEffectView.PapyrusEffectViewImpl {
    public PapyrusLottieEffectView(Context context, Rect bounds) {
        super(context, bounds);
    }
}

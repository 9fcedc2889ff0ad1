package net.jalsavo.baseapp;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.store.StorePoints;

class StoreBaseView$74 implements RunBlock {
    final StoreBaseView this$0;
    final boolean val$ignoresCache;
    final PapyrusLabel val$label;
    final String val$pointsIdentifier;
    
    public StoreBaseView$74(StoreBaseView this$0, boolean val$ignoresCache, PapyrusLabel val$label, String val$pointsIdentifier) {
        this.this$0 = this$0;
        this.val$ignoresCache = val$ignoresCache;
        this.val$label = val$label;
        this.val$pointsIdentifier = val$pointsIdentifier;
    }
    
    @Override
    public void run(final Object o) {
        // The callback value must be a StorePoints, or this cast throws ClassCastException.
        final StorePoints storePoints = (StorePoints)o;
        // Cached points info is used only when it exists and the cache is not being ignored.
        // Otherwise the store inquires again before updating the refill label.
        if (this.this$0.getMainStore().getPointsInfoForPoints(storePoints) != null && !this.val$ignoresCache) {
            BaseKit.performBlockOnMainThread(new StoreBaseView$74$1(this, storePoints));
        }
        else {
            this.this$0.getMainStore().inquirePointsForIdentifier(this.val$pointsIdentifier, new StoreBaseView$74$2(this, storePoints));
        }
    }
}

package net.jalsavo.baseapp;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.store.StorePoints;

class StoreBaseView$58 implements RunBlock {
    final StoreBaseView this$0;
    final boolean val$ignoringCache;
    final PapyrusButton val$button;
    final String val$pointsIdentifier;
    
    public StoreBaseView$58(StoreBaseView this$0, boolean val$ignoringCache, PapyrusButton val$button, String val$pointsIdentifier) {
        this.this$0 = this$0;
        this.val$ignoringCache = val$ignoringCache;
        this.val$button = val$button;
        this.val$pointsIdentifier = val$pointsIdentifier;
    }
    
    @Override
    public void run(final Object o) {
        // The callback value must be a StorePoints, or this cast throws ClassCastException.
        final StorePoints storePoints = (StorePoints)o;
        // Cached points info is used only when it exists and the cache is not being ignored.
        // Otherwise the store inquires again before updating the button.
        if (this.this$0.getMainStore().getPointsInfoForPoints(storePoints) != null && !this.val$ignoringCache) {
            BaseKit.performBlockOnMainThread(new StoreBaseView$58$1(this, storePoints));
        }
        else {
            this.this$0.getMainStore().inquirePointsForIdentifier(this.val$pointsIdentifier, new StoreBaseView$58$2(this, storePoints));
        }
    }
}

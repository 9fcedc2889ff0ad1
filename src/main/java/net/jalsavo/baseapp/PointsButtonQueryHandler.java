/*
 * First callback in the points button chain. It receives the button's points and then takes one of
 * two paths: it schedules a main-thread update at once, or it first asks the store to inquire
 * about the identifier and updates through PointsButtonInquiryHandler.
 */
package net.jalsavo.baseapp;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.store.StorePoints;

class PointsButtonQueryHandler implements RunBlock {
    final StoreBaseView owner;
    /**
     * When true, known points info is not trusted, and an inquiry is always made.
     */
    final boolean ignoringCache;
    final PapyrusButton button;
    final String pointsIdentifier;
    
    public PointsButtonQueryHandler(StoreBaseView owner, boolean ignoringCache, PapyrusButton button, String pointsIdentifier) {
        this.owner = owner;
        this.ignoringCache = ignoringCache;
        this.button = button;
        this.pointsIdentifier = pointsIdentifier;
    }
    
    @Override
    public void run(final Object result) {
        // The result must be a StorePoints or null; any other type throws ClassCastException here.
        final StorePoints storePoints = (StorePoints)result;
        // The fast path needs both known info for these points and a caller that allows the cache.
        // For example, info present with ignoringCache true still inquires.
        if (this.owner.getMainStore().getPointsInfoForPoints(storePoints) != null && !this.ignoringCache) {
            BaseKit.performBlockOnMainThread(new PointsButtonUpdateRunnable(this, storePoints));
        }
        else {
            this.owner.getMainStore().inquirePointsForIdentifier(this.pointsIdentifier, new PointsButtonInquiryHandler(this, storePoints));
        }
    }
}

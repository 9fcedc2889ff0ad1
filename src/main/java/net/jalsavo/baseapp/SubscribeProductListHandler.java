/*
 * Callback for the product list query. It does not read the product list result and posts the
 * subscribe button update to the main thread, using the membership it was given.
 */
package net.jalsavo.baseapp;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.store.StoreMembership;

class SubscribeProductListHandler implements RunBlock {
    final SubscribeButtonQueryHandler parent;
    final StoreMembership membership;
    
    public SubscribeProductListHandler(SubscribeButtonQueryHandler parent, StoreMembership membership) {
        this.parent = parent;
        this.membership = membership;
    }
    
    @Override
    public void run(final Object result) {
        BaseKit.performBlockOnMainThread(new SubscribeButtonUpdateRunnable(this));
    }
}

/*
 * Main-thread step that binds a subscribe button to its membership identifier and shows the
 * membership received before the product list query.
 */
package net.jalsavo.baseapp;

class SubscribeButtonUpdateRunnable implements Runnable {
    final SubscribeProductListHandler parent;
    
    public SubscribeButtonUpdateRunnable(SubscribeProductListHandler parent) {
        this.parent = parent;
    }
    
    @Override
    public void run() {
        if (!this.parent.parent.button.isDestroyed()) {
            this.parent.parent.owner.setSubscribeButtonForMembershipIdentifier(this.parent.parent.button, this.parent.parent.membershipIdentifier);
            // While the store is still inquiring memberships, only the identifier is bound and the
            // membership display is left unchanged.
            if (!this.parent.parent.owner.getMainStore().isInquiringMemberships()) {
                this.parent.parent.owner.updateSubscribeButtonForMembership(this.parent.parent.button, this.parent.membership);
            }
        }
    }
}

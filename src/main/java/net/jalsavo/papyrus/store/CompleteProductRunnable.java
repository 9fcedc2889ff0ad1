/*
 * Main-thread task that has the store agent complete the owner's product purchase, using the
 * invoice held by the owner's parent.
 */
package net.jalsavo.papyrus.store;

class CompleteProductRunnable implements Runnable
{
	final ProcessPurchaseResultBlock owner;
	
	public CompleteProductRunnable(ProcessPurchaseResultBlock owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.parent.mainStore.mAgent.completePurchaseForProduct(owner.product, owner.parent.productInvoice);
	}

}

/*
 * Main-thread task that has the store agent complete the purchase for its owner's product and
 * invoice.
 */
package net.jalsavo.papyrus.store;

class CompleteInvoiceRunnable implements Runnable
{
	final ProcessInvoiceBlock owner;
	
	public CompleteInvoiceRunnable(ProcessInvoiceBlock owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		owner.parent.mainStore.mAgent.completePurchaseForProduct(owner.product, owner.productInvoice);
	}

}

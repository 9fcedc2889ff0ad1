/*
 * Handles the agent's result for the invoice of a ProcessProductInvoiceBlock. It schedules
 * completion on the main thread and removes the invoice from the saved processing purchases when
 * the store cannot be queried. It then forwards any follow-up invoices or marks the invoice valid,
 * running the batch handler once nothing is waiting.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.RunBlock;

class ProcessPurchaseResultBlock implements RunBlock
{
	final ProcessProductInvoiceBlock parent;
	final StoreProduct product;
	final String store;
	
	public ProcessPurchaseResultBlock(ProcessProductInvoiceBlock parent, StoreProduct product, String store) {
		this.parent = parent;
		this.product = product;
		this.store = store;
	}
	
	@Override
	public void run(Object receiverData) {
		ArrayList invoices = (ArrayList)receiverData;
		
		BaseKit.performBlockOnMainThread(new CompleteProductRunnable(this));
		
		if (!parent.mainStore.mAgent.canQueryProcessingPurchasesForStore(store)) {
			synchronized (parent.mainStore.mProcessingPurchases) {
				parent.mainStore.mProcessingPurchases.remove(parent.productInvoice);
				parent.mainStore.saveProcessingPurchases();
			}
		}
		
		// An empty result counts the original invoice itself as valid.
		if (invoices.size() > 0) {
			parent.mainStore.didReceiveInvoices(invoices, new ReceivedProductInvoicesBlock(this));
		} else {
			parent.validInvoices.add(parent.productInvoice);
			parent.waitingInvoices.remove(parent.productInvoice);
			
			if (parent.waitingInvoices.size() == 0) {
				parent.handler.run(parent.validInvoices);
			}
		}
	}

}

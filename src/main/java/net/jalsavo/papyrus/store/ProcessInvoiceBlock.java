/*
 * Handles the agent's answer for one invoice in a batch. It schedules completion on the main
 * thread and drops the invoice from the persisted processing list when the store cannot be queried
 * for it. It then either forwards follow-up invoices to the store or marks this invoice valid.
 * Whichever invoice empties the shared waiting list triggers the batch handler.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.payment.ProductInvoice;

class ProcessInvoiceBlock implements RunBlock
{
	final ProcessInvoicesBlock parent;
	final StoreProduct product;
	final ProductInvoice productInvoice;
	final String store;
	
	public ProcessInvoiceBlock(ProcessInvoicesBlock parent, StoreProduct product, ProductInvoice productInvoice, String store) {
		this.parent = parent;
		this.product = product;
		this.productInvoice = productInvoice;
		this.store = store;
	}
	
	@Override
	public void run(Object receiverData) {
		ArrayList invoices = (ArrayList)receiverData;
		BaseKit.performBlockOnMainThread(new CompleteInvoiceRunnable(this));
		if (!parent.mainStore.mAgent.canQueryProcessingPurchasesForStore(store)) {
			synchronized (parent.mainStore.mProcessingPurchases) {
				parent.mainStore.mProcessingPurchases.remove(productInvoice);
				parent.mainStore.saveProcessingPurchases();
			}
		}
		
		// Follow-up invoices go through didReceiveInvoices, and ReceivedInvoicesBlock finishes the
		// bookkeeping for this invoice.
		if (invoices.size() > 0) {
			parent.mainStore.didReceiveInvoices(invoices, new ReceivedInvoicesBlock(this));
		} else {
			parent.validInvoices.add(productInvoice);
			parent.waitingInvoices.remove(productInvoice);
			
			if (parent.waitingInvoices.size() == 0) {
				parent.handler.run(parent.validInvoices);
			}
		}
	}

}

/*
 * Counterpart for the single-product path: adds the store's returned invoices, not the original,
 * to the shared valid list, stops waiting on the parent's invoice, and runs the handler once
 * nothing is waiting.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;

import net.jalsavo.basekit.RunBlock;

class ReceivedProductInvoicesBlock implements RunBlock
{
	final ProcessPurchaseResultBlock owner;
	
	public ReceivedProductInvoicesBlock(ProcessPurchaseResultBlock owner) {
		this.owner = owner;
	}
	
	@Override
	public void run(Object receiverData) {
		ArrayList newInvoices = (ArrayList)receiverData;
		owner.parent.validInvoices.addAll(newInvoices);
		owner.parent.waitingInvoices.remove(owner.parent.productInvoice);
		
		if (owner.parent.waitingInvoices.size() == 0) {
			owner.parent.handler.run(owner.parent.validInvoices);
		}
	}

}

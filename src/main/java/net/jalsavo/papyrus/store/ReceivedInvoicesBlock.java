/*
 * Adds the store's returned invoices, not the original, to the batch's valid list, stops waiting
 * on the original, and runs the handler once nothing is waiting.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;

import net.jalsavo.basekit.RunBlock;

class ReceivedInvoicesBlock implements RunBlock
{
	final ProcessInvoiceBlock owner;
	
	public ReceivedInvoicesBlock(ProcessInvoiceBlock owner) {
		this.owner = owner;
	}
	
	@Override
	public void run(Object receiverData) {
		ArrayList newInvoices = (ArrayList)receiverData;
		owner.parent.validInvoices.addAll(newInvoices);
		owner.parent.waitingInvoices.remove(owner.productInvoice);
		
		if (owner.parent.waitingInvoices.size() == 0) {
			owner.parent.handler.run(owner.parent.validInvoices);
		}
	}

}

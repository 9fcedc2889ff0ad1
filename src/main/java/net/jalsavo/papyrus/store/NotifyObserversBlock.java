/*
 * Receives the invoices produced for a token and moves to the main thread, where
 * NotifyObserversRunnable reports them to every registered store observer.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.RunBlock;

class NotifyObserversBlock implements RunBlock
{
	final TokenInvoicesBlock parent;
	
	public NotifyObserversBlock(TokenInvoicesBlock parent) {
		this.parent = parent;
	}
	
	@Override
	public void run(Object receiverData) {
		ArrayList newInvoices = (ArrayList)receiverData;
		BaseKit.performBlockOnMainThread(new NotifyObserversRunnable(this, newInvoices));
	}

}

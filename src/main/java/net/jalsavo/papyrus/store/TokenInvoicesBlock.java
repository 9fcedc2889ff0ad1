/*
 * Receives the invoices obtained for a store token, passes them to the store's didReceiveInvoices,
 * and has NotifyObserversBlock report the resulting invoices to observers.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;

import net.jalsavo.basekit.RunBlock;

class TokenInvoicesBlock implements RunBlock
{
	final MainStore mainStore;
	final StoreToken token;
	
	public TokenInvoicesBlock(MainStore mainStore, StoreToken token) {
		this.mainStore = mainStore;
		this.token = token;
	}
	
	@Override
	public void run(Object receiverData) {
		ArrayList invoices = (ArrayList)receiverData;
		mainStore.didReceiveInvoices(invoices, new NotifyObserversBlock(this));
	}

}

/*
 * On the main thread, tells each registered store observer that the store processed the parent's
 * token, passing along the new invoices.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;

class NotifyObserversRunnable implements Runnable
{
	final NotifyObserversBlock owner;
	final ArrayList newInvoices;
	
	public NotifyObserversRunnable(NotifyObserversBlock owner, ArrayList newInvoices) {
		this.owner = owner;
		this.newInvoices = newInvoices;
	}
	
	@Override
	public void run() {
		synchronized (owner.parent.mainStore.mObservers) {
			// Iterating a copy lets an observer add or remove observers during its callback
			// without breaking the loop.
			ArrayList<MainStore.StoreObserver> observersCopy = new ArrayList<MainStore.StoreObserver>(owner.parent.mainStore.mObservers);
			for (MainStore.StoreObserver observer: observersCopy) {
				observer.storeDidProcessTokenWithInvoices(owner.parent.mainStore, owner.parent.token, newInvoices);
			}
		}
	}
	
}

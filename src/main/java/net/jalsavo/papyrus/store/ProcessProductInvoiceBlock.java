/*
 * Processes a single invoice once its StoreProduct is known, as part of a batch whose valid list,
 * waiting list and handler it shares. It may record the purchase. It then completes a "jalsavo"
 * invoice directly or sends the invoice to the agent, whose result comes back through
 * ProcessPurchaseResultBlock.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;

import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.payment.ProductInvoice;

class ProcessProductInvoiceBlock implements RunBlock
{
	final MainStore mainStore;
	final ProductInvoice productInvoice;
	final ArrayList validInvoices;
	final ArrayList waitingInvoices;
	final RunBlock handler;
	
	public ProcessProductInvoiceBlock(MainStore mainStore, ProductInvoice productInvoice, ArrayList validInvoices, ArrayList waitingInvoices, RunBlock handler) {
		this.mainStore = mainStore;
		this.productInvoice = productInvoice;
		this.validInvoices = validInvoices;
		this.waitingInvoices = waitingInvoices;
		this.handler = handler;
	}
	
	@Override
	public void run(Object receiverData) {
		StoreProduct product = (StoreProduct)receiverData;
		// Read as (not consumable and not expired) or subscription: a subscription is always
		// recorded, an expired non-consumable one is not, and a consumable non-subscription never
		// is.
		if (!product.isConsumable() && !productInvoice.getPurchaseInfo().isExpired() || product.isSubscription()) {
			if (product.usesPoints()) {
				productInvoice.getPurchaseInfo().setUsesPoints(true);
			}
			synchronized (mainStore.mPurchaseList) {
				mainStore.mPurchaseList.put(productInvoice.getIdentifier(), productInvoice.getPurchaseInfo());
				mainStore.savePurchaseList();
			}
		}
		
		String store = productInvoice.getPurchaseInfo().getStore();
		// "jalsavo" invoices complete right away; the batch handler runs once waitingInvoices is
		// empty.
		if (store.equals("jalsavo")) {
			mainStore.mAgent.completePurchaseForProduct(product, productInvoice);
			validInvoices.add(productInvoice);
			waitingInvoices.remove(productInvoice);
			
			if (waitingInvoices.size() == 0) {
				handler.run(validInvoices);
			}
		} else {
			// Invoices the store cannot be queried for are saved as processing until the result
			// block removes them.
			if (!mainStore.mAgent.canQueryProcessingPurchasesForStore(store)) {
				synchronized (mainStore.mProcessingPurchases) {
					mainStore.mProcessingPurchases.add(productInvoice);
					mainStore.saveProcessingPurchases();
				}
			}
			
			RunBlock processPurchaseBlock = new ProcessPurchaseResultBlock(this, product, store);
			mainStore.mAgent.processPurchase(productInvoice, processPurchaseBlock);
		}
	}

}

/*
 * Starts processing a batch of invoices, sharing the valid and waiting lists and the final handler
 * with every per-invoice callback it creates. For each invoice it may record the purchase, then
 * either completes it at once or hands it to the agent, whose result arrives in
 * ProcessInvoiceBlock.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;

import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.payment.ProductInvoice;

class ProcessInvoicesBlock implements RunBlock
{
	final MainStore mainStore;
	final ArrayList invoices;
	final ArrayList validInvoices;
	final ArrayList waitingInvoices;
	final RunBlock handler;
	
	public ProcessInvoicesBlock(MainStore mainStore, ArrayList invoices, ArrayList validInvoices, ArrayList waitingInvoices, RunBlock handler) {
		this.mainStore = mainStore;
		this.invoices = invoices;
		this.validInvoices = validInvoices;
		this.waitingInvoices = waitingInvoices;
		this.handler = handler;
	}
	
	@Override
	public void run(Object receiverData) {
		for (ProductInvoice productInvoice: (ArrayList<ProductInvoice>)invoices) {
			StoreProduct product = mainStore.getProductForIdentifier(productInvoice.getIdentifier());
			String store = productInvoice.getPurchaseInfo().getStore();
			// Only non-renewable purchases are stored in the purchase list, flagged when the
			// product uses points; saving happens inside the lock so the file matches the map.
			if (!product.isRenewableForStore(store)) {
				if (product.usesPoints()) {
					productInvoice.getPurchaseInfo().setUsesPoints(true);
				}
				synchronized (mainStore.mPurchaseList) {
					mainStore.mPurchaseList.put(productInvoice.getIdentifier(), productInvoice.getPurchaseInfo());
					mainStore.savePurchaseList();
				}
			}
			
			// "jalsavo" invoices complete right away, with no agent round trip.
			if (store.equals("jalsavo")) {
				mainStore.mAgent.completePurchaseForProduct(product, productInvoice);
				validInvoices.add(productInvoice);
				waitingInvoices.remove(productInvoice);
				
				if (waitingInvoices.size() == 0) {
					handler.run(validInvoices);
				}
			} else {
				// When the agent cannot query pending purchases for this store, the invoice is
				// saved locally as processing until ProcessInvoiceBlock removes it.
				if (!mainStore.mAgent.canQueryProcessingPurchasesForStore(store)) {
					synchronized (mainStore.mProcessingPurchases) {
						mainStore.mProcessingPurchases.add(productInvoice);
						mainStore.saveProcessingPurchases();
					}
				}
				
				RunBlock processInvoiceBlock = new ProcessInvoiceBlock(this, product, productInvoice, store);
				mainStore.mAgent.processPurchase(productInvoice, processInvoiceBlock);
			}
		}
	}

}

package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;
import net.jalsavo.basekit.BKSingleInstance;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;

// StoreAgent delegate callbacks, which forward consumption, download, exchange, purchase and
// inquiry results to the registered observers.
public class MainStore extends BKSingleInstance implements StoreAgent.Delegate {
	/**
	 * This list is also the monitor for every observer notification.
	 */
	ArrayList<StoreObserver> mObservers;
	private StoreDataHandler mDataHandlers;
	/**
	 * Consumptions that failed, kept with their amounts.
	 */
	private ArrayList<PointsUsage> mDeferredPoints;
	/**
	 * Keyed by points identifier. Its monitor also guards mInquiringPoints.
	 */
	private HashMap<String, PointsInfo> mPointsList;
	/**
	 * Its monitor also guards mInquiringMemberships.
	 */
	private HashMap<String, SubscriptionInfo> mSubscriptionList;
	/**
	 * Keyed by event identifier and saved after each change.
	 */
	private HashMap<String, StoreEvent> mEventRecords;
	private boolean mInquiringPoints;
	private boolean mInquiringMemberships;
	private boolean mPurchasingProduct;
	/**
	 * Holds the product and its remaining points options for the 493 retry.
	 */
	private PricingProduct mPricingProduct;
	StoreAgent mAgent;

	/**
	 * App icon downloads produce no observer notification.
	 */
	@Override
	public void storeAgentDidDownloadAppIconForIdentifier(StoreAgent agent, final String identifier) {
	}

	@Override
	public void storeAgentDidFailToDownloadAppIconForIdentifierWithError(StoreAgent agent, final String identifier, final int errorCode) {
	}

	@Override
	public void storeAgentDidDownloadImageForName(StoreAgent agent, final StoreCatalog catalog, final String name) {
		// Every observer notification is posted to the main thread, whatever thread the agent
		// calls back on.
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					// Observers are walked over a copy, so one that adds or removes observers from
					// inside its callback does not disturb the loop. mObservers is also the lock
					// every notification takes.
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidDownloadImageForName(MainStore.this, catalog, name);
					}
				}
			}
		});
	}

	@Override
	public void storeAgentDidFailToDownloadImageForNameWithError(StoreAgent agent, final StoreCatalog catalog, final String name, final int errorCode) {
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidFailToDownloadImageForNameWithError(MainStore.this, catalog, name, errorCode);
					}
				}
			}
		});
	}

	@Override
	public void storeAgentDidDownloadCoverImageForIdentifier(StoreAgent agent, final String identifier) {
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidDownloadCoverImageForIdentifier(MainStore.this, identifier);
					}
				}
			}
		});
	}

	@Override
	public void storeAgentDidFailToDownloadCoverImageForIdentifierWithError(StoreAgent agent, final String identifier, final int errorCode) {
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidFailToDownloadCoverImageForIdentifierWithError(MainStore.this, identifier, errorCode);
					}
				}
			}
		});
	}

	@Override
	public void storeAgentDidFailToDownloadCatalogWithError(StoreAgent agent, final StoreCatalog catalog, final int errorCode) {
		// needsToUpdate must be read before it is cleared. Otherwise the retry below would never
		// run.
		boolean needsToUpdate = catalog.needsToUpdate();
		catalog.setNeedsToUpdate(false);
		// The catalog is unlocked before the retry is scheduled so that updateCatalog can lock it
		// again.
		catalog.unlock();

		// Notify observers
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidFailToUpdateCatalogWithError(MainStore.this, catalog, errorCode);
					}
				}
			}
		});

		// Run the pending catalog update again
		if (needsToUpdate) {
			// A pending update runs once more after a delay of 100. Because the flag was cleared
			// above, a repeated failure retries only if something sets it again.
			BaseKit.performBlockAfterDelay(100L, new Runnable() {
				@Override
				public void run() {
					MainStore.this.updateCatalog(catalog);
				}
			});

		}
	}

	@Override
	public void storeAgentDidFailToDownloadFileWithError(StoreAgent agent, final StoreFile file, final int errorCode) {
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidFailToDownloadFileWithError(MainStore.this, file, errorCode);
					}
				}
			}
		});
	}

	@Override
	public void storeAgentDidFailToDownloadItemWithError(StoreAgent agent, final StoreItem item, final int errorCode) {
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidFailToDownloadItemWithError(MainStore.this, item, errorCode);
					}
				}
			}
		});
	}

	@Override
	public void storeAgentDidExchangeCoupon(StoreAgent agent, final StoreCoupon coupon, final ArrayList<PaymentInvoice> invoices) {
		// Observers are told only after didReceiveInvoices hands back the processed invoice list,
		// which is what they receive.
		didReceiveInvoices(invoices, new RunBlock() {
			@Override
			public void run(Object parameter) {
				final ArrayList<PaymentInvoice> newInvoices = (ArrayList<PaymentInvoice>) parameter;

				// Notify observers
				BaseKit.performBlockOnMainThread(new Runnable() {
					@Override
					public void run() {
						synchronized (mObservers) {
							for(StoreObserver observer : new ArrayList<>(mObservers)) {
								observer.storeDidExchangeCoupon(MainStore.this, coupon, newInvoices);
							}
						}
					}
				});
			}
		});
	}

	@Override
	public void storeAgentDidFailToExchangeCouponWithError(StoreAgent agent, final StoreCoupon coupon, final int errorCode) {
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidFailToExchangeCouponWithError(MainStore.this, coupon, errorCode);
					}
				}
			}
		});
	}

	@Override
	public void storeAgentDidExchangeToken(StoreAgent agent, final StoreToken token, final ArrayList<PaymentInvoice> invoices) {
		didReceiveInvoices(invoices, new RunBlock() {
			@Override
			public void run(Object parameter) {
				final ArrayList<PaymentInvoice> newInvoices = (ArrayList<PaymentInvoice>) parameter;

				// Only tokens of type "event" are handled. Any other type is exchanged without a
				// notification. getType() must not return null.
				if (token.getType().equals("event")) {
					final StoreEvent event = (StoreEvent) token.getOwner();

					// Record the event under its identifier
					synchronized (mEventRecords) {
						// An event submitted again replaces the earlier record with the same
						// identifier. It is saved while still holding the lock.
						mEventRecords.put(event.getIdentifier(), event);
						saveEventRecords();
					}

					// Notify observers
					BaseKit.performBlockOnMainThread(new Runnable() {
						@Override
						public void run() {
							synchronized (mObservers) {
								for(StoreObserver observer : new ArrayList<>(mObservers)) {
									observer.storeDidSubmitEvent(MainStore.this, event, newInvoices);
								}
							}
						}
					});
				}
			}
		});
	}

	@Override
	public void storeAgentDidFailToExchangeTokenWithError(StoreAgent agent, StoreToken token, final int errorCode) {
		// Failures for tokens that are not of type "event" are dropped without notifying anyone.
		if (token.getType().equals("event")) {
			final StoreEvent event = (StoreEvent) token.getOwner();

			BaseKit.performBlockOnMainThread(new Runnable() {
				@Override
				public void run() {
					synchronized (mObservers) {
						for(StoreObserver observer : new ArrayList<>(mObservers)) {
							observer.storeDidFailToSubmitEvent(MainStore.this, event, errorCode);
						}
					}
				}
			});
		}
	}

	@Override
	public void storeAgentDidConsumePoints(StoreAgent agent, final StorePoints points, final PointsInvoice invoice) {
		synchronized (mPointsList) {
			// The points identifier must already be in mPointsList. A missing entry leaves info
			// null and the update below throws.
			PointsInfo info = mPointsList.get(points.getIdentifier());
			// The total is replaced by the figure carried in the invoice rather than computed
			// locally.
			info.setTotalAmount(invoice.getPointsInfo().getTotalAmount());
			info.setAmountUsed(info.getAmountUsed() - invoice.getAmount());

			// Save the points list
			savePointsList();
		}

		// Notify observers
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidConsumePoints(MainStore.this, points, invoice);
					}
				}
			}
		});
	}

	@Override
	public void storeAgentDidFailToConsumePointsForAmountWithError(StoreAgent agent, final StorePoints points, long numberOfPoints, final int errorCode) {
		synchronized (mDeferredPoints) {
			// A failed consumption is kept in mDeferredPoints with its amount, so the points are
			// not lost. Repeated failures add separate records.
			PointsUsage record = new PointsUsage(points.getIdentifier());
			record.setAmount(numberOfPoints);
			mDeferredPoints.add(record);
		}

		// Notify observers
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidFailToConsumePointsWithError(MainStore.this, points, errorCode);
					}
				}
			}
		});
	}

	@Override
	public void storeAgentDidFailToInquirePointsForIdentifierWithError(StoreAgent agent, final String productIdentifier, final int errorCode) {
		// Handlers waiting on this identifier are reset before observers hear of the failure.
		mDataHandlers.resetPointsInfoHandlersForIdentifier(productIdentifier);

		// Notify observers
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidFailToInquirePointsForIdentifierWithError(MainStore.this, productIdentifier, errorCode);
					}
				}
			}
		});
	}

	@Override
	public void storeAgentDidFailToInquirePointsWithError(StoreAgent agent, final int errorCode) {
		// Mark that there is no "Remaining Points" request running.
		synchronized (mPointsList) {
			// The mPointsList monitor guards mInquiringPoints, so any code that sets the flag must
			// take the same lock.
			mInquiringPoints = false;
		}

		// Notify observers
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidFailToInquirePointsWithError(MainStore.this, errorCode);
					}
				}
			}
		});
	}

	@Override
	public void storeAgentDidFailToInquireMembershipForIdentifierWithError(StoreAgent agent, final String productIdentifier, final int errorCode) {
		mDataHandlers.resetSubscriptionInfoHandlersForIdentifier(productIdentifier);

		// Notify observers
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidFailToInquireMembershipForIdentifierWithError(MainStore.this, productIdentifier, errorCode);
					}
				}
			}
		});
	}

	@Override
	public void storeAgentDidFailToInquireMembershipsWithError(StoreAgent agent, final int errorCode) {
		// Mark that there is no membership request running.
		synchronized (mSubscriptionList) {
			// The mSubscriptionList monitor guards mInquiringMemberships, so any code that sets
			// the flag must take the same lock.
			mInquiringMemberships = false;
		}

		// Notify observers
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidFailToInquireMembershipsWithError(MainStore.this, errorCode);
					}
				}
			}
		});
	}

	@Override
	public void storeAgentDidFailToInquireAdultWithError(StoreAgent agent, final int errorCode) {
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidFailToInquireAdultWithError(MainStore.this, errorCode);
					}
				}
			}
		});
	}

	@Override
	public void storeAgentDidFailToReceiveCurrentDateWithError(StoreAgent agent, final int errorCode) {
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidFailToReceiveCurrentDateWithError(MainStore.this, errorCode);
					}
				}
			}
		});
	}

	@Override
	public void storeAgentDidFailToReceiveAppListForIdentifiersWithError(StoreAgent agent, final ArrayList<String> identifiers, final int errorCode) {
		// Handlers are reset for every identifier in the request. The same list object is later
		// passed to observers, so it must not change in between.
		for(String identifier : identifiers) {
			mDataHandlers.resetAppHandlersForIdentifier(identifier);
		}

		// Notify observers
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidFailToReceiveAppListForIdentifiersWithError(MainStore.this, identifiers, errorCode);
					}
				}
			}
		});
	}

	@Override
	public void storeAgentDidFailToReceiveAppForIdentifierWithError(StoreAgent agent, final String productIdentifier, final int errorCode) {
		mDataHandlers.resetEventHandlersForIdentifier(productIdentifier);

		// Notify observers
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidFailToReceiveEventForIdentifierWithError(MainStore.this, productIdentifier, errorCode);
					}
				}
			}
		});
	}

	@Override
	public void storeAgentDidFailToReceiveAdForIdentifierWithError(StoreAgent agent, final String identifier, final int errorCode) {
		mDataHandlers.resetEventHandlersForIdentifier(identifier);

		// Notify observers
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidFailToReceiveEventForIdentifierWithError(MainStore.this, identifier, errorCode);
					}
				}
			}
		});
	}

	@Override
	public void storeAgentDidFailToReceiveEventForIdentifierWithError(StoreAgent agent, final String productIdentifier, final int errorCode) {
		mDataHandlers.resetEventHandlersForIdentifier(productIdentifier);

		// Notify observers
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidFailToReceiveEventForIdentifierWithError(MainStore.this, productIdentifier, errorCode);
					}
				}
			}
		});
	}

	@Override
	public void storeAgentDidFailToReceiveItemListForIdentifiersWithError(StoreAgent agent, final ArrayList<String> identifiers, final int errorCode) {
		for(String identifier : identifiers) {
			mDataHandlers.resetItemHandlersForIdentifier(identifier);
		}

		// Notify observers
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidFailToReceiveItemListForIdentifiersWithError(MainStore.this, identifiers, errorCode);
					}
				}
			}
		});
	}

	@Override
	public void storeAgentDidFailToReceiveItemForIdentifierWithError(StoreAgent agent, final String productIdentifier, final int errorCode) {
		mDataHandlers.resetItemHandlersForIdentifier(productIdentifier);

		// Notify observers
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidFailToReceiveItemForIdentifierWithError(MainStore.this, productIdentifier, errorCode);
					}
				}
			}
		});
	}

	@Override
	public void storeAgentDidFailToReceiveItemListForProductIdentifierWithError(StoreAgent agent, final String productIdentifier, final int errorCode) {
		// Notify observers
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidFailToReceiveItemListForProductIdentifierWithError(MainStore.this, productIdentifier, errorCode);
					}
				}
			}
		});
	}

	@Override
	public void storeAgentDidFailToReceiveMembershipListForIdentifiersWithError(StoreAgent agent, final ArrayList<String> identifiers, final int errorCode) {
		for(String identifier : identifiers) {
			mDataHandlers.resetMembershipHandlersForIdentifier(identifier);
		}

		// Notify observers
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidFailToReceiveMembershipListForIdentifiersWithError(MainStore.this, identifiers, errorCode);
					}
				}
			}
		});
	}

	@Override
	public void storeAgentDidFailToReceiveMembershipForIdentifierWithError(StoreAgent agent, final String productIdentifier, final int errorCode) {
		mDataHandlers.resetMembershipHandlersForIdentifier(productIdentifier);

		// Notify observers
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidFailToReceiveMembershipForIdentifierWithError(MainStore.this, productIdentifier, errorCode);
					}
				}
			}
		});
	}

	@Override
	public void storeAgentDidFailToPurchaseProductListWithError(StoreAgent agent, final ArrayList<StoreProduct> productList, final StorePoints points, final int errorCode) {
		// The purchase flag is cleared before notifying, so an observer may start a new purchase
		// from its callback.
		mPurchasingProduct = false;

		// Notify observers
		BaseKit.performBlockOnMainThread(new Runnable() {
			@Override
			public void run() {
				synchronized (mObservers) {
					for(StoreObserver observer : new ArrayList<>(mObservers)) {
						observer.storeDidFailToPurchaseProductListWithError(MainStore.this, productList, points, errorCode);
					}
				}
			}
		});
	}

	@Override
	public void storeAgentDidFailToPurchaseProductWithError(StoreAgent agent, StoreProduct product, StorePoints points, int errorCode) {
		// On error 493, retry the purchase with the next points if there are any
		if (errorCode == 493 && mPricingProduct.hasNextPoints()) {
			mPricingProduct.useNextPoints();
			BaseKit.performBlockOnMainThread(new Runnable() {
				@Override
				public void run() {
					// The retry takes product, store and points from mPricingProduct, not from the
					// callback arguments, so it picks up the points chosen by useNextPoints().
					mAgent.purchaseProduct(mPricingProduct.getProduct(), mPricingProduct.getStore(), mPricingProduct.getPoints());
				}
			});
			// Returning here keeps mPurchasingProduct and the failure report untouched while the
			// retry is in flight.
			return;
		}

		// The failure is reported with the points of this attempt, which after retries are the
		// last points tried.
		didFailToPurchaseProduct(product, points, errorCode);
	}
}

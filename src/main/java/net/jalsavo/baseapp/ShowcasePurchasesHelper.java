/*
 * Tracks a showcase's display units by identifier and runs product and price queries for them
 * through the owning ShowcaseObjectView. Between lock() and commit(), removals are recorded in a
 * pending map instead of being applied, and the product-key queries are queued instead of run.
 * commit() applies the pending removals and then runs the queued queries in the order they were
 * added, so those queries see the updated set. Each query chains product identifiers read from the
 * units' data, a store product lookup, a filter that drops already-purchased products, and
 * optionally a summed price, handing results back on the main thread.
 */
package net.jalsavo.baseapp;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.payment.JalsavoProduct;
import net.jalsavo.papyrus.payment.PaymentProduct;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;

public class ShowcasePurchasesHelper {

    /**
     * True between lock() and commit(); while set, removeDisplayUnit only records removals and the
     * two product-key queries are queued.
     */
    private boolean mLocked;
    /**
     * Queries queued while locked; commit() runs them and then clears the list.
     */
    private ArrayList<Runnable> mDeferredHandlers;
    /**
     * Current display units keyed by identifier; adding a unit with an existing identifier
     * replaces the earlier entry.
     */
    private HashMap<String, DisplayUnit> mDisplayUnits;
    /**
     * Removals recorded while locked, keyed by identifier, and applied to mDisplayUnits at
     * commit().
     */
    private HashMap<String, DisplayUnit> mDisplayUnitsToRemove;
    private ShowcaseObjectView mOwner;

    public ShowcasePurchasesHelper(ShowcaseObjectView owner) {
        mOwner = owner;
        mDisplayUnits = new HashMap<>();
        mDisplayUnitsToRemove = new HashMap<>();
        mDeferredHandlers = new ArrayList<>();
    }

    /**
     * Formats with grouping and up to three fraction digits using the default locale's symbols,
     * e.g. 4700 gives "4,700", 12.5 gives "12.5" and 1234.5678 gives "1,234.568".
     */
    private String getDecimalFromNumber(final double value) {
        DecimalFormat df = new DecimalFormat("#,##0.###");
        return df.format(value);
    }

    /**
     * While locked, re-adding a unit whose removal is pending only cancels that removal, so the
     * stored entry is kept and not replaced; e.g. lock, remove "A", add "A", commit leaves the
     * original "A" in place.
     */
    public void addDisplayUnit(DisplayUnit displayUnit) {
        if (mLocked) {
            if (mDisplayUnitsToRemove.containsKey(displayUnit.getIdentifier())) {
                mDisplayUnitsToRemove.remove(displayUnit.getIdentifier());
                return;
            }
        }
        mDisplayUnits.put(displayUnit.getIdentifier(), displayUnit);
    }

    /**
     * Removals are applied before the queued queries run, so a query queued after removing "B" no
     * longer sees "B". The queue is cleared and the lock dropped only after every queued query has
     * run.
     */
    public void commit() {
        if (mLocked) {
            // Passes the pending identifiers to NSDictionary.removeObjectsForKeys against
            // mDisplayUnits.
            NSDictionary.removeObjectsForKeys(mDisplayUnits, mDisplayUnitsToRemove.keySet());
            mDisplayUnitsToRemove.clear();
        }
        for (Runnable handler : mDeferredHandlers) {
            handler.run();
        }
        mDeferredHandlers.clear();
        mLocked = false;
    }

    public ShowcaseObjectView getOwner() {
        return mOwner;
    }

    /**
     * Reads the string stored under dataKey in each unit's data dictionary and skips null and
     * empty values; order follows the input list and duplicates are kept.
     */
    public ArrayList<String> getProductIdentifiersForDisplayUnits(final ArrayList<DisplayUnit> displayUnits,
                                                            final String dataKey) {
        ArrayList<String> ret = new ArrayList<>();
        for (DisplayUnit displayUnit : displayUnits) {
            String productIdentifier = NSDictionary.getStringForKey(displayUnit.getDataDict(), dataKey);
            if (productIdentifier != null && productIdentifier.length() > 0)
                ret.add(productIdentifier);
        }
        return ret;
    }

    /**
     * Calling lock again before commit discards the removals recorded so far.
     */
    public void lock() {
        mLocked = true;
        mDisplayUnitsToRemove.clear();
    }

    /**
     * Keeps the products for which the owner reports no purchased items, honouring allowsExpiry,
     * and passes that list, possibly empty, to the handler on the main thread; the check itself
     * runs as an operation added to the owner.
     */
    public void queryMissingListForProductListWithHandler(final ArrayList<StoreProduct> productList,
                                                          final boolean allowsExpiry, final RunBlock handler) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final ArrayList<StoreProduct> missingList = new ArrayList<>();
                for (StoreProduct productInfo : productList) {
                    if (!mOwner.containsItemsForProductInPurchasedProducts(productInfo, allowsExpiry))
                        missingList.add(productInfo);
                }
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.run(missingList);
                    }
                });
            }
        };
        mOwner.addOperation(task);
    }

    /**
     * Snapshots the current display units, resolves their unpurchased products and prices them;
     * the handler gets null when there are no display units or no unpurchased products. While
     * locked, the whole query is queued until commit().
     */
    public void queryPriceForProductKeyWithHandler(final String productKey, final StorePoints points,
                                                   final boolean force, final RunBlock handler) {
        Runnable query = new Runnable() {
            @Override
            public void run() {
                // Copies the values so the query works on a fixed list; HashMap gives no
                // particular order.
                ArrayList<DisplayUnit> displayUnits = new ArrayList<>(mDisplayUnits.values());
                if (displayUnits.size() > 0) {
                    queryProductListForDisplayUnitsWithHandler(displayUnits, productKey, force, new RunBlock() {
                        @Override
                        public void run(Object result) {
                            ArrayList<StoreProduct> productList = (ArrayList<StoreProduct>) result;
                            if (productList.size() > 0) {
                                queryPriceForProductListWithHandler(productList, points, new RunBlock() {
                                    @Override
                                    public void run(Object result) {
                                        String price = (String) result;
                                        handler.run(price);
                                    }
                                });
                            } else {
                                handler.run(null);
                            }
                        }
                    });
                } else {
                    handler.run(null);
                }
            }
        };
        if (!mLocked)
            query.run();
        else
            mDeferredHandlers.add(query);
    }

    /**
     * Sums raw prices only for products not already purchased, with expiry allowed. The suffix is
     * the points name of the last product. Example: unpurchased prices 1200 and 3500 give "4,700"
     * followed by the name. If any product has no valid "jalsavo" payment product, the task
     * returns and the handler is never called.
     */
    public void queryPriceForProductListWithHandler(final ArrayList<StoreProduct> productList,
                                                    final StorePoints points, final RunBlock handler) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // A null points object passes a null identifier to the price and points-name
                // lookups.
                String pointsIdentifier;
                if (points != null)
                    pointsIdentifier = points.getIdentifier();
                else
                    pointsIdentifier = null;
                double price = 0;
                String pointsName = null;
                for (StoreProduct productInfo : productList) {
                    JalsavoProduct product = (JalsavoProduct) productInfo.getPaymentProductForStore("jalsavo");
                    if (product != null && product != PaymentProduct.getInvalidProduct()) {
                        if (!mOwner.containsItemsForProductInPurchasedProducts(productInfo, true))
                            price += product.getRawPriceForPoints(pointsIdentifier);
                        pointsName = product.getPointsNameForPoints(pointsIdentifier);
                    } else {
                        return;
                    }
                }
                final String priceString = getDecimalFromNumber(price);
                final String suffix = pointsName;
                BaseKit.performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        handler.run(String.format("%s%s", priceString, suffix));
                    }
                });
            }
        };
        mOwner.addOperation(task);
    }

    /**
     * Builds identifiers from the units under productKey, asks the owner's main store for those
     * products with force passed through, then keeps only products not yet purchased, with expiry
     * allowed. If no unit yields an identifier, the handler is not called.
     */
    public void queryProductListForDisplayUnitsWithHandler(final ArrayList<DisplayUnit> displayUnits,
                                                           final String productKey, final boolean force, final RunBlock handler) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                ArrayList<String> productIdentifiers = getProductIdentifiersForDisplayUnits(displayUnits, productKey);
                if (productIdentifiers.size() > 0) {
                    mOwner.getMainStore().queryProductListForIdentifiers(productIdentifiers, force, new RunBlock() {
                        @Override
                        public void run(Object result) {
                            final ArrayList<StoreProduct> productList = (ArrayList<StoreProduct>) result;
                            // The handler receives this filtered list, not the full store result,
                            // so callers only see unpurchased products.
                            queryMissingListForProductListWithHandler(productList, true, new RunBlock() {
                                @Override
                                public void run(Object result) {
                                    final ArrayList<StoreProduct> missingList = (ArrayList<StoreProduct>) result;
                                    handler.run(missingList);
                                }
                            });
                        }
                    });
                }
            }
        };
        mOwner.addOperation(task);
    }

    /**
     * Same chain as the price query but without pricing; when there are no display units the
     * handler is not called. While locked, the query is queued until commit().
     */
    public void queryProductListForProductKeyWithHandler(final String productKey, final boolean force,
                                                         final RunBlock handler) {
        Runnable query = new Runnable() {
            @Override
            public void run() {
                ArrayList<DisplayUnit> displayUnits = new ArrayList<>(mDisplayUnits.values());
                if (displayUnits.size() > 0) {
                    queryProductListForDisplayUnitsWithHandler(displayUnits, productKey, force, new RunBlock() {
                        @Override
                        public void run(Object result) {
                            ArrayList<StoreProduct> productList = (ArrayList<StoreProduct>) result;
                            handler.run(productList);
                        }
                    });
                }
            }
        };
        if (!mLocked)
            query.run();
        else
            mDeferredHandlers.add(query);
    }

    /**
     * Clears immediately even while locked; pending removals are left as they are.
     */
    public void removeAllDisplayUnits() {
        mDisplayUnits.clear();
    }

    /**
     * While locked, the unit is only recorded for removal, so it stays visible to lookups until
     * commit().
     */
    public void removeDisplayUnit(DisplayUnit displayUnit) {
        if (mLocked)
            mDisplayUnitsToRemove.put(displayUnit.getIdentifier(), displayUnit);
        else
            mDisplayUnits.remove(displayUnit.getIdentifier());
    }
}

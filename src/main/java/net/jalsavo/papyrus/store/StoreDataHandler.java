/*
 * Keeps eleven separate registries of RunBlock callbacks, each a map from an identifier string to
 * the list of handlers waiting on it. Every registry has the same four operations: set appends a
 * handler and creates the list on first use, has reports whether the identifier has an entry, get
 * returns a copy of its list, and reset drops the entry with all its handlers. Each registry is
 * guarded by synchronizing on its own map, so work on one kind never waits on another. Callers
 * check has before get, because get on an identifier with no entry fails.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.RunBlock;

public class StoreDataHandler {
    /**
     * Product handlers, kept in registration order. A key present here always maps to a non-empty
     * list, because an entry is created only together with its first handler and is removed only
     * as a whole. The other ten maps below follow the same rule.
     */
    private HashMap<String,ArrayList<RunBlock>> mProductHandlers = new HashMap<String,ArrayList<RunBlock>>();
    private HashMap<String,ArrayList<RunBlock>> mSeriesHandler = new HashMap<String,ArrayList<RunBlock>>();
    private HashMap<String,ArrayList<RunBlock>> mItemHandlers = new HashMap<String,ArrayList<RunBlock>>();
    private HashMap<String,ArrayList<RunBlock>> mMembershipHandlers = new HashMap<String,ArrayList<RunBlock>>();
    private HashMap<String,ArrayList<RunBlock>> mPointsHandlers = new HashMap<String,ArrayList<RunBlock>>();
    private HashMap<String,ArrayList<RunBlock>> mEventHandlers = new HashMap<String,ArrayList<RunBlock>>();
    private HashMap<String,ArrayList<RunBlock>> mAppHandlers = new HashMap<String,ArrayList<RunBlock>>();
    private HashMap<String,ArrayList<RunBlock>> mAdHandlers = new HashMap<String,ArrayList<RunBlock>>();
    private HashMap<String,ArrayList<RunBlock>> mNotificationHandlers = new HashMap<String,ArrayList<RunBlock>>();
    private HashMap<String,ArrayList<RunBlock>> mSubscriptionInfoHandlers = new HashMap<String,ArrayList<RunBlock>>();
    private HashMap<String,ArrayList<RunBlock>> mPointsInfoHandlers = new HashMap<String,ArrayList<RunBlock>>();

    /**
     * Returns a fresh copy, so the caller can run the handlers without holding the lock while
     * other threads add or reset. If nothing is registered, get yields null and the ArrayList copy
     * constructor throws NullPointerException, so check hasAdHandlersForIdentifier first.
     */
    public ArrayList<RunBlock> getAdHandlersForIdentifier(String identifier) {
        synchronized (mAdHandlers) {
            return new ArrayList<RunBlock>(mAdHandlers.get(identifier));
        }
    }

    /**
     * Copy taken under the app map's lock; it throws NullPointerException unless setAppHandler ran
     * for this identifier since the last reset.
     */
    public ArrayList<RunBlock> getAppHandlersForIdentifier(String identifier) {
        synchronized (mAppHandlers) {
            return new ArrayList<RunBlock>(mAppHandlers.get(identifier));
        }
    }

    /**
     * Same copy-under-lock as the other getters; an unregistered identifier throws.
     */
    public ArrayList<RunBlock> getEventHandlersForIdentifier(String identifier) {
        synchronized (mEventHandlers) {
            return new ArrayList<RunBlock>(mEventHandlers.get(identifier));
        }
    }

    /**
     * The caller owns the returned list; changing it leaves the registry untouched.
     */
    public ArrayList<RunBlock> getItemHandlersForIdentifier(String identifier) {
        synchronized (mItemHandlers) {
            return new ArrayList<RunBlock>(mItemHandlers.get(identifier));
        }
    }

    /**
     * The copy keeps registration order, so handlers can be run in the order they were set.
     */
    public ArrayList<RunBlock> getMembershipHandlersForIdentifier(String identifier) {
        synchronized (mMembershipHandlers) {
            return new ArrayList<RunBlock>(mMembershipHandlers.get(identifier));
        }
    }

    /**
     * Requires at least one prior setNotificationHandler for the identifier.
     */
    public ArrayList<RunBlock> getNotificationHandlersForIdentifier(String identifier) {
        synchronized (mNotificationHandlers) {
            return new ArrayList<RunBlock>(mNotificationHandlers.get(identifier));
        }
    }

    /**
     * Copy of the points list; call hasPointsHandlersForIdentifier first.
     */
    public ArrayList<RunBlock> getPointsHandlersForIdentifier(String identifier) {
        synchronized (mPointsHandlers) {
            return new ArrayList<RunBlock>(mPointsHandlers.get(identifier));
        }
    }

    /**
     * Same pattern; a missing entry throws rather than returning an empty list.
     */
    public ArrayList<RunBlock> getPointsInfoHandlersForIdentifier(String identifier) {
        synchronized (mPointsInfoHandlers) {
            return new ArrayList<RunBlock>(mPointsInfoHandlers.get(identifier));
        }
    }

    /**
     * Copies the product list under its own lock.
     */
    public ArrayList<RunBlock> getProductHandlersForIdentifier(String identifier) {
        synchronized (mProductHandlers) {
            return new ArrayList<RunBlock>(mProductHandlers.get(identifier));
        }
    }

    /**
     * Reads mSeriesHandler under its lock; an unregistered identifier throws.
     */
    public ArrayList<RunBlock> getSeriesHandlersForIdentifier(String identifier) {
        synchronized (mSeriesHandler) {
            return new ArrayList<RunBlock>(mSeriesHandler.get(identifier));
        }
    }

    /**
     * A copy, safe to iterate while other threads add or reset.
     */
    public ArrayList<RunBlock> getSubscriptionInfoHandlersForIdentifier(String identifier) {
        synchronized (mSubscriptionInfoHandlers) {
            return new ArrayList<RunBlock>(mSubscriptionInfoHandlers.get(identifier));
        }
    }

    /**
     * True exactly when setAdHandler ran for this identifier since its last reset. By the map
     * invariant, true also means at least one handler is waiting.
     */
    public boolean hasAdHandlersForIdentifier(String identifier) {
        boolean result = false;

        synchronized (mAdHandlers) {
            if (mAdHandlers.containsKey(identifier)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Guards getAppHandlersForIdentifier against a missing entry.
     */
    public boolean hasAppHandlersForIdentifier(String identifier) {
        boolean result = false;

        synchronized (mAppHandlers) {
            if (mAppHandlers.containsKey(identifier)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * A false result means get would throw for this identifier.
     */
    public boolean hasEventHandlersForIdentifier(String identifier) {
        boolean result = false;

        synchronized (mEventHandlers) {
            if (mEventHandlers.containsKey(identifier)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * True only while an entry exists; reset turns it false.
     */
    public boolean hasItemHandlersForIdentifier(String identifier) {
        boolean result = false;

        synchronized (mItemHandlers) {
            if (mItemHandlers.containsKey(identifier)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Checks the key only, which is enough because entries are never empty.
     */
    public boolean hasMembershipHandlersForIdentifier(String identifier) {
        boolean result = false;

        synchronized (mMembershipHandlers) {
            if (mMembershipHandlers.containsKey(identifier)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Checked under the notification map's lock.
     */
    public boolean hasNotificationHandlersForIdentifier(String identifier) {
        boolean result = false;

        synchronized (mNotificationHandlers) {
            if (mNotificationHandlers.containsKey(identifier)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Same key test on the points map.
     */
    public boolean hasPointsHandlersForIdentifier(String identifier) {
        boolean result = false;

        synchronized (mPointsHandlers) {
            if (mPointsHandlers.containsKey(identifier)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Independent of the points map; the two registries do not share entries.
     */
    public boolean hasPointsInfoHandlersForIdentifier(String identifier) {
        boolean result = false;

        synchronized (mPointsInfoHandlers) {
            if (mPointsInfoHandlers.containsKey(identifier)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * True once any product handler was set for the identifier.
     */
    public boolean hasProductHandlersForIdentifier(String identifier) {
        boolean result = false;

        synchronized (mProductHandlers) {
            if (mProductHandlers.containsKey(identifier)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Reads mSeriesHandler under its lock.
     */
    public boolean hasSeriesHandlersForIdentifier(String identifier) {
        boolean result = false;

        synchronized (mSeriesHandler) {
            if (mSeriesHandler.containsKey(identifier)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Same key test on the subscription-info map.
     */
    public boolean hasSubscriptionInfoHandlersForIdentifier(String identifier) {
        boolean result = false;

        synchronized (mSubscriptionInfoHandlers) {
            if (mSubscriptionInfoHandlers.containsKey(identifier)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Drops every ad handler for the identifier in one step; an unknown identifier is a no-op.
     * Afterwards has returns false and get throws until a handler is set again.
     */
    public void resetAdHandlersForIdentifier(String identifier) {
        synchronized (mAdHandlers) {
            mAdHandlers.remove(identifier);
        }
    }

    /**
     * Removes the whole list; no single handler can be taken out.
     */
    public void resetAppHandlersForIdentifier(String identifier) {
        synchronized (mAppHandlers) {
            mAppHandlers.remove(identifier);
        }
    }

    /**
     * A no-op if nothing was registered.
     */
    public void resetEventHandlersForIdentifier(String identifier) {
        synchronized (mEventHandlers) {
            mEventHandlers.remove(identifier);
        }
    }

    /**
     * Afterwards the next set starts a new list.
     */
    public void resetItemHandlersForIdentifier(String identifier) {
        synchronized (mItemHandlers) {
            mItemHandlers.remove(identifier);
        }
    }

    /**
     * Clears only the membership registry for this identifier.
     */
    public void resetMembershipHandlersForIdentifier(String identifier) {
        synchronized (mMembershipHandlers) {
            mMembershipHandlers.remove(identifier);
        }
    }

    /**
     * Safe to call twice; the second call finds nothing.
     */
    public void resetNotificationHandlersForIdentifier(String identifier) {
        synchronized (mNotificationHandlers) {
            mNotificationHandlers.remove(identifier);
        }
    }

    /**
     * Leaves the points-info registry untouched.
     */
    public void resetPointsHandlersForIdentifier(String identifier) {
        synchronized (mPointsHandlers) {
            mPointsHandlers.remove(identifier);
        }
    }

    /**
     * Leaves the points registry untouched.
     */
    public void resetPointsInfoHandlersForIdentifier(String identifier) {
        synchronized (mPointsInfoHandlers) {
            mPointsInfoHandlers.remove(identifier);
        }
    }

    /**
     * Removes under the product map's lock.
     */
    public void resetProductHandlersForIdentifier(String identifier) {
        synchronized (mProductHandlers) {
            mProductHandlers.remove(identifier);
        }
    }

    /**
     * Works on mSeriesHandler.
     */
    public void resetSeriesHandlersForIdentifier(String identifier) {
        synchronized (mSeriesHandler) {
            mSeriesHandler.remove(identifier);
        }
    }

    /**
     * Drops the identifier's subscription-info handlers.
     */
    public void resetSubscriptionInfoHandlersForIdentifier(String identifier) {
        synchronized (mSubscriptionInfoHandlers) {
            mSubscriptionInfoHandlers.remove(identifier);
        }
    }

    /**
     * Appends rather than replaces: setting the same handler twice lists it twice, and handlers
     * keep the order they were added. The first call for an identifier creates and stores its list
     * inside the same lock, so two threads cannot each create one.
     */
    public void setAdHandler(RunBlock handler, String identifier) {
        synchronized (mAdHandlers) {
            ArrayList<RunBlock> handlers = mAdHandlers.get(identifier);

            if (handlers == null) {
                handlers = new ArrayList<RunBlock>();
                mAdHandlers.put(identifier,handlers);
            }

            handlers.add(handler);
        }
    }

    /**
     * Appends to the app list and creates it on first use.
     */
    public void setAppHandler(RunBlock handler, String identifier) {
        synchronized (mAppHandlers) {
            ArrayList<RunBlock> handlers = mAppHandlers.get(identifier);

            if (handlers == null) {
                handlers = new ArrayList<RunBlock>();
                mAppHandlers.put(identifier,handlers);
            }

            handlers.add(handler);
        }
    }

    /**
     * Duplicates are kept; reset is the only way to remove them.
     */
    public void setEventHandler(RunBlock handler, String identifier) {
        synchronized (mEventHandlers) {
            ArrayList<RunBlock> handlers = mEventHandlers.get(identifier);

            if (handlers == null) {
                handlers = new ArrayList<RunBlock>();
                mEventHandlers.put(identifier,handlers);
            }

            handlers.add(handler);
        }
    }

    /**
     * List creation and append happen under one lock.
     */
    public void setItemHandler(RunBlock handler, String identifier) {
        synchronized (mItemHandlers) {
            ArrayList<RunBlock> handlers = mItemHandlers.get(identifier);

            if (handlers == null) {
                handlers = new ArrayList<RunBlock>();
                mItemHandlers.put(identifier,handlers);
            }

            handlers.add(handler);
        }
    }

    /**
     * Registers under the membership map only.
     */
    public void setMembershipHandler(RunBlock handler, String identifier) {
        synchronized (mMembershipHandlers) {
            ArrayList<RunBlock> handlers = mMembershipHandlers.get(identifier);

            if (handlers == null) {
                handlers = new ArrayList<RunBlock>();
                mMembershipHandlers.put(identifier,handlers);
            }

            handlers.add(handler);
        }
    }

    /**
     * A repeated call adds another entry instead of replacing the first.
     */
    public void setNotificationHandler(RunBlock handler, String identifier) {
        synchronized (mNotificationHandlers) {
            ArrayList<RunBlock> handlers = mNotificationHandlers.get(identifier);

            if (handlers == null) {
                handlers = new ArrayList<RunBlock>();
                mNotificationHandlers.put(identifier,handlers);
            }

            handlers.add(handler);
        }
    }

    /**
     * Makes hasPointsHandlersForIdentifier true for this identifier.
     */
    public void setPointsHandler(RunBlock handler, String identifier) {
        synchronized (mPointsHandlers) {
            ArrayList<RunBlock> handlers = mPointsHandlers.get(identifier);

            if (handlers == null) {
                handlers = new ArrayList<RunBlock>();
                mPointsHandlers.put(identifier,handlers);
            }

            handlers.add(handler);
        }
    }

    /**
     * Separate from setPointsHandler; each fills its own map.
     */
    public void setPointsInfoHandler(RunBlock handler, String identifier) {
        synchronized (mPointsInfoHandlers) {
            ArrayList<RunBlock> handlers = mPointsInfoHandlers.get(identifier);

            if (handlers == null) {
                handlers = new ArrayList<RunBlock>();
                mPointsInfoHandlers.put(identifier,handlers);
            }

            handlers.add(handler);
        }
    }

    /**
     * Appends in order and creates the list if needed.
     */
    public void setProductHandler(RunBlock handler, String identifier) {
        synchronized (mProductHandlers) {
            ArrayList<RunBlock> handlers = mProductHandlers.get(identifier);

            if (handlers == null) {
                handlers = new ArrayList<RunBlock>();
                mProductHandlers.put(identifier,handlers);
            }

            handlers.add(handler);
        }
    }

    /**
     * Stores into mSeriesHandler.
     */
    public void setSeriesHandler(RunBlock handler, String identifier) {
        synchronized (mSeriesHandler) {
            ArrayList<RunBlock> handlers = mSeriesHandler.get(identifier);

            if (handlers == null) {
                handlers = new ArrayList<RunBlock>();
                mSeriesHandler.put(identifier,handlers);
            }

            handlers.add(handler);
        }
    }

    /**
     * Appends and creates the list on first use, like the others.
     */
    public void setSubscriptionInfoHandler(RunBlock handler, String identifier) {
        synchronized (mSubscriptionInfoHandlers) {
            ArrayList<RunBlock> handlers = mSubscriptionInfoHandlers.get(identifier);

            if (handlers == null) {
                handlers = new ArrayList<RunBlock>();
                mSubscriptionInfoHandlers.put(identifier,handlers);
            }

            handlers.add(handler);
        }
    }

}

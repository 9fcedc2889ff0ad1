/*
 * Keeps one shared cloud-account object per library identifier. Each object holds the login
 * session, user info, profile image, app list and signed item list, and saves each of them as a
 * file under its own base directory. App requests go straight to a CloudAgent. The agent answers
 * through the delegate callbacks, which update and save the matching state under the instance lock
 * and then rebroadcast the result to registered CloudObservers on the main thread. After login the
 * object also observes the MainStore and turns purchase, coupon, event and restore invoices into
 * purchase lists registered with the cloud. Callers get an instance with getMainCloudForIdentifier
 * and return it with releaseMainCloud; both take the registry lock.
 */
package net.jalsavo.papyrus.cloud;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import net.jalsavo.basekit.BKAsyncWriter;
import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BKSingleInstance;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DispatchOnce;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSData;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIDevice;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.PapyrusReadingStep;
import net.jalsavo.papyrus.PapyrusReview;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.payment.MembershipInvoice;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.PointsInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreAd;
import net.jalsavo.papyrus.store.StoreApp;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreCoupon;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StoreNotification;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.StoreSeries;
import net.jalsavo.papyrus.store.StoreToken;

/**
 * Plays two roles at once. As the agent's delegate it receives every cloud response and relays it
 * to observers. As a store observer it watches MainStore so that new purchases reach the cloud.
 * Instance state is guarded by the instance monitor, and the observer list by its own monitor.
 */
public class MainCloud extends BKSingleInstance implements CloudAgent.Delegate, MainStore.StoreObserver {

    /**
     * Makes sure the registry map is created only once, on the first call to
     * getMainCloudForIdentifier. Every later call reuses that same map as its lock.
     */
    private static DispatchOnce sMainCloudsOnce = new DispatchOnce();
    /**
     * Registry of live instances, keyed by identifier, with "__MAIN__" standing for a null
     * identifier. getMainCloudForIdentifier, releaseMainCloud and didRelease all synchronize on
     * this map, so lookup, creation and removal never interleave.
     */
    private static HashMap<String, MainCloud> sMainClouds;

    // Inherited Methods

    @Override
    public CloudSession getSessionForCloudAgent(CloudAgent agent) {
        // Returns the field without taking the instance lock. It is null when no session was
        // stored or after logout, so the agent must cope with a missing session.
        return this.mSession;
    }

    @Override
    public AppSettings getSettingsForCloudAgent(CloudAgent agent) {
        // The settings object is obtained in the constructor and released in didRelease, so it
        // stays valid for as long as the agent is attached.
        return this.mAppSettings;
    }

    @Override
    public void cloudAgentDidLoginViaChannel(CloudAgent cloudAgent, String channel, CloudSession session) {
        // The session is replaced and written to disk before any observer hears of the login. An
        // observer that calls getSession or isLoggedIn from its callback therefore already sees
        // the new session.
        synchronized (this) {
            this.mSession = session;
            this.saveSession();
        }

        // The constructor registers with the store only when a valid session was loaded from disk.
        // A fresh login needs this call so that later purchases and coupons are forwarded by the
        // store callbacks below.
        this.mMainStore.addObserver(this);

        // Every relay in this class follows the same pattern. It hops to the main thread, locks
        // the observer list and iterates over a copy. The copy lets an observer add or remove
        // observers during its own callback without breaking the loop. Java monitors are
        // reentrant, so such a call from the same thread does not deadlock on the held lock.
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidLoginViaChannel(MainCloud.this, channel, session);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToLoginViaChannelWithError(CloudAgent cloudAgent, String channel, int errorCode) {
        // A failed login changes no state: the stored session, user info and lists stay as they
        // were, and only the channel and error code are passed on.
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidFailToLoginViaChannelWithError(MainCloud.this, channel, errorCode);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidVerifyUserForChannel(CloudAgent agent, String channel, HashMap<String, Object> userData) {
        // Verification results are relayed untouched; the user data map is not stored anywhere in
        // this object.
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(MainCloud.this.mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidVerifyUserForChannel(MainCloud.this, channel, userData);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToVerifyUserForChannelWithError(CloudAgent agent, String channel, int errorCode) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(MainCloud.this.mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidFailToVerifyUserForChannelWithError(MainCloud.this, channel, errorCode);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidRegisterViaChannel(CloudAgent agent, String channel, HashMap<String, Object> userData) {
        // Registration does not log the user in here; no session is created or saved. Observers
        // get the raw user data and must call loginViaChannel if they want a session.
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidRegisterViaChannel(MainCloud.this, channel, userData);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToRegisterViaChannelWithError(CloudAgent agent, String channel, int errorCode) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(MainCloud.this.mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidFailToRegisterViaChannelWithError(MainCloud.this, channel, errorCode);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidRequestToActivate(CloudAgent agent) {
        // Activation requests change nothing locally. isLoggedIn stays false until a session with
        // its activated flag set is saved, for example by a later login.
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(MainCloud.this.mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidRequestToActivate(MainCloud.this);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToRequestToActivateWithError(CloudAgent agent, int errorCode) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(MainCloud.this.mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidFailToRequestToActivateWithError(MainCloud.this, errorCode);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidResetPasswordForEmail(CloudAgent agent, String email) {
        // The email is passed back as given so observers can match the answer to their request;
        // nothing is cached.
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(MainCloud.this.mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidResetPasswordForEmail(MainCloud.this, email);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToResetPasswordForEmailWithError(CloudAgent agent, String email, int errorCode) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(MainCloud.this.mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidFailToResetPasswordForEmailWithError(MainCloud.this, email, errorCode);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidInquireItemList(CloudAgent agent, ArrayList<CloudItem> itemList, int version) {
        // Replaces the listed items and the stored version, then saves them signed to disk, all
        // under the instance lock. The item cache is left as it is, so items added with cacheItem
        // survive a list refresh.
        synchronized (this) {
            this.setItemList(itemList, version);
        }

        // Observers hear of the new list only after the store has been asked for the products of
        // all cached and listed items. An observer can then look those products up at once. The
        // object the store hands back is ignored.
        this.queryProductListForItems(new RunBlock() {
            @Override
            public void run(Object object) {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    public void run() {
                        synchronized (MainCloud.this.mObservers) {
                            ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                            for (CloudObserver observer : observers) {
                                observer.cloudDidInquireItemList(MainCloud.this, itemList, version);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void cloudAgentDidFailToInquireItemListWithError(CloudAgent agent, int errorCode) {
        // On failure the previously stored list and version stay in place, so getItemIdentifiers
        // and getVersionOfItemList keep their old values.
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidFailToInquireItemListWithError(MainCloud.this, errorCode);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidInquireItemList(CloudAgent agent, ArrayList<CloudItem> itemList, String filter) {
        // Filtered results are relayed only. Unlike the versioned answer above, they never replace
        // the stored list or its version, so a filter query cannot wipe the user's list.
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(MainCloud.this.mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidInquireItemList(MainCloud.this, itemList, filter);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToInquireItemListWithError(CloudAgent agent, String filter, int errorCode) {
        // The filter is passed back so observers can tell which filtered query failed; the stored
        // list is untouched.
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidFailToInquireItemListWithError(MainCloud.this, filter, errorCode);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidRegisterPurchaseList(CloudAgent agent, HashMap<String, PurchaseInfo> registeredList, HashMap<String, Integer> errorCodes) {
        // Each purchase that has no entry in the error map is marked with the source "cloud";
        // entries with an error code keep their source. For example, registered {A, B} with errors
        // {B: 7} marks only A. The PurchaseInfo objects are changed in place, so observers receive
        // the marked instances.
        for (String identifier : registeredList.keySet()) {
            PurchaseInfo p = registeredList.get(identifier);
            if (!errorCodes.containsKey(identifier)) {
                p.setSource("cloud");
            }
        }

        final HashMap<String, PurchaseInfo> l = registeredList;
        final HashMap<String, Integer> e = errorCodes;
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidRegisterPurchaseList(MainCloud.this, l, e);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToRegisterPurchaseListWithError(CloudAgent agent, HashMap<String, PurchaseInfo> purchaseList, int errorCode) {
        // Nothing is marked on total failure; the original purchase list goes back to observers so
        // they can retry or report it.
        final HashMap<String, PurchaseInfo> l = purchaseList;
        final int e = errorCode;

        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(MainCloud.this.mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidFailToRegisterPurchaseListWithError(MainCloud.this, l, e);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidInquireDevice(CloudAgent agent, CloudDevice device, String status) {
        // The current device is replaced only when the answer is about this device. Inquiring
        // about another device leaves getCurrentDevice unchanged, but the answer is still relayed
        // to observers.
        synchronized (this) {
            if (this.mCurrentDevice.getIdentifier().equals(device.getIdentifier())) {
                this.mCurrentDevice = device;
            }
        }

        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidInquireDevice(MainCloud.this, device, status);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToInquireDeviceWithError(CloudAgent agent, CloudDevice device, int errorCode) {
        // The device passed to the failure callback is the one from the request; the current
        // device keeps whatever status it had, "unknown" if never updated.
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidFailToInquireDeviceWithError(MainCloud.this, device, errorCode);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidInquireDeviceList(CloudAgent agent, ArrayList<CloudDevice> devices) {
        // Scans the returned list for this device's identifier and takes the first match. If the
        // identifier is listed twice, the later entries are ignored. If it is absent, the current
        // device stays as before.
        synchronized (this) {
            for (CloudDevice device : devices) {
                if (this.mCurrentDevice.getIdentifier().equals(device.getIdentifier())) {
                    this.mCurrentDevice = device;
                    break;
                }
            }
        }

        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidInquireDeviceList(MainCloud.this, devices);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToInquireDeviceListWithError(CloudAgent agent, int errorCode) {
        // A failed list inquiry leaves the current device untouched.
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidFailToInquireDeviceListWithError(MainCloud.this, errorCode);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidRegisterDevice(CloudAgent agent, CloudDevice device) {
        // Registering a device does not update getCurrentDevice; only the inquiry answers above
        // replace it.
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidRegisterDevice(MainCloud.this, device);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToRegisterDeviceWithError(CloudAgent agent, CloudDevice device, int errorCode) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidFailToRegisterDeviceWithError(MainCloud.this, device, errorCode);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidUnregisterDevice(CloudAgent agent, CloudDevice device) {
        // Unregistering likewise leaves the current device object as it was; observers decide what
        // to do with the answer.
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidUnregisterDevice(MainCloud.this, device);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToUnregisterDeviceWithError(CloudAgent agent, CloudDevice device, int errorCode) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidFailToUnregisterDeviceWithError(MainCloud.this, device, errorCode);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidInquireAppList(CloudAgent agent, ArrayList<String> appIdentifiers) {
        // The identifiers are stored and written out through the shared async writer before the
        // store lookup starts. The saved list thus reflects the answer even if the lookup never
        // completes.
        synchronized (this) {
            this.setAppList(appIdentifiers);
        }

        // Observers are called only after the store has fetched details for these app identifiers.
        // Views reacting to the callback can then read the store's app data. The result object is
        // ignored.
        this.mMainStore.queryAppListForIdentifiers(appIdentifiers, new RunBlock() {
            @Override
            public void run(Object object) {
                BaseKit.performBlockOnMainThread(new Runnable() {
                    public void run() {
                        synchronized (MainCloud.this.mObservers) {
                            ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                            for (CloudObserver observer : observers) {
                                observer.cloudDidInquireAppList(MainCloud.this, appIdentifiers);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void cloudAgentDidFailToInquireAppListWithError(CloudAgent agent, int errorCode) {
        // On failure the stored app list is kept, so getAppList still returns the last good
        // answer.
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidFailToInquireAppListWithError(MainCloud.this, errorCode);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidInquireAppList(CloudAgent agent, ArrayList<String> appIdentifiers, String filter) {
        // Filtered app lists are relayed only and never replace the stored app list.
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidInquireAppList(MainCloud.this, appIdentifiers, filter);
                    }
                }
            }
        });

    }

    @Override
    public void cloudAgentDidFailToInquireAppListWithError(CloudAgent agent, String filter, int errorCode) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidFailToInquireAppListWithError(MainCloud.this, filter, errorCode);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidInquireMarksForItem(CloudAgent agent, ArrayList<PapyrusMark> markList, CloudItem item, int version) {
        // Marks are not cached here. The version from the agent goes straight to observers, which
        // own the decision of how to merge marks.
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidInquireMarksForItem(MainCloud.this, markList, item, version);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToInquireMarksForItemWithError(CloudAgent agent, CloudItem item, int errorCode) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidFailToInquireMarksForItemWithError(MainCloud.this, item, errorCode);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidSaveMarksForItem(CloudAgent agent, ArrayList<PapyrusMark> markList, CloudItem item, int version) {
        // The saved marks and the version returned by the agent are relayed; nothing is written
        // locally.
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidSaveMarksForItem(MainCloud.this, markList, item, version);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToSaveMarksForItemWithError(CloudAgent agent, CloudItem item, int errorCode) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidFailToSaveMarksForItemWithError(MainCloud.this, item, errorCode);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidRecordActionForItem(CloudAgent agent, String action, CloudItem item) {
        // Recording an action has no local effect; only the action name and item go back to
        // observers.
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidRecordActionForItem(MainCloud.this, action, item);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToRecordActionForItemWithError(CloudAgent agent, String action, CloudItem item, int errorCode) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidFailToRecordActionForItemWithError(MainCloud.this, action, item, errorCode);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidInquireReadingStepsForItem(CloudAgent agent, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem item, int version) {
        // Reading steps, like marks, pass through without local storage, keyed by whatever strings
        // the agent used.
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidInquireReadingStepsForItem(MainCloud.this, readingSteps, item, version);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToInquireReadingStepsForItemWithError(CloudAgent agent, CloudItem item, int errorCode) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidFailToInquireReadingStepsForItemWithError(MainCloud.this, item, errorCode);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidSaveReadingStepsForItem(CloudAgent agent, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem item, int version) {
        // Save confirmations carry the version the agent reports; observers keep their own copy in
        // step with it.
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidSaveReadingStepsForItem(MainCloud.this, readingSteps, item, version);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToSaveReadingStepsForItemWithError(CloudAgent agent, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem item, int errorCode) {
        // On failure the unsaved reading steps go back to observers so they can be kept and
        // retried.
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidFailToSaveReadingStepsForItemWithError(MainCloud.this, readingSteps, item, errorCode);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidInquireRecentLocationForItem(CloudAgent agent, long location, long volume, Date date, CloudItem item, String episode) {
        // Location, volume and date are relayed as received. The episode identifier tells
        // observers which episode of the item the answer belongs to.
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidInquireRecentLocationForItem(MainCloud.this, location, volume, date, item, episode);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToInquireRecentLocationForItemWithError(CloudAgent agent, CloudItem item, String episode, int errorCode) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidFailToInquireRecentLocationForItemWithError(MainCloud.this, item, episode, errorCode);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidSaveRecentLocationForItem(CloudAgent agent, long location, long volume, Date date, CloudItem item, String episode) {
        // Save confirmations for locations are not cached either; observers track the most recent
        // location themselves.
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidSaveRecentLocationForItem(MainCloud.this, location, volume, date, item, episode);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToSaveRecentLocationForItemWithError(CloudAgent agent, CloudItem item, String episode, int errorCode) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidFailToSaveRecentLocationForItemWithError(MainCloud.this, item, episode, errorCode);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidInquireReviewForItem(CloudAgent agent, PapyrusReview review, CloudItem item) {
        // Reviews are relayed without caching; the review may be whatever the agent decoded for
        // the item.
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidInquireReviewForItem(MainCloud.this, review, item);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToInquireReviewForItemWithError(CloudAgent agent, CloudItem item, int errorCode) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidFailToInquireReviewForItemWithError(MainCloud.this, item, errorCode);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidSaveReviewForItem(CloudAgent agent, PapyrusReview review, CloudItem item) {
        // The review returned by the agent is relayed; it can differ from the one passed to
        // saveReviewForItem.
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidSaveReviewForItem(MainCloud.this, review, item);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToSaveReviewForItemWithError(CloudAgent agent, CloudItem item, int errorCode) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidFailToSaveReviewForItemWithError(MainCloud.this, item, errorCode);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidInquirePurchaseInfoForItem(CloudAgent agent, final PurchaseInfo purchaseInfo, String identifier, final CloudItem item) {
        // Resolves the product for the identifier through the store, has the store attach the
        // purchase info to that product, and only then notifies observers. The callback thus
        // carries both the purchase info and the product it was attached to.
        this.mMainStore.queryProductForIdentifier(identifier, true, new RunBlock() {
            @Override
            public void run(Object object) {
                final StoreProduct product = (StoreProduct)object;
                MainCloud.this.mMainStore.setPurchaseInfoForProduct(purchaseInfo, product);

                final PurchaseInfo p = purchaseInfo;
                final CloudItem i = item;
                BaseKit.performBlockOnMainThread(new Runnable() {
                    public void run() {
                        synchronized (MainCloud.this.mObservers) {
                            ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                            for (CloudObserver observer : observers) {
                                observer.cloudDidInquirePurchaseInfoForItem(MainCloud.this, p, product, i);
                            }
                        }
                    }
                });

            }
        });
    }

    @Override
    public void cloudAgentDidFailToInquirePurchaseInfoForItemWithError(CloudAgent agent, CloudItem item, int errorCode) {
        // No store lookup happens on failure; only the item and error code are relayed.
        final CloudItem i = item;
        final int e = errorCode;
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidFailToInquirePurchaseInfoForItemWithError(MainCloud.this, i, e);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidInquireProfileImage(CloudAgent agent, UIImage image) {
        // The fetched image becomes the current profile image and is written as a JPEG file under
        // the lock before observers are told. getProfileImage then already returns it inside their
        // callbacks.
        synchronized (this) {
            this.mProfileImage = image;
            this.saveProfileImage();
        }

        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidInquireProfileImage(MainCloud.this, image);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToInquireProfileImageWithError(CloudAgent agent, int errorCode) {
        // A failed fetch keeps the image already held and its file.
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidFailToInquireProfileImageWithError(MainCloud.this, errorCode);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidSaveProfileImage(CloudAgent agent, UIImage image) {
        // Writes the field set by saveProfileImage(UIImage), not the image argument. The file
        // therefore holds whatever image is current when the cloud confirms, normally the one just
        // sent.
        synchronized (this) {
            this.saveProfileImage();
        }

        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidSaveProfileImage(MainCloud.this, image);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToSaveProfileImageWithError(CloudAgent agent, UIImage image, int errorCode) {
        // The image stays current in memory even though the save failed, because
        // saveProfileImage(UIImage) set it before the request; only the file is not updated.
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidFailToSaveProfileImageWithError(MainCloud.this, image, errorCode);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidInquireUserInfo(CloudAgent agent, UserInfo userInfo) {
        // Replaces and saves the user info under the lock. Only name and email reach the file; see
        // saveUserInfo.
        synchronized (this) {
            this.mUserInfo = userInfo;
            this.saveUserInfo();
        }

        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        // Reads the field at main-thread time rather than the argument, so a newer
                        // update that lands before this block runs is what observers see.
                        observer.cloudDidInquireUserInfo(MainCloud.this, MainCloud.this.mUserInfo);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToInquireUserInfoWithError(CloudAgent agent, int errorCode) {
        // On failure the user info loaded from disk, or received earlier, stays in place.
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidFailToInquireUserInfoWithError(MainCloud.this, errorCode);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidSaveUserInfo(CloudAgent agent, UserInfo userInfo) {
        // The agent's copy replaces the local one and is saved, so the stored name and email
        // follow what the cloud accepted.
        synchronized (this) {
            this.mUserInfo = userInfo;
            this.saveUserInfo();
        }

        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidSaveUserInfo(MainCloud.this, userInfo);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToSaveUserInfoWithError(CloudAgent agent, UserInfo userInfo, int errorCode) {
        // The rejected user info goes back to observers; the local copy is not changed.
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidFailToSaveUserInfoWithError(MainCloud.this, userInfo, errorCode);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidInquireUserDataForIdentifier(CloudAgent agent, HashMap<String, Object> userData, String identifier) {
        // User data for an identifier is relayed only. The observer methods for user data have no
        // WithError suffix on their failure variants.
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidInquireUserDataForIdentifier(MainCloud.this, userData, identifier);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToInquireUserDataForIdentifierWithError(CloudAgent agent, String identifier, int errorCode) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidFailToInquireUserDataForIdentifier(MainCloud.this, identifier, errorCode);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidSaveUserDataForIdentifier(CloudAgent agent, HashMap<String, Object> userData, String identifier) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidSaveUserDataForIdentifier(MainCloud.this, userData, identifier);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToSaveUserDataForIdentifierWithError(CloudAgent agent, HashMap<String, Object> userData, String identifier, int errorCode) {
        // On failure the unsaved user data map is returned to observers with its identifier.
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidFailToSaveUserDataForIdentifier(MainCloud.this, userData, identifier, errorCode);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidSendInquiry(CloudAgent agent, UserInquiry inquiry) {
        // Sent inquiries are relayed only; nothing is kept locally.
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidSendInquiry(MainCloud.this, inquiry);
                    }
                }
            }
        });
    }

    @Override
    public void cloudAgentDidFailToSendInquiryWithError(CloudAgent agent, UserInquiry inquiry, int errorCode) {
        // The inquiry object comes back with the error so observers can offer a resend.
        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidFailToSendInquiryWithError(MainCloud.this, inquiry, errorCode);
                    }
                }
            }
        });
    }

    // Public Interfaces

    public static MainCloud getMainCloud() {
        // The default instance uses the "__MAIN__" registry key and the library directory from
        // BaseKit.
        return MainCloud.getMainCloudForIdentifier(null, null);
    }
    
    /**
     * Returns the shared instance for the identifier and creates it on first use. Every call takes
     * one reference with lockRef and must be paired with releaseMainCloud.
     */
    public static MainCloud getMainCloudForIdentifier(String identifier, String libPath) {
        MainCloud.sMainCloudsOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object object) {
                MainCloud.sMainClouds = new HashMap<String, MainCloud>();
            }
        });

        // The registry lock is held across lookup and construction, so two threads asking for the
        // same key get one instance. The constructor's disk reads and store and settings lookups
        // therefore run under this lock.
        synchronized (MainCloud.sMainClouds) {
            String key = identifier;
            if (key == null) {
                key = "__MAIN__";
            }

            MainCloud mainCloud = MainCloud.sMainClouds.get(key);
            if (mainCloud == null) {
                // Create a directory.
                String basePath = libPath != null ? libPath : BaseKit.getPathForLibraryDirectory();
                basePath = NSString.getStringByAppendingPathComponent(basePath, "Cloud");
                if (identifier != null && libPath == null) {
                    basePath = NSString.getStringByAppendingPathComponent(basePath, identifier);
                }

                mainCloud = new MainCloud(basePath, libPath, identifier);
                MainCloud.sMainClouds.put(key, mainCloud);
            }

            // Taken on every call, including the one that creates the instance, so the creator
            // also holds a reference to give back.
            mainCloud.lockRef();

            return mainCloud;
        }
    }

    /**
     * Gives back one reference taken by getMainCloudForIdentifier, under the same registry lock
     * that guards creation.
     */
    public static void releaseMainCloud(MainCloud mainCloud) {
        synchronized (MainCloud.sMainClouds) {
            mainCloud.unlockRef();
        }
    }

    /**
     * Every callback is invoked on the main thread from inside performBlockOnMainThread, with the
     * observer list locked. Implementers must provide all methods, success and failure alike, even
     * when they only care about a few.
     */
    public interface CloudObserver {
        public void cloudDidLoginViaChannel(MainCloud cloud, String channel, CloudSession session);
        public void cloudDidFailToLoginViaChannelWithError(MainCloud cloud, String channel, int error);
        public void cloudDidVerifyUserForChannel(MainCloud cloud, String channel, HashMap<String, Object> userData);
        public void cloudDidFailToVerifyUserForChannelWithError(MainCloud cloud, String channel, int error);
        public void cloudDidRegisterViaChannel(MainCloud cloud, String channel, HashMap<String, Object> userData);
        public void cloudDidFailToRegisterViaChannelWithError(MainCloud cloud, String channel, int error);
        public void cloudDidRequestToActivate(MainCloud cloud);
        public void cloudDidFailToRequestToActivateWithError(MainCloud cloud, int error);
        public void cloudDidResetPasswordForEmail(MainCloud cloud, String email);
        public void cloudDidFailToResetPasswordForEmailWithError(MainCloud cloud, String email, int error);
        public void cloudDidInquireItemList(MainCloud cloud, ArrayList<CloudItem> itemList, int version);
        public void cloudDidInquireItemList(MainCloud cloud, ArrayList<CloudItem> itemList, String filter);
        public void cloudDidFailToInquireItemListWithError(MainCloud cloud, String filter, int error);
        public void cloudDidFailToInquireItemListWithError(MainCloud cloud, int error);
        public void cloudDidRegisterPurchaseList(MainCloud cloud, HashMap<String, PurchaseInfo> registeredList, HashMap<String, Integer> errorCodes);
        public void cloudDidFailToRegisterPurchaseListWithError(MainCloud cloud, HashMap<String, PurchaseInfo> purchaseList, int error);
        public void cloudDidInquireDevice(MainCloud cloud, CloudDevice device, String status);
        public void cloudDidFailToInquireDeviceWithError(MainCloud cloud, CloudDevice device, int error);
        public void cloudDidInquireDeviceList(MainCloud cloud, ArrayList<CloudDevice> deviceList);
        public void cloudDidFailToInquireDeviceListWithError(MainCloud cloud, int error);
        public void cloudDidRegisterDevice(MainCloud cloud, CloudDevice device);
        public void cloudDidFailToRegisterDeviceWithError(MainCloud cloud, CloudDevice device, int error);
        public void cloudDidUnregisterDevice(MainCloud cloud, CloudDevice device);
        public void cloudDidFailToUnregisterDeviceWithError(MainCloud cloud, CloudDevice device, int error);
        public void cloudDidInquireAppList(MainCloud cloud, ArrayList<String> appIdentifiers);
        public void cloudDidInquireAppList(MainCloud cloud, ArrayList<String> appIdentifiers, String filter);
        public void cloudDidFailToInquireAppListWithError(MainCloud cloud, String filter, int error);
        public void cloudDidFailToInquireAppListWithError(MainCloud cloud, int error);
        public void cloudDidInquireReadingStepsForItem(MainCloud cloud, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem item, int version);
        public void cloudDidFailToInquireReadingStepsForItemWithError(MainCloud cloud, CloudItem item, int error);
        public void cloudDidSaveReadingStepsForItem(MainCloud cloud, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem item, int version);
        public void cloudDidFailToSaveReadingStepsForItemWithError(MainCloud cloud, HashMap<String, PapyrusReadingStep> readingSteps, CloudItem item, int error);
        public void cloudDidRecordActionForItem(MainCloud cloud, String action, CloudItem item);
        public void cloudDidFailToRecordActionForItemWithError(MainCloud cloud, String action, CloudItem item, int error);
        public void cloudDidInquireMarksForItem(MainCloud cloud, ArrayList<PapyrusMark> markList, CloudItem item, int version);
        public void cloudDidFailToInquireMarksForItemWithError(MainCloud cloud, CloudItem item, int error);
        public void cloudDidSaveMarksForItem(MainCloud cloud, ArrayList<PapyrusMark> markList, CloudItem item, int version);
        public void cloudDidFailToSaveMarksForItemWithError(MainCloud cloud, CloudItem item, int error);
        public void cloudDidInquireRecentLocationForItem(MainCloud cloud, long location, long volumeIndex, Date readingDate, CloudItem item, String episodeID);
        public void cloudDidFailToInquireRecentLocationForItemWithError(MainCloud cloud, CloudItem item, String episodeID, int error);
        public void cloudDidSaveRecentLocationForItem(MainCloud cloud, long location, long volumeIndex, Date readingDate, CloudItem item, String episodeID);
        public void cloudDidFailToSaveRecentLocationForItemWithError(MainCloud cloud, CloudItem item, String episodeID, int error);
        public void cloudDidInquireReviewForItem(MainCloud cloud, PapyrusReview review, CloudItem item);
        public void cloudDidFailToInquireReviewForItemWithError(MainCloud cloud, CloudItem item, int error);
        public void cloudDidSaveReviewForItem(MainCloud cloud, PapyrusReview review, CloudItem item);
        public void cloudDidFailToSaveReviewForItemWithError(MainCloud cloud, CloudItem item, int error);
        public void cloudDidInquirePurchaseInfoForItem(MainCloud cloud, PurchaseInfo purchaseInfo, StoreProduct product, CloudItem item);
        public void cloudDidFailToInquirePurchaseInfoForItemWithError(MainCloud cloud, CloudItem item, int error);
        public void cloudDidLogoutForSession(MainCloud cloud, CloudSession session);
        public void cloudDidInquireProfileImage(MainCloud cloud, UIImage image);
        public void cloudDidFailToInquireProfileImageWithError(MainCloud cloud, int error);
        public void cloudDidSaveProfileImage(MainCloud cloud, UIImage image);
        public void cloudDidFailToSaveProfileImageWithError(MainCloud cloud, UIImage image, int error);
        public void cloudDidInquireUserInfo(MainCloud cloud, UserInfo userInfo);
        public void cloudDidFailToInquireUserInfoWithError(MainCloud cloud, int error);
        public void cloudDidSaveUserInfo(MainCloud cloud, UserInfo userInfo);
        public void cloudDidFailToSaveUserInfoWithError(MainCloud cloud, UserInfo userInfo, int error);
        public void cloudDidInquireUserDataForIdentifier(MainCloud cloud, HashMap<String, Object> userData, String identifier);
        public void cloudDidFailToInquireUserDataForIdentifier(MainCloud cloud, String identifier, int error);
        public void cloudDidSaveUserDataForIdentifier(MainCloud cloud, HashMap<String, Object> userData, String identifier);
        public void cloudDidFailToSaveUserDataForIdentifier(MainCloud cloud, HashMap<String, Object> userData, String identifier, int error);
        public void cloudDidSendInquiry(MainCloud cloud, UserInquiry inquiry);
        public void cloudDidFailToSendInquiryWithError(MainCloud cloud, UserInquiry inquiry, int error);
    }

    // Instance Variables

    private String mBasePath;
    /**
     * Null for the default instance; also used to rebuild the registry key in didRelease.
     */
    private String mIdentifier;
    /**
     * Package-visible store handle obtained from the store registry in the constructor. It is
     * released in didRelease; the registration as a store observer is removed in didRelease and on
     * logout.
     */
    MainStore mMainStore;
    private AppSettings mAppSettings;
    private CloudSession mSession;
    private UserInfo mUserInfo;
    private UIImage mProfileImage;
    /**
     * Live list returned directly by getAppList; setAppList swaps in a new list and discardAppList
     * clears this one in place.
     */
    private ArrayList<String> mAppList;
    /**
     * Items from the last versioned list answer, keyed by identifier. Saved with a signature and
     * reloaded only if the signature still matches.
     */
    HashMap<String, CloudItem> mItemList;
    /**
     * Items handed to cacheItem that were not in the list. Kept only in memory, never saved, and
     * cleared on logout.
     */
    HashMap<String, CloudItem> mItemCache;
    /**
     * Zero when no valid list is stored or after logout. inquireItemList sends it to the agent,
     * and the versioned list callback replaces it.
     */
    private int mVersionOfItemList;
    /**
     * Starts as a device built from this phone's details with status "unknown". Replaced only by
     * inquiry answers for the same identifier.
     */
    private CloudDevice mCurrentDevice;
    private CloudAgent mAgent;
    /**
     * Guarded by its own monitor, separate from the instance lock, so relaying results never waits
     * on state changes.
     */
    private ArrayList<CloudObserver> mObservers;

    // Public Interfaces

    public MainCloud(String basePath, String libPath, String identifier) {
        // Loads saved state in a fixed order and then attaches the agent. The directory is created
        // first so later saves have somewhere to write. The store is fetched before loadItemList
        // because verifying the item list signature asks the store about valid devices.
        this.mBasePath = basePath;
        this.mIdentifier = identifier;

        // Create a directory
        if (!BKFileManager.directoryExistsAtPath(basePath)) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }

        this.mMainStore = MainStore.getMainStoreForIdentifier(identifier, libPath);
        this.mAppSettings = AppSettings.getMainSettingsForIdentifier(identifier, libPath);

        this.loadSession();
        this.loadUserInfo();
        this.loadProfileImage();
        this.loadAppList();
        this.loadItemList();

        this.mCurrentDevice = this.getDefaultDevice();
        this.mAgent = new CloudAgent(identifier);
        this.mAgent.setDelegate(this);
        this.mObservers = new ArrayList<CloudObserver>();

        // Only a stored, unexpired, activated session registers this object with the store.
        // Otherwise the registration waits for a successful login.
        if (this.isLoggedIn()) {
            this.mMainStore.addObserver(this);
        }
    }

    @Override
    public void didRelease() {
        super.didRelease();

        this.mMainStore.removeObserver(this);

        MainStore.releaseMainStore(this.mMainStore);
        AppSettings.releaseMainSettings(this.mAppSettings);

        synchronized (MainCloud.sMainClouds) {
            String key = this.mIdentifier;
            if (key == null) {
                key = "__MAIN__";
            }
            // Removal uses the same key rule as getMainCloudForIdentifier, so a null identifier
            // removes the "__MAIN__" entry.
            MainCloud.sMainClouds.remove(key);
        }

        this.release();
    }

    public void release() {
        // The delegate is cleared before the agent is released, so the agent no longer holds a
        // reference back to this object.
        this.mAgent.setDelegate(null);
        this.mAgent.release();
    }

    public void addObserver(CloudObserver observer) {
        // Adding the same observer twice has no effect, so a single removeObserver always detaches
        // it.
        synchronized (this.mObservers) {
            if (!this.mObservers.contains(observer)) {
                this.mObservers.add(observer);
            }
        }
    }

    public void removeObserver(CloudObserver observer) {
        synchronized (this.mObservers) {
            this.mObservers.remove(observer);
        }
    }

    /**
     * Copies session, user info and profile image from another instance. If this one is logged in
     * and the other is not, a full logout runs first: files are deleted and the logout
     * notification is scheduled with the old session. saveSession then writes only when the copied
     * session is non-null.
     */
    public void syncSession(MainCloud cloud) {
        synchronized (this) {
            if (this.isLoggedIn() && !cloud.isLoggedIn()) {
                this.logout();
            }

            this.mSession = cloud.getSession();
            this.mUserInfo = cloud.getUserInfo();
            this.mProfileImage = cloud.getProfileImage();
            this.saveSession();
        }
    }

    public void loginViaChannel(String channel, HashMap<String, Object> credentials) {
        // The result arrives later through cloudAgentDidLoginViaChannel or its failure variant.
        this.mAgent.loginViaChannel(channel, credentials);
    }

    public void logout() {
        // Deletes every stored file and clears the in-memory lists first. It then schedules the
        // logout notification and only afterwards nulls the session and user info. getUserInfo can
        // return null after this even though loadUserInfo always creates one.
        synchronized (this) {
            this.discardSession();
            BKFileManager.removeItemAtPath(this.getPathForUserInfo());
            this.discardProfileImage();
            this.discardAppList();
            this.discardItemList();

            // Keep the session being logged out; mSession is cleared before the block runs.
            final CloudSession session = this.mSession;
            BaseKit.performBlockAfterDelay(10L, new Runnable() {
                public void run() {
                    MainCloud.this.didLogoutForSession(session);
                }
            });

            this.mSession = null;
            this.mUserInfo = null;
        }
    }

    public void verifyUserForChannel(String channel, HashMap<String, Object> userData) {
        this.mAgent.verifyUserForChannel(channel, userData);
    }

    public void registerViaChannel(String channel, HashMap<String, Object> userData) {
        this.mAgent.registerViaChannel(channel, userData);
    }

    public void requestToActivate() {
        this.mAgent.requestToActivate();
    }

    public void resetPasswordForEmail(String email) {
        this.mAgent.resetPasswordForEmail(email);
    }

    public void inquireDevice(CloudDevice device) {
        this.mAgent.inquireDevice(device);
    }

    public void inquireDeviceList() {
        // Always asks for the full device list by passing version zero.
        this.mAgent.inquireDeviceListWithVersion(0);
    }

    public void registerDevice(CloudDevice device) {
        this.mAgent.registerDevice(device);
    }

    public void unregisterDevice(CloudDevice device) {
        this.mAgent.unregisterDevice(device);
    }

    public void inquireAppList() {
        this.mAgent.inquireAppList();
    }

    public void inquireAppListWithFilter(String filter) {
        this.mAgent.inquireAppListWithFilter(filter);
    }

    public void refreshItemList() {
        // Passes version zero and always includes addable items, unlike inquireItemList, which
        // sends the stored version and decides on addable items from the store.
        this.mAgent.inquireItemListWithVersion(0, true);
    }

    public void inquireItemList() {
        // Addable items are requested when a purchased product allows adding items or when a
        // subscription has been purchased. Otherwise they are left out. Example: no addable
        // product but an active subscription gives true through the second branch.
        boolean includeAddableItem = false;

        // Include addable items if a purchased product allows adding items.
        if (this.mMainStore.itemAddableInPurchasedProducts()) {
            includeAddableItem = true;
        }
        // Otherwise include them if a subscription has been purchased.
        else if (this.mMainStore.hasSubscriptionInPurchasedProducts()) {
            includeAddableItem = true;
        }

        // Sends the stored version, which is zero after logout or a failed signature check, so
        // those cases behave like refreshItemList apart from the addable flag.
        this.mAgent.inquireItemListWithVersion(this.mVersionOfItemList, includeAddableItem);
    }

    public void inquireItemListWithFilter(String filter) {
        // Filtered inquiries never change the stored list; see the filtered callback.
        this.mAgent.inquireItemListWithFilter(filter);
    }

    public void inquireMarksForItem(CloudItem item, int version) {
        this.mAgent.inquireMarksForItem(item, version);
    }

    public void saveMarksForItem(ArrayList<PapyrusMark> markList, CloudItem item, int version) {
        this.mAgent.saveMarksForItem(markList, item, version);
    }

    public void inquireReadingStepsForItem(CloudItem item, int version) {
        this.mAgent.inquireReadingStepsForItem(item, version);
    }

    public void saveReadingStepsForItem(HashMap<String, PapyrusReadingStep> readingSteps, CloudItem item, int version) {
        this.mAgent.saveReadingStepsForItem(readingSteps, item, version);
    }

    public void recordActionForItem(String action, CloudItem item) {
        this.mAgent.recordActionForItem(action, item);
    }

    public void inquireRecentLocationForItem(CloudItem item, String episodeID) {
        this.mAgent.inquireRecentLocationForItem(item, episodeID);
    }

    public void saveRecentLocationForItem(long location, long volumeIndex, CloudItem item, String episodeID) {
        // The reading date reported back comes from the agent, not from this call.
        this.mAgent.saveRecentLocationForItem(location, volumeIndex, item, episodeID);
    }

    public void inquirePurchaseInfoForItem(CloudItem item) {
        this.mAgent.inquirePurchaseInfoForItem(item);
    }

    public void registerPurchaseList(HashMap<String, PurchaseInfo> purchaseList) {
        // Results come back through cloudAgentDidRegisterPurchaseList, where successful entries
        // are marked as coming from the cloud.
        this.mAgent.registerPurchaseList(purchaseList);
    }

    public void inquireProfileImage() {
        this.mAgent.inquireProfileImage();
    }

    /**
     * The image is the profile image at once (pages show it), and kept on this device once the
     * cloud has saved it.
     */
    public void saveProfileImage(UIImage image) {
        // The image becomes current before the request is sent, so getProfileImage returns it at
        // once. The file is written only when cloudAgentDidSaveProfileImage arrives.
        synchronized (this) {
            this.mProfileImage = image;
        }
        this.mAgent.saveProfileImage(image);
    }

    public void inquireUserInfo() {
        this.mAgent.inquireUserInfo();
    }

    public void saveUserInfo(UserInfo userInfo) {
        // The local user info and file change only when the agent confirms the save.
        this.mAgent.saveUserInfo(userInfo);
    }

    public void inquireUserDataForIdentifier(String identifier) {
        this.mAgent.inquireUserDataForIdentifier(identifier);
    }

    public void saveUserDataForIdentifier(HashMap<String, Object> userData, String identifier) {
        this.mAgent.saveUserDataForIdentifier(userData, identifier);
    }

    public void sendInquiry(UserInquiry userInquiry) {
        this.mAgent.sendInquiry(userInquiry);
    }

    /**
     * Asks the store for the products of all cached and listed items, duplicates removed, and
     * hands the store's result to the caller. The handler is called on whatever thread the store
     * uses, with no hop to the main thread.
     */
    public void queryProductListForItems(RunBlock completionHandler) {
        final RunBlock handler = completionHandler;
        this.mMainStore.queryProductListForIdentifiers(this.getProductsForItemList(), false, new RunBlock() {
            @Override
            public void run(Object object) {
                handler.run(object);
            }
        });
    }

    public void saveReviewForItem(PapyrusReview review, CloudItem item) {
        this.mAgent.saveReviewForItem(review, item);
    }

    public void inquireReviewForItem(CloudItem item) {
        this.mAgent.inquireReviewForItem(item);
    }

    /**
     * Replaces the listed entry when the identifier is already listed, so the saved list and the
     * lookup stay in one place. Otherwise the item goes into the memory-only cache. Example:
     * caching "b1" while the list has "a1" puts "b1" in the cache.
     */
    public void cacheItem(CloudItem item) {
        synchronized (this) {
            if (this.mItemList.get(item.getIdentifier()) != null) {
                this.mItemList.put(item.getIdentifier(), item);
            }
            else {
                this.mItemCache.put(item.getIdentifier(), item);
            }
        }
    }

    public void cancelRequestsForItem(CloudItem item) {
        this.mAgent.cancelRequestsForItem(item);
    }

    public int getVersionOfItemList() {
        synchronized (this) {
            // Read under the lock because the versioned list callback writes it from the agent's
            // thread.
            return this.mVersionOfItemList;
        }
    }

    public String getBasePath() {
        return this.mBasePath;
    }

    /**
     * Returns a copy of the listed identifiers only; cached items are not included.
     */
    public ArrayList<String> getItemIdentifiers() {
        synchronized (this) {
            return new ArrayList<String>(this.mItemList.keySet());
        }
    }

    public String getIdentifier() {
        return this.mIdentifier;
    }

    /**
     * Returns null if the item is not found.
     */
    public CloudItem getItemForIdentifier(String identifier) {
        // Looks in the cache before the list. setItemList does not clear the cache, so an item
        // cached before a later list also contains it is still returned from the cache.
        synchronized (this) {
            CloudItem item = this.mItemCache.get(identifier);
            if (item == null) {
                item = this.mItemList.get(identifier);
            }
            return item;
        }
    }

    public CloudDevice getCurrentDevice() {
        synchronized (this) {
            return this.mCurrentDevice;
        }
    }

    public CloudSession getSession() {
        synchronized (this) {
            return this.mSession;
        }
    }

    public UserInfo getUserInfo() {
        synchronized (this) {
            return this.mUserInfo;
        }
    }

    public UIImage getProfileImage() {
        synchronized (this) {
            return this.mProfileImage;
        }
    }

    public ArrayList<String> getAppList() {
        // Returns the live list, not a copy; discardAppList clears it in place and setAppList
        // replaces it.
        synchronized (this) {
            return this.mAppList;
        }
    }

    public boolean isLoggedIn() {
        synchronized (this) {
            // Logged in means a session exists, has not expired, and is activated. A stored but
            // unactivated session counts as logged out, as does a missing or expired one.
            if (this.mSession != null && !this.mSession.isExpired()) {
                if (!this.mSession.isActivated()) {
                    return false;
                }
                return true;
            }
            else {
                return false;
            }
        }
    }

    public boolean containsItem(CloudItem item, boolean ignoreExpired) {
        // With ignoreExpired false, any item that has an expiry date counts as not contained, even
        // if that date is still ahead. With true, only an already expired item is excluded.
        // Example: an item expiring next month gives false and true respectively.
        if (!ignoreExpired && item.getExpiredDate() != null) {
            return false; // limited item.
        }

        return !item.isExpired();
    }

    public boolean containsItemsForProduct(StoreProduct product, boolean ignoreExpired) {
        // True only if every item identifier of the product resolves to a contained item. A
        // product with no item identifiers gives true because the loop never runs. One missing
        // item gives false.
        ArrayList<String> itemList = (ArrayList<String>)NSArray.safeArray(product.getItems());
        for (String identifier : itemList) {
            CloudItem item = this.getItemForIdentifier(identifier);
            if (item != null && this.containsItem(item, ignoreExpired)) {
                continue;
            }
            return false;
        }
        return true;
    }

    public boolean hasProduct(StoreProduct product) {
        // Needs just one unexpired item of the product that also names this product as its own.
        // Items shared with another product do not count here.
        ArrayList<String> itemList = (ArrayList<String>)NSArray.safeArray(product.getItems());
        for (String identifier : itemList) {
            CloudItem item = this.getItemForIdentifier(identifier);
            if (item != null && !item.isExpired() && product.getIdentifier().equals(item.getProduct())) {
                return true;
            }
        }

        return false;
    }

    public boolean hasAnyProduct(ArrayList<String> products) {
        // Scans cached and listed items together. It returns at the first unexpired item whose
        // product is in the given list, so an item present in both maps does no harm.
        for (CloudItem item : getItemsForItemList()) {
            if (!item.isExpired() && products.contains(item.getProduct())) {
                return true;
            }
        }
        return false;
    }

    // Store Observer

    @Override
    public void storeWillQueryAppListForIdentifiers(MainStore store, ArrayList<String> identifiers) {

    }

    /**
     * This and the surrounding empty store callbacks are ignored. Only the callbacks that yield
     * product invoices register purchases with the cloud.
     */
    @Override
    public void storeDidReceiveAppListForIdentifiers(MainStore store, ArrayList<StoreApp> apps, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceiveAppListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int errorCode) {

    }

    @Override
    public void storeWillQueryAppForIdentifier(MainStore store, String identifier) {

    }

    @Override
    public void storeDidReceiveAppForIdentifier(MainStore store, StoreApp app, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveAppForIdentifierWithError(MainStore store, String identifier, int errorCode) {

    }

    @Override
    public void storeWillUpdateCatalog(MainStore store, StoreCatalog catalog, long totalBytes) {

    }

    @Override
    public void storeDidReceivePortionOfCatalog(MainStore store, StoreCatalog catalog, long receivedBytes) {

    }

    @Override
    public void storeDidUpdateCatalog(MainStore store, StoreCatalog catalog) {

    }

    @Override
    public void storeDidFailToUpdateCatalogWithError(MainStore store, StoreCatalog catalog, int errorCode) {

    }

    @Override
    public void storeDidUpdateProductsForPayment(MainStore store, HashMap<String, StoreProduct> products) {

    }

    @Override
    public void storeDidFailToUpdateProductsForPaymentWithError(MainStore store, HashMap<String, StoreProduct> property, int errorCode) {

    }

    @Override
    public void storeDidUpdatePanesOfName(MainStore store, StoreCatalog catalog, String name) {

    }

    @Override
    public void storeDidFailToUpdatePanesOfNameWithError(MainStore store, StoreCatalog catalog, String name, int errorCode) {

    }

    @Override
    public void storeDidUpdateCollectionOfName(MainStore store, StoreCatalog catalog, String name) {

    }

    @Override
    public void storeDidFailToUpdateCollectionOfNameWithError(MainStore store, StoreCatalog catalog, String name, int errorCode) {

    }

    @Override
    public void storeDidUpdateShowcaseOfName(MainStore store, StoreCatalog catalog, String name) {

    }

    @Override
    public void storeDidFailToUpdateShowcaseOfNameWithError(MainStore store, StoreCatalog catalog, String name, int errorCode) {

    }

    @Override
    public void storeDidUpdateBannerOfName(MainStore store, StoreCatalog catalog, String name) {

    }

    @Override
    public void storeDidFailToUpdateBannerOfNameWithError(MainStore store, StoreCatalog catalog, String name, int errorCode) {

    }

    @Override
    public void storeDidDownloadCoverImageForIdentifier(MainStore store, String identifier) {

    }

    @Override
    public void storeDidFailToDownloadCoverImageForIdentifierWithError(MainStore store, String identifier, int errorCode) {

    }

    @Override
    public void storeDidDownloadAppIconForIdentifier(MainStore store, String identifier) {

    }

    @Override
    public void storeDidFailToDownloadAppIconForIdentifierWithError(MainStore store, String identifier, int errorCode) {

    }

    @Override
    public void storeDidDownloadImageForName(MainStore store, StoreCatalog catalog, String name) {

    }

    @Override
    public void storeDidFailToDownloadImageForNameWithError(MainStore store, StoreCatalog catalog, String name, int errorCode) {

    }

    @Override
    public void storeWillQueryItemListForIdentifiers(MainStore store, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidReceiveItemListForIdentifiers(MainStore store, ArrayList<StoreItem> items, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceiveItemListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int errorCode) {

    }

    @Override
    public void storeWillQueryItemForIdentifier(MainStore store, String identifier) {

    }

    @Override
    public void storeDidReceiveItemForIdentifier(MainStore store, StoreItem item, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveItemForIdentifierWithError(MainStore store, String identifier, int errorCode) {

    }

    @Override
    public void storeWillQueryItemListForProductIdentifier(MainStore store, String identifier) {

    }

    @Override
    public void storeDidReceiveItemListForProductIdentifier(MainStore store, ArrayList<StoreItem> items, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveItemListForProductIdentifierWithError(MainStore store, String identifier, int errorCode) {

    }

    @Override
    public void storeWillQueryProductListForIdentifiers(MainStore store, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidReceiveProductListForIdentifiers(MainStore store, ArrayList<StoreProduct> products, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceiveProductListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int errorCode) {

    }

    @Override
    public void storeWillQueryProductForIdentifier(MainStore store, String identifier) {

    }

    @Override
    public void storeDidReceiveProductForIdentifier(MainStore store, StoreProduct product, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveProductForIdentifierWithError(MainStore store, String identifier, int errorCode) {

    }

    @Override
    public void storeWillQuerySeriesListForIdentifiers(MainStore store, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidReceiveSeriesListForIdentifiers(MainStore store, ArrayList<StoreSeries> seriesList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceiveSeriesListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int errorCode) {

    }

    @Override
    public void storeWillQuerySeriesForIdentifier(MainStore store, String identifier) {

    }

    @Override
    public void storeDidReceiveSeriesForIdentifier(MainStore store, StoreSeries series, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveSeriesForIdentifierWithError(MainStore store, String identifier, int errorCode) {

    }

    @Override
    public void storeWillQueryEventForIdentifier(MainStore store, String identifier) {

    }

    @Override
    public void storeDidReceiveEventForIdentifier(MainStore store, StoreEvent event, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveEventForIdentifierWithError(MainStore store, String identifier, int errorCode) {

    }

    @Override
    public void storeWillQueryAdForIdentifier(MainStore store, String identifier) {

    }

    @Override
    public void storeDidReceiveAdForIdentifier(MainStore store, StoreAd ad, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveAdForIdentifierWithError(MainStore store, String identifier, int errorCode) {

    }

    @Override
    public void storeWillQueryMembershipListForIdentifiers(MainStore store, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidReceiveMembershipListForIdentifiers(MainStore store, ArrayList<StoreMembership> membershipList, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceiveMembershipListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int errorCode) {

    }

    @Override
    public void storeWillQueryMembershipForIdentifier(MainStore store, String identifier) {

    }

    @Override
    public void storeDidReceiveMembershipForIdentifier(MainStore store, StoreMembership membership, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveMembershipForIdentifierWithError(MainStore store, String identifier, int errorCode) {

    }

    @Override
    public void storeWillQueryNotificationForIdentifier(MainStore store, String identifier) {

    }

    @Override
    public void storeDidReceiveNotificationForIdentifier(MainStore store, StoreNotification notification, String identifier) {

    }

    @Override
    public void storeDidFailToReceiveNotificationForIdentifierWithError(MainStore store, String identifier, int errorCode) {

    }

    @Override
    public void storeWillQueryPointsListForIdentifiers(MainStore store, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidReceivePointsListForIdentifiers(MainStore store, ArrayList<StorePoints> points, ArrayList<String> identifiers) {

    }

    @Override
    public void storeDidFailToReceivePointsListForIdentifiersWithError(MainStore store, ArrayList<String> identifiers, int errorCode) {

    }

    @Override
    public void storeWillQueryPointsForIdentifier(MainStore store, String identifier) {

    }

    @Override
    public void storeDidReceivePointsForIdentifier(MainStore store, StorePoints points, String identifier) {

    }

    @Override
    public void storeDidFailToReceivePointsForIdentifierWithError(MainStore store, String identifier, int errorCode) {

    }

    @Override
    public void storeDidProcessInvoiceWithInvoices(MainStore store, PaymentInvoice invoice, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidProcessTokenWithInvoices(MainStore store, StoreToken token, ArrayList<PaymentInvoice> invoices) {
        // unhandled.
    }

    @Override
    public void storeDidFailToProcessTokenWithError(MainStore store, StoreToken token, int errorCode) {
        // unhandled.
    }

    @Override
    public void storeDidReceiveRewardForAd(MainStore store, StoreAd ad, ArrayList<PaymentInvoice> invoices) {
        // unhandled.
    }

    @Override
    public void storeDidFailToReceiveRewardForAdWithError(MainStore store, StoreAd ad, int errorCode) {
        // unhandled.
    }

    @Override
    public void storeDidReceiveCurrentDate(MainStore store, Date currentDate) {

    }

    @Override
    public void storeDidFailToReceiveCurrentDateWithError(MainStore store, int errorCode) {

    }

    @Override
    public void storeDidFinishDownloadFile(MainStore store, StoreFile file, String path) {

    }

    @Override
    public void storeDidFailToDownloadFileWithError(MainStore store, StoreFile file, int errorCode) {

    }

    @Override
    public void storeDidFinishDownloadItem(MainStore store, StoreItem item) {

    }

    @Override
    public void storeDidFailToDownloadItemWithError(MainStore store, StoreItem item, int errorCode) {

    }

    @Override
    public void storeDidSubmitEvent(MainStore store, StoreEvent event, ArrayList<PaymentInvoice> invoices) {
        // Keeps only product invoices, keyed by invoice identifier. It registers even when none
        // are found, so the agent may be called with an empty list.
        HashMap<String, PurchaseInfo> purchaseList = new HashMap<String, PurchaseInfo>();
        for (PaymentInvoice invoice : invoices) {
            if (invoice instanceof ProductInvoice) {
                ProductInvoice pi = (ProductInvoice)invoice;
                purchaseList.put(pi.getIdentifier(), pi.getPurchaseInfo());
            }
        }
        this.registerPurchaseList(purchaseList);

    }

    @Override
    public void storeDidFailToSubmitEvent(MainStore store, StoreEvent event, int errorCode) {

    }

    @Override
    public void storeDidExchangeCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {
        // Coupon exchanges follow the same rule as submitted events: only product invoices,
        // registered even when the map is empty.
        HashMap<String, PurchaseInfo> purchaseList = new HashMap<String, PurchaseInfo>();

        for (PaymentInvoice invoice : invoices) {
            if (invoice instanceof ProductInvoice) {
                ProductInvoice pi = (ProductInvoice)invoice;
                purchaseList.put(pi.getIdentifier(), pi.getPurchaseInfo());
            }
        }

        this.registerPurchaseList(purchaseList);
    }

    @Override
    public void storeDidFailToExchangeCouponWithError(MainStore store, StoreCoupon coupon, int errorCode) {

    }

    @Override
    public void storeDidPurchaseProductList(MainStore store, ArrayList<StoreProduct> products, StorePoints points, ArrayList<PaymentInvoice> invoices) {
        // Collects product invoices except those whose purchase info reports the store "jalsavo",
        // and registers only if something is left. Example: two product invoices from other stores
        // and one from "jalsavo" register two entries. Every purchase info here must have a
        // non-null store, or equals throws.
        HashMap<String, PurchaseInfo> purchaseList = new HashMap<String, PurchaseInfo>();

        for (PaymentInvoice invoice : invoices) {
            if (invoice instanceof ProductInvoice) {
                ProductInvoice pi = (ProductInvoice)invoice;
                if (!pi.getPurchaseInfo().getStore().equals("jalsavo")) {
                    purchaseList.put(pi.getIdentifier(), pi.getPurchaseInfo());
                }
            }
        }

        // Skipping the call when nothing is left avoids sending the agent an empty purchase list.
        if (purchaseList.size() > 0) {
            this.registerPurchaseList(purchaseList);
        }
    }

    @Override
    public void storeDidFailToPurchaseProductListWithError(MainStore store, ArrayList<StoreProduct> products, StorePoints points, int errorCode) {

    }

    @Override
    public void storeDidConsumePoints(MainStore store, StorePoints points, PointsInvoice pointsInvoice) {

    }

    @Override
    public void storeDidFailToConsumePointsWithError(MainStore store, StorePoints points, int errorCode) {

    }

    @Override
    public void storeDidPurchaseProduct(MainStore store, StoreProduct product, StorePoints points, ArrayList<PaymentInvoice> invoices) {
        HashMap<String, PurchaseInfo> purchaseList = new HashMap<String, PurchaseInfo>();

        for (PaymentInvoice invoice : invoices) {
            if (invoice instanceof ProductInvoice) {
                ProductInvoice pi = (ProductInvoice)invoice;
                if (!pi.getPurchaseInfo().getStore().equals("jalsavo")) {
                    purchaseList.put(pi.getIdentifier(), pi.getPurchaseInfo());
                }
            }
        }

        if (purchaseList.size() > 0) {
            this.registerPurchaseList(purchaseList);
        }
    }

    @Override
    public void storeDidFailToPurchaseProductWithError(MainStore store, StoreProduct product, StorePoints points, int errorCode) {

    }

    @Override
    public void storeDidRestorePurchases(MainStore store, ArrayList<PaymentInvoice> invoices) {
        // Casts every invoice to ProductInvoice with no type check, so restored invoices must all
        // be product invoices or a ClassCastException stops the registration. Restored purchases
        // are not filtered by store.
        HashMap<String, PurchaseInfo> purchaseList = new HashMap<String, PurchaseInfo>();

        for (PaymentInvoice invoice : invoices) {
            purchaseList.put(invoice.getIdentifier(), ((ProductInvoice)invoice).getPurchaseInfo());
        }

        this.registerPurchaseList(purchaseList);
    }

    @Override
    public void storeDidFailToRestorePurchasesWithError(MainStore store, int errorCode) {

    }

    @Override
    public void storeDidCompleteProcessingPurchases(MainStore store, ArrayList<PaymentInvoice> invoices) {

    }

    @Override
    public void storeDidFailToCompleteProcessingPurchasesWithError(MainStore store, int errorCode) {

    }

    @Override
    public void storeDidRegisterCoupon(MainStore store, StoreCoupon coupon, ArrayList<PaymentInvoice> invoices) {
        // Registering a coupon forwards its product invoices just like exchanging one does.
        HashMap<String, PurchaseInfo> purchaseList = new HashMap<String, PurchaseInfo>();

        for (PaymentInvoice invoice : invoices) {
            if (invoice instanceof ProductInvoice) {
                ProductInvoice pi = (ProductInvoice)invoice;
                purchaseList.put(pi.getIdentifier(), pi.getPurchaseInfo());
            }
        }

        this.registerPurchaseList(purchaseList);
    }

    @Override
    public void storeDidFailToRegisterCouponWithError(MainStore store, StoreCoupon coupon, int errorCode) {

    }

    @Override
    public void storeDidRegisterDeviceToken(MainStore store, String fingerprint) {

    }

    @Override
    public void storeDidFailToRegisterDeviceTokenWithError(MainStore store, String fingerprint, int errorCode) {

    }

    @Override
    public void storeDidUnregisterDeviceToken(MainStore store, String fingerprint) {

    }

    @Override
    public void storeDidFailToUnregisterDeviceTokenWithError(MainStore store, String fingerprint, int errorCode) {

    }

    @Override
    public void storeDidInquireMemberships(MainStore store, ArrayList<MembershipInvoice> memberships) {

    }

    @Override
    public void storeDidFailToInquireMembershipsWithError(MainStore store, int errorCode) {

    }

    @Override
    public void storeDidInquireMembershipForIdentifier(MainStore store, String identifier, MembershipInvoice membership) {

    }

    @Override
    public void storeDidFailToInquireMembershipForIdentifierWithError(MainStore store, String identifier, int errorCode) {

    }

    @Override
    public void storeDidInquireAdult(MainStore store, boolean adult) {

    }

    @Override
    public void storeDidFailToInquireAdultWithError(MainStore store, int errorCode) {

    }

    @Override
    public void storeDidInquirePoints(MainStore store, ArrayList<PointsInvoice> points) {

    }

    @Override
    public void storeDidFailToInquirePointsWithError(MainStore store, int errorCode) {

    }

    @Override
    public void storeDidInquirePointsForIdentifier(MainStore store, String identifier, PointsInvoice points) {

    }

    @Override
    public void storeDidFailToInquirePointsForIdentifierWithError(MainStore store, String identifier, int errorCode) {

    }

    @Override
    public void storeDidSubmitDataToURL(MainStore store, HashMap<String, Object> postParams, Uri URL, HashMap<String, Object> response) {

    }

    @Override
    public void storeDidFailToSubmitDataToURL(MainStore store, HashMap<String, Object> postParams, Uri URL, int errorCode) {

    }

    @Override
    public void storeWillStartDownloadItem(MainStore store, StoreItem item, long preparedBytes) {

    }

    @Override
    public void storeDidReceivePortionOfItem(MainStore store, StoreItem item, long receivedBytes) {

    }

    @Override
    public void storeWillStartDownloadFile(MainStore store, StoreFile file, long preparedBytes) {

    }

    @Override
    public void storeDidReceivePortionOfFile(MainStore store, StoreFile file, long receivedBytes) {

    }

    // Private Methods

    private CloudDevice getDefaultDevice() {
        // Built from this device's unique identifier, type and name. The status "unknown" holds
        // until an inquiry answer for the same identifier replaces the whole object.
        String fingerprint = UIDevice.getCurrentDevice().getUniqueIdentifier();
        CloudDevice device = new CloudDevice(fingerprint);

        device.setType(UIDevice.getCurrentDevice().getType());
        device.setName(UIDevice.getCurrentDevice().getName());
        device.setStatus("unknown");

        return device;
    }

    private String getPathForSession() {
        // Session, user info, profile image, app list and item list each live in their own file
        // under the base path.
        return NSString.getStringByAppendingPathComponent(this.mBasePath, "session.xml");
    }

    private void didLogoutForSession(final CloudSession session) {
        // Stopping the store observation here means purchases made after logout are no longer
        // forwarded to the cloud.
        this.mMainStore.removeObserver(this);

        BaseKit.performBlockOnMainThread(new Runnable() {
            public void run() {
                synchronized (MainCloud.this.mObservers) {
                    ArrayList<CloudObserver> observers = new ArrayList<CloudObserver>(MainCloud.this.mObservers);
                    for (CloudObserver observer : observers) {
                        observer.cloudDidLogoutForSession(MainCloud.this, session);
                    }
                }
            }
        });
    }

    /**
     * Writes only when a session exists; with a null session the existing file is left in place,
     * and logout removes it separately through discardSession. Optional fields are omitted when
     * null, so loadSession must cope with missing keys.
     */
    private void saveSession() {
        HashMap<String, Object> data = new HashMap<String, Object>();

        if (this.mSession != null) {
            data.put("channel", this.mSession.getChannel());
            data.put("userID", this.mSession.getUserID());
            data.put("sessionKey", this.mSession.getSessionKey());
            data.put("expiredDate", this.mSession.getExpiredDate());
            data.put("activated", this.mSession.isActivated());
            data.put("deviceStatus", this.mSession.getDeviceStatus());

            if (this.mSession.getName() != null) {
                data.put("name", this.mSession.getName());
            }
            if (this.mSession.getEmail() != null) {
                data.put("email", this.mSession.getEmail());
            }
            if (this.mSession.getEmailStatus() != null) {
                data.put("emailStatus", this.mSession.getEmailStatus());
            }
            if (this.mSession.getExternalID() != null) {
                data.put("externalID", this.mSession.getExternalID());
            }
            if (this.mSession.getChannelData() != null) {
                data.put("channelData", this.mSession.getChannelData());
            }
            if (this.mSession.getLinkedIDs() != null) {
                data.put("linkedIDs", this.mSession.getLinkedIDs());
            }

            NSDictionary.writeToFile(data, this.getPathForSession(), true);
        }
    }

    private void loadSession() {
        HashMap<String, Object> data = NSDictionary.getDictionaryWithContentsOfFile(this.getPathForSession());

        this.mSession = null;
        // If the stored dictionary is empty, the session stays null. Otherwise a session is
        // rebuilt from channel, user id and session key, and the optional fields are set from
        // whatever keys are present.
        if (!data.isEmpty()) {
            String channel = NSDictionary.getStringForKey(data, "channel");
            String userID = NSDictionary.getStringForKey(data, "userID");
            String sessionKey = NSDictionary.getStringForKey(data, "sessionKey");

            this.mSession = new CloudSession(channel, userID, sessionKey);

            this.mSession.setName(NSDictionary.getStringForKey(data, "name"));
            this.mSession.setEmail(NSDictionary.getStringForKey(data, "email"));
            this.mSession.setExpiredDate(NSDictionary.getDateForKey(data, "expiredDate"));
            // The activated flag is restored as well, because isLoggedIn rejects a session that is
            // not activated.
            this.mSession.setActivated(NSDictionary.getBoolForKey(data, "activated"));
            this.mSession.setDeviceStatus(NSDictionary.getStringForKey(data, "deviceStatus"));
            this.mSession.setEmailStatus(NSDictionary.getStringForKey(data, "emailStatus"));
            this.mSession.setExternalID(NSDictionary.getStringForKey(data, "externalID"));
            this.mSession.setChannelData(NSDictionary.getDictionaryForKey(data, "channelData"));
            this.mSession.setLinkedIDs(NSDictionary.getDictionaryForKey(data, "linkedIDs"));
        }
    }

    private void discardSession() {
        BKFileManager.removeItemAtPath(this.getPathForSession());
    }

    private String getPathForUserInfo() {
        return NSString.getStringByAppendingPathComponent(this.mBasePath, "user.xml");
    }

    private void saveUserInfo() {
        // Only name and email are kept on disk. A null user info writes nothing and leaves the old
        // file.
        HashMap<String, Object> data = new HashMap<String, Object>();

        if (this.mUserInfo != null) {
            data.put("name", this.mUserInfo.getName());
            data.put("email", this.mUserInfo.getEmail());

            NSDictionary.writeToFile(data, this.getPathForUserInfo(), true);
        }
    }

    private void loadUserInfo() {
        HashMap<String, Object> data = NSDictionary.getDictionaryWithContentsOfFile(this.getPathForUserInfo());

        // Always yields a UserInfo object, empty when nothing is stored, so getUserInfo is
        // non-null until logout nulls it.
        this.mUserInfo = new UserInfo();
        if (!data.isEmpty()) {
            this.mUserInfo.setName(NSDictionary.getStringForKey(data, "name"));
            this.mUserInfo.setEmail(NSDictionary.getStringForKey(data, "email"));
        }
    }

    private String getPathForProfileImage() {
        return NSString.getStringByAppendingPathComponent(this.mBasePath, "profile.jpg");
    }

    private void discardProfileImage() {
        // Deletes the file and clears the image; callers hold the instance lock, as logout does.
        BKFileManager.removeItemAtPath(this.getPathForProfileImage());
        this.mProfileImage = null;
    }

    private void saveProfileImage() {
        // Encodes at JPEG quality 1.0, the highest setting. If there is no image or encoding
        // yields null, nothing is written and any older file stays.
        byte[] data = null;

        if (this.mProfileImage != null) {
            data = UIImage.getImageJPEGRepresentation(this.mProfileImage, 1.0f);
        }

        if (data != null) {
            String path = this.getPathForProfileImage();
            NSData.writeToFile(data, path, true);
        }
    }

    private void loadProfileImage() {
        String path = this.getPathForProfileImage();
        // Loaded straight from the file path; the field may be null afterwards, since
        // getProfileImage can return null.
        this.mProfileImage = UIImage.getImageWithContentsOfFile(path);
    }

    private String getPathForAppList() {
        return NSString.getStringByAppendingPathComponent(this.mBasePath, "applist.xml");
    }

    private void saveAppList() {
        HashMap<String, Object> data = new HashMap<String, Object>();

        // The list is copied before it goes to the async writer, so a later clear or replacement
        // of mAppList cannot change what gets written.
        data.put("apps", new ArrayList<String>(this.mAppList));

        BKAsyncWriter.getSharedWriter().writeToFileWithObject(this.getPathForAppList(), data);
    }

    private void loadAppList() {
        HashMap<String, Object> data = NSDictionary.getDictionaryWithContentsOfFile(this.getPathForAppList());
        // Items come through NSArray.safeArray before copying, so mAppList itself is a fresh list
        // the object owns.
        ArrayList<String> items = NSDictionary.getArrayForKey(data, "apps");

        this.mAppList = new ArrayList<String>(NSArray.safeArray(items));
    }

    private void discardAppList() {
        // Cleared in place, so any list obtained from getAppList also becomes empty.
        this.mAppList.clear();
        BKFileManager.removeItemAtPath(this.getPathForAppList());
    }

    private void setAppList(ArrayList<String> appList) {
        // A copy is stored so later changes to the caller's list do not reach the saved state.
        this.mAppList = new ArrayList<String>(appList);
        this.saveAppList();
    }

    private String getPathForItemList() {
        return NSString.getStringByAppendingPathComponent(this.mBasePath, "itemlist.xml");
    }

    private void saveItemList() {
        // Saves identifier, title, product and optional expiry for each listed item. It signs the
        // same dictionaries it writes, so loadItemList can recompute the signature from exactly
        // what it reads back.
        HashMap<String, Object> data = new HashMap<String, Object>();
        ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

        for (CloudItem item : this.mItemList.values()) {
            HashMap<String, Object> d = new HashMap<String, Object>();
            d.put("identifier", item.getIdentifier());
            d.put("title", item.getTitle());
            d.put("product", item.getProduct());
            if (item.getExpiredDate() != null) {
                d.put("expiredDate", item.getExpiredDate());
            }
            items.add(d);
        }

        String fingerprint = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String type = UIDevice.getCurrentDevice().getType();

        // When the store's valid device list contains this device, the store's fingerprint is used
        // and the device type is left out of the signature. loadItemList makes the same choice,
        // and the two must stay in step or every saved list fails to verify.
        if (this.mMainStore.containsDeviceInValidDeviceList(fingerprint)) {
            fingerprint = this.mMainStore.getFingerprintForValidDeviceList();
            type = null;
        }

        String signature = this.getSignatureForItemList(items, fingerprint, type);

        data.put("version", this.mVersionOfItemList);
        data.put("items", items);
        data.put("signature", signature);

        // Written through the shared async writer, so the file may still be old right after this
        // returns.
        BKAsyncWriter.getSharedWriter().writeToFileWithObject(this.getPathForItemList(), data);
    }

    private void loadItemList() {
        // Every early return leaves an empty list, an empty cache and version zero. A missing or
        // altered file therefore behaves like a user with no items, and the next inquireItemList
        // asks for the full list.
        HashMap<String, Object> data = NSDictionary.getDictionaryWithContentsOfFile(this.getPathForItemList());
        ArrayList<HashMap<String, Object>> items = NSDictionary.getSafeArrayForKey(data, "items");

        this.mItemList = new HashMap<String, CloudItem>();
        this.mItemCache = new HashMap<String, CloudItem>();
        this.mVersionOfItemList = 0;

        String storedSignature;
        storedSignature = NSDictionary.getStringForKey(data, "signature");
        // A file without a signature, including a missing file, is rejected here.
        if (storedSignature == null) {
            // Checksum error
            return;
        }

        String fingerprint = UIDevice.getCurrentDevice().getUniqueIdentifier();
        String type = UIDevice.getCurrentDevice().getType();

        if (this.mMainStore.containsDeviceInValidDeviceList(fingerprint)) {
            fingerprint = this.mMainStore.getFingerprintForValidDeviceList();
            type = null;
        }

        // Recomputes the signature over the stored items in their stored order with the same
        // fingerprint rule as saveItemList. Any change in products, expiry dates or device choice
        // makes it differ.
        String signature = this.getSignatureForItemList(items, fingerprint, type);
        if (!signature.equals(storedSignature)) {
            // Checksum error
            return;
        }

        // Read only after the signature matched, so an unverified file cannot set the version.
        this.mVersionOfItemList = NSDictionary.getNumberForKey(data, "version").intValue();

        for (HashMap<String, Object> d : items) {
            String identifier = NSDictionary.getStringForKey(d, "identifier");
            // Items are rebuilt with the fields that were saved; anything else a CloudItem holds
            // is not restored.
            CloudItem item = new CloudItem(identifier);
            item.setTitle(NSDictionary.getStringForKey(d, "title"));
            item.setProduct(NSDictionary.getStringForKey(d, "product"));
            item.setExpiredDate(NSDictionary.getDateForKey(d, "expiredDate"));
            this.mItemList.put(identifier, item);
        }
    }

    private void discardItemList() {
        // Clears both maps and resets the version, so the next inquireItemList asks for the full
        // list.
        this.mItemList.clear();
        this.mItemCache.clear();

        this.mVersionOfItemList = 0;

        BKFileManager.removeItemAtPath(this.getPathForItemList());
    }

    private void setItemList(ArrayList<CloudItem> items, int version) {
        // Builds a new map, so an item that appears twice under one identifier keeps its last
        // copy. Callers hold the instance lock, as the versioned list callback does. The cache is
        // not touched.
        this.mItemList = new HashMap<String, CloudItem>();
        for (CloudItem item : items) {
            this.mItemList.put(item.getIdentifier(), item);
        }

        this.mVersionOfItemList = version;
        this.saveItemList();
    }

    /**
     * Returns a copy of the cached and listed cloud items.
     */
    private ArrayList<CloudItem> getItemsForItemList() {
        // Cached items come first, then listed ones; an identifier in both maps appears twice.
        synchronized (this) {
            ArrayList<CloudItem> items = new ArrayList<CloudItem>();
            for (CloudItem item : this.mItemCache.values()) {
                items.add(item);
            }
            for (CloudItem item : this.mItemList.values()) {
                items.add(item);
            }
            return items;
        }
    }

    /**
     * Returns the distinct products of the cached and listed items.
     */
    private ArrayList<String> getProductsForItemList() {
        // The set removes repeated products, so three items of one product yield one entry. Items
        // without a product add a single null entry.
        synchronized (this) {
            HashSet<String> products = new HashSet<String>();
            for (CloudItem item : this.mItemCache.values()) {
                products.add(item.getProduct());
            }
            for (CloudItem item : this.mItemList.values()) {
                products.add(item.getProduct());
            }
            return new ArrayList<String>(products);
        }
    }

    /**
     * Concatenates, in list order, each item's product and, if present, its expiry time in
     * milliseconds, then the fingerprint and optional type, and hashes the result with MD5.
     * Example: [{p1, 1000}, {p2}], fingerprint "f", type "phone" gives the input "p11000p2fphone".
     * A null product appends the text "null".
     */
    private String getSignatureForItemList(ArrayList<HashMap<String, Object>> items, String fingerprint, String type) {
        StringBuilder bsl = new StringBuilder();

        for (HashMap<String, Object> d : items) {
            String product = NSDictionary.getStringForKey(d, "product");
            Date expiredDate = NSDictionary.getDateForKey(d, "expiredDate");
            bsl.append(product);
            if (expiredDate != null) {
                bsl.append(expiredDate.getTime());
            }
        }

        bsl.append(fingerprint);

        if (type != null) {
            bsl.append(type);
        }

        String s = bsl.toString();

        return NSString.md5String(s);
    }

    /**
     * Chains three store queries. It fetches the products of all items, then the store items for
     * those products, then the listed identifiers not covered by any product.
     */
    private void queryItemListForProducts(RunBlock completionHandler) {
        final RunBlock handler = completionHandler;
        this.mMainStore.queryProductListForIdentifiers(this.getProductsForItemList(), false, new RunBlock() {
            @Override
            public void run(Object products) {
                MainCloud.this.mMainStore.queryItemListForProducts((ArrayList<StoreProduct>)products, new RunBlock() {
                    @Override
                    public void run(Object items) {
                        final ArrayList<StoreItem> storeItems = (ArrayList<StoreItem>)items;
                        // Starts from every listed identifier and removes those the product query
                        // returned; whatever remains belongs to no fetched product.
                        ArrayList<String> missingIdentifiers = new ArrayList<String>(MainCloud.this.mItemList.keySet());

                        for (StoreItem storeItem : storeItems) {
                            missingIdentifiers.remove(storeItem.getIdentifier());
                        }

                        // Query the listed items which are not part of any product.
                        if (missingIdentifiers.size() > 0) {
                            // The missing identifiers are fetched along with their series before
                            // the handler runs. In this branch the handler receives only the
                            // missing items, not the product items.
                            MainCloud.this.mMainStore.queryItemListForIdentifiers(missingIdentifiers, false, new RunBlock() {
                                @Override
                                public void run(Object missingItems) {
                                    final ArrayList<StoreItem> itemList = (ArrayList<StoreItem>)missingItems;
                                    MainCloud.this.mMainStore.querySeriesListForItems(itemList, new RunBlock() {
                                        @Override
                                        public void run(Object seriesList) {
                                            BaseKit.performBlockOnMainThread(new Runnable() {
                                                public void run() {
                                                    handler.run(itemList);
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                            // Returning here keeps the handler from also running with the product
                            // items below.
                            return;
                        }

                        // With no missing identifiers, the handler gets the product items, again
                        // on the main thread.
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            public void run() {
                                handler.run(storeItems);
                            }
                        });
                    }
                });
            }
        });
    }

}

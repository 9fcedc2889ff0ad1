/*
 * Gives each identifier one shared, reference-counted tracker: getMainTrackerForIdentifier creates
 * or locks it, and releaseMainTracker unlocks it. Each tracker acquires the matching MainCloud and
 * AppSettings, then creates a TrackerAgent with itself as delegate. Stat queries and track-list
 * saves are forwarded to that agent. The agent reports outcomes through the trackerAgent
 * callbacks, which are passed on to every registered TrackerObserver. didRelease gives back the
 * cloud and settings and removes the tracker from the registry.
 */
package net.jalsavo.papyrus.tracker;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKFileManager;
import net.jalsavo.basekit.BKSingleInstance;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DispatchOnce;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.MainCloud;

/**
 * As the agent's delegate, this class supplies the current cloud session and settings on request
 * and receives its four result callbacks.
 */
public class MainTracker extends BKSingleInstance implements TrackerAgent.Delegate {

    private MainCloud mMainCloud;
    private AppSettings mAppSettings;
    private TrackerAgent mAgent;
    private String mSessionKey;
    private String mBasePath;
    private String mIdentifier;
    /**
     * Guarded by synchronizing on the list itself; addObserver keeps it free of duplicates.
     */
    private ArrayList<TrackerObserver> mObservers;

    /**
     * Each callback mirrors one agent delegate method, with this tracker passed as the source in
     * place of the agent.
     */
    public interface TrackerObserver {
        void trackerDidFailToReceiveUserStatsForPeriod(MainTracker mainTracker, String period, int errorCode);
        void trackerDidFailToSaveTrackListWithError(MainTracker mainTracker, ArrayList<TrackRecord> trackList, int errorCode);
        void trackerDidReceiveUserStats(MainTracker mainTracker, HashMap<String, Object> userStats, String period);
        void trackerDidSaveTrackList(MainTracker mainTracker, ArrayList<TrackRecord> trackList);
    }

    public MainTracker(String basePath, String dataDirPath, String identifier) {
        mBasePath = basePath;
        mIdentifier = identifier;

        if (!BKFileManager.directoryExistsAtPath(basePath)) {
            BKFileManager.createDirectoryAtPath(basePath, true);
        }

        // Both are acquired with the same identifier and data path as this tracker and must be
        // released in didRelease, which does so.
        mMainCloud = MainCloud.getMainCloudForIdentifier(identifier, dataDirPath);
        mAppSettings = AppSettings.getMainSettingsForIdentifier(identifier, dataDirPath);
        // The delegate is set before any query or save can reach the agent, so its results always
        // come back through the trackerAgent methods below.
        mAgent = new TrackerAgent(identifier);
        mAgent.setDelegate(this);

        mObservers = new ArrayList<>();
    }

    /**
     * The registry is keyed by identifier, with "__MAIN__" for null; it is created once and
     * guarded by synchronizing on the map.
     */
    private static HashMap<String, MainTracker> sMainTrackers;
    private static DispatchOnce sMainTrackersOnce = new DispatchOnce();

    public static MainTracker getMainTracker() {
        return getMainTrackerForIdentifier(null, null);
    }

    public static MainTracker getMainTrackerForIdentifier(final String identifier, String dataDirPath) {
        // Creating the map exactly once keeps the synchronized block below from locking on a null
        // field.
        sMainTrackersOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object argument) {
                sMainTrackers = new HashMap<>();
            }
        });

        synchronized (sMainTrackers) {
            String key = identifier != null ? identifier : "__MAIN__";
            MainTracker mainTracker = sMainTrackers.get(key);

            if (mainTracker == null) {
                // A given dataDirPath is used as is, so "/data" with identifier "acct1" yields
                // "/data/Tracker", not "/data/Tracker/acct1".
                String libDataPath = dataDirPath != null ? dataDirPath : BaseKit.getPathForLibraryDirectory();
                String basePath = NSString.getStringByAppendingPathComponent(libDataPath, "Tracker");
                // /path/to/library/Tracker
                if (identifier != null && dataDirPath == null) {
                    basePath = NSString.getStringByAppendingPathComponent(basePath, identifier);
                }
                // /path/to/library/Tracker/{ID} when only an identifier is given
                mainTracker = new MainTracker(basePath, dataDirPath, identifier);
                sMainTrackers.put(key, mainTracker);
            }

            // Cache hits also add a reference; each get must be paired with one
            // releaseMainTracker.
            mainTracker.lockRef();

            return mainTracker;
        }
    }

    /**
     * The registry lock is held so a concurrent get cannot find and lock this tracker while its
     * count is being dropped.
     */
    public static void releaseMainTracker(MainTracker mainTracker) {
        synchronized (sMainTrackers) {
            mainTracker.unlockRef();
        }
    }

    /**
     * Duplicates are detected with equals; a null observer can be added once and is skipped during
     * notification.
     */
    public void addObserver(TrackerObserver observer) {
        synchronized (mObservers) {
            if (!mObservers.contains(observer)) mObservers.add(observer);
        }
    }

    /**
     * A later get builds a fresh tracker with a new agent; observers registered on this instance
     * are not carried over.
     */
    public void didRelease() {
        super.didRelease();

        MainCloud.releaseMainCloud(mMainCloud);
        AppSettings.releaseMainSettings(mAppSettings);

        synchronized (sMainTrackers) {
            String key = mIdentifier != null ? mIdentifier : "__MAIN__";
            sMainTrackers.remove(key);
        }
    }

    public String getBasePath() {
        return mBasePath;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * The session is fetched from MainCloud on every call rather than cached, so the agent always
     * sees the cloud's current session.
     */
    public CloudSession getSessionForTrackerAgent(TrackerAgent trackerAgent) {
        return mMainCloud.getSession();
    }

    /**
     * Null until setSessionKey is called; this class only stores it and does not pass it to the
     * agent.
     */
    public String getSessionKey() {
        return mSessionKey;
    }

    public AppSettings getSettingsForTrackerAgent(TrackerAgent trackerAgent) {
        return mAppSettings;
    }

    /**
     * The handler is passed to the agent unchanged.
     */
    public void queryUserStatsForPeriod(String period, NSRange blockRange, RunBlock handler) {
        mAgent.queryUserStatsForPeriod(period, blockRange, handler);
    }

    public void removeObserver(TrackerObserver observer) {
        synchronized (mObservers) {
            mObservers.remove(observer);
        }
    }

    /**
     * The outcome comes back through trackerAgentDidSaveTrackList or
     * trackerAgentDidFailToSaveTrackListWithError, which notify observers.
     */
    public void saveTrackList(ArrayList<TrackRecord> trackList) {
        mAgent.saveTrackList(trackList);
    }

    public void setSessionKey(String sessionKey) {
        mSessionKey = sessionKey;
    }

    public void trackerAgentDidFailToReceiveUserStatsForPeriod(TrackerAgent trackerAgent, String period, int errorCode) {
        synchronized (mObservers) {
            // Iterating a copy lets an observer remove itself during the callback without a
            // ConcurrentModificationException. The lock is held throughout, so add or remove calls
            // from other threads wait until notification ends.
            for (TrackerObserver observer : new ArrayList<>(mObservers)) {
                if (observer != null) {
                    observer.trackerDidFailToReceiveUserStatsForPeriod(this, period, errorCode);
                }
            }
        }
    }

    public void trackerAgentDidFailToSaveTrackListWithError(TrackerAgent trackerAgent, ArrayList<TrackRecord> trackList, int errorCode) {
        synchronized (mObservers) {
            for (TrackerObserver observer : new ArrayList<>(mObservers)) {
                if (observer != null) {
                    // Observers receive the same trackList instance the agent reported, together
                    // with its error code.
                    observer.trackerDidFailToSaveTrackListWithError(this, trackList, errorCode);
                }
            }
        }
    }

    public void trackerAgentDidReceiveUserStats(TrackerAgent trackerAgent, HashMap<String, Object> userStats, String period) {
        synchronized (mObservers) {
            for (TrackerObserver observer : new ArrayList<>(mObservers)) {
                if (observer != null) {
                    // Every observer gets the same userStats map instance, so one observer
                    // changing it affects what later observers see.
                    observer.trackerDidReceiveUserStats(this, userStats, period);
                }
            }
        }
    }

    public void trackerAgentDidSaveTrackList(TrackerAgent trackerAgent, ArrayList<TrackRecord> trackList) {
        synchronized (mObservers) {
            for (TrackerObserver observer : new ArrayList<>(mObservers)) {
                if (observer != null) {
                    // The list passed along is the agent's own instance, not a copy.
                    observer.trackerDidSaveTrackList(this, trackList);
                }
            }
        }
    }
}

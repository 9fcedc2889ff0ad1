package net.jalsavo.basekit;

import java.util.HashMap;

/**
 * Keeps the latest info map and pushes it to whichever service is attached: the part that
 * BKNowWorkingInfoCenter (WorkerService) and MPNowPlayingInfoCenter (MediaService) share.
 */
abstract class BKInfoCenter<S> {

    private S mService;
    private HashMap<String, Object> mInfo;

    /**
     * Hands the info to the service.
     */
    protected abstract void pushInfo(S service, HashMap<String, Object> info);

    protected void attachService(S service) {
        mService = service;
        if (mInfo != null)
            pushInfo(mService, mInfo);
    }

    /**
     * The stored info is kept, so the next attach replays it again.
     */
    protected void detachService() {
        mService = null;
    }

    /**
     * The map is stored by reference. Passing null clears it, and later attaches push nothing.
     */
    protected void setInfo(HashMap<String, Object> info) {
        mInfo = info;
        if (mService != null) {
            pushInfo(mService, info);
        }
    }
}

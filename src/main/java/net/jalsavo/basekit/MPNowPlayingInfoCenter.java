package net.jalsavo.basekit;

import java.util.HashMap;

/**
 * A process-wide holder that keeps the latest now-playing info (keys from MPMediaItem) and pushes
 * it to whichever MediaService is attached, which shows it in its media session.
 */
public class MPNowPlayingInfoCenter extends BKInfoCenter<MediaService> {

    private static MPNowPlayingInfoCenter sDefaultCenter;
    private static DispatchOnce sDefaultCenterOnce = new DispatchOnce();

    /**
     * The instance is created lazily, exactly once, through DispatchOnce.
     */
    public static MPNowPlayingInfoCenter getDefaultCenter() {
        sDefaultCenterOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object block) {
                sDefaultCenter = new MPNowPlayingInfoCenter();
            }
        });
        return sDefaultCenter;
    }

    private MPNowPlayingInfoCenter() {
    }

    @Override
    protected void pushInfo(MediaService service, HashMap<String, Object> info) {
        service.setNowPlayingInfo(info);
    }

    public void attachMediaService(MediaService service) {
        attachService(service);
    }

    /**
     * The stored info is kept, so the next attach replays it again.
     */
    public void detachMediaService() {
        detachService();
    }

    /**
     * The map is stored by reference. Passing null clears it, and later attaches push nothing.
     */
    public void setNowPlayingInfo(HashMap<String, Object> info) {
        setInfo(info);
    }
}

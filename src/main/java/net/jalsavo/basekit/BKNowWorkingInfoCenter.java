/*
 * Single shared center, built on BKInfoCenter and reached through getDefaultCenter, that holds
 * now-working info for a WorkerService. The public wrappers attach or detach the service and store
 * info through the base class. pushInfo is the hook that hands an info map to the service.
 */
package net.jalsavo.basekit;

import java.util.HashMap;

public class BKNowWorkingInfoCenter extends BKInfoCenter<WorkerService> {

    private static BKNowWorkingInfoCenter sDefaultCenter;
    private static DispatchOnce sDefaultCenterOnce = new DispatchOnce();

    public static BKNowWorkingInfoCenter getDefaultCenter() {
        sDefaultCenterOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object block) {
                sDefaultCenter = new BKNowWorkingInfoCenter();
            }
        });
        return sDefaultCenter;
    }

    /**
     * Being private, this constructor leaves getDefaultCenter as the only way to obtain an
     * instance.
     */
    private BKNowWorkingInfoCenter() {
    }

    @Override
    protected void pushInfo(WorkerService service, HashMap<String, Object> info) {
        service.setNowWorkingInfo(info);
    }

    //---------------------------------------------------------------------------------------------------
    // * BKNowWorkingInfoCenter
    //---------------------------------------------------------------------------------------------------

    public void attachWorkerService(WorkerService service) {
        attachService(service);
    }

    public void detachWorkerService() {
        detachService();
    }

    public void setNowWorkingInfo(HashMap<String, Object> info) {
        setInfo(info);
    }
}

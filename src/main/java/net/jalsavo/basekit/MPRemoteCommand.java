package net.jalsavo.basekit;

import java.util.ArrayList;

/**
 * A remote control command (play, pause, next track …) that the media session and its
 * notification invoke; enabled until set otherwise.
 */
public class MPRemoteCommand {

    public enum MPRemoteCommandHandlerStatus {
        Success
    }

    public interface MPRemoteCommandHandler {
        MPRemoteCommandHandlerStatus run(Object command);
    }

    private final ArrayList<MPRemoteCommandHandler> mHandlers = new ArrayList<>();
    private boolean mEnabled = true;

    /**
     * Returns the target to pass to removeTarget.
     */
    public Object addTargetWithHandler(MPRemoteCommandHandler handler) {
        synchronized (mHandlers) {
            mHandlers.add(handler);
        }
        return handler;
    }

    public void removeTarget(Object target) {
        synchronized (mHandlers) {
            mHandlers.remove(target);
        }
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    /**
     * Runs every handler, in the order added, with this command.
     */
    public void invokeCommand() {
        ArrayList<MPRemoteCommandHandler> handlers;
        synchronized (mHandlers) {
            handlers = new ArrayList<>(mHandlers);
        }
        for (MPRemoteCommandHandler handler : handlers) {
            handler.run(this);
        }
    }
}

package net.jalsavo.basekit;

import android.util.Log;

import com.eclipsesource.v8.inspector.V8Inspector;
import com.eclipsesource.v8.inspector.V8InspectorDelegate;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BKScriptInspector implements V8InspectorDelegate {

    /**
     * Static entry point for draining the queue, so that code holding only the instance can push
     * pending messages through V8.
     */
    static public void drainMessageQueue(BKScriptInspector inspector) {
        inspector.handleQueuedMessages();
    }

    public BKScriptInspector(BKScriptContext context) {
        mContext = context;
        mImpl = V8Inspector.createV8Inspector(context.getRuntime(), this, context.getName());
    }

    public BKScriptContext getContext() {
        return mContext;
    }

    public void relayProtocolMessage(String message) {
        relayProtocolMessage(message, false);
    }

    /**
     * Replaces the message id with the next local id. With isLocal false the local id is mapped
     * back to the caller's: with the counter at 3 and an incoming id of 7, V8 sees id 3 and the
     * map gets 3 -> 7, so the reply to 3 leaves onResponse as id 7. With isLocal true nothing is
     * mapped, and the reply is absorbed by handleLocalRequestResponse.
     */
    public void relayProtocolMessage(String message, boolean isLocal) {
        try {
            JSONObject json = new JSONObject(message);

            int newRequestId = mNextLocalRequestId++;
            int originalRequestId = json.getInt("id");
            json.put("id", newRequestId);

            if (!isLocal) {
                mRequestIdMap.put(newRequestId, originalRequestId);
            }

            message = json.toString();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        enqueueMessage(message);
    }

    // V8InspectorDelegate

    @Override
    public void onResponse(String message) {
        Log.d("BKScriptInspector", message);

        try {
            JSONObject json = new JSONObject(message);

            // Messages with an id are replies; messages without one are events identified by
            // method.
            if (json.has("id")) {
                int requestId = json.getInt("id");
                Integer originalRequestId = mRequestIdMap.remove(requestId);

                // Only ids relayed with isLocal false are in the map; any other id belongs to one
                // of this class's own requests, whose reply stays internal.
                if (originalRequestId != null) {
                    json.put("id", originalRequestId);
                    message = json.toString();
                } else {
                    handleLocalRequestResponse(requestId);
                    message = null;
                }
            } else {
                String method = json.getString("method");
                switch (method) {
                    case "Debugger.scriptParsed":
                        message = handleScriptParsed(json);
                        break;
                    case "Debugger.paused":
                        // A pause is kept only when hitBreakpoints is present and non-empty. Any
                        // other pause is resumed at once and hidden, so only breakpoint stops
                        // reach the proxy.
                        if (!hasHitBreakpoints(json)) {
                            // ブレークポイント以外で停止した場合は、ローカルで再開してイベントを通知しない
                            mState = State.LocallyPaused;
                            sendLocalRequest("Debugger.resume", null);
                            message = null;
                        } else {
                            mState = State.Paused;
                        }

                        break;
                    case "Debugger.resumed":
                        // The resumed event that follows a local resume is hidden as well,
                        // matching its hidden paused event. In every case the state returns to
                        // Normal.
                        if (mState == State.LocallyPaused) {
                            message = null;
                        }

                        mState = State.Normal;
                        break;
                    default:
                        break;
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        if (message != null) {
            mDebuggerProxy.handleInspectorMessage(this, message);
        }

        // Messages enqueued while paused were not scheduled on the context, so they are drained
        // here once the state is Normal again.
        if (mState == State.Normal && !mMessageQueue.isEmpty()) {
            handleQueuedMessages();
        }
    }

    /**
     * Drains whatever is queued when the inspector asks for frontend messages. While the state is
     * not Normal, enqueueMessage schedules nothing, so requests such as the local Debugger.resume
     * are delivered from here or from the drain in onResponse.
     */
    @Override
    public void waitFrontendMessageOnPause() {
        handleQueuedMessages();
    }

    /**
     * Skips the request when the last requested value already matches, whether or not that value
     * has been confirmed. The id comes from the shared counter and is never entered in
     * mRequestIdMap, so the reply goes to handleLocalRequestResponse, which applies the value only
     * if this is still the latest request.
     */
    public void setDebuggerEnabled(boolean enabled) {
        if (mLastDebuggerEnableRequest != null && mLastDebuggerEnableRequest.enable == enabled) {
            return;
        }

        if (mLastDebuggerEnableRequest == null) {
            mLastDebuggerEnableRequest = new LocalRequest();
        }

        mLastDebuggerEnableRequest.requestId = mNextLocalRequestId++;
        mLastDebuggerEnableRequest.enable = enabled;

        String template = "" +
                "{" +
                "\"id\":%d," +
                "\"method\":\"%s\"," +
                "\"params\":{}" +
                "}";

        String method = (enabled ? "Debugger.enable" : "Debugger.disable");
        String message = String.format(template, mLastDebuggerEnableRequest.requestId, method);
        enqueueMessage(message);
    }

    /**
     * Same scheme as setDebuggerEnabled, applied to the Runtime domain with its own LocalRequest
     * record.
     */
    public void setRuntimeEnabled(boolean enabled) {
        if (mLastRuntimeEnableRequest != null && mLastRuntimeEnableRequest.enable == enabled) {
            return;
        }

        if (mLastRuntimeEnableRequest == null) {
            mLastRuntimeEnableRequest = new LocalRequest();
        }

        mLastRuntimeEnableRequest.requestId = mNextLocalRequestId++;
        mLastRuntimeEnableRequest.enable = enabled;

        String template = "" +
                "{" +
                "\"id\":%d," +
                "\"method\":\"%s\"," +
                "\"params\":{}" +
                "}";

        String method = (enabled ? "Runtime.enable" : "Runtime.disable");
        String message = String.format(template, mLastRuntimeEnableRequest.requestId, method);
        enqueueMessage(message);
    }

    /**
     * Registers with the proxy; stop reverses it.
     */
    public void start() {
        mDebuggerProxy.addInspector(this);
    }
    public void stop() {
        mDebuggerProxy.removeInspector(this);
    }

    /**
     * The id 0 is a placeholder that relayProtocolMessage with isLocal true replaces with a fresh,
     * unmapped id.
     */
    private void sendLocalRequest(String method, JSONObject params) {
        JSONObject json = new JSONObject();

        try {
            if (params == null) {
                params = new JSONObject();
            }
            json.put("id", 0);
            json.put("method", method);
            json.put("params", params);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        relayProtocolMessage(json.toString(), true);
    }

    /**
     * Only the most recent enable request of each domain is tracked. Replies to superseded
     * requests, or to other local requests such as Debugger.resume, match neither branch and are
     * ignored. A confirmed disable of the debugger clears any pause state.
     */
    private void handleLocalRequestResponse(int requestId) {
        if (mLastDebuggerEnableRequest != null && mLastDebuggerEnableRequest.requestId == requestId)
        {
            mDebuggerEnabled = mLastDebuggerEnableRequest.enable;
            if (!mDebuggerEnabled) {
                mState = State.Normal;
            }
        }
        else if (mLastRuntimeEnableRequest != null && mLastRuntimeEnableRequest.requestId == requestId)
        {
            mRuntimeEnabled = mLastRuntimeEnableRequest.enable;
        }
    }

    /**
     * Scheduling happens only in the Normal state. While Paused or LocallyPaused, the message
     * waits in the queue for the next drain.
     */
    private void enqueueMessage(String message) {
        mMessageQueue.add(message);

        if (mState == State.Normal) {
            mContext.addOperation(() -> handleQueuedMessages());
        }
    }

    private void handleQueuedMessages() {
        processMessageQueue();
    }

    /**
     * Dispatches in FIFO order until the queue is empty, including messages added while the loop
     * runs.
     */
    private void processMessageQueue() {
        while (!mMessageQueue.isEmpty()) {
            String message = mMessageQueue.remove();
            mImpl.dispatchProtocolMessage(message);
        }
    }

    private String handleScriptParsed(JSONObject json) {
        try {
            JSONObject params = json.getJSONObject("params");
            String url = params.getString("url");

            // file:// 以外のスクリプトは通知しない
            if (!url.startsWith("file://")) {
                return null;
            } else {
                params.remove("hash");
            }
        } catch (JSONException ex) {
        }

        return json.toString();
    }

    /**
     * A missing params or hitBreakpoints counts as no breakpoint hit.
     */
    private boolean hasHitBreakpoints(JSONObject json) {
        boolean hasBreakpoints = false;

        try {
            JSONObject params = json.getJSONObject("params");
            JSONArray hitBreakpoints = params.getJSONArray("hitBreakpoints");
            hasBreakpoints = (hitBreakpoints.length() > 0);
        } catch (JSONException ex) {
        }

        return hasBreakpoints;
    }

    private final V8Inspector mImpl;

    // ローカルの message-id から元の message-id への対応
    private final Map<Integer, Integer> mRequestIdMap = new HashMap<>();
    /**
     * One counter serves both relayed messages and enable requests, so their ids never collide.
     * Map entries are removed when the reply arrives, so the map holds only relayed requests still
     * waiting for a reply.
     */
    private int mNextLocalRequestId = 0;

    private final BKScriptContext mContext;

    // V8Inspector へ送るメッセージのキュー
    private final ConcurrentLinkedQueue<String> mMessageQueue = new ConcurrentLinkedQueue<>();

    // DebuggerUI とやり取りするためのプロキシ
    private final BKScriptDebuggerProxy mDebuggerProxy;

    private volatile boolean mDebuggerEnabled = false;
    private volatile boolean mRuntimeEnabled = false;

    private volatile State mState = State.Normal;

    /**
     * Normal: queue drains are scheduled on the context. Paused: stopped at a breakpoint, and the
     * stop was reported. LocallyPaused: stopped elsewhere and being resumed without telling the
     * proxy.
     */
    public enum State {
        Normal,
        Paused,
        LocallyPaused
    }

    /**
     * Remembers the id and requested value of the latest enable or disable request for one domain.
     */
    public static class LocalRequest {
        int requestId;
        boolean enable;

        private LocalRequest() {}
    }
    private LocalRequest mLastDebuggerEnableRequest;
    private LocalRequest mLastRuntimeEnableRequest;

    {
        // Assigned in an instance initializer, which runs before the constructor body, so the
        // final field is set whichever way the object is built.
        mDebuggerProxy = BKScriptDebuggerProxy.getSharedInstance();
    }
}

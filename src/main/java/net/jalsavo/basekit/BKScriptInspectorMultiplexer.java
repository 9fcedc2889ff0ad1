/*
 * Relays protocol traffic between one debugger UI on a WebSocket and any number of inspectors. UI
 * requests are dispatched by method: some go only to the paused inspector, some go to every
 * inspector with an immediate success, and setBreakpointByUrl goes to all of them, with the
 * replies collected before one answer is sent. Unknown methods get error -32601. Inspector replies
 * go to a handler registered under their request id or straight to the UI, and events go through
 * handlers keyed by method, with script and execution context ids passing through a shared mapper.
 * While one inspector is paused, events from the others are held in order and replayed once no
 * inspector is paused.
 */
package net.jalsavo.basekit;


import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.koushikdutta.async.http.WebSocket;

/**
 * BKScriptInspectorMultiplexer は、DebuggerUI と複数の BKScriptInspector の間で
 * メッセージを中継します。
 *
 * "Debugger.paused" などのイベントをフックして、一時停止中の Inspector を管理します。
 */
public class BKScriptInspectorMultiplexer {

    /**
     * A new inspector is brought in line with the domains the attached UI has already enabled.
     */
    public void addInspector(BKScriptInspector inspector) {
        mInspectors.add(inspector);

        if (mDebuggerUI != null) {
            if (mDebuggerUI.enabledDebugger) {
                inspector.setDebuggerEnabled(true);
            }

            if (mDebuggerUI.enabledRuntime) {
                inspector.setRuntimeEnabled(true);
            }
        }
    }
    public void removeInspector(BKScriptInspector inspector) {
        mInspectors.remove(inspector);

        // Pending breakpoint requests stop waiting for the removed inspector.
        for (InspectorResponseHandler handler : new ArrayList<>(mInspectorResponseHandlers.values())) {
            try {
                handler.handleResponse(inspector, null);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        // Events held for the removed paused inspector are released.
        if (mPausedInspector == inspector) {
            mPausedInspector = null;
            if (!mPendingInspectorEventQueue.isEmpty()) {
                InspectorEvent pendingEvent = mPendingInspectorEventQueue.remove(0);
                try {
                    processInspectorEvent(pendingEvent.inspector, pendingEvent.event);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }

        // When no inspectors are left, the UI socket is closed and the UI detached.
        if (mInspectors.isEmpty()) {
            if (mDebuggerUI != null) {
                mDebuggerUI.webSocket.close();
                mDebuggerUI = null;
            }
        }
    }

    public boolean isDebuggerUIAttached() {
        return (mDebuggerUI != null);
    }

    public void attachDebuggerUI(WebSocket webSocket) {
        mDebuggerUI = new DebuggerUI(webSocket);
    }

    /**
     * Each inspector disables both domains and the pause is forgotten. A later attach creates a
     * fresh DebuggerUI with both enabled flags false.
     */
    public void detachDebuggerUI() {
        if (mDebuggerUI == null) {
            return;
        }

        mDebuggerUI = null;

        // Inspector のデバッガと Runtime を無効にする
        for (BKScriptInspector inspector : mInspectors) {
            inspector.setDebuggerEnabled(false);
            inspector.setRuntimeEnabled(false);
        }

        // 状態の強制リセット
        mPausedInspector = null;
    }

    /**
     * A malformed request is logged, and no reply is sent for it.
     */
    public void handleDebuggerUIMessage(String message) {
        logMessage("VSCode ---->> Inspector", message);

        try {
            handleDebuggerUIRequest(message);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    public void handleInspectorMessage(BKScriptInspector inspector, String message) {
        try {
            processInspectorMessage(inspector, message);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replies, which carry an id, are never held back. Events are held only when a different
     * inspector is paused.
     */
    private void processInspectorMessage(BKScriptInspector inspector, String message) throws JSONException {
        JSONObject json = new JSONObject(message);

        if (json.has("id")) {
            processInspectorResponse(inspector, json);
            return;
        }

        boolean processNow = false;

        if (mPausedInspector == null || mPausedInspector == inspector) {
            processNow = true;
        }

        if (processNow) {
            processInspectorEvent(inspector, json);
        } else {
            mPendingInspectorEventQueue.add(new InspectorEvent(inspector, json));
        }
    }

    /**
     * After handling, the next held event is replayed if no inspector is paused. The recursion
     * continues until the queue is empty or a replayed Debugger.paused sets a paused inspector
     * again. For example, with A paused and events from B and C held, A's Debugger.resumed clears
     * the pause, then B's event runs, then C's.
     */
    private void processInspectorEvent(BKScriptInspector inspector, JSONObject event) throws JSONException {
        String method = event.getString("method");

        InspectorEventHandler eventHandler = mInspectorEventHandlers.get(method);
        if (eventHandler != null) {
            eventHandler.handleEvent(inspector, event);
        } else {
            logMessage("Dropped Event", event.toString());
        }

        if (mPausedInspector == null && !mPendingInspectorEventQueue.isEmpty()) {
            InspectorEvent pendingEvent = mPendingInspectorEventQueue.remove(0);
            processInspectorEvent(pendingEvent.inspector, pendingEvent.event);
        }
    }

    /**
     * Handlers are registered only for pending setBreakpointByUrl requests. Any other reply, such
     * as one to a request relayed to the paused inspector, goes to the UI with its script ids
     * mapped.
     */
    private void processInspectorResponse(BKScriptInspector inspector, JSONObject json) throws JSONException {
        int requestId = json.getInt("id");

        InspectorResponseHandler responseHandler = mInspectorResponseHandlers.get(requestId);
        if (responseHandler != null) {
            responseHandler.handleResponse(inspector, json);
        } else {
            String message = json.toString();
            message = mIdMapper.mapOutgoingScriptId(inspector, message);
            sendMessageToDebuggerUI(message);
        }
    }

    /**
     * A message without an id or method throws here and is dropped by handleDebuggerUIMessage
     * without a reply.
     */
    private void handleDebuggerUIRequest(String message) throws JSONException {
        JSONObject json = new JSONObject(message);

        int requestId = json.getInt("id");
        String method = json.getString("method");

        DebuggerUIRequestHandler requestHandler = mDebuggerUIRequestHandlers.get(method);
        if (requestHandler != null) {
            requestHandler.handleRequest(requestId, json);
        } else {
            // 未対応のリクエストにはエラーを返す
            sendFailureResultToUI(requestId, -32601, String.format("'%s' wasn't found", method));
        }
    }

    private void sendSuccessResultToUI(int requestId) {
        sendMessageToDebuggerUI("{\"id\":%d,\"result\":{}}", requestId);
    }

    private void sendFailureResultToUI(int requestId, int code, String message) {
        String template = "{\"id\":%d,\"error\":{\"code\":%d,\"message\":%s}}";
        sendMessageToDebuggerUI(template, requestId, code, JSONObject.quote(message));
    }

    /**
     * Does nothing when no UI is attached. The send is posted to the socket's server rather than
     * performed on the calling thread.
     */
    private void sendMessageToDebuggerUI(String template, Object... args) {
        if (mDebuggerUI == null) return;

        // 引数がないときはメッセージをそのまま送る（'%' を含む場合がある）
        String message = template;
        if (args.length > 0) {
            Formatter formatter = new Formatter();
            message = formatter.format(template, args).toString();
        }

        WebSocket webSocket = mDebuggerUI.webSocket;
        final String sentMessage = message;
        webSocket.getServer().post(() -> webSocket.send(sentMessage));

        logMessage("Inspector ---->> VSCode", message);
    }

    /**
     * Prints a header, preceded by a blank line, only when the source changes, so consecutive
     * messages in one direction are grouped under one header.
     */
    private void logMessage(String source, String message) {
        if (mPreviousLogHeader == null || !mPreviousLogHeader.equals(source)) {
            System.out.println(" ");
            System.out.println(source);
            mPreviousLogHeader = source;
        }

        System.out.println(message);
    }
    private String mPreviousLogHeader;

    // BKScriptInspector からの入力
    private final List<BKScriptInspector> mInspectors = new ArrayList<>();
    /**
     * The inspector that reported Debugger.paused and has not yet reported Debugger.resumed; null
     * when none is paused.
     */
    private BKScriptInspector mPausedInspector;

    // DebuggerUI からのリクエストのハンドラ
    private final Map<String, DebuggerUIRequestHandler> mDebuggerUIRequestHandlers = new HashMap<String, DebuggerUIRequestHandler>() {
        {
            // すべての Inspector のデバッガを有効にする
            put("Debugger.enable", (requestId, message) -> {
                // Success is returned before the inspectors are told. The inspectors are enabled
                // only on the first request per UI, and the flag also lets addInspector enable
                // inspectors that arrive later.
                sendSuccessResultToUI(requestId);

                if (!mDebuggerUI.enabledDebugger) {
                    mDebuggerUI.enabledDebugger = true;

                    for (BKScriptInspector inspector : mInspectors) {
                        inspector.setDebuggerEnabled(true);
                    }
                }
            });

            // すべての Inspector の Runtime を有効にする
            put("Runtime.enable", (requestId, message) -> {
                sendSuccessResultToUI(requestId);

                if (!mDebuggerUI.enabledRuntime) {
                    mDebuggerUI.enabledRuntime = true;

                    for (BKScriptInspector inspector : mInspectors) {
                        inspector.setRuntimeEnabled(true);
                    }
                }
            });

            // 一時停止中の Inspector に転送する
            DebuggerUIRequestHandler integration = (requestId, message) -> {
                // These requests go only to the paused inspector. The request is relayed as
                // non-local, so the inspector restores the UI's id in its reply. That reply
                // reaches processInspectorResponse with no handler registered and is forwarded to
                // the UI.
                if (mPausedInspector != null) {
                    // インスペクタの一時停止中であれば、そのインスペクタに転送する
                    mPausedInspector.relayProtocolMessage(message.toString());
                } else {
                    // さもなくば...
                    sendFailureResultToUI(requestId, -32000, "Interrupted by Jamkit");
                }
            };
            put("Runtime.evaluate", integration);
            put("Runtime.getProperties", integration);
            put("Runtime.callFunctionOn", integration);
            put("Debugger.evaluateOnCallFrame", integration);
            put("Debugger.stepInto", integration);
            put("Debugger.stepOut", integration);
            put("Debugger.stepOver", integration);

            // すべての Inspector へ転送し、成功を返す
            DebuggerUIRequestHandler sink = (requestId, message) -> {
                // Relayed as local, so each inspector consumes its own reply and the UI gets
                // exactly one success, even when no inspectors are attached.
                String string = message.toString();
                for (BKScriptInspector inspector : mInspectors) {
                    inspector.relayProtocolMessage(string, true);
                }

                sendSuccessResultToUI(requestId);
            };
            put("Debugger.setAsyncCallStackDepth", sink);
            put("Debugger.setBlackboxPatterns", sink);
            put("Debugger.setPauseOnExceptions", sink);
            put("Debugger.removeBreakpoint", sink);
            put("Runtime.runIfWaitingForDebugger", sink);

            // Device へ転送し、応答はそのまま返送する
            put("Debugger.resume", (requestId, message) -> {
                // The reply returns to the UI the same way as for the requests above. The later
                // Debugger.resumed event clears mPausedInspector.
                if (mPausedInspector != null) {
                    mPausedInspector.relayProtocolMessage(message.toString());
                } else {
                    sendFailureResultToUI(requestId, -32000, "Not paused");
                }
            });

            // Device へ転送し、応答を制御して返送する
            put("Debugger.setBreakpointByUrl", (requestId, message) -> {
                // -> すべての device へ送り、応答がそろったら返す
                BreakpointSetRequest request = new BreakpointSetRequest(mInspectors);
                // With no inspectors the pending list starts empty, so the request counts as
                // fulfilled at once and fails.
                if (request.fulfilled()) {
                    sendFailureResultToUI(requestId, -32000, "No inspector is attached");
                    return;
                }
                // The handler is keyed by the UI's request id, which every inspector restores in
                // its reply. It is registered before relaying so that it is in place before any
                // reply.
                mInspectorResponseHandlers.put(requestId, (inspector, json) -> {
                    // A null reply means the inspector was removed before replying.
                    if (json != null) {
                        request.put(inspector, new JSONObject(mIdMapper.mapOutgoingScriptId(inspector, json.toString())));
                    } else {
                        request.remove(inspector);
                    }
                    // Once the last pending inspector has replied or been removed, the handler is
                    // dropped and one collected reply is sent. If every inspector was removed
                    // without replying, an error is sent instead.
                    if (request.fulfilled()) {
                        mInspectorResponseHandlers.remove(requestId);
                        if (request.hasResponses()) {
                            sendMessageToDebuggerUI(request.getMergedResponse().toString());
                        } else {
                            sendFailureResultToUI(requestId, -32000, "No inspector replied");
                        }
                    }
                });

                String string = message.toString();
                for (BKScriptInspector inspector : mInspectors) {
                    inspector.relayProtocolMessage(string);
                }
            });

            // どこにブレークポイントを設定できるか？
            put("Debugger.getPossibleBreakpoints", (requestId, message) -> {
                // The UI's script id is resolved back to an inspector and that inspector's own id.
                // The id is written into both start and end, so both locations are taken to refer
                // to the same script.
                boolean relayed = false;

                JSONObject params = message.getJSONObject("params");
                JSONObject startLocation = params.getJSONObject("start");
                JSONObject endLocation = params.getJSONObject("end");

                int startScriptId = startLocation.getInt("scriptId");

                BKScriptIdMapper.ResolveResult result = mIdMapper.resolveIncomingScriptId(startScriptId);
                if (result != null) {
                    if (mInspectors.contains(result.inspector)) {

                        startLocation.put("scriptId", result.scriptId);
                        endLocation.put("scriptId", result.scriptId);

                        result.inspector.relayProtocolMessage(message.toString());
                        relayed = true;

                    }
                }

                // An unknown script id, or an inspector that has since been removed, gets an empty
                // locations list instead of an error.
                if (!relayed) {
                    sendMessageToDebuggerUI(String.format("{\"id\":%d,\"result\":{\"locations\":[]}}", requestId));
                }
            });
        }
    };
    /**
     * Handlers for replies still awaited, keyed by the UI's request id.
     */
    private final Map<Integer, InspectorResponseHandler> mInspectorResponseHandlers = new HashMap<>();

    /**
     * Null when no UI is attached.
     */
    private DebuggerUI mDebuggerUI;
    /**
     * Translates script and execution context ids between each inspector and the UI;
     * resolveIncomingScriptId also returns the inspector an id belongs to.
     */
    private final BKScriptIdMapper mIdMapper = new BKScriptIdMapper();

    // Inspector からのイベントのハンドラ
    private final Map<String, InspectorEventHandler> mInspectorEventHandlers = new HashMap<String, InspectorEventHandler>() {
        {
            put("Runtime.executionContextCreated", (inspector, message) -> {
                // Execution context ids are mapped on the JSONObject before it is serialized and
                // sent.
                mIdMapper.mapOutgoingExecutionContextId(inspector, message);
                sendMessageToDebuggerUI(message.toString());
            });
            put("Runtime.executionContextDestroyed", (inspector, message) -> {
                mIdMapper.mapOutgoingExecutionContextId(inspector, message);
                sendMessageToDebuggerUI(message.toString());
            });

            // 何もしない
            put("Runtime.executionContextsCleared", (inspector, message) -> {
            });

            // Both execution context and script ids are mapped; the script id mapping works on the
            // serialized text.
            put("Debugger.scriptParsed", (inspector, message) -> {
                mIdMapper.mapOutgoingExecutionContextId(inspector, message);
                sendMessageToDebuggerUI(mIdMapper.mapOutgoingScriptId(inspector, message.toString()));
            });
            put("Debugger.paused", (inspector, message) -> {
                // Recording the inspector makes events from other inspectors wait, and routes
                // stepping and evaluation requests to it.
                mPausedInspector = inspector;
                sendMessageToDebuggerUI(mIdMapper.mapOutgoingScriptId(inspector, message.toString()));
            });
            put("Debugger.resumed", (inspector, message) -> {
                // Clearing the pause lets processInspectorEvent replay held events right after
                // this handler returns.
                mPausedInspector = null;
                sendMessageToDebuggerUI(message.toString());
            });
        }
    };

    // 他の Inspector が一時停止中に届いたイベント
    private final List<InspectorEvent> mPendingInspectorEventQueue = new ArrayList<>();

    /**
     * Holds the socket and which domains the UI has enabled, so that inspectors added later can be
     * enabled to match.
     */
    static class DebuggerUI {
        final WebSocket webSocket;

        boolean enabledDebugger;
        boolean enabledRuntime;

        public DebuggerUI(WebSocket webSocket) {
            this.webSocket = webSocket;
        }
    }

    interface DebuggerUIRequestHandler {
        void handleRequest(int requestId, JSONObject json) throws JSONException;
    }

    interface InspectorResponseHandler {
        void handleResponse(BKScriptInspector inspector, JSONObject json) throws JSONException;
    }

    interface InspectorEventHandler {
        void handleEvent(BKScriptInspector inspector, JSONObject json) throws JSONException;
    }

    /**
     * One held event and the inspector it came from, kept in arrival order.
     */
    static class InspectorEvent {
        BKScriptInspector inspector;
        JSONObject event;

        public InspectorEvent(BKScriptInspector inspector, JSONObject event) {
            this.inspector = inspector;
            this.event = event;
        }
    }

    /**
     * Tracks which inspectors still owe a reply to one setBreakpointByUrl request, starting from a
     * copy of the inspector list taken when the request arrives.
     */
    static class BreakpointSetRequest {
        public BreakpointSetRequest(List<BKScriptInspector> inspectors) {
            mPending = new ArrayList<>(inspectors);
        }

        /**
         * Replies from inspectors that are not pending are ignored. That covers inspectors added
         * after the request and a second reply from the same inspector.
         */
        void put(BKScriptInspector inspector, JSONObject response) {
            if (mPending.contains(inspector)) {
                mPending.remove(inspector);
                mResponses.put(inspector, response);
            }
        }

        void remove(BKScriptInspector inspector) {
            mPending.remove(inspector);
        }

        boolean hasResponses() {
            return !mResponses.isEmpty();
        }

        boolean fulfilled() {
            return mPending.isEmpty();
        }

        /**
         * Returns one of the collected replies, picked by HashMap iteration order. The caller
         * checks hasResponses first because the iterator throws on an empty map.
         */
        JSONObject getMergedResponse() {
            return mResponses.values().iterator().next();
        }

        private List<BKScriptInspector> mPending;
        private final Map<BKScriptInspector, JSONObject> mResponses = new HashMap<>();
    }
}

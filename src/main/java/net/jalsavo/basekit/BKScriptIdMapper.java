/*
 * Gives the ids of several inspectors one shared numbering, so a single debugger UI sees no
 * clashes, and maps them back again. Each inspector has its own two-way maps from global id to
 * local id. Execution context ids are rewritten in parsed JSON messages, and script ids are
 * rewritten in raw message text. resolveIncomingScriptId searches those maps to find which
 * inspector owns a global script id and what its local id is. Nothing here locks, so callers must
 * keep use on one thread.
 */
package net.jalsavo.basekit;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class BKScriptIdMapper {
    /**
     * Group 1 is the text between the quotes of a "scriptId" string value. Backslash escapes such
     * as \" are allowed, so an escaped quote does not end the match.
     */
    private static final Pattern SCRIPT_ID_PATTERN = Pattern.compile("\"scriptId\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private Map<BKScriptInspector, BiMap<Long, Integer>> mExecutionContextIdMaps;
    private Map<BKScriptInspector, BiMap<Integer, String>> mScriptIdMaps;
    /**
     * Both counters are shared by all inspectors and only go up, so a global id is never given out
     * twice.
     */
    private long mNextGlobalExecutionContextId = 200;
    private int mNextGlobalScriptId = 1000;

    public BKScriptIdMapper() {
        this.mScriptIdMaps = new HashMap<>();
        this.mExecutionContextIdMaps = new HashMap<>();
    }

    private BiMap<Long, Integer> getOrCreateExecutionContextIdMap(BKScriptInspector inspector) {
        BiMap<Long, Integer> map = this.mExecutionContextIdMaps.get(inspector);
        if (map != null) {
            return map;
        }
        BiMap<Long, Integer> newMap = HashBiMap.create();
        this.mExecutionContextIdMaps.put(inspector, newMap);
        return newMap;
    }

    private BiMap<Integer, String> getOrCreateScriptIdMap(BKScriptInspector inspector) {
        BiMap<Integer, String> map = this.mScriptIdMaps.get(inspector);
        if (map != null) {
            return map;
        }
        BiMap<Integer, String> newMap = HashBiMap.create();
        this.mScriptIdMaps.put(inspector, newMap);
        return newMap;
    }

    /**
     * Finds the global id already given to this local id, or takes the next counter value. For
     * example, local id 1 from inspector A gets 200, local id 1 from inspector B then gets 201,
     * and A's id 1 maps to 200 again.
     */
    private long getGlobalExecutionContextId(BKScriptInspector inspector, int contextId) {
        BiMap<Long, Integer> contextIdMap = getOrCreateExecutionContextIdMap(inspector);
        // Looking up by the local id through inverse() gives the global id already assigned, if any.
        Long globalId = contextIdMap.inverse().get(contextId);
        if (globalId == null) {
            globalId = Long.valueOf(this.mNextGlobalExecutionContextId);
            contextIdMap.put(globalId, contextId);
            this.mNextGlobalExecutionContextId++;
        }
        return globalId.longValue();
    }

    /**
     * Changes the message in place. Each try handles one path, params.context.id or
     * params.executionContextId. A message that lacks a path throws JSONException there and is
     * left unchanged for that path.
     */
    public void mapOutgoingExecutionContextId(BKScriptInspector inspector, JSONObject message) {
        try {
            JSONObject context = message.getJSONObject("params").getJSONObject("context");
            context.put("id", getGlobalExecutionContextId(inspector, context.getInt("id")));
        } catch (JSONException ignored) {
        }
        try {
            JSONObject params = message.getJSONObject("params");
            params.put("executionContextId", getGlobalExecutionContextId(inspector, params.getInt("executionContextId")));
        } catch (JSONException ignored) {
        }
    }

    /**
     * Replaces only the text inside the quotes, so the global id stays a JSON string. For example,
     * with the counter at 1000, {"scriptId":"7"} becomes {"scriptId":"1000"}. Local ids are
     * compared as the raw matched text, escapes included.
     */
    public String mapOutgoingScriptId(BKScriptInspector inspector, String message) {
        BiMap<Integer, String> scriptIdMap = getOrCreateScriptIdMap(inspector);
        StringBuilder builder = new StringBuilder();
        Matcher matcher = SCRIPT_ID_PATTERN.matcher(message);
        int position = 0;
        while (matcher.find()) {
            int start = matcher.start(1);
            int end = matcher.end(1);
            String localId = message.substring(start, end);
            Integer globalId = scriptIdMap.inverse().get(localId);
            if (globalId == null) {
                globalId = Integer.valueOf(this.mNextGlobalScriptId);
                scriptIdMap.put(globalId, localId);
                this.mNextGlobalScriptId++;
            }
            builder.append(message.substring(position, start));
            builder.append(globalId.toString());
            position = end;
        }
        builder.append(message.substring(position));
        return builder.toString();
    }

    /**
     * Global ids are never given out twice, so at most one inspector's map can hold scriptId and
     * the order of the search does not change the result. It returns null for an id this mapper
     * never gave out.
     */
    public ResolveResult resolveIncomingScriptId(int scriptId) {
        for (BKScriptInspector inspector : this.mScriptIdMaps.keySet()) {
            String localScriptId = this.mScriptIdMaps.get(inspector).get(scriptId);
            if (localScriptId != null) {
                return new ResolveResult(inspector, localScriptId);
            }
        }
        return null;
    }

    public class ResolveResult {
        public final BKScriptInspector inspector;
        public final String scriptId;

        public ResolveResult(BKScriptInspector inspector, String scriptId) {
            this.inspector = inspector;
            this.scriptId = scriptId;
        }
    }
}

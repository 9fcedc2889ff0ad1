/*
 * Callback receiving an inspector with a JSON response message; it may throw JSONException.
 */
package net.jalsavo.basekit;

import org.json.JSONException;
import org.json.JSONObject;

interface InspectorResponseHandler {
    void handleResponse(BKScriptInspector inspector, JSONObject message) throws JSONException;
}

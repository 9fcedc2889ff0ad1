/*
 * Callback contract for one request, given by its id and JSON parameters.
 */
package net.jalsavo.basekit;

import org.json.JSONException;
import org.json.JSONObject;

interface DebuggerUIRequestHandler
{
    void handleRequest(int requestId, JSONObject params) throws JSONException;
}

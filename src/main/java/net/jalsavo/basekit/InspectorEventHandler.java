/*
 * Callback receiving an inspector together with a JSON event message.
 */
package net.jalsavo.basekit;

import org.json.JSONObject;

interface InspectorEventHandler {
    void handleEvent(BKScriptInspector inspector, JSONObject message);
}

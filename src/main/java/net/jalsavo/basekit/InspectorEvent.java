/*
 * Immutable pairing of a BKScriptInspector with a JSON event message, passed around as one value.
 */
package net.jalsavo.basekit;

import org.json.JSONObject;

class InspectorEvent {

    final BKScriptInspector inspector;
    final JSONObject event;

    public InspectorEvent(BKScriptInspector inspector, JSONObject event)
    {
        this.inspector = inspector;
        this.event = event;
    }
}

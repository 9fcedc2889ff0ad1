/*
 * Collects one JSON reply from each script inspector for a single breakpoint request. Each
 * inspector starts with an empty placeholder, which put replaces with that inspector's reply. Once
 * fulfilled reports that no slot is still empty, getMergedResponse joins the reply locations into
 * one result.
 */
package net.jalsavo.basekit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BreakpointSetRequest {
    Map<BKScriptInspector, JSONObject> responses;

    public BreakpointSetRequest(List<BKScriptInspector> inspectors) {
        this.responses = new HashMap<BKScriptInspector, JSONObject>();
        for (BKScriptInspector inspector: inspectors) {
            // The empty object marks this inspector as not yet answered.
            this.responses.put(inspector, new JSONObject());
        }
    }

    public boolean fulfilled() {
        for (JSONObject response: this.responses.values()) {
            // A reply that is itself an empty object also counts as pending.
            if (response.length() == 0)
                return false;
        }
        return true;
    }

    public JSONObject getMergedResponse() throws JSONException {
        JSONObject result = null;
        JSONArray result_locations = null;
        for (JSONObject response: this.responses.values()) {
            // Throws JSONException if a reply lacks result.locations.
            JSONArray locations = response.getJSONObject("result").getJSONArray("locations");
            if (result == null) {
                // The first reply met is reused and mutated as the merged result; HashMap order
                // decides which reply that is.
                result = response;
                result_locations = locations;
            }
            else {
                for (int i=0; i<locations.length(); i++) {
                    result_locations.put(locations.get(i));
                }
            }
        }
        // Null when the request was built with no inspectors.
        return result;
    }

    public void put(BKScriptInspector inspector, JSONObject response) {
        JSONObject original = this.responses.get(inspector);
        // Replies from inspectors not given to the constructor are ignored.
        if (original != null) {
            this.responses.put(inspector, response);
        }
    }
}

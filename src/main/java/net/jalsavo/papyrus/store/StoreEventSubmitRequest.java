package net.jalsavo.papyrus.store;

import java.util.HashMap;

/**
 * Submits an event with its submit dictionary. The answer is a JSON object that may carry a
 * "token" (with its "total_amount") to be exchanged for what the event grants.
 */
public class StoreEventSubmitRequest extends StoreDataRequest {
    private StoreEvent mEvent;

    public StoreEventSubmitRequest(StoreEvent event) {
        super();
        mEvent = event;

        HashMap<String,Object> submitDict = event.getSubmitDict();
        if (submitDict != null) {
            for (String key : submitDict.keySet()) {
                setValueForKey(key, submitDict.get(key));
            }
        }
    }

    public StoreEvent getEvent() {
        return mEvent;
    }

    @Override
    public String getHttpMethod() {
        return "POST";
    }

    @Override
    public String getPathForURL() {
        return String.format("events/%s/submit", mEvent.getIdentifier());
    }
}

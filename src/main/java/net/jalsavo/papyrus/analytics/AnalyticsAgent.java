/*
 * Holds an analytics client's identifier, tracking code and delegate; its connection callbacks are
 * empty and its Delegate interface declares no methods.
 */
package net.jalsavo.papyrus.analytics;

import java.util.HashMap;

import net.jalsavo.basekit.NSOperationQueue;
import net.jalsavo.basekit.NSURLConnection;
import net.jalsavo.basekit.NSURLResponse;

public class AnalyticsAgent implements NSURLConnection.Delegate {
    private String mIdentifier;
    private String mTrackingCode;
    private Delegate mDelegate;
    private HashMap<Object, Object> mRequests;
    private NSOperationQueue mOperationQueue;

    /**
     * Tracking code and delegate stay null until their setters run; MainAnalytics sets both right
     * after construction.
     */
    public AnalyticsAgent(String identifier) {
        mIdentifier = identifier;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getTrackingCode() {
        return mTrackingCode;
    }

    public void setTrackingCode(String trackingCode) {
        mTrackingCode = trackingCode;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    // NSURLConnection.Delegate

    @Override
    public void connectionDidFailWithError(NSURLConnection connection, int error) {
    }

    @Override
    public void connectionDidFinishLoading(NSURLConnection connection) {
    }

    @Override
    public void connectionDidReceiveData(NSURLConnection connection, byte[] data, int len) {
    }

    @Override
    public void connectionDidReceiveResponse(NSURLConnection connection, NSURLResponse response) {
    }

    // Events

    public interface Delegate {

    }
}

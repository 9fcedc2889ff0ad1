package net.jalsavo.papyrus.store;

/**
 * Registers (POST) or unregisters (DELETE) the push token of this device. The answer is any JSON
 * object.
 */
public class StoreDeviceTokenRequest extends StoreDataRequest {
    private String mToken;
    private boolean mRegistering;

    public StoreDeviceTokenRequest(String token, boolean registering) {
        super();
        mToken = token;
        mRegistering = registering;
        setValueForKey("token", token);
    }

    public String getToken() {
        return mToken;
    }

    public boolean isRegistering() {
        return mRegistering;
    }

    @Override
    public String getHttpMethod() {
        return mRegistering ? "POST" : "DELETE";
    }

    @Override
    public String getPathForURL() {
        return "devices/tokens";
    }
}

package net.jalsavo.papyrus.store;

/**
 * A token to be exchanged on the payment server for purchases, memberships or points. The type
 * tells where it came from: "event" (returned by an event submission, owner is the StoreEvent) or
 * "action" (given by an SBML action, no owner).
 */
public class StoreToken {
    private String mValue;
    private String mType;
    private Object mOwner;
    private long mTotalAmount;

    public StoreToken(String value, String type, Object owner) {
        mValue = value;
        mType = type;
        mOwner = owner;
    }

    public String getValue() {
        return mValue;
    }

    public String getType() {
        return mType;
    }

    public Object getOwner() {
        return mOwner;
    }

    /**
     * The amount the token is worth, as the server reported it with the token. Zero when unknown.
     */
    public long getTotalAmount() {
        return mTotalAmount;
    }

    public void setTotalAmount(long totalAmount) {
        mTotalAmount = totalAmount;
    }
}

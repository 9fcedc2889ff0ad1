package net.jalsavo.papyrus.store;

/**
 * A coupon code entered by the user, to be registered or exchanged on the payment server.
 */
public class StoreCoupon {
    private String mCode;

    public StoreCoupon(String code) {
        mCode = code;
    }

    public String getCode() {
        return mCode;
    }
}

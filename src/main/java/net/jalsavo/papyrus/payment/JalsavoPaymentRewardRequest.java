package net.jalsavo.papyrus.payment;

import net.jalsavo.papyrus.store.StoreAd;

/**
 * Claims the reward of an ad the user has watched.
 */
public class JalsavoPaymentRewardRequest extends JalsavoPaymentDataRequest
{
    // public methods
    //

    public JalsavoPaymentRewardRequest(StoreAd ad)
    {
        mAd = ad;

        setValueForKey("ad_id", ad.getIdentifier());

        if (ad.getProduct() != null) {
            setValueForKey("product_id", ad.getProduct());
        }
    }

    public String getPathForURL()
    {
        return String.format("%s/rewards", getUserID());
    }

    public StoreAd getAd()
    {
        return mAd;
    }

    // private members
    //

    private StoreAd mAd;
}

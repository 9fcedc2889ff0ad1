package net.jalsavo.papyrus.payment;

import net.jalsavo.papyrus.store.SubscriptionInfo;

/**
 * Invoice for a membership, identified by kind "membership". It carries the SubscriptionInfo
 * given at construction.
 */
public class MembershipInvoice extends PaymentInvoice {

    private SubscriptionInfo mSubscriptionInfo;

    public MembershipInvoice(String identifier, SubscriptionInfo subscriptionInfo) {
        super(identifier);

        mSubscriptionInfo = subscriptionInfo;
    }

    @Override public String getKind() {
        return "membership";
    }

    public SubscriptionInfo getSubscriptionInfo() {
        return mSubscriptionInfo;
    }
}

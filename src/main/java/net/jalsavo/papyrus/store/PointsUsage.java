package net.jalsavo.papyrus.store;

/**
 * An amount of points used while the consumption could not be sent yet. MainStore keeps these and
 * replays them later.
 */
public class PointsUsage {
    private String mIdentifier;
    private long mAmount;

    public PointsUsage(String identifier) {
        mIdentifier = identifier;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public long getAmount() {
        return mAmount;
    }

    public void setAmount(long amount) {
        mAmount = amount;
    }
}

package net.jalsavo.papyrus.payment;

/**
 * Reads the user's points balances, or only one when an identifier is set.
 */
public class JalsavoPaymentPointsRequest extends JalsavoPaymentDataRequest
{
    // public methods
    //

    public String getHttpMethod()
    {
        return "GET";
    }

    public String getPathForURL()
    {
        return String.format("%s/points", getUserID());
    }

    public String getIdentifier()
    {
        return mIdentifier;
    }

    public void setIdentifier(String identifier)
    {
        mIdentifier = identifier;

        setValueForKey("points_id", identifier);
    }

    // private members
    //

    private String mIdentifier;
}

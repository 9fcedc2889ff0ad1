package net.jalsavo.papyrus.payment;

/**
 * Reads the user's memberships, or only one when an identifier is set.
 */
public class JalsavoPaymentMembershipsRequest extends JalsavoPaymentDataRequest
{
    // public methods
    //

    public String getHttpMethod()
    {
        return "GET";
    }

    public String getPathForURL()
    {
        return String.format("%s/memberships", getUserID());
    }

    public String getIdentifier()
    {
        return mIdentifier;
    }

    public void setIdentifier(String identifier)
    {
        mIdentifier = identifier;

        setValueForKey("membership_id", identifier);
    }

    // private members
    //

    private String mIdentifier;
}

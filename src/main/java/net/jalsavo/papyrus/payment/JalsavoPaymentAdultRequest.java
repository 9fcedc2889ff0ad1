package net.jalsavo.papyrus.payment;

/**
 * Reads whether the user's adult verification is on record.
 */
public class JalsavoPaymentAdultRequest extends JalsavoPaymentDataRequest
{
    // public methods
    //

    public String getHttpMethod()
    {
        return "GET";
    }

    public String getPathForURL()
    {
        return String.format("%s/adult", getUserID());
    }
}

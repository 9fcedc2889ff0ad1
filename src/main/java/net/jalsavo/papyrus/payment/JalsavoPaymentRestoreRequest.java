package net.jalsavo.papyrus.payment;

/**
 * Reads back every product the user has bought on this server.
 */
public class JalsavoPaymentRestoreRequest extends JalsavoPaymentDataRequest
{
    // public methods
    //

    public String getHttpMethod()
    {
        return "GET";
    }

    public String getPathForURL()
    {
        return String.format("%s/purchases", getUserID());
    }
}

package net.jalsavo.papyrus.payment;

/**
 * Reads the server's current time.
 */
public class JalsavoPaymentDateRequest extends JalsavoPaymentDataRequest
{
    // public methods
    //

    public String getHttpMethod()
    {
        return "GET";
    }

    public String getPathForURL()
    {
        return "date";
    }
}

package net.jalsavo.papyrus.payment;

import net.jalsavo.papyrus.store.StoreToken;

/**
 * Exchanges a token for the invoices it grants. The token value is sent under the given key.
 */
public class JalsavoPaymentTokenExchangeRequest extends JalsavoPaymentDataRequest
{
    // public methods
    //

    public JalsavoPaymentTokenExchangeRequest(StoreToken token, String key)
    {
        mToken = token;

        setValueForKey(key, token.getValue());
    }

    public String getPathForURL()
    {
        return String.format("%s/tokens", getUserID());
    }

    public StoreToken getToken()
    {
        return mToken;
    }

    // private members
    //

    private StoreToken mToken;
}

/*
 * Wraps a payment request together with a callback and checks incoming URLs against it; when a URL
 * is the request's redirect, the request handles it and the callback receives the integer tag it
 * produces.
 */
package net.jalsavo.papyrus;

import android.net.Uri;

import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.payment.PaymentRequest;

public class PapyrusPaymentRequest {

    private PaymentRequest mRequest;
    private RunBlock mHandler;

    public PapyrusPaymentRequest(PaymentRequest request, RunBlock handler) {
        mRequest = request;
        mHandler = handler;
    }

    /**
     * Returns false without touching the handler when the URL is not this request's redirect, so
     * the caller can route it elsewhere.
     */
    public boolean handleOpenURL(final Uri url) {
        if (mRequest.isRedirectURL(url)) {
            mRequest.handleOpenURL(url, new RunBlock() {
                @Override
                public void run(Object object) {
                    // The request passes its result as an Integer; it is unboxed here and passed
                    // on to the handler.
                    int tag = (Integer)object;
                    mHandler.run(tag);
                }
            });
            return true;
        }
        return false;
    }
}

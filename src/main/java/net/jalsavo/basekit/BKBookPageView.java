/*
 * A page view that carries a reuse identifier fixed at construction and a flag marking whether it
 * should avoid reuse. Neither value affects anything inside this class; both are only stored and
 * returned for other code to read.
 */
package net.jalsavo.basekit;

import android.content.Context;

public class BKBookPageView extends BKView {

    /**
     * False until setAvoidsReusing is called, as a Java boolean field defaults to false.
     */
    private boolean mAvoidsReusing;
    /**
     * Set only by the constructor and never changed afterwards; it is null if the caller passes
     * null.
     */
    private String mReuseIdentifier;

    //------------------------------------------------------------------------------------------------------------------
    // Initializers
    //------------------------------------------------------------------------------------------------------------------

    public BKBookPageView(Context context, String reuseIdentifier) {
        super(context);

        mReuseIdentifier = reuseIdentifier;
    }

    //------------------------------------------------------------------------------------------------------------------
    // Accessors
    //------------------------------------------------------------------------------------------------------------------

    public boolean avoidsReusing() {
        return mAvoidsReusing;
    }

    public String getReuseIdentifier() {
        return mReuseIdentifier;
    }

    public void setAvoidsReusing(boolean flag) {
        mAvoidsReusing = flag;
    }

    //------------------------------------------------------------------------------------------------------------------
    // UIView
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void release() {
        // (아무것도 하지 않음)
        super.release();
    }

}

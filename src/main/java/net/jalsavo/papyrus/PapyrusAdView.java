package net.jalsavo.papyrus;

import android.content.Context;
import android.view.View;

import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;
import net.jalsavo.papyrus.ads.AdsStore;

/**
 * Object view that shows a banner ad. setObject records the vendor, defaulting to "admob", and
 * didLoadObject asks AdsStore for a banner for that vendor, sized to this view's bounds, and swaps
 * it in for any previous banner.
 */
public class PapyrusAdView extends PapyrusObjectView {
    private String mVendor;
    private View mAdView;

    public PapyrusAdView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * Returns a zero size whatever helper and frame are given.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        return new Size(0, 0);
    }

    @Override
    public void didLoadObject(PapyrusObject previousObject, PapyrusObjectHelper helper) {
        super.didLoadObject(previousObject, helper);

        if (mVendor != null) {
            this.reloadAdViewForVendor(mVendor);
        }
    }

    public String getVendor() {
        return mVendor;
    }

    /**
     * Passes this view's properties to AdsStore; returns null when the store has no banner, and
     * sets the frame and autoresizing only on a real view.
     */
    public View getViewForAdForVendor(String vendor) {
        AdsStore store = AdsStore.getMainStore();
        View view = store.getBannerViewForVendor(getContext(),
                vendor, this.getProperties());
        if (view != null) {
            UIView.setFrame(view, this.getBounds());
            // flexible width and height
            UIView.setAutoresizingMask(view, 18);
        }
        return view;
    }

    /**
     * The old banner is removed even when the new lookup returns null, and mAdView then becomes
     * null, so the next reload has nothing stale to remove.
     */
    public void reloadAdViewForVendor(String vendor) {
        View adView =
                this.getViewForAdForVendor(vendor);
        if (mAdView != null) {
            UIView.removeFromSuperview(mAdView);
        }
        if (adView != null) {
            this.addView(adView);
        }
        mAdView = adView;
    }

    @Override
    public void setObject(PapyrusObject object,
                          PapyrusObjectHelper helper) {
        super.setObject(object, helper);
        // Only records the vendor here; didLoadObject reads it to build the banner.
        this.setVendor(this.valueForProperty("vendor", "admob"));
    }

    public void setVendor(String vendor) {
        mVendor = vendor;
    }
}

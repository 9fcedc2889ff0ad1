package net.jalsavo.papyrus;

import android.content.Context;

import net.jalsavo.basekit.UIImageView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

/**
 * Object view whose only content is a UIImageView that fills the bounds and resizes with them.
 * User interaction is turned off in initAttributes, and the activate, deactivate, release and
 * setObject overrides only call the superclass.
 */
public class PapyrusAnimationView extends PapyrusObjectView {
    private UIImageView mImageView;

    public PapyrusAnimationView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * Returns a zero size whatever helper and frame are given.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        return new Size(0, 0);
    }

    @Override
    public void didActivate() {
        super.didActivate();
    }

    @Override
    public void didDeactivate() {
        super.didDeactivate();
    }

    @Override
    public void initAttributes() {
        super.initAttributes();

        this.setUserInteractionEnabled(false);
    }

    @Override
    public void initSubviews() {
        super.initSubviews();

        // The image view is created in initSubviews, so it exists only after the superclass runs
        // this hook; its frame comes from the current bounds.
        mImageView = new UIImageView(this.getContext());
        mImageView.setFrame(this.getBounds());
        // flexible width and height
        mImageView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mImageView.setBackgroundColor(0);
        this.addView(mImageView);
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void setObject(PapyrusObject object,
                          PapyrusObjectHelper helper) {
        super.setObject(object, helper);
    }
}

/*
 * Wraps a BKDrawingView that fills this view and forwards the pen settings to it. setObject reads
 * pen-width and pen-color, falling back to the drawing view's current values. After each finished
 * stroke, the object's when-draw action and then its when-draw script run. performAction maps six
 * action names onto the drawing view. "save" writes the current image in a background operation,
 * then runs the done action and script on the main thread.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;

import java.util.HashMap;

import net.jalsavo.basekit.BKDrawingView;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusDrawingView extends PapyrusObjectView implements BKDrawingView.Delegate {

    /**
     * Created in initSubviews; the pen getters and setters, performAction and setObject all go
     * through it, so initSubviews has to run before any of them.
     */
    private BKDrawingView mDrawingView;

    public PapyrusDrawingView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * Answers a zero size for any helper and frame.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        return new Size(0.0f, 0.0f);
    }

    @Override
    public void drawingViewDidDrawPath(BKDrawingView drawingView) {
        // right after drawing a path
        this.performActionWhenDraw();
        this.performScriptWhenDraw();
    }

    public int getPenColor() {
        return mDrawingView.getPenColor();
    }

    public float getPenWidth() {
        return mDrawingView.getPenWidth();
    }

    @Override
    public void initSubviews() {
        super.initSubviews();
        mDrawingView = new BKDrawingView(this.getContext(), this.getBounds());
        // flexible width and height
        mDrawingView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        mDrawingView.setBackgroundColor(Color.TRANSPARENT);
        mDrawingView.setDelegate(this);
        this.addView(mDrawingView);
    }

    @Override
    public void performAction(String actionName, PapyrusActionParams params) {
        // Names that match none of these six fall through to the superclass, so the object's
        // generic actions still work here.
        if (actionName.equals("reset")) {
            mDrawingView.reset();
        } else if (actionName.equals("done")) {
            mDrawingView.done();
        } else if (actionName.equals("undo")) {
            mDrawingView.undo();
        } else if (actionName.equals("redo")) {
            mDrawingView.redo();
        } else if (actionName.equals("clear")) {
            mDrawingView.clear();
        } else if (actionName.equals("save")) {
            this.saveImageWithParams(params);
        } else {
            super.performAction(actionName, params);
        }
    }

    public void performActionWhenDraw() {
        String actionName = this.valueForProperty("action-when-draw",null);
        if (actionName!=null) {
            // The params from params-when-draw are wrapped and passed to the delegate along with
            // the action name; a delegate must be set, since it is called without a check.
            HashMap<String,Object> p = this.paramsForProperty("params-when-draw");
            PapyrusDataActionParams params = new PapyrusDataActionParams(p);
            this.getDelegate().objectViewDidFireAction(this,actionName,params);
        }
    }

    public void performScriptWhenDraw() {
        String src = this.valueForProperty("script-when-draw", null);
        if (src != null) {
            String lang = this.valueForProperty("form-when-draw", null);
            // The script gets an empty variable map, and form-when-draw may be unset, which leaves
            // the language null.
            HashMap<String,Object> vars = new HashMap<String,Object>();
            this.performScript(src,lang,vars);
        }
    }

    public void saveImageWithParams(PapyrusActionParams params) {
        final String filename = params.valueForProperty("filename");
        // The image is taken here, on the calling thread, so strokes drawn after the call do not
        // reach the written file.
        final UIImage image = mDrawingView.getImage();
        // Without a filename nothing is queued or scheduled, and no done action or script follows.
        if (filename != null) {
            this.addOperation(new Runnable() {
                @Override
                public void run() {
                    // Runs inside the queued operation; once the image is written, the done action
                    // and script are posted back to the main thread with a null result.
                    PapyrusDrawingView.this.getResourceLoader().writeImageForName(filename, image);
                    PapyrusDrawingView.this.performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            PapyrusDrawingView.this.performActionWhenDoneWithResult(null);
                            PapyrusDrawingView.this.performScriptWhenDoneWithResult(null);
                        }
                    });
                }
            });
            // The done handlers are scheduled from the same params right after the write is
            // queued, and they are the handlers the posted block then runs.
            this.scheduleActionWhenDoneWithParams(params);
            this.scheduleScriptWhenDoneWithParams(params);
        }
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper) {
        super.setObject(object, helper);
        // The drawing view's current pen values act as defaults, so an object without pen-width or
        // pen-color keeps them unchanged.
        this.setPenWidth(this.lengthForProperty("pen-width",helper,mDrawingView.getPenWidth()));
        this.setPenColor(this.colorForProperty("pen-color",mDrawingView.getPenColor()));
    }

    public void setPenColor(int color) {
        mDrawingView.setPenColor(color);
    }

    public void setPenWidth(float amount) {
        mDrawingView.setPenWidth(amount);
    }
}

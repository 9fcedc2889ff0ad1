/*
 * Wraps a UIImage for scripts. bytes and resize each return a promise from the context. The
 * promise's executor does the work at once and calls resolve with the result, or calls reject with
 * no arguments when the image call returns null. It then releases both callbacks.
 */
package net.jalsavo.basekit;

import java.nio.ByteBuffer;

import net.jalsavo.basekit.graphics.Size;

public class BKScriptImage extends JSObject implements BKScriptImageExport {
    private UIImage mImage;

    public BKScriptImage(BKScriptContext context, UIImage image) {
        super(context, BKScriptImageExport.class);

        mImage = image;
    }

    @Override
    public Object bytes() {
        BKScriptContext context = (BKScriptContext)getContext();

        JSFunction promise = new JSFunction(context, "function") {
            public void function(Object resolve, Object reject) {
                // The ByteBuffer itself is passed to resolve as the only argument.
                ByteBuffer bytes = mImage.getBitmapBytes();

                if (bytes != null) {
                    context.callWithArguments(resolve, NSArray.getArrayWithObjects(bytes));
                } else {
                    context.callWithArguments(reject, null);
                }

                // Both callbacks are released whether the promise was resolved or rejected.
                releaseValue(resolve);
                releaseValue(reject);
            }
        };
        return context.createPromiseWithExecutor(promise);
    }

    public UIImage getImage() {
        return mImage;
    }

    @Override
    public Object resize(int width, int height) {
        BKScriptContext context = (BKScriptContext)getContext();

        JSFunction promise = new JSFunction(context, "function") {
            public void function(Object resolve, Object reject) {
                // The resized UIImage is converted with context.toValue before it is passed to
                // resolve.
                UIImage image = mImage.getResizedImageWithSize(new Size(width, height), true);

                if (image != null) {
                    context.callWithArguments(resolve, NSArray.getArrayWithObjects(context.toValue(image)));
                } else {
                    context.callWithArguments(reject, null);
                }

                releaseValue(resolve);
                releaseValue(reject);
            }
        };
        return context.createPromiseWithExecutor(promise);
    }
}

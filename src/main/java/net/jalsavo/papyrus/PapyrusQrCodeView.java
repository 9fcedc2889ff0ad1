/*
 * Shows a QR code for the object's "text" property as this view's image. setObject reads the text
 * and scale. didLoadObject, or a later "text" property change, calls loadImageForText. That method
 * encodes the text on a background thread at the view's bounds size times the scale, turns the bit
 * matrix into black and white pixels, and hands the image back to the main thread. The image is
 * applied only if the text still matches the current text, so results from older requests are
 * dropped.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusQrCodeView extends PapyrusImageView
{
    private String mText;
    /**
     * Multiplies the view size to get the pixel size to encode, and is also passed to UIImage as
     * the image's scale; setObject defaults it to 1.0.
     */
    private float mScale;

    public UIImage generateQrCodeWithText(final String text, final Size size)
    {
        try {
            QRCodeWriter writer = new QRCodeWriter();
            BarcodeFormat format = BarcodeFormat.QR_CODE;
            // The cast truncates, so bounds of 100.5 x 80 with scale 2.0 request 201 x 160 pixels.
            int width = (int)(size.width * mScale);
            int height = (int)(size.height * mScale);

            // Any exception from encoding or bitmap creation is caught below and turns into a null
            // result.
            BitMatrix bitMatrix = writer.encode(text, format, width, height);
            final int w = bitMatrix.getWidth();
            final int h = bitMatrix.getHeight();
            int[] pixels = new int[w * h];

            for (int y = 0; y < h; y++) {
                // Pixels are stored row by row, so index y * w + x lines up with the stride w
                // passed to setPixels.
                int offset = y * w;
                for (int x = 0; x < w; x++) {
                    pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);

            BitmapDrawable drawable = new BitmapDrawable(BaseKit.getResources(), bitmap);
            return new UIImage(drawable, mScale);

        } catch (Exception e) {
            // A null result makes loadImageForText skip setImage, so the previous image stays on
            // screen.
            return null;
        }
    }

    public PapyrusQrCodeView(final Context context, final Rect frame)
    {
        super(context, frame);
    }

    @Override
    public void didLoadObject(PapyrusObject object, PapyrusObjectHelper helper)
    {
        super.didLoadObject(object, helper);

        // Skipped when setObject found no "text" property, leaving the view without a generated
        // image.
        if (mText != null) {
            loadImageForText(mText);
        }
    }

    public void loadImageForText(final String text)
    {
        // The size is read on the calling thread before the work moves to the background, so a
        // later resize doesn't change this request.
        final Size imageSize = getBounds().size();
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                final UIImage image = generateQrCodeWithText(text, imageSize);
                if (image != null) {
                    performBlockOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // Drops the result if mText has changed since the request started; the
                            // newer request sets its own image.
                            if (text.equals(mText)) {
                                setImage(image);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void setObject(PapyrusObject object, PapyrusObjectHelper helper)
    {
        super.setObject(object, helper);
        // A missing "text" property leaves mText null, which didLoadObject checks before loading.
        mText = valueForProperty("text", null);
        mScale = floatValueForProperty("scale", 1.0f);
    }

    @Override
    public void setProperties(HashMap<String,Object> properties)
    {
        super.setProperties(properties);

        for (String name : properties.keySet()) {
            String value = NSDictionary.getStringForKey(properties, name);
            if (name.equals("text")) {
                // mText must be updated before the load starts so that the check on the main
                // thread accepts this request's image.
                mText = value;
                loadImageForText(value);
            }
        }
    }
}

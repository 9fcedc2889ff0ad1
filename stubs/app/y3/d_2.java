/*
 * Stand-in for the PDF view library's view, named y3.d_2 in this build (the library is neither
 * identifiable from its one use nor served). It renders the page it is given with Apache PDFBox,
 * which draws on a JVM's own images: their pixels become an Android bitmap, shown fitted to the view.
 */
package y3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

public class d_2 extends View {

    private Bitmap mPage;
    private Thread mLoading;

    public d_2(Context context) {
        super(context);
    }

    /** Renders page (from 1) of the PDF at uri off the main thread, then shows it. */
    public void load(final Uri uri, final int page) {
        mLoading = new Thread(() -> {
            try (InputStream in = new URL(uri.toString()).openStream(); PDDocument document = Loader.loadPDF(in.readAllBytes())) {
                BufferedImage image = new PDFRenderer(document).renderImage(page - 1, 2);
                int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
                Bitmap bitmap = Bitmap.createBitmap(pixels, image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
                Thread loading = Thread.currentThread();
                post(() -> {
                    if (mLoading == loading) {
                        mPage = bitmap;
                        invalidate();
                    }
                });
            } catch (Exception e) {
                // A file that can't be read or has no such page shows nothing.
            }
        });
        mLoading.start();
    }

    /** Drops the page shown, or the one loading. */
    public void recycle() {
        mLoading = null;
        mPage = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mPage != null) {
            float scale = Math.min((float) getWidth() / mPage.getWidth(), (float) getHeight() / mPage.getHeight());
            float width = mPage.getWidth() * scale;
            float height = mPage.getHeight() * scale;
            float left = (getWidth() - width) / 2;
            float top = (getHeight() - height) / 2;
            canvas.drawBitmap(mPage, null, new RectF(left, top, left + width, top + height), null);
        }
    }
}

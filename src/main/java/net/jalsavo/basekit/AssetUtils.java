/*
 * Loads images from the app's assets by path. The path is normalised through URI, which resolves
 * "." and ".." segments, and only its path part is used. Any failure gives a 0x0 size or a null
 * image instead of throwing. Sizes are the decoded pixel size scaled by display density divided by
 * the given factor.
 */
package net.jalsavo.basekit;

import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.net.URI;

import net.jalsavo.basekit.graphics.Size;

public class AssetUtils
{
    public static Size decodeImageSizeForPath(String path, float factor)
    {
        try {
            AssetManager manager = BaseKit.getAssetManager();
            URI uriPath = new URI(path);
            String assetPath = uriPath.normalize().getPath();

            InputStream in = manager.open(assetPath);
            if (in != null) {
                Size size = BitmapUtils.decodeBitmapSize(in);
                // The width and height scale by density/factor. For example, density 3 and factor
                // 2 turn a 100x50 image into 150x75.
                float width = DisplayUtils.getDensity() / factor * size.width;
                float height = DisplayUtils.getDensity() / factor * size.height;
                return new Size(width, height);
            }
        } catch (Exception exception) {
            // ignore
        }

        return new Size(0, 0);
    }

    public static UIImage getImageWithContentsOfFile(String path)
    {
        try {
            AssetManager manager = BaseKit.getAssetManager();
            URI uriPath = new URI(path);
            String assetPath = uriPath.normalize().getPath();

            InputStream in = manager.open(assetPath);
            if (in != null) {
                // The pixel size is read from a separately opened stream, while `in` is passed on
                // for decoding.
                Size bitmapSize = BitmapUtils.decodeBitmapSize(manager.open(assetPath));
                Drawable drawable = ImageUtils.loadImage(in, bitmapSize,
                        ImageUtils.hasAlphaInImageNamed(path));
                if (drawable != null) {
                    return new UIImage(drawable, 1);
                }
            }
        } catch (Exception exception) {
            // ignore
        }

        return null;
    }
}

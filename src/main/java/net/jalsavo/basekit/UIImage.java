/*
 * Wraps an Android Drawable together with a scale factor, so getSize can report dimensions as
 * intrinsic pixels times the current display density divided by that scale. Static factories build
 * instances from files, base64 data URLs, encoded bytes, resources, views, colors and screenshots.
 * Files and bytes get scale 1.0, while resources, views, colors and screenshots get the current
 * density. Each transform passes the pixel work to ImageUtils and wraps the result with the
 * source's scale, and the writers encode back to JPEG or PNG. The nested Suffix reduces
 * DisplayMetrics to one-letter codes for size class, aspect ratio and density.
 */
package net.jalsavo.basekit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class UIImage
{
    /**
     * Immutable set of one-letter codes for a device configuration. The same letter can mean
     * different things in different fields: 'u' is universal for aspect ratio, orientation and
     * screen size but UHDPI for density. Compare a field only with constants from its own group.
     */
    public static class Suffix
    {
        public static final char DISPLAY_DENSITY_UNDEFINED = 0;
        public static final char DISPLAY_DENSITY_LDPI = 'l';
        public static final char DISPLAY_DENSITY_MDPI = 'm';
        public static final char DISPLAY_DENSITY_HDPI = 'h';
        public static final char DISPLAY_DENSITY_XHDPI = 'x';
        public static final char DISPLAY_DENSITY_UHDPI = 'u';

        public static final char ASPECT_RATIO_UNIVERSAL = 'u';
        public static final char ASPECT_RATIO_16_9 = 'h';
        public static final char ASPECT_RATIO_5_3 = 'w';
        public static final char ASPECT_RATIO_3_2 = 'v';
        public static final char ASPECT_RATIO_4_3 = 'x';

        public static final char ORIENTATION_UNIVERSAL = 'u';
        public static final char ORIENTATION_PORTRAIT = 'p';
        public static final char ORIENTATION_LANDSCAPE = 'l';

        public static final char SCREEN_SIZE_UNIVERSAL = 'u';
        public static final char SCREEN_SIZE_PHONE = 'f';
        public static final char SCREEN_SIZE_TABLET = 'p';

        public static final char PAGE_SIDE_COUNT_UNIVERSAL = '0';
        public static final char PAGE_SIDE_COUNT_1 = '1';
        public static final char PAGE_SIDE_COUNT_2 = '2';

        public final char screenSize;
        public final char aspectRatio;
        public final char orientation;
        public final char pageSideCount;
        public final char displayDensity;

        public Suffix(char _screenSize, char _aspectRatio, char _orientation, char _pageSideCount, char _displayDensity)
        {
            screenSize = _screenSize;
            aspectRatio = _aspectRatio;
            orientation = _orientation;
            pageSideCount = _pageSideCount;

            // Accepts only the density letters listed in the cases plus the undefined code. Any
            // other char, including one from another constant group, is stored as
            // DISPLAY_DENSITY_UNDEFINED. The other four fields are kept as given, without checks.
            switch( _displayDensity) {
                case DISPLAY_DENSITY_UNDEFINED:
                case DISPLAY_DENSITY_MDPI:
                case DISPLAY_DENSITY_HDPI:
                case DISPLAY_DENSITY_XHDPI:
                case DISPLAY_DENSITY_UHDPI:
                    displayDensity = _displayDensity;
                    break;
                default:
                    displayDensity = DISPLAY_DENSITY_UNDEFINED;
                    break;
            }
        }

        public Suffix(DisplayMetrics metrics)
        {
            // Defaults to portrait and a single page side; screen size, aspect ratio and density
            // still come from the metrics.
            this( metrics, ORIENTATION_PORTRAIT, PAGE_SIDE_COUNT_1 );
        }

        public Suffix(DisplayMetrics metrics,char _orientation,char _pageSideCount)
        {
            screenSize = calcScreenSizeChar( metrics);
            aspectRatio = calcAspectRatioChar( metrics);
            orientation = _orientation;
            pageSideCount = _pageSideCount;

            // Buckets by the upper bounds of Android's standard densities (120, 160, 240, 320).
            // For example, 280 dpi is above 240 and at most 320, so it maps to 'x'; anything above
            // 320, such as 480, maps to 'u'.
            if( metrics.densityDpi <= DisplayMetrics.DENSITY_LOW)
                displayDensity = DISPLAY_DENSITY_LDPI;
            else if( metrics.densityDpi <= DisplayMetrics.DENSITY_MEDIUM)
                displayDensity = DISPLAY_DENSITY_MDPI;
            else if( metrics.densityDpi <= DisplayMetrics.DENSITY_HIGH)
                displayDensity = DISPLAY_DENSITY_HDPI;
            else if( metrics.densityDpi <= DisplayMetrics.DENSITY_XHIGH)
                displayDensity = DISPLAY_DENSITY_XHDPI;
            else
                displayDensity = DISPLAY_DENSITY_UHDPI;
        }

        /**
         * Always short side over long side, so the result is at most 1 whatever the orientation:
         * 1080 x 1920 and 1920 x 1080 both give 0.5625.
         */
        public static double calcAspectRatio(DisplayMetrics metrics)
        {
            double minSize,maxSize;
            if( metrics.widthPixels > metrics.heightPixels) {
                minSize = metrics.heightPixels;
                maxSize = metrics.widthPixels;
            }
            else {
                minSize = metrics.widthPixels;
                maxSize = metrics.heightPixels;
            }

            // If both dimensions are zero this is 0.0 / 0.0, which is NaN in double arithmetic.
            return minSize / maxSize;
        }

        public static char calcAspectRatioChar(DisplayMetrics metrics)
        {
            // Candidates are stored as short side over long side to match calcAspectRatio. The two
            // arrays are parallel, and the loop bound of 4 relies on both having four entries.
            double[] aspectRatios = {9.0 / 16.0,3.0 / 5.0,2.0 / 3.0,3.0 / 4.0};
            char[] aspectRatioNames = {ASPECT_RATIO_16_9,ASPECT_RATIO_5_3,ASPECT_RATIO_3_2,ASPECT_RATIO_4_3};

            double aspectRatio = calcAspectRatio( metrics);
            char fitAspectRatioName = 0;
            double minDifference = Double.MAX_VALUE;
            for( int i = 0;i < 4;i++) {
                double difference = Math.abs( aspectRatio - aspectRatios[i]);
                // The strict comparison keeps the earlier entry on a tie and never accepts NaN, so
                // a NaN ratio returns char 0. Example: 1080 x 2340 gives about 0.4615, closest to
                // 0.5625 (difference about 0.10), so the result is 'h'. 768 x 1024 gives exactly
                // 0.75, and the loop stops at 'x'.
                if( minDifference > difference) {
                    minDifference = difference;
                    fitAspectRatioName = aspectRatioNames[i];

                    // 정확히 일치하는 경우 break
                    if( difference == 0) {
                        break;
                    }
                }
            }

            return fitAspectRatioName;
        }

        /**
         * shortSideInches is the shorter physical side, measured in inches. For example, 1080 px
         * at 420 xdpi is about 2.57 inches, which is a phone. A tablet needs a short side strictly
         * above the threshold.
         */
        public static char calcScreenSizeChar(DisplayMetrics metrics)
        {
            // Each side is divided by the dpi of its own axis, and int pixels over float dpi give
            // float inches. For example, 1536 px at 264 dpi is about 5.8 inches, which is above
            // the threshold and so a tablet.
            double shortSideInches = Math.min( metrics.widthPixels / metrics.xdpi,metrics.heightPixels / metrics.ydpi );

            char screenSize;

            // 4.7인치를 기준점으로 삼음.
            if( shortSideInches > 4.7)
                screenSize = SCREEN_SIZE_TABLET;
            else
                screenSize = SCREEN_SIZE_PHONE;

            return screenSize;
        }
    }

    /**
     * May be null (see safeImage); accessors and transforms pass it on to ImageUtils as is.
     */
    private Drawable mDrawable;
    /**
     * Divisor in getSize and decodeImageSizeForPath; when it equals the display density, the
     * reported size equals the drawable's intrinsic pixels.
     */
    private float mScale;

    public UIImage(Drawable drawable,float scale)
    {
        mDrawable = drawable;
        mScale = scale;
    }

    private static Drawable createImageWithJPEGRepresentation(byte[] bytes)
    {
        return ImageUtils.createImageWithRepresentation( bytes, Bitmap.CompressFormat.JPEG );
    }

    private static Drawable createImageWithPNGRepresentation(byte[] bytes)
    {
        return ImageUtils.createImageWithRepresentation( bytes, Bitmap.CompressFormat.PNG );
    }

    private static Size decodeBitmapSizeForPath(String path)
    {
        // Any exception, including a missing or unreadable file, is swallowed and yields a 0 x 0
        // size instead of propagating.
        try( InputStream fis = new FileInputStream( path )) {
            return BitmapUtils.decodeBitmapSize( fis );
        }
        catch( Exception e) {
        }

        return new Size( 0,0 );
    }

    public static Size decodeImageSizeForPath(String path,float scale)
    {
        Size size = decodeBitmapSizeForPath( path );

        // Uses the same density / scale factor as getSize but without rounding: density 2.0, scale
        // 1.0 and a 50 x 40 file give 100 x 80.
        return new Size( DisplayUtils.getDensity() / scale * size.width,DisplayUtils.getDensity() / scale * size.height );
    }

    public void setDrawable(Drawable drawable)
    {
        mDrawable = drawable;
    }

    public Drawable getDrawable()
    {
        return mDrawable;
    }

    public static void captureScreenshotForView(View view,RunBlock handler)
    {
        // The callback wraps a non-null screenshot with the current density as its scale and
        // forwards null unchanged, so the handler must accept null.
        ImageUtils.captureScreenshotForView( view, new RunBlock() {
            @Override
            public void run(Object o) {
                Drawable image = (Drawable)o;
                if( image != null) {
                    UIImage wrapper = new UIImage( image, DisplayUtils.getDensity());
                    handler.run( wrapper);
                }
                else {
                    handler.run( null);
                }
            }
        });
    }


    public static void drawInRect(UIImage image,Canvas canvas,Rect bounds)
    {
        // Unlike the representation getters this does not check image for null; a null image
        // throws NullPointerException when its drawable is read.
        ImageUtils.drawInRect( image.getDrawable(),image.getScale(),canvas,bounds,UIView.UIViewContentMode.SCALE,false );
    }

    public static byte[] getImageJPEGRepresentation(UIImage image,float quality)
    {
        // A null image yields null rather than an exception; quality is passed through unchanged.
        return (image != null)? ImageUtils.getImageRepresentation( image.getDrawable(),Bitmap.CompressFormat.JPEG,quality ) : null;
    }

    public static byte[] getImagePNGRepresentation(UIImage image)
    {
        // PNG is always requested with quality 1.0f; a null image yields null.
        return (image != null)? ImageUtils.getImageRepresentation( image.getDrawable(),Bitmap.CompressFormat.PNG,1.0f ) : null;
    }

    public static UIImage getImageWithColor(int color,Size size)
    {
        Drawable image = ImageUtils.getImageWithColor( color,size );
        return new UIImage( image,DisplayUtils.getDensity() );
    }

    public static UIImage getImageWithContentsOfFile(String path)
    {
        // The stream is opened first, so a missing file fails here. The size is then decoded
        // separately through the path, and the still-unread stream is what loadImage reads. Any
        // exception returns null, and a loaded image gets scale 1.0.
        try( InputStream fis = new FileInputStream( path )) {
            Size imageSize = decodeBitmapSizeForPath( path );
            Drawable drawable = ImageUtils.loadImage( fis,imageSize,ImageUtils.hasAlphaInImageNamed( path ) );

            return (drawable != null)? new UIImage( drawable,1.0f ) : null;
        }
        catch( Exception e) {
        }

        return null;
    }

    public static UIImage getImageWithDataURL(String url)
    {
        // url: data:image/jpg;base64,...
        // 아래와 같이 base64 문자열을 디코딩하여 UIImage 객체를 생성한다.

        Pattern re = Pattern.compile( "data:image/([^;]+);base64,(.+)" );
        // find() searches rather than matching the whole string, so the data URL may appear
        // anywhere in it. For "data:image/png;base64,..." group 1 is "png" and group 2 is
        // everything after the comma. A non-matching string or a payload that fails to decode
        // returns null.
        Matcher m = re.matcher( url );
        if( m.find()) {
            String imageType = m.group( 1 );
            String base64String = m.group( 2 );
            byte[] bytes = NSData.getDataFromBase64String( base64String );
            if( bytes != null) {
                return getImageWithPresentation( bytes,imageType );
            }
        }

        return null;
    }

    public static UIImage getImageWithPresentation(byte[] bytes,String type)
    {
        Drawable drawable;

        // Only a case-insensitive "png" selects the PNG decoder; every other type text, such as
        // "jpg" or "jpeg", goes through the JPEG path. Decoded images get scale 1.0, and failed
        // decodes return null.
        if( type.equalsIgnoreCase("png")) {
            drawable = createImageWithPNGRepresentation( bytes );
            return (drawable != null)? new UIImage( drawable,1.0f ) : null;
        }
        else {
            drawable = createImageWithJPEGRepresentation( bytes );
            return (drawable != null)? new UIImage( drawable,1.0f ) : null;
        }
    }

    public static UIImage getImageWithView(View view)
    {
            // Unlike the resource factories, this wraps the result even when ImageUtils returns
            // null.
            Drawable image = ImageUtils.getImageWithView( view );
            return new UIImage( image,DisplayUtils.getDensity() );
    }

    public static UIImage getResourceImageNamed(String name)
    {
        Drawable image = ImageUtils.getResourceImageNamed( name );
        return (image != null)? new UIImage( image,DisplayUtils.getDensity() ) : null;
    }

    public static UIImage getResourceImageNamed(int resId)
    {
        Drawable image = ImageUtils.getResourceImageNamed( resId );
        return (image != null)? new UIImage( image,DisplayUtils.getDensity() ) : null;
    }

    public static UIImage safeImage(UIImage image)
    {
        // Substitutes an empty image with a null drawable and scale 1, for which getSize gives 0 x
        // 0 and getBitmap gives null.
        return (image != null)? image : new UIImage( null,1.f );
    }

    // Instance Methods

    public Bitmap getBitmap()
    {
        // Only a BitmapDrawable exposes a bitmap here; any other drawable, or null, returns null.
        if( mDrawable instanceof BitmapDrawable) {
            return ((BitmapDrawable)mDrawable).getBitmap();
        }

        return null;
    }

    public ByteBuffer getBitmapBytes()
    {
        // Same rule as getBitmap: non-bitmap or null drawables give null instead of a buffer.
        if( mDrawable instanceof BitmapDrawable) {
            return BitmapUtils.toByteBuffer( ((BitmapDrawable)mDrawable).getBitmap());
        }

        return null;
    }

    public UIImage getBlendedImage(int color,PorterDuff.Mode mode)
    {
        Drawable image = ImageUtils.getBlendedImage( mDrawable,color,mode );
        // Derived images keep this image's scale, so their getSize stays in the same units as the
        // source.
        return new UIImage( image, mScale );
    }

    public UIImage getBlendedImage(UIImage image)
    {
        Drawable drawable = ImageUtils.getBlendedImage( mDrawable,image.getDrawable());
        return new UIImage( drawable, mScale );
    }

    public UIImage getCroppedImage(Rect rect)
    {
        Drawable image = ImageUtils.getCroppedImage( mDrawable,rect );
        return new UIImage( image, mScale );
    }

    public UIImage getHalfImageWithGravity(BKGeometry.BKGravity gravity)
    {
        // 현재는 자기 자신을 그대로 반환한다.
        return this;
    }

    public UIImage getResizedImageWithSize(Size size,boolean bKeepsAspectRatio)
    {
        Size target = size;
        // Fits the source into the requested box by the smaller of the two ratios. A 200 x 100
        // image with a 100 x 100 request gives ratio 0.5 and a 100 x 50 target. The current size
        // comes from getSize, so the request is read in the same density-adjusted units.
        if( bKeepsAspectRatio) {
            Size current = getSize();
            // A zero side, as with a null drawable, would make the ratio divide by zero, so the
            // requested size is used unchanged.
            if( current.width > 0 && current.height > 0) {
                double ratio = Math.min( (double)size.width / current.width,(double)size.height / current.height );
                target = new Size( (float)(current.width * ratio),(float)(current.height * ratio) );
            }
        }
        Drawable image = ImageUtils.getScaledImage( mDrawable,target );
        return new UIImage( image, mScale );
    }

    public UIImage getRotatedImage(float angle)
    {
        Drawable image = ImageUtils.getRotatedImage( mDrawable,angle );
        return new UIImage( image, mScale );
    }

    public float getScale()
    {
        return mScale;
    }

    public UIImage getScaledImage()
    {
        // Rescales the drawable to its own getSize, turning intrinsic pixels into density-adjusted
        // dimensions while keeping mScale.
        Drawable image = ImageUtils.getScaledImage( mDrawable,getSize() );
        return new UIImage( image, mScale );
    }

    public Size getSize()
    {
        float width = 0.f;
        float height = 0.f;

        // Adding 0.5 before the int cast rounds to the nearest value: density 1.5, scale 1.0 and
        // an intrinsic width of 25 give 37.5 + 0.5 = 38. With the scale equal to the density, the
        // result is the intrinsic size. A null drawable leaves both sides 0.
        if( mDrawable != null)
            width = (int)(DisplayUtils.getDensity() / mScale * mDrawable.getIntrinsicWidth() + 0.5);

        if( mDrawable != null)
            height = (int)(DisplayUtils.getDensity() / mScale * mDrawable.getIntrinsicHeight() + 0.5);

        return new Size( width,height );
    }

    public UIImage getStretchedImage()
    {
        Drawable image = ImageUtils.getStretchedImage( mDrawable );
        return new UIImage( image, mScale );
    }

    public boolean isBitmapDrawable()
    {
        if( mDrawable instanceof BitmapDrawable) {
            return true;
        }
        return false;
    }

    public static void writeToFile(UIImage image,String path)
    {
        Drawable drawable = null;
        Bitmap.CompressFormat compressFormat;

        // The extension is lowercased, so "PNG" also selects PNG; every other extension is written
        // as JPEG. A null image or null drawable writes nothing.
        String pathExtension = NSString.getPathExtension( path ).toLowerCase();
        if( image != null) {
            drawable = image.getDrawable();
        }
        if( drawable != null) {
            if( pathExtension.equals( "png" )) {
                compressFormat = Bitmap.CompressFormat.PNG;
            }
            else {
                compressFormat = Bitmap.CompressFormat.JPEG;
            }

            ImageUtils.writeImageToFile( drawable,path,compressFormat );
        }
    }
}

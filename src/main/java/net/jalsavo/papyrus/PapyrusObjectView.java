/*
 * Base view that shows one PapyrusObject. It reads the object's string properties, after modifier
 * and template resolution, into view state, and offers typed parsers, image and sound loading,
 * lifecycle hooks and script entry points built on them. A static registry maps type keys to view
 * classes, and createViewForObject picks a class, builds the view, sets owner and delegate, then
 * applies the object. Work given to addOperation is held until activate and then passed to the
 * delegate, while results return to the main thread through guards that drop them once the view is
 * marked destroyed. The lifecycle is activate, optional suspend and resume, then deactivate, and
 * each step fires the object's configured action and script. The nested Bridge gives a script
 * context access to the script* methods and turns them into no-ops after its own deactivate.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.basekit.graphics.EmptySizeTest;
import net.jalsavo.basekit.BKAnimator;
import net.jalsavo.basekit.BKGeometry;
import net.jalsavo.basekit.BKImageLoader;
import net.jalsavo.basekit.BKImageView;
import net.jalsavo.basekit.BKMapView;
import net.jalsavo.basekit.BKMediaTime;
import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.BKWebProcessPool;
import net.jalsavo.basekit.BKXmlParser;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.CGAffineTransform;
import net.jalsavo.basekit.DispatchOnce;
import net.jalsavo.basekit.JSObject;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDateFormatter;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSLocale;
import net.jalsavo.basekit.NSParagraphStyle;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.NSText;
import net.jalsavo.basekit.NSThread;
import net.jalsavo.basekit.NSTimeZone;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIControl;
import net.jalsavo.basekit.UIFont;
import net.jalsavo.basekit.UIGestureRecognizer;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIScrollView;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.UIViewController;
import net.jalsavo.basekit.UIVisualEffect;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;
import net.jalsavo.papyrus.PapyrusObject.PapyrusFollowAction;
import net.jalsavo.papyrus.PapyrusObject.PapyrusGutterAlignment;
import net.jalsavo.papyrus.PapyrusObject.PapyrusSelectMode;

public class PapyrusObjectView extends BKView implements UIGestureRecognizer.Delegate, PapyrusObjectViewExportImpl {

    /**
     * Callbacks the view uses for context (page, loaders, orientation, script context), for
     * running queued work, and for reporting events and requests upward. Several view methods
     * check it for null first, while others call it directly and assume it is set.
     */
    public interface Delegate {

        int getCurrentPageForObjectView(PapyrusObjectView objectView);
        PapyrusFontLoader getFontLoaderForObjectView(PapyrusObjectView objectView);
        HashMap<String,String> getEnvironmentForObjectView(PapyrusObjectView objectView);
        PapyrusInputHandler getInputHandlerForObjectView(PapyrusObjectView objectView);
        PapyrusResourceLoader getResourceLoaderForObjectView(PapyrusObjectView objectView);
        UIViewController getRootViewControllerForObjectView(PapyrusObjectView objectView);
        BKScriptContext getScriptContextForObjectView(PapyrusObjectView objectView);
        BKWebProcessPool getWebProcessPoolForObjectView(PapyrusObjectView objectView);
        boolean needsBackgroundLoadingForObjectView(PapyrusObjectView objectView);
        void objectViewAddOperation(PapyrusObjectView objectView, Runnable block);
        boolean objectViewCanMaximizeContent(PapyrusObjectView objectView);
        PapyrusObjectView objectViewCreateViewForObject(PapyrusObjectView objectView, PapyrusObject object, PapyrusObjectHelper helper, PapyrusSbmlView sbmlView);
        void objectViewDidChangeStateForControl(PapyrusObjectView objectView, PapyrusInputControl control, PapyrusObject object);
        void objectViewDidEndScrolling(PapyrusObjectView objectView);
        void objectViewDidFireAction(PapyrusObjectView objectView, String eventName, PapyrusActionParams actionParams);
        void objectViewDidPinchWithGestureRecognizer(PapyrusObjectView objectView, UIGestureRecognizer gestureRecognizer);
        void objectViewDidPressButton(PapyrusObjectView objectView, PapyrusButton button, PapyrusObject object);
        void objectViewDidPressCheckBox(PapyrusObjectView objectView, PapyrusCheckBox checkBox, ArrayList<PapyrusObject> objects);
        void objectViewDidRequestToBringToTopmost(PapyrusObjectView objectView);
        void objectViewDidRequestToFreezeWithMessage(PapyrusObjectView objectView, String message);
        void objectViewDidRequestToHandleTouchedPoint(PapyrusObjectView objectView, String identifier, Point point);
        void objectViewDidRequestToPerformScript(PapyrusObjectView objectView, String script, String form, HashMap<String,Object> params);
        void objectViewDidRequestToPerformScript(PapyrusObjectView objectView, String script, HashMap<String,Object> params);
        void objectViewDidRequestToRestoreState(PapyrusObjectView objectView);
        void objectViewDidRequestToSaveState(PapyrusObjectView objectView);
        void objectViewDidRequestToUnfreeze(PapyrusObjectView objectView);
        void objectViewDidRestoreContent(PapyrusObjectView objectView);
        void objectViewDidTapWithGestureRecognizer(PapyrusObjectView objectView, UIGestureRecognizer gestureRecognizer);
        PapyrusInputMark objectViewGetInputMarkForIdentifier(PapyrusObjectView objectView, String identifier);
        PapyrusInputMark objectViewGetInputMarkForObject(PapyrusObjectView objectView, PapyrusObject object);
        PapyrusMediaRelayServer objectViewGetMediaRelayServerForBasePath(PapyrusObjectView objectView, String basePath);
        String objectViewGetModifierForProperty(PapyrusObjectView objectView, String key);
        PapyrusObjectView objectViewGetObjectViewForIdentifier(PapyrusObjectView objectView, String identifier);
        ArrayList<PapyrusObjectView> objectViewGetObjectViewsForGroup(PapyrusObjectView objectView, String groupIdentifier);
        ArrayList<PapyrusObjectView> objectViewGetObjectViewsForOwner(PapyrusObjectView objectView, String ownerIdentifier);
        PapyrusSbmlView objectViewGetSbmlViewForIdentifier(PapyrusObjectView objectView, String identifier);
        Number objectViewGetSoundWithURL(PapyrusObjectView objectView, Uri soundURL);
        void objectViewHideSectionForIdentifier(PapyrusObjectView objectView, String identifier);
        boolean objectViewIsInLandscape(PapyrusObjectView objectView);
        void objectViewLoadSectionForIdentifier(PapyrusObjectView objectView, String identifier, PapyrusSbmlScrollView scrollView);
        void objectViewPlaySound(PapyrusObjectView objectView, Number sound);
        void objectViewShowSectionForIdentifier(PapyrusObjectView objectView, String identifier);
        void objectViewWillBeginScrolling(PapyrusObjectView objectView);
        void objectViewWillMaximizeContent(PapyrusObjectView objectView);
    }

    /**
     * View passed at creation; didDeactivate clears it.
     */
    private UIView mOwner;
    /**
     * Keyboard height applied by the last show adjustment. Zero means no adjustment is in effect,
     * which keeps a second show from shifting the frame twice and a hide from undoing a shift that
     * never happened.
     */
    private float mLastKeyboardHeight;
    /**
     * Multiplier on scroll deltas for the Move follow action; 1 moves the view one point per
     * scrolled point, 0.5 half a point.
     */
    private float mVelocityWhenFollow;
    private PapyrusFollowAction mFollowAction;
    /**
     * Follow bounds: for Move they clamp the view's origin, for Show and Hide they form the
     * scroll-offset box that decides visibility.
     */
    private Point mMinPoint;
    private Point mMaxPoint;
    /**
     * Scroll offset from the previous followScrollOffset call, so Move can work from deltas.
     */
    private Point mLastScrollOffset;
    /**
     * Offset last applied relative to mOriginCenter by setContentOffset.
     */
    private Point mContentOffset;
    /**
     * Center recorded on every setFrame; content offsets are added to it, so repeated offsets do
     * not accumulate.
     */
    private Point mOriginCenter;
    /**
     * Size limits, read only when usesSizeConstraints returns true.
     */
    private Size mMinSize;
    private Size mMaxSize;
    private boolean mDraggable;
    /**
     * True between suspend and resume.
     */
    private boolean mSuspended;
    private boolean mFollowsScroll;
    private boolean mSuspendsWhenReuse;
    private boolean mSavesState;
    private boolean mSimulatesFullscreen;
    /**
     * Set by replaceObject when the view does not suspend on reuse, so the next resume runs even
     * though the view was never suspended.
     */
    private boolean mForceToResume;
    /**
     * Work queued by addOperation before activation; flushed to the delegate in queue order by
     * activate and resume.
     */
    private ArrayList<Runnable> mDeferredOperations;
    /**
     * One-shot action, params, script and form to fire when an asynchronous task such as capture
     * finishes; each is cleared after it fires.
     */
    private String mActionWhenDone;
    private HashMap<String,Object> mParamsWhenDone;
    private String mScriptWhenDone;
    private String mFormWhenDone;
    private boolean mIsLandscape;
    /**
     * Guards activate and deactivate so each transition runs its side effects once.
     */
    private boolean mActivated;
    /**
     * Set by deactivate; performBlockOnMainThread and performBlockAfterDelay check it when their
     * block runs and drop the block once it is true.
     */
    private boolean mDestroyed;
    private String mTheme;

    private Delegate mDelegate;
    private PapyrusObject mObject;
    private PapyrusResourceLoader mResourceLoader;
    private PapyrusFontLoader mFontLoader;

    /**
     * Registry from type key to view class. The map is created on the first registration, so
     * lookups through it need at least one registration before they run.
     */
    private static HashMap<String,Class> sClassMap;
    private static DispatchOnce sClassMapOnce = new DispatchOnce();

    /**
     * Created lazily when a background image is set and removed when the image is cleared.
     */
    private BKImageView mBackgroundImageView;
    /**
     * Kept apart from the image view so the mode survives while no image view exists and is
     * applied when one is created.
     */
    private UIView.UIViewContentMode mBackgroundScaleMode;

    /**
     * Rebinds the view to another object when it is reused. Unlike setObject it applies the
     * object's frame, but it leaves the flags that only setObject reads (suspends-when-reuse,
     * saves-state, draggable, follows-scroll, follow action and velocity) and the background image
     * as they were. Setting the frame first refreshes mOriginCenter, so the offset below is
     * applied from the new position.
     */
    public void replaceObject(PapyrusObject object, PapyrusObjectHelper helper) {
        mObject = object;
        // Loaders and orientation come from the delegate, so the delegate must be set before this
        // call.
        mResourceLoader = mDelegate.getResourceLoaderForObjectView(this);
        mFontLoader = mDelegate.getFontLoaderForObjectView(this);
        mIsLandscape = mDelegate.objectViewIsInLandscape(this);

        setFrame(object.getFrame());
        setAutoresizingMask(autoresizingForProperty("autoresizing", 0));
        // Hidden when the property says so or when the bounds size matches 0 by 0 as tested by
        // EmptySizeTest, so a zero-size object starts hidden.
        setHidden(boolValueForProperty("hidden", false) || EmptySizeTest.isSizeEqual(0.0f, 0.0f, getBounds().size()));
        setAlpha(floatValueForProperty("alpha", 1f));
        setRotation(floatValueForProperty("rotation", 0f));
        // The view's current values serve as defaults, so a missing property leaves the present
        // setting untouched.
        setClipsToBounds(boolValueForProperty("clips-to-bounds", clipsToBounds()));
        setContentBackgroundColor(colorForProperty("content-background-color", getContentBackgroundColor()));
        setContentBorderWidth(helper.resolveLengthForProperty("content-border-width"));
        setContentBorderColor(colorForProperty("content-border-color", getContentBorderColor()));
        setContentBorderRadius(helper.resolveLengthForProperty("content-border-radius"));
        setContentOffset(helper.resolvePointForProperty("offset"));
        if (usesSizeConstraints()) {
            setMaxSize(getMaxSizeWithHelper(helper));
            setMinSize(getMinSizeWithHelper(helper));
        }
        // Follow bounds are recomputed because the new frame changes the origin-based defaults;
        // mFollowAction keeps the value read earlier by setObject.
        if (mFollowsScroll) {
            mMaxPoint = getMaxPointWithHelper(helper, mFollowAction);
            mMinPoint = getMinPointWithHelper(helper, mFollowAction);
        }

        // A view that does not suspend on reuse is flagged so its next resume fires didResume even
        // though it was never suspended.
        mForceToResume = !mSuspendsWhenReuse;
    }

    /**
     * Applies an object's properties to a freshly created view. The constructor already set the
     * frame, so only appearance, flags and follow settings are read here. The delegate must be set
     * first, as the loaders and orientation are fetched from it at once.
     */
    public void setObject(final PapyrusObject object, PapyrusObjectHelper helper) {
        mObject = object;
        mResourceLoader = mDelegate.getResourceLoaderForObjectView(this);
        mFontLoader = mDelegate.getFontLoaderForObjectView(this);
        mIsLandscape = mDelegate.objectViewIsInLandscape(this);

        setAutoresizingMask(autoresizingForProperty("autoresizing", 0));
        setHidden(boolValueForProperty("hidden", false) || EmptySizeTest.isSizeEqual(0.0f, 0.0f, getBounds().size()));
        setAlpha(floatValueForProperty("alpha", 1f));
        setRotation(floatValueForProperty("rotation", 0f));
        setClipsToBounds(boolValueForProperty("clips-to-bounds", clipsToBounds()));
        setContentBackgroundColor(colorForProperty("content-background-color", getContentBackgroundColor()));
        setContentBorderWidth(helper.resolveLengthForProperty("content-border-width"));
        setContentBorderColor(colorForProperty("content-border-color", getContentBorderColor()));
        setContentBorderRadius(helper.resolveLengthForProperty("content-border-radius"));
        setContentOffset(helper.resolvePointForProperty("offset"));
        setBackgroundScaleMode(contentModeForProperty("background-scale-mode", mBackgroundScaleMode));
        // The answer from shouldSuspendWhenReuse is the default when the object gives no value.
        mSuspendsWhenReuse = boolValueForProperty("suspends-when-reuse", shouldSuspendWhenReuse());
        mSavesState = boolValueForProperty("saves-state", false);
        mSimulatesFullscreen = boolValueForProperty("simulates-fullscreen", false);
        mDraggable = boolValueForProperty("draggable", false);
        mFollowsScroll = boolValueForProperty("follows-scroll", false);

        // Size limits are read only for views that opt in through usesSizeConstraints.
        if (usesSizeConstraints()) {
            setMaxSize(getMaxSizeWithHelper(helper));
            setMinSize(getMinSizeWithHelper(helper));
        }

        // Skipped when usesOwnBackgroundImage returns true. Otherwise the image arrives through
        // loadImageForProperty, at once on a cache hit or later on the main thread, and nothing is
        // set when the property is absent.
        if (usesOwnBackgroundImage() == false) {
            loadImageForProperty("content-background-image", new RunBlock() {
                @Override
                public void run(Object info) {
                    UIImage image = (UIImage)info;
                    setContentBackgroundImage(image);
                }
            });
        }

        // follow-action is read before the bounds because getMaxPointWithHelper and
        // getMinPointWithHelper default to the current origin only for Move. With Move and no min
        // or max properties both bounds equal the origin, so the view stays put until bounds are
        // given.
        if (mFollowsScroll) {
            mFollowAction = followActionForProperty("follow-action", PapyrusFollowAction.Move);
            mVelocityWhenFollow = floatValueForProperty("velocity-when-follow", 1f);
            mMaxPoint = getMaxPointWithHelper(helper, mFollowAction);
            mMinPoint = getMinPointWithHelper(helper, mFollowAction);
        }
    }

    public PapyrusObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * Returns null when no class is registered for the object's type key. Owner and delegate are
     * set before setObject because setObject calls the delegate right away, and didLoadObject runs
     * last so its fit and waiting steps see the applied properties.
     */
    public static PapyrusObjectView createViewForObject(PapyrusObject object, UIView owner, Delegate delegate, PapyrusObjectHelper helper) {
        Class objectViewClass = getObjectClassForObject(object);

        if (objectViewClass != null) {
            Rect frame = getFrameRectForObject(object);
            PapyrusObjectView objectView = (PapyrusObjectView)createViewForClass(objectViewClass, owner.getContext(), frame);

            objectView.setOwner(owner);
            objectView.setDelegate(delegate);
            objectView.setObject(object, helper);
            objectView.didLoadObject(object, helper);

            return objectView;
        }

        return null;
    }

    /**
     * Measures caption plus subcaption for a given width; both fonts default to the size value 0.8
     * when the object names none.
     */
    public static float getCaptionHeightInWidth(float width, PapyrusObjectHelper helper) {
        String caption = helper.valueForProperty("caption");
        String subcaption = helper.valueForProperty("subcaption");
        UIFont captionFont = helper.resolveFontForProperty("caption-font", "0.8");
        UIFont subcaptionFont = helper.resolveFontForProperty("subcaption-font", "0.8");
        return PapyrusCaptionView.getHeightThatFitsInWidth(width, caption, subcaption, captionFont, subcaptionFont);
    }

    /**
     * Rounds the frame to whole points and keeps a positive width or height at least 1, so tiny
     * objects stay visible. Example: (10.4, 20.6, 0.3, 0) becomes (10, 21, 1, 0), since 0.3 rounds
     * to 0 and is raised to 1, while a zero or negative size becomes 0.
     */
    public static Rect getFrameRectForObject(PapyrusObject object) {
        Rect frame = object.getFrame();
        float x = Math.round(frame.x);
        float y = Math.round(frame.y);
        float w = frame.width > 0 ? Math.max(Math.round(frame.width), 1.0f) : 0;
        float h = frame.height > 0 ? Math.max(Math.round(frame.height), 1.0f) : 0;
        return new Rect(x, y, w, h);
    }

    /**
     * Picks the most specific registered key: objectType.type.subtype, then objectType.type, then
     * objectType alone. For object type shape with type image and subtype round it tries
     * shape.image.round, then shape.image, then shape. Returns null when none of these is
     * registered.
     */
    public static Class getObjectClassForObject(PapyrusObject object) {
        String objectTypeKey = null;
        String type = object.valueForProperty("type");

        // With no type property the lookup goes straight to the bare object type.
        if (type.length() > 0) {
            String subtype = object.valueForProperty("subtype");

            if (subtype.length() > 0) {
                String typeKey = String.format("%s.%s.%s", object.getType(), type, subtype);

                if (sClassMap.containsKey(typeKey)) {
                    objectTypeKey = typeKey;
                }
            }

            if (objectTypeKey == null) {
                String typeKey = String.format("%s.%s", object.getType(), type);

                if (sClassMap.containsKey(typeKey)) {
                    objectTypeKey = typeKey;
                }
                else {
                    // When type is set but neither composite key is registered, the bare object
                    // type is used; the subtype key is tried only when the subtype is non-empty.
                    objectTypeKey = object.getType();
                }
            }
        }

        if (objectTypeKey == null) {
            objectTypeKey = object.getType();
        }

        return sClassMap.get(objectTypeKey);
    }

    /**
     * Scales the image's natural size to the object: a non-zero content-scale wins, otherwise the
     * scale fits the declared width, else the declared height, else it is 1.
     */
    public static Size getSizeForImageNamed(String imageName, PapyrusObjectHelper helper) {
        Size imageSize = helper.getSizeForImageNamed(imageName);

        // calculate image scale

        float scale = helper.floatValueForProperty("content-scale", 0.0f);

        // Width has priority over height. Example: a 200x100 image with width 50 gives scale 0.25
        // and size 50x25; with actual-mode on and width 300 the image is not enlarged, so scale 1
        // and size 200x100.
        if (scale == 0.0) {
            float contentWidth = helper.resolveLengthForProperty("width");
            float contentHeight = helper.resolveLengthForProperty("height");
            boolean actualMode = helper.boolValueForProperty("actual-mode", false);

            if (contentWidth > 0 && imageSize.width > 0) {
                if (actualMode == false || imageSize.width > contentWidth) {
                    scale = contentWidth / imageSize.width;
                }
                else {
                    scale = 1.0f;
                }
            }
            else if (contentHeight > 0 && imageSize.height > 0) {
                // Reached only when width is unset or the image width is zero; the same rule then
                // applies to height.
                if (actualMode == false || imageSize.height > contentHeight)
                    scale = contentHeight / imageSize.height;
                else
                    scale = 1.0f;
            }
            else {
                scale = 1.0f;
            }
        }

        float width = imageSize.width * scale;
        float height = imageSize.height * scale;
        return new Size(width, height);
    }

    /**
     * Fits the label into the object's declared width and height, treating a zero dimension as
     * unbounded.
     */
    public static Size getSizeForLabel(String label, UIFont font, float lineSpacing, NSParagraphStyle.NSLineBreakMode lineBreakMode, int numberOfLines, PapyrusObjectHelper helper) {
        float contentWidth = helper.resolveLengthForProperty("width");
        float contentHeight = helper.resolveLengthForProperty("height");

        // With no declared height, height defaults to one measured line times numberOfLines, so a
        // 20-high line with 3 lines gives 60; numberOfLines of 0 leaves it at 0, which the next
        // step treats as unbounded.
        if (contentHeight == 0) {
            Size textSize = NSString.getSizeWithFont(label, font);
            contentHeight = textSize.height * numberOfLines;
        }

        // Float.MAX_VALUE stands for no limit in the bounding measurement.
        float width = contentWidth == 0 ? Float.MAX_VALUE : contentWidth;
        float height = contentHeight == 0 ? Float.MAX_VALUE : contentHeight;
        // Example for the final step: a measured width of 20.3 with declared width 100 yields 100,
        // and with no declared width it yields 21.
        Size textSize = NSString.getBoundingSize(label, new Size(width, height), font, lineSpacing, lineBreakMode, numberOfLines);

        // choose the larger value between the ceiled text size and the content size.

        textSize.width = Math.max((float)Math.ceil(textSize.width), contentWidth);
        textSize.height = Math.max((float)Math.ceil(textSize.height), contentHeight);
        return textSize;
    }

    /**
     * Looks up the class registered under this exact key and calls its public static
     * getSizeWithHelper by reflection; Class.getMethod also finds the inherited base version,
     * which returns 0 by 0. An unregistered type or any reflection or invocation failure also
     * yields 0 by 0.
     */
    public static Size getSizeForType(String objectType, PapyrusObjectHelper helper, Rect frame) {
        Class objectViewClass = sClassMap.get(objectType);

        if (objectViewClass != null) {
            try {
                Method method = objectViewClass.getMethod("getSizeWithHelper", PapyrusObjectHelper.class, Rect.class);
                return (Size)method.invoke(null, helper, frame);
            }
            catch (Exception e) {
                // Silently ignore.
            }
        }

        return new Size(0, 0);
    }

    /**
     * Base sizing answer for getSizeForType; a registered class can declare its own public static
     * method with this signature.
     */
    public static Size getSizeWithHelper(PapyrusObjectHelper helper, Rect frame) {
        return new Size(0, 0);
    }

    /**
     * A later registration for the same type replaces the earlier class.
     */
    public static void registerObjectClassForType(Class cls, String type) {
        sClassMapOnce.dispatchOnce(new RunBlock() {
            @Override
            public void run(Object info) {
                sClassMap = new HashMap<>();
            }
        });
        sClassMap.put(type, cls);
    }

    /**
     * Returns null when the property is absent or empty.
     */
    public Uri URLForProperty(String key) {
        String value = valueForProperty(key, null);

        if (value != null) {
            return NSURL.getURLWithString(value);
        }

        return null;
    }

    /**
     * Hands every deferred operation to the delegate in queue order, then marks the view active
     * before didActivate, so work added during didActivate goes straight to the delegate. Repeat
     * calls do nothing until deactivate.
     */
    public void activate() {
        if (mActivated == false) {
            for (Runnable block: mDeferredOperations) {
                mDelegate.objectViewAddOperation(this, block);
            }
            mDeferredOperations.clear();

            mActivated = true;
            didActivate();
        }
    }

    /**
     * Before activation work is queued; after it, work goes to the delegate, or is dropped once
     * didDeactivate has cleared the delegate.
     */
    public void addOperation(Runnable block) {
        if (mActivated) {
            if (mDelegate != null)
                mDelegate.objectViewAddOperation(this, block);
        }
        else
            mDeferredOperations.add(block);
    }

    /**
     * Base hook with no behaviour; paired with detachSlaveView.
     */
    public void attachSlaveView(PapyrusObjectView slaveView) {

    }

    /**
     * A present value is split into a list and combined by PapyrusObject into one mask; an absent
     * or empty value returns the default.
     */
    public int autoresizingForProperty(String key, int defaultValue) {
        ArrayList<String> values = valuesForProperty(key);

        if (values != null) {
            return PapyrusObject.autoresizingForValues(values);
        }
        else {
            return defaultValue;
        }
    }

    /**
     * Only the exact string yes enables this, unlike boolValueForProperty, which parses through
     * PapyrusObject.
     */
    public boolean avoidsImageCaching() {
        String imageCaching = valueForProperty("avoids-image-caching");
        return imageCaching != null && imageCaching.equals("yes");
    }

    /**
     * Pattern shared by the typed getters in this class: an absent or empty value returns
     * defaultValue, otherwise the string is parsed by PapyrusObject.
     */
    public boolean boolValueForProperty(String key, boolean defaultValue) {
        String value = valueForProperty(key, null);

        if (value != null) {
            return PapyrusObject.boolForValue(value);
        }

        return defaultValue;
    }

    public void bringToTopmost() {
        if (mDelegate != null)
            mDelegate.objectViewDidRequestToBringToTopmost(this);
    }

    /**
     * Defaults to true when no delegate is set.
     */
    public boolean canMaximizeContent() {
        if (mDelegate != null) {
            return mDelegate.objectViewCanMaximizeContent(this);
        }

        return true;
    }

    /**
     * Clearing the name is enough to stop performActionWhenDoneWithResult from firing.
     */
    public void cancelScheduledActionWhenDone() {
        mActionWhenDone = null;
        mParamsWhenDone = null;
    }

    public void cancelScheduledScriptWhenDone() {
        mScriptWhenDone = null;
    }

    /**
     * Takes the image from the view synchronously on the calling thread, then runs the optional
     * file write as an operation. Afterwards the main thread receives the image under the key
     * image and fires any action or script scheduled from params. Without a filename nothing is
     * written but the completion still runs.
     */
    public void captureImageWithParams(PapyrusActionParams params) {
        final String filename = params.valueForProperty("filename");

        final UIImage image = UIImage.getImageWithView(this);

        addOperation(new Runnable() {
            @Override
            public void run() {
                if (filename != null) {
                    getResourceLoader().writeImageForName(filename, image);
                }

                performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        HashMap<String,Object> info = new HashMap<>();
                        info.put("image", image);

                        performActionWhenDoneWithResult(info);
                        performScriptWhenDoneWithResult(info);
                    }
                });
            }
        });

        // The scheduled hooks are read only when the main-thread completion runs, and that is when
        // they fire.
        scheduleActionWhenDoneWithParams(params);
        scheduleScriptWhenDoneWithParams(params);
    }

    public int colorForProperty(String key, int defaultValue) {
        String value = valueForProperty(key, null);

        if (value != null) {
            return PapyrusObject.colorForValue(value);
        }

        return defaultValue;
    }

    public UIControl.UIControlContentHorizontalAlignment contentHorizontalAlignmentForProperty(String key, UIControl.UIControlContentHorizontalAlignment defaultValue) {
        String value = valueForProperty(key, null);

        if (value != null) {
            return PapyrusObject.contentHorizontalAlignmentForValue(value);
        }

        return defaultValue;
    }

    public UIView.UIViewContentMode contentModeForProperty(String key, UIView.UIViewContentMode defaultValue) {
        String value = valueForProperty(key, null);

        if (value != null) {
            return PapyrusObject.contentModeForValue(value);
        }

        return defaultValue;
    }

    /**
     * Drops queued work and fires didDeactivate only when active, but marks the view destroyed in
     * every case, so even a never-activated view stops running guarded main-thread and delayed
     * blocks.
     */
    public void deactivate() {
        if (mActivated) {
            mDeferredOperations.clear();

            mActivated = false;
            didDeactivate();
        }

        mDestroyed = true;
    }

    public void detachSlaveView(PapyrusObjectView slaveView) {

    }

    /**
     * Runs on activation in a fixed order: configured action, configured script with the view id,
     * a state restore when saves-state is on, then a topmost request.
     */
    public void didActivate() {
        String actionWhenActivate = valueForProperty("action-when-activate", null);

        if (actionWhenActivate != null) {
            HashMap<String,Object> paramsWhenActivate = paramsForProperty("params-when-activate");
            PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenActivate);

            // Calls the delegate without a null check, so it must still be set here.
            mDelegate.objectViewDidFireAction(this, actionWhenActivate, params);
        }

        String scriptWhenActivate = valueForProperty("script-when-activate", null);

        if (scriptWhenActivate != null) {
            String formWhenActivate = valueForProperty("form-when-activate", null);
            HashMap<String,Object> params = new HashMap<>();
            params.put("id", getIdentifier());

            performScript(scriptWhenActivate, formWhenActivate, params);
        }

        // The restore request goes through the delegate and happens only if saves-state was on
        // when setObject ran.
        if (mSavesState) {
            restoreState();
        }

        if (boolValueForProperty("topmost", false)) {
            bringToTopmost();
        }
    }

    /**
     * Hook called by setTheme after the theme is stored; empty here.
     */
    public void didChangeTheme(String theme) {

    }

    /**
     * Mirror of didActivate: fires the deactivate action and script, saves state when configured,
     * and only then clears delegate and owner. Saving must come before the clear because saveState
     * goes through the delegate.
     */
    public void didDeactivate() {
        String actionWhenDeactivate = valueForProperty("action-when-deactivate", null);

        if (actionWhenDeactivate != null) {
            HashMap<String,Object> paramsWhenDeactivate = paramsForProperty("params-when-deactivate");
            PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenDeactivate);

            mDelegate.objectViewDidFireAction(this, actionWhenDeactivate, params);
        }

        String scriptWhenDeactivate = valueForProperty("script-when-deactivate", null);

        if (scriptWhenDeactivate != null) {
            String formWhenDeactivate = valueForProperty("form-when-deactivate", null);
            HashMap<String,Object> params = new HashMap<>();
            params.put("id", getIdentifier());

            performScript(scriptWhenDeactivate, formWhenDeactivate, params);
        }

        if (mSavesState) {
            saveState();
        }

        // From here on the null-checked helpers such as addOperation, saveState and playSound do
        // nothing.
        mDelegate = null;
        mOwner = null;
    }

    /**
     * Final setup after setObject: touches are turned off for ignores-touches, fitContent runs for
     * fits-when-loading (an empty hook here), and the activity indicator starts for waiting.
     */
    public void didLoadObject(PapyrusObject object, PapyrusObjectHelper helper) {
        if (isUserInteractionEnabled() && boolValueForProperty("ignores-touches", false)) {
            setUserInteractionEnabled(false);
        }

        if (boolValueForProperty("fits-when-loading", false)) {
            fitContent();
        }

        if (boolValueForProperty("waiting", false)) {
            startActivityIndicator();
        }
    }

    public void didPinchWithGestureRecognizer(UIGestureRecognizer gestureRecognizer) {
        if (mDelegate != null) {
            mDelegate.objectViewDidPinchWithGestureRecognizer(this, gestureRecognizer);
        }
    }

    /**
     * Called by resume; fires the resume action and script.
     */
    public void didResume() {
        String actionWhenResume = valueForProperty("action-when-resume", null);

        if (actionWhenResume != null) {
            HashMap<String,Object> paramsWhenResume = paramsForProperty("params-when-resume");
            PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenResume);

            mDelegate.objectViewDidFireAction(this, actionWhenResume, params);
        }

        String scriptWhenResume = valueForProperty("script-when-resume", null);

        if (scriptWhenResume != null) {
            String formWhenResume = valueForProperty("form-when-resume", null);
            HashMap<String,Object> params = new HashMap<>();
            params.put("id", getIdentifier());

            performScript(scriptWhenResume, formWhenResume, params);
        }
    }

    /**
     * Called by suspend once per suspension; fires the suspend action and script.
     */
    public void didSuspend() {
        String actionWhenSuspend = valueForProperty("action-when-suspend", null);

        if (actionWhenSuspend != null) {
            HashMap<String,Object> paramsWhenSuspend = paramsForProperty("params-when-suspend");
            PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenSuspend);

            mDelegate.objectViewDidFireAction(this, actionWhenSuspend, params);
        }

        String scriptWhenSuspend = valueForProperty("script-when-suspend", null);

        if (scriptWhenSuspend != null) {
            String formWhenSuspend = valueForProperty("form-when-suspend", null);
            HashMap<String,Object> params = new HashMap<>();
            params.put("id", getIdentifier());

            performScript(scriptWhenSuspend, formWhenSuspend, params);
        }
    }

    public void didTapWithGestureRecognizer(UIGestureRecognizer gestureRecognizer) {
        if (mDelegate != null) {
            mDelegate.objectViewDidTapWithGestureRecognizer(this, gestureRecognizer);
        }
    }

    public void discardCaches() {

    }

    public double doubleValueForProperty(String key, double defaultValue) {
        String value = valueForProperty(key, null);

        if (value != null) {
            return PapyrusObject.doubleForValue(value);
        }

        return defaultValue;
    }

    /**
     * Asks the resource loader to fetch the named image for the current orientation; the boolean
     * result gates the second load attempt in loadImageForName.
     */
    public boolean downloadImageNamed(String name) {
        return getResourceLoader().downloadImageNamed(name, isLandscape());
    }

    /**
     * Empty base hook, called from didLoadObject when fits-when-loading is set.
     */
    public void fitContent() {

    }

    public float floatValueForProperty(String key, float defaultValue) {
        String value = valueForProperty(key, null);

        if (value != null) {
            return PapyrusObject.floatForValue(value);
        }

        return defaultValue;
    }

    public PapyrusFollowAction followActionForProperty(String key, PapyrusFollowAction defaultValue) {
        String value = valueForProperty(key, null);

        if (value != null) {
            return PapyrusObject.followActionForValue(value);
        }

        return defaultValue;
    }

    /**
     * Move shifts the origin opposite to the scroll delta times mVelocityWhenFollow and clamps it
     * to mMinPoint and mMaxPoint. Example: last offset y 0, new offset y 40, velocity 0.5 and
     * origin y 100 give y 80 before clamping; with min y 60 it stays 80, with min y 90 it becomes
     * 90.
     */
    public void followScrollOffset(Point contentOffset) {
        if (mFollowAction == PapyrusFollowAction.Move) {
            float x = contentOffset.x - mLastScrollOffset.x;
            float y = contentOffset.y - mLastScrollOffset.y;
            float newX = getOrigin().x - x * mVelocityWhenFollow;
            float newY = getOrigin().y - y * mVelocityWhenFollow;

            newX = Math.round(Math.min(Math.max(newX, mMinPoint.x), mMaxPoint.x));
            newY = Math.round(Math.min(Math.max(newY, mMinPoint.y), mMaxPoint.y));
            // Keeps the size; the setFrame override also moves mOriginCenter to the new center.
            setFrame(new Rect(new Point(newX, newY), getBounds().size()));
        }

        // Show and Hide use the absolute offset: the view is visible while the offset lies inside
        // the min and max box, edges included, and Hide inverts that. With the Show defaults of
        // min 0 and max Float.MAX_VALUE the view shows for any non-negative offset and hides when
        // either coordinate goes negative.
        if (mFollowAction == PapyrusFollowAction.Show || mFollowAction == PapyrusFollowAction.Hide) {
            float x = contentOffset.x;
            float y = contentOffset.y;
            boolean hidden = !(x >= mMinPoint.x && x <= mMaxPoint.x && y >= mMinPoint.y && y <= mMaxPoint.y);

            if (mFollowAction == PapyrusFollowAction.Hide) hidden = !hidden;

            setHidden(hidden);
        }

        // Recorded for every action so the next Move delta starts from this offset.
        mLastScrollOffset = contentOffset;
    }

    public boolean followsScroll() {
        return mFollowsScroll;
    }

    /**
     * Uses the raw value, so #{...} templates, #_ and escaped quotes come back unexpanded; an
     * empty raw value gives the default.
     */
    public String formatForProperty(String key, String defaultValue) {
        String value = rawValueForProperty(key);

        if (value.length() > 0) {
            return value;
        }

        return defaultValue;
    }

    public void freezeWithMessage(String message) {
        if (mDelegate != null)
            mDelegate.objectViewDidRequestToFreezeWithMessage(this, message);
    }

    /**
     * The list holds property names, not values: index 0 names the latitude property and index 1
     * the longitude property. A missing name or an empty value falls back to fixed coordinates.
     */
    public BKGeometry.BKGeoLocation geoLocationForProperties(ArrayList<Object> properties) {
        String latitude = properties.size() > 0 ? valueForProperty(NSArray.getStringAtIndex(properties, 0), null) : null;
        String longitude = properties.size() > 1 ? valueForProperty(NSArray.getStringAtIndex(properties, 1), null) : null;

        BKGeometry.BKGeoLocation location = new BKGeometry.BKGeoLocation();
        location.latitude = latitude != null ? PapyrusObject.doubleForValue(latitude) : 37.566535;
        location.longitude = longitude != null ? PapyrusObject.doubleForValue(longitude) : 126.977969;
        return location;
    }

    /**
     * Declines every touch for recognizers that consult this delegate.
     */
    @Override
    public boolean gestureRecognizerShouldReceiveTouch(UIGestureRecognizer gestureRecognizer, MotionEvent event) {
        return false;
    }

    public UIView.UIViewContentMode getBackgroundScaleMode() {
        return mBackgroundScaleMode;
    }

    public UIImage getCachedImageNamed(String name) {
        return getResourceLoader().cachedImageNamed(name, isLandscape());
    }

    public int getContentBackgroundColor() {
        return getBackgroundColor();
    }

    public UIImage getContentBackgroundImage() {
        return mBackgroundImageView != null ? mBackgroundImageView.getImage() : null;
    }

    public int getContentBorderColor() {
        return getBorderColor();
    }

    public float getContentBorderRadius() {
        return getCornerRadius();
    }

    public float getContentBorderWidth() {
        return getBorderWidth();
    }

    public Point getContentOffset() {
        return mContentOffset;
    }

    public String getDataPathWithName(String name) {
        return getResourceLoader().getDataPathWithName(name);
    }

    public String getDataPathWithName(String name, String subdirectory) {
        return getResourceLoader().getDataPathWithName(name, subdirectory);
    }

    public byte[] getDataWithContentsOfFile(String file) {
        return getResourceLoader().getDataWithContentsOfFile(file);
    }

    public byte[] getDataWithContentsOfURL(Uri resourceURL) {
        return getResourceLoader().getDataWithContentsOfURL(resourceURL);
    }

    /**
     * The formatter is shared, so the lock keeps another thread from changing format or zone
     * between setup and parsing. With a null timeZone the formatter keeps whatever zone it last
     * held.
     */
    public Date getDateFromString(String datetime, String dateFormat, NSTimeZone timeZone) {
        NSDateFormatter dateFormatter = NSDateFormatter.getSharedFormatter();

        synchronized (dateFormatter) {
            dateFormatter.setDateFormat(dateFormat);
            if (timeZone != null) {
                dateFormatter.setTimeZone(timeZone);
            }

            return dateFormatter.getDateFromString(datetime);
        }
    }

    /**
     * A named default-image, loaded synchronously if not cached, wins; otherwise a solid
     * default-color image of the view's size; null when neither is set.
     */
    public UIImage getDefaultImage() {
        UIImage defaultImage = imageForProperty("default-image", false);

        if (defaultImage == null) {
            defaultImage = imageWithColorForProperty("default-color", getBounds().size());
        }

        return defaultImage;
    }

    /**
     * Returns count copies of the default image, or null when there is none. A count of 0 returns
     * an empty list even without a default image, because the empty list's size equals 0.
     */
    public ArrayList<UIImage> getDefaultImagesForCount(int count) {
        ArrayList<UIImage> images = new ArrayList<>(count);
        UIImage defaultImage = getDefaultImage();

        if (defaultImage != null) {
            NSArray.addObjectForCount(images, defaultImage, count);
        }

        if (images.size() == count) {
            return images;
        }

        return null;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    /**
     * Black at alpha 128 of 255, about half opacity.
     */
    public int getDimColor() {
        return Color.argb(128, 0, 0, 0);
    }

    public PapyrusFontLoader getFontLoader() {
        return mFontLoader;
    }

    /**
     * Answers frame, bounds or center for this view, or for another view when one is given. The
     * frame and center of another view are converted into the inner scroll view's coordinates when
     * getInnerScrollView returns one; any other type returns null.
     */
    public Object getGeometryForType(String type, PapyrusObjectView objectView) {
        if (type.equals("frame")) {
            if (objectView != null) {
                UIScrollView innerScrollView = getInnerScrollView();
                if (innerScrollView != null) {
                    return UIView.convertRect(objectView.getFrame(), (View)objectView.getParent(), innerScrollView);
                }
                else {
                    return objectView.getFrame();
                }
            }
            else {
                return getFrame();
            }
        }

        if (type.equals("bounds")) {
            if (objectView != null) {
                return objectView.getBounds();
            }
            else {
                return getBounds();
            }
        }

        if (type.equals("center")) {
            if (objectView != null) {
                UIScrollView innerScrollView = getInnerScrollView();
                if (innerScrollView != null) {
                    return UIView.convertPoint(objectView.getCenter(), (View)objectView.getParent(), innerScrollView);
                }
                else {
                    return objectView.getCenter();
                }
            }
            else {
                return getCenter();
            }
        }

        return null;
    }

    /**
     * The nearest enclosing book view, else the view hierarchy's root view.
     */
    public ViewGroup getHostView() {
        PapyrusBookView bookView = PapyrusBookView.getBookViewForDescendant(this);
        if (bookView != null) {
            return bookView;
        }
        else {
            return (ViewGroup)getRootView();
        }
    }

    public String getIdentifier() {
        return mObject.getIdentifier();
    }

    /**
     * The cache name is ~/ plus an md5 of the absolute URL, with the URL's path extension or jpg
     * when it has none; a URL ending in .png keeps png.
     */
    public String getImageCacheNameForURL(Uri imageURL) {
        String imageName = NSString.md5String(NSURL.getAbsoluteString(imageURL));
        String pathExtension = NSURL.getPathExtension(imageURL);
        if (pathExtension == null || pathExtension.length() == 0)
            pathExtension = "jpg";
        return NSString.getStringByAppendingPathExtension(String.format("~/%s", imageName), pathExtension);
    }

    /**
     * All or nothing: returns null if any name fails to resolve, so callers never get a list
     * shorter than the names.
     */
    public ArrayList<UIImage> getImageListForNames(ArrayList<String> imageNames, boolean cachedOnly) {
        ArrayList<UIImage> images = new ArrayList<>(imageNames.size());

        for (String imageName: imageNames) {
            UIImage image = getImageNamed(imageName, cachedOnly);

            if (image != null)
                images.add(image);
        }

        if (images.size() == imageNames.size())
            return images;
        else
            return null;
    }

    /**
     * Memory cache first; unless cachedOnly, a miss loads from resources on the calling thread and
     * caches the result under the same name and orientation.
     */
    public UIImage getImageNamed(String name, boolean cachedOnly) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();

        UIImage image = resourceLoader.cachedImageNamed(name, isLandscape());

        if (image == null && cachedOnly == false) {
            image = resourceLoader.loadImageNamed(name, isLandscape());

            if (image != null) {
                resourceLoader.cacheImageForName(image, name, isLandscape());
            }
        }

        return image;
    }

    /**
     * Builds numbered frame names: flip.png with count 3 gives flip_1.png, flip_2.png and
     * flip_3.png.
     */
    public ArrayList<String> getImageNamesForName(String image, int count) {
        ArrayList<String> names = new ArrayList<>(count);
        String first = NSString.getStringByDeletingPathExtension(image);
        String extension = NSString.getPathExtension(image);

        for (int i = 0; i < count; i++) {
            names.add(String.format("%s_%d.%s", first, i+1, extension));
        }

        return names;
    }

    /**
     * Null here, so geometry and script placement use this view's own coordinates; an override
     * returning a scroll view switches them to it.
     */
    public UIScrollView getInnerScrollView() {
        return null;
    }

    /**
     * Per axis: an explicit max property wins; with Move the current origin is the limit;
     * otherwise Float.MAX_VALUE, meaning no upper limit. The origin defaults depend on the frame
     * in place when this runs.
     */
    public Point getMaxPointWithHelper(PapyrusObjectHelper helper, PapyrusFollowAction followAction) {
        float x, y;
        boolean follows = followAction == PapyrusFollowAction.Move;

        if (valueForProperty("max-x", null) != null) {
            x = helper.resolveLengthForProperty("max-x");
        }
        else if (follows) {
            x = getOrigin().x;
        }
        else {
            x = Float.MAX_VALUE;
        }

        if (valueForProperty("max-y", null) != null) {
            y = helper.resolveLengthForProperty("max-y");
        }
        else if (follows) {
            y = getOrigin().y;
        }
        else {
            y = Float.MAX_VALUE;
        }

        return new Point(x, y);
    }

    public Size getMaxSize() {
        return mMaxSize;
    }

    public Size getMaxSizeWithHelper(PapyrusObjectHelper helper) {
        float width = helper.resolveLengthForProperty("max-width");
        float height = helper.resolveLengthForProperty("max-height");
        return new Size(width, height);
    }

    /**
     * Portrait-shaped screen size: the shorter side as width and the longer as height whatever the
     * current orientation, so 800x480 gives 480x800.
     */
    public Size getMaximizeSize() {
        Size screenSize = BaseKit.getScreenSize();
        return new Size(Math.min(screenSize.width, screenSize.height), Math.max(screenSize.width, screenSize.height));
    }

    public PapyrusMediaRelayServer getMediaRelayServerForBasePath(String basePath) {
        if (mDelegate != null)
            return mDelegate.objectViewGetMediaRelayServerForBasePath(this, basePath);
        else
            return null;
    }

    /**
     * Same precedence as getMaxPointWithHelper, with 0 as the fallback when not moving.
     */
    public Point getMinPointWithHelper(PapyrusObjectHelper helper, PapyrusFollowAction followAction) {
        float x, y;
        boolean follows = followAction == PapyrusFollowAction.Move;

        if (valueForProperty("min-x", null) != null) {
            x = helper.resolveLengthForProperty("min-x");
        }
        else if (follows) {
            x = getOrigin().x;
        }
        else {
            x = 0;
        }

        if (valueForProperty("min-y", null) != null) {
            y = helper.resolveLengthForProperty("min-y");
        }
        else if (follows) {
            y = getOrigin().y;
        }
        else {
            y = 0;
        }

        return new Point(x, y);
    }

    public Size getMinSize() {
        return mMinSize;
    }

    public Size getMinSizeWithHelper(PapyrusObjectHelper helper) {
        float width = helper.resolveLengthForProperty("min-width");
        float height = helper.resolveLengthForProperty("min-height");
        return new Size(width, height);
    }

    /**
     * Null without a delegate, which makes rawValueForProperty read the unmodified value.
     */
    public String getModifierForProperty(String key) {
        String modifier = null;

        if (mDelegate != null)
            modifier = mDelegate.objectViewGetModifierForProperty(this, key);

        return modifier;
    }

    public PapyrusObject getObject() {
        return mObject;
    }

    /**
     * Null here, so script calls that name an identifier fall back to acting on this view.
     */
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        return null;
    }

    public UIView getOwner() {
        return mOwner;
    }

    /**
     * Includes only properties whose resolved value, with templates expanded, is non-empty.
     */
    public HashMap<String,Object> getProperties() {
        HashMap<String,Object> properties = new HashMap<>();

        for (String propertyKey: mObject.getProperties()) {
            String propertyValue = valueForProperty(propertyKey);

            if (propertyValue.length() > 0) {
                properties.put(propertyKey, propertyValue);
            }
        }

        return properties;
    }

    public PapyrusResourceLoader getResourceLoader() {
        return mResourceLoader;
    }

    public String getResourcePathWithName(String name) {
        return getResourceLoader().getResourcePathWithName(name);
    }

    public String getResourcePathWithName(String name, String subdirectory) {
        return getResourceLoader().getResourcePathWithName(name, subdirectory);
    }

    public Uri getResourceURLWithName(String name) {
        return getResourceLoader().getResourceURLWithName(name);
    }

    public Uri getResourceURLWithName(String name, String subdirectory) {
        return getResourceLoader().getResourceURLWithName(name, subdirectory);
    }

    public PapyrusSbmlView getSbmlViewForIdentifier(String identifier) {
        return null;
    }

    /**
     * The screenshot property's image when it can be loaded, else a capture of the view as it is
     * drawn now.
     */
    public UIImage getScreenshot() {
        UIImage screenshot = imageForProperty("screenshot", false);
        return screenshot != null ? screenshot : UIImage.getImageWithView(this);
    }

    public BKScriptContext getScriptContext() {
        return mDelegate != null ? mDelegate.getScriptContextForObjectView(this) : null;
    }

    public Number getSoundWithURL(Uri soundURL) {
        if (mDelegate != null)
            return mDelegate.objectViewGetSoundWithURL(this, soundURL);
        else
            return null;
    }

    /**
     * state-key wins, then a non-empty object identifier; null means there is no key.
     */
    public String getStateKey() {
        String stateKey = valueForProperty("state-key", null);

        if (stateKey != null) {
            return stateKey;
        }
        else if (mObject.getIdentifier().length() > 0) {
            return mObject.getIdentifier();
        }

        return null;
    }

    public HashMap<String,Object> getStateParams() {
        return null;
    }

    /**
     * The stretched variant is cached under the plain name, so later cached lookups of that name
     * return the stretched image.
     */
    public UIImage getStretchedImageNamed(String name) {
        PapyrusResourceLoader resourceLoader = getResourceLoader();

        UIImage image = resourceLoader.cachedImageNamed(name, isLandscape());

        if (image == null) {
            image = resourceLoader.loadImageNamed(name, isLandscape());

            if (image != null) {
                image = image.getStretchedImage();
                resourceLoader.cacheImageForName(image, name, isLandscape());
            }
        }

        return image;
    }

    /**
     * Locks the shared formatter like getDateFromString; a null locale keeps the one it last had.
     */
    public String getStringFromDate(Date date, String dateFormat, NSLocale dateLocale) {
        NSDateFormatter dateFormatter = NSDateFormatter.getSharedFormatter();

        synchronized (dateFormatter) {
            dateFormatter.setDateFormat(dateFormat);

            if (dateLocale != null) {
                dateFormatter.setLocale(dateLocale);
            }

            return dateFormatter.getStringFromDate(date);
        }
    }

    /**
     * timeInterval is in milliseconds, as java.util.Date expects, and is formatted in GMT; that
     * zone stays set on the shared formatter afterwards.
     */
    public String getStringFromTime(long timeInterval, String dateFormat) {
        NSDateFormatter dateFormatter = NSDateFormatter.getSharedFormatter();

        synchronized (dateFormatter) {
            Date date = new Date(timeInterval);
            dateFormatter.setTimeZone(NSTimeZone.getTimeZoneWithAbbreviation("GMT"));
            dateFormatter.setDateFormat(dateFormat);
            return dateFormatter.getStringFromDate(date);
        }
    }

    public String getStringWithContentsOfFile(String file) {
        return getResourceLoader().getStringWithContentsOfFile(file);
    }

    public String getStringWithContentsOfURL(Uri resourceURL) {
        return getResourceLoader().getStringWithContentsOfURL(resourceURL);
    }

    public String getTheme() {
        return mTheme;
    }

    public UIImage getThumbnailImageNamed(String name, Size targetSize) {
        return getResourceLoader().loadThumbnailImageNamed(name, isLandscape(), targetSize);
    }

    public String getValue() {
        return valueForProperty("value");
    }

    /**
     * Resolves a template reference. view:property returns that property of the named view, with
     * blanks around the parts trimmed, or empty text when the view is unknown. A bare name returns
     * that view's value or, when no view has that identifier, the first non-empty value among the
     * views in the group of that name; a name with two colons has three parts and is treated as
     * bare.
     */
    public String getValueForQualifiedIdentifier(String qualifiedIdentifier) {
        ArrayList<String> components = NSString.getComponentsSeparatedByString(qualifiedIdentifier, ":");

        if (components.size() == 2) {
            PapyrusObjectView objectView = mDelegate.objectViewGetObjectViewForIdentifier(this, components.get(0).trim());
            return objectView != null ? objectView.valueForProperty(components.get(1).trim()) : "";
        }
        else {
            PapyrusObjectView objectView = mDelegate.objectViewGetObjectViewForIdentifier(this, qualifiedIdentifier);
            if (objectView != null) {
                return objectView.getValue();
            }
            else {
                // safeArray lets a null group result behave as an empty list, which ends in the
                // empty-string return.
                ArrayList<PapyrusObjectView> objectViews = (ArrayList<PapyrusObjectView>) NSArray.safeArray(mDelegate.objectViewGetObjectViewsForGroup(this, qualifiedIdentifier));
                for (PapyrusObjectView it: objectViews) {
                    if (it.getValue().length() > 0) {
                        return it.getValue();
                    }
                }
            }
        }

        return "";
    }

    public BKGeometry.BKGravity gravityForProperty(String key, BKGeometry.BKGravity defaultValue) {
        String value = valueForProperty(key, null);

        if (value != null) {
            return PapyrusObject.gravityForValue(value);
        }

        return defaultValue;
    }

    public PapyrusGutterAlignment gutterAlignmentForProperty(String key, PapyrusGutterAlignment defaultValue) {
        String value = valueForProperty(key, null);

        if (value != null) {
            return PapyrusObject.gutterAlignmentForValue(value);
        }

        return defaultValue;
    }

    @Override
    public boolean handleBackPressed(boolean backKeyPressed) {
        return false;
    }

    public boolean handleDirection(BKGeometry.BKDirection direction, Rect area) {
        return false;
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * These only report whether the property is set; nothing is run.
     */
    public boolean hasActionWhenBack() {
        return valueForProperty("action-when-back", null) != null;
    }

    public boolean hasActionWhenTouched() {
        return valueForProperty("action-when-touched", null) != null;
    }

    public boolean hasScriptWhenBack() {
        return valueForProperty("script-when-back", null) != null;
    }

    public boolean hasScriptWhenTouched() {
        return valueForProperty("script-when-touched", null) != null;
    }

    /**
     * Identifiers with no matching view are skipped.
     */
    public void hideObjectViewsForIdentifiers(ArrayList<String> identifiers) {
        for (String identifier: identifiers) {
            UIView objectView = mDelegate.objectViewGetObjectViewForIdentifier(this, identifier);

            if (objectView != null) {
                objectView.setHidden(true);
            }
        }
    }

    public void hideSectionsForIdentifiers(ArrayList<String> identifiers) {
        for (String identifier: identifiers) {
            mDelegate.objectViewHideSectionForIdentifier(this, identifier);
        }
    }

    public HashMap<String,Object> httpHeadersForProperty(String key) {
        valueForProperty(key, null);
        return new HashMap<>();
    }

    /**
     * With cachedOnly false this may load from resources on the calling thread.
     */
    public UIImage imageForProperty(String key, boolean cachedOnly) {
        String value = valueForProperty(key, null);

        if (value != null) {
            return getImageNamed(value, cachedOnly);
        }

        return null;
    }

    /**
     * Builds a solid image of the given size from the color value; null when the property is
     * absent.
     */
    public UIImage imageWithColorForProperty(String key, Size imageSize) {
        String value = valueForProperty(key, null);

        if (value != null) {
            int color = PapyrusObject.colorForValue(value);
            return UIImage.getImageWithColor(color, imageSize);
        }

        return null;
    }

    public int indicatorStyleForProperty(String key, int defaultValue) {
        String value = valueForProperty(key, null);

        if (value != null) {
            return PapyrusObject.indicatorStyleForValue(value);
        }

        return defaultValue;
    }

    /**
     * Sets defaults the rest of the class expects to be non-null: the deferred queue, a zero last
     * scroll offset, the starting origin center and fill scaling, plus a transparent background
     * and black border.
     */
    @Override
    public void initAttributes() {
        super.initAttributes();
        mDeferredOperations = new ArrayList<>();
        mLastScrollOffset = new Point(0, 0);
        mOriginCenter = getCenter();
        mBackgroundScaleMode = UIView.UIViewContentMode.FILL;

        // default background and border color
        setBackgroundColor(Color.TRANSPARENT);
        setBorderColor(Color.BLACK);
    }

    public int intValueForProperty(String key, int defaultValue) {
        String value = valueForProperty(key, null);

        if (value != null) {
            return PapyrusObject.intForValue(value);
        }

        return defaultValue;
    }

    @Override
    public boolean isActivated() {
        return mActivated;
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    public boolean isDraggable() {
        return mDraggable;
    }

    /**
     * Compares the two objects through PapyrusObject.isEqualToObject with the key reuse-id.
     */
    public boolean isEqualToObject(PapyrusObject object) {
        return getObject().isEqualToObject(object, "reuse-id");
    }

    public boolean isImageDownloadable() {
        String imageDownloadable = valueForProperty("image-downloadable");
        return imageDownloadable != null && imageDownloadable.equals("yes");
    }

    public boolean isLandscape() {
        return mIsLandscape;
    }

    /**
     * Base answers used by meetsCondition: this view reports not right and wrong.
     */
    public boolean isRightAnswer() {
        return false;
    }

    public boolean isSuspended() {
        return mSuspended;
    }

    public boolean isWrongAnswer() {
        return true;
    }

    /**
     * Undoes the shift made by keyboardWillShowForHeight using the stored height, and only if one
     * was applied. Over 300 ms it moves down and/or grows by the stored height minus the bottom
     * screen edge (0 in landscape); the visibility toggles are the reverse of the show case.
     */
    public void keyboardWillHide() {
        final boolean resizesOnKeyboard = boolValueForProperty("resizes-on-keyboard", false);
        final boolean movesOnKeyboard = boolValueForProperty("moves-on-keyboard", false);
        final float edgeBottom = isLandscape() ? 0 : BaseKit.getScreenEdgeBottom();

        if (mLastKeyboardHeight != 0 && (resizesOnKeyboard || movesOnKeyboard)) {
            BKAnimator.animateWithDuration(300, new Runnable() {
                @Override
                public void run() {
                    float x = getFrame().x;
                    float y = getFrame().y + (movesOnKeyboard ? mLastKeyboardHeight - edgeBottom : 0);
                    float w = getBounds().width;
                    float h = getBounds().height + (resizesOnKeyboard ? mLastKeyboardHeight - edgeBottom : 0);
                    setFrame(new Rect(x, y, w, h));
                }
            });
        }

        if (boolValueForProperty("shows-on-keyboard", false)) {
            setHidden(true);
        }

        if (boolValueForProperty("hides-on-keyboard", false)) {
            setHidden(false);
        }

        // Reset so the next show is applied again.
        mLastKeyboardHeight = 0;
    }

    /**
     * Example in portrait with keyboard height 300 and bottom edge 34: moves-on-keyboard lifts y
     * by 266 and resizes-on-keyboard shrinks height by 266; the hide path adds the same 266 back.
     */
    public void keyboardWillShowForHeight(final float keyboardHeight) {
        final boolean resizesOnKeyboard = boolValueForProperty("resizes-on-keyboard", false);
        final boolean movesOnKeyboard = boolValueForProperty("moves-on-keyboard", false);
        final float edgeBottom = isLandscape() ? 0 : BaseKit.getScreenEdgeBottom();

        // Only the first show until a hide is applied; a later show with a different height
        // changes neither frame nor stored height.
        if (mLastKeyboardHeight == 0 && (resizesOnKeyboard || movesOnKeyboard)) {
            BKAnimator.animateWithDuration(300, new Runnable() {
                @Override
                public void run() {
                    float x = getFrame().x;
                    float y = getFrame().y - (movesOnKeyboard ? keyboardHeight - edgeBottom : 0);
                    float w = getBounds().width;
                    float h = getBounds().height - (resizesOnKeyboard ? keyboardHeight - edgeBottom : 0);
                    setFrame(new Rect(x, y, w, h));
                }
            });
        }

        if (boolValueForProperty("shows-on-keyboard", false)) {
            setHidden(false);
        }

        if (boolValueForProperty("hides-on-keyboard", false)) {
            setHidden(true);
        }

        if (mLastKeyboardHeight == 0) {
            mLastKeyboardHeight = keyboardHeight;
        }
    }

    /**
     * Zero or negative resolved lengths fall back to the default.
     */
    public float lengthForProperty(String key, PapyrusObjectHelper helper, float defaultValue) {
        float value = helper.resolveLengthForProperty(key);
        return value > 0 ? value : defaultValue;
    }

    public NSParagraphStyle.NSLineBreakMode lineBreakModeForProperty(String key, NSParagraphStyle.NSLineBreakMode defaultValue) {
        String value = valueForProperty(key, null);

        if (value != null) {
            return PapyrusObject.lineBreakModeForValue(value);
        }

        return defaultValue;
    }

    /**
     * Delivers an image for a URL to block on the main thread. A cache hit under the given name,
     * or one derived from the URL, returns at once; otherwise an operation tries local resources,
     * then downloads with the shared loader. A download is written to storage unless
     * avoids-image-caching is yes, which also fires the download action and script, then cached
     * and delivered; if it yields no image, block is never called.
     */
    public void loadImageAtURL(final Uri imageURL, String imageName, final RunBlock block) {
        final PapyrusResourceLoader resourceLoader = getResourceLoader();
        final String name = imageName != null ? imageName : getImageCacheNameForURL(imageURL);

        // This lookup takes only the name, without the orientation that getImageNamed uses.
        UIImage image = getResourceLoader().cachedImageNamed(name);

        if (image == null) {
            // Read on the calling thread before the operation is queued.
            boolean avoidsImageCaching = this.avoidsImageCaching();

            addOperation(new Runnable() {
                @Override
                public void run() {
                    UIImage image = getImageNamed(name, false);

                    if (image != null) {
                        // A local hit is also cached under the name alone so the lookup at the top
                        // finds it next time.
                        resourceLoader.cacheImageForName(image, name);

                        performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                block.run(image);
                            }
                        });
                    }
                    else {
                        BKImageLoader imageLoader = BKImageLoader.getSharedLoader();

                        imageLoader.loadImageAtURL(imageURL, new RunBlock() {
                            @Override
                            public void run(Object info) {
                                final UIImage image = (UIImage)info;

                                if (image != null) {
                                    if (avoidsImageCaching == false) {
                                        resourceLoader.writeImageForName(name, image);

                                        performBlockOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                performActionWhenDownload();
                                                performScriptWhenDownload();
                                            }
                                        });
                                    }

                                    resourceLoader.cacheImageForName(image, name);

                                    performBlockOnMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            block.run(image);
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            });
        }
        else {
            // A hit off the main thread is posted so block always runs there; on the main thread
            // it runs before this method returns.
            if (!NSThread.isMainThread()) {
                performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        block.run(image);
                    }
                });
            }
            else {
                block.run(image);
            }
        }
    }

    /**
     * Checks the cache only, and on a miss queues an operation that loads from resources, then
     * asks the loader to download and loads again. The download action and script fire only when a
     * download produced an image. block runs on the main thread, and not at all when every step
     * fails.
     */
    public void loadImageForName(final String imageName, final RunBlock block) {
        UIImage image = getImageNamed(imageName, true);

        if (image == null) {
            addOperation(new Runnable() {
                @Override
                public void run() {
                    UIImage image = getImageNamed(imageName, false);

                    if (image == null) {
                        if (downloadImageNamed(imageName)) {
                            image = getImageNamed(imageName, false);

                            if (image != null) {
                                performBlockOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        performActionWhenDownload();
                                        performScriptWhenDownload();
                                    }
                                });
                            }
                        }
                    }

                    if (image != null) {
                        final UIImage localImage = image;
                        performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                block.run(localImage);
                            }
                        });
                    }
                }
            });
        }
        else {
            if (!NSThread.isMainThread()) {
                performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        block.run(image);
                    }
                });
            }
            else {
                block.run(image);
            }
        }
    }

    /**
     * Does nothing, and never calls block, when the property is absent or empty.
     */
    public void loadImageForProperty(String key, final RunBlock block) {
        String value = valueForProperty(key, null);

        if (value != null) {
            loadImageForName(value, new RunBlock() {
                @Override
                public void run(Object info) {
                    UIImage image = (UIImage)info;
                    block.run(image);
                }
            });
        }
    }

    /**
     * Starts every load at once and keeps results in name order by writing each into its own slot;
     * block gets the list when no slot is null. If any image fails, or the list is empty, block is
     * never called; cache hits on the main thread fill their slots during the loop itself.
     */
    public void loadImageListForNames(ArrayList<String> imageNames, final RunBlock block) {
        final ArrayList<UIImage> images = new ArrayList<>();

        for (int i = 0; i < imageNames.size(); i++) {
            images.add(null);
        }

        for (int i = 0; i < imageNames.size(); i++) {
            String imageName = imageNames.get(i);
            final int imageIndex = i;

            loadImageForName(imageName, new RunBlock() {
                @Override
                public void run(Object info) {
                    UIImage image = (UIImage)info;
                    images.set(imageIndex, image);

                    if (images.contains(null) == false) {
                        block.run(images);
                    }
                }
            });
        }
    }

    /**
     * Decoding runs as an operation; block always runs on the main thread with whatever the
     * decoder returned, null included.
     */
    public void loadImageWithDataURL(String dataURL, final RunBlock block) {
        addOperation(new Runnable() {
            @Override
            public void run() {
                final UIImage image = UIImage.getImageWithDataURL(dataURL);

                performBlockOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        block.run(image);
                    }
                });
            }
        });
    }

    /**
     * Unlike the image loaders, block runs on whatever thread executes the operation, and is
     * skipped when parsing gives null.
     */
    public void loadXmlDataAtURL(final Uri dataURL, final HashMap<String, String> expectedStructure, final RunBlock block) {
        addOperation(new Runnable() {
            @Override
            public void run() {
                HashMap<String,Object> xmlData = (HashMap<String,Object>)BKXmlParser.parseContentsOfURL(dataURL, expectedStructure);

                if (xmlData != null) {
                    block.run(xmlData);
                }
            }
        });
    }

    public NSLocale localeForProperty(String key) {
        String value = valueForProperty(key, null);

        if (value != null) {
            return NSLocale.getLocaleWithIdentifier(value);
        }

        return null;
    }

    /**
     * As in geoLocationForProperties, the entries name the begin and end properties; an absent one
     * counts as 0.
     */
    public BKMediaTime mediaTimeForProperties(ArrayList<Object> properties) {
        String beginTime = properties.size() > 0 ? valueForProperty(NSArray.getStringAtIndex(properties, 0), null) : null;
        String endTime = properties.size() > 1 ? valueForProperty(NSArray.getStringAtIndex(properties, 1), null) : null;
        BKMediaTime mediaTime = new BKMediaTime();
        mediaTime.setBeginTime(beginTime != null ? NSString.timeInterval(beginTime) : 0);
        mediaTime.setEndTime(endTime != null ? NSString.timeInterval(endTime) : 0);
        return mediaTime;
    }

    /**
     * Only the answer condition is evaluated; any other or missing condition returns false. With a
     * group, every view in it must be wrong (answer wrong) or right (any other answer, right by
     * default), and an empty group returns true. Without a group, naming an object returns true
     * outright, else this view's own isWrongAnswer or isRightAnswer decides.
     */
    public boolean meetsCondition() {
        String condition = valueForProperty("condition", "none");

        if (condition.equals("answer")) {
            String answer = valueForProperty("answer", "right");
            String group = valueForProperty("group", null);

            if (group != null) {
                boolean isWrongAnswer = answer.equals("wrong") ? true : false;
                ArrayList<PapyrusObjectView> objectViews = mDelegate.objectViewGetObjectViewsForGroup(this, group);

                if (isWrongAnswer) {
                    for (PapyrusObjectView objectView: objectViews) {
                        if (objectView.isWrongAnswer() == false) {
                            return false;
                        }
                    }

                    return true;
                }
                else {
                    for (PapyrusObjectView objectView: objectViews) {
                        if (objectView.isRightAnswer() == false) {
                            return false;
                        }
                    }

                    return true;
                }
            }
            else {
                boolean isWrongAnswer = answer.equals("wrong") ? true : false;
                String objectIdentifier = valueForProperty("object", null);

                if (objectIdentifier != null) {
                    return true;
                }
                else if (isWrongAnswer) {
                    return isWrongAnswer();
                }
                else {
                    return isRightAnswer();
                }
            }
        }

        return false;
    }

    public BKGeometry.BKOrientation orientationForProperty(String key, BKGeometry.BKOrientation defaultValue) {
        String value = valueForProperty(key, null);

        if (value != null) {
            return PapyrusObject.orientationForValue(value);
        }

        return defaultValue;
    }

    public int orientationsForProperty(String key, int defaultValue) {
        ArrayList<String> values = valuesForProperty(key);

        if (values != null) {
            return PapyrusObject.orientationsForValues(values);
        }

        return defaultValue;
    }

    /**
     * Parses the value into parameters; an absent value gives a new empty map, never null.
     */
    public HashMap<String,Object> paramsForProperty(String key) {
        String value = valueForProperty(key, null);

        if (value != null) {
            return NSString.params(value);
        }

        return new HashMap<>();
    }

    /**
     * Dispatches built-in action names and ignores unknown ones. show with toggle true hides a
     * visible view and otherwise shows it; rotate takes seconds and passes milliseconds, so 1.5
     * becomes 1500; script needs a script name and passes all params on.
     */
    public void performAction(String actionName, PapyrusActionParams params) {
        if (actionName.equals("property")) {
            HashMap<String,Object> properties = params.paramsForProperty("properties");
            setProperties(properties);
        }
        else if (actionName.equals("show")) {
            boolean toggle = params.boolValueForProperty("toggle", false);
            if (toggle && isHidden() == false) {
                setHidden(true);
            }
            else {
                setHidden(false);
            }
        }
        else if (actionName.equals("hide")) {
            setHidden(true);
        }
        else if (actionName.equals("save-state")) {
            saveState();
        }
        else if (actionName.equals("restore-state")) {
            restoreState();
        }
        else if (actionName.equals("reset-state")) {
            resetStateParams();
        }
        else if (actionName.equals("wait")) {
            startActivityIndicator();
        }
        else if (actionName.equals("wait-done")) {
            stopActivityIndicator();
        }
        else if (actionName.equals("rotate")) {
            float duration = params.floatValueForProperty("duration", 1.0f);
            startRotationForDuration((long)(duration * 1000.0f), true);
        }
        else if (actionName.equals("stop-rotate")) {
            stopRotation();
        }
        else if (actionName.equals("capture")) {
            captureImageWithParams(params);
        }
        else if (actionName.equals("script")) {
            String script = params.valueForProperty("script");
            String form = params.valueForProperty("form");

            if (script != null) {
                performScript(script, form, params.getAllValues());
            }
        }
    }

    public void performActionWhenBack() {
        String actionWhenBack = valueForProperty("action-when-back", null);

        if (actionWhenBack != null) {
            HashMap<String,Object> paramsWhenBack = paramsForProperty("params-when-back");
            PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenBack);

            mDelegate.objectViewDidFireAction(this, actionWhenBack, params);
        }
    }

    /**
     * Fires once: the scheduled params are copied, result entries are added over them so the
     * result wins on a clash, then the schedule is cleared.
     */
    public void performActionWhenDoneWithResult(HashMap<String,Object> result) {
        if (mActionWhenDone != null) {
            HashMap<String,Object> params = new HashMap<>(mParamsWhenDone);

            if (result != null) {
                params.putAll(result);
            }

            PapyrusDataActionParams actionParams = new PapyrusDataActionParams(params);
            mDelegate.objectViewDidFireAction(this, mActionWhenDone, actionParams);

            mActionWhenDone = null;
            mParamsWhenDone = null;
        }
    }

    public void performActionWhenDownload() {
        String actionWhenDownload = valueForProperty("action-when-download", null);

        if (actionWhenDownload != null) {
            HashMap<String,Object> paramsWhenDownload = paramsForProperty("params-when-download");
            PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenDownload);

            mDelegate.objectViewDidFireAction(this, actionWhenDownload, params);
        }
    }

    public void performActionWhenKeyDown(int keyCode) {
        String actionWhenKeyDown = valueForProperty("action-when-key-down", null);

        if (actionWhenKeyDown != null) {
            HashMap<String,Object> paramsWhenKeyDown = paramsForProperty("params-when-key-down");
            PapyrusActionParams params = new PapyrusDataActionParams(paramsWhenKeyDown);
            params.setValueForProperty("key", NSString.getStringWithInteger(keyCode));

            mDelegate.objectViewDidFireAction(this, actionWhenKeyDown, params);
        }
    }

    public void performActionWhenKeyUp(int keyCode) {
        String actionWhenKeyUp = valueForProperty("action-when-key-up", null);

        if (actionWhenKeyUp != null) {
            HashMap<String,Object> paramsWhenKeyUp = paramsForProperty("params-when-key-up");
            PapyrusActionParams params = new PapyrusDataActionParams(paramsWhenKeyUp);
            params.setValueForProperty("key", NSString.getStringWithInteger(keyCode));

            mDelegate.objectViewDidFireAction(this, actionWhenKeyUp, params);
        }
    }

    public void performActionWhenTouched() {
        String actionWhenTouched = valueForProperty("action-when-touched", null);

        if (actionWhenTouched != null) {
            HashMap<String,Object> paramsWhenTouched = paramsForProperty("params-when-touched");
            PapyrusDataActionParams params = new PapyrusDataActionParams(paramsWhenTouched);

            mDelegate.objectViewDidFireAction(this, actionWhenTouched, params);
        }
    }

    /**
     * The destroyed check happens when the delay ends, so a block scheduled before deactivate is
     * dropped.
     */
    public void performBlockAfterDelay(long delay, final Runnable block) {
        BaseKit.performBlockAfterDelay(delay, new Runnable() {
            @Override
            public void run() {
                if (mDestroyed == false) {
                    block.run();
                }
            }
        });
    }

    /**
     * The destroyed check happens when the posted block runs, not when it is posted.
     */
    public void performBlockOnMainThread(final Runnable block) {
        BaseKit.performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mDestroyed == false) {
                    block.run();
                }
            }
        });
    }

    /**
     * Adds the view id unless the caller already set one, so a caller's id wins; a non-null form
     * selects the delegate overload that takes it. The caller's params map is modified in place.
     */
    public void performScript(String script, String form, HashMap<String,Object> params) {
        if (params.containsKey("id") == false) {
            params.put("id", getIdentifier());
        }

        if (form != null) {
            mDelegate.objectViewDidRequestToPerformScript(this, script, form, params);
        }
        else {
            mDelegate.objectViewDidRequestToPerformScript(this, script, params);
        }
    }

    public void performScriptWhenBack() {
        String scriptWhenBack = valueForProperty("script-when-back", null);

        if (scriptWhenBack != null) {
            String formWhenBack = valueForProperty("form-when-back", null);
            HashMap<String,Object> params = new HashMap<>();
            params.put("id", getIdentifier());

            performScript(scriptWhenBack, formWhenBack, params);
        }
    }

    /**
     * Result entries become the script params; the schedule is cleared after firing, so it runs
     * once per schedule.
     */
    public void performScriptWhenDoneWithResult(HashMap<String,Object> result) {
        if (mScriptWhenDone != null) {
            HashMap<String,Object> params = new HashMap<>();

            if (result != null) {
                params.putAll(result);
            }

            performScript(mScriptWhenDone, mFormWhenDone, params);

            mScriptWhenDone = null;
            mFormWhenDone = null;
        }
    }

    /**
     * No id is put here, but performScript adds it.
     */
    public void performScriptWhenDownload() {
        String scriptWhenDownload = valueForProperty("script-when-download", null);

        if (scriptWhenDownload != null) {
            String formWhenDownload = valueForProperty("form-when-download", null);
            HashMap<String,Object> params = new HashMap<>();

            performScript(scriptWhenDownload, formWhenDownload, params);
        }
    }

    public void performScriptWhenKeyDown(int keyCode) {
        String scriptWhenKeyDown = valueForProperty("script-when-key-down", null);

        if (scriptWhenKeyDown != null) {
            String formWhenKeyDown = valueForProperty("form-when-key-down", null);
            HashMap<String,Object> params = new HashMap<>();
            params.put("id", getIdentifier());
            params.put("key", NSString.getStringWithInteger(keyCode));

            performScript(scriptWhenKeyDown, formWhenKeyDown, params);
        }
    }

    public void performScriptWhenKeyUp(int keyCode) {
        String scriptWhenKeyUp = valueForProperty("script-when-key-up", null);

        if (scriptWhenKeyUp != null) {
            String formWhenKeyUp = valueForProperty("form-when-key-up", null);
            HashMap<String,Object> params = new HashMap<>();
            params.put("id", getIdentifier());
            params.put("key", NSString.getStringWithInteger(keyCode));

            performScript(scriptWhenKeyUp, formWhenKeyUp, params);
        }
    }

    public void performScriptWhenTouched() {
        String scriptWhenTouched = valueForProperty("script-when-touched", null);

        if (scriptWhenTouched != null) {
            String formWhenTouched = valueForProperty("form-when-touched", null);
            HashMap<String,Object> params = new HashMap<>();
            params.put("id", getIdentifier());

            performScript(scriptWhenTouched, formWhenTouched, params);
        }
    }

    /**
     * Title and subtitle come from the properties named at index 0 and 1; absent ones stay null.
     */
    public BKMapView.BKPlaceMark placeMarkForProperties(ArrayList<Object> properties, BKGeometry.BKGeoLocation location) {
        String title = properties.size() > 0 ? valueForProperty(NSArray.getStringAtIndex(properties, 0), null) : null;
        String subtitle = properties.size() > 1 ? valueForProperty(NSArray.getStringAtIndex(properties, 1), null) : null;
        BKMapView.BKPlaceMark placeMark = new BKMapView.BKPlaceMark();
        placeMark.title = title;
        placeMark.subtitle = subtitle;
        placeMark.location = location;
        return placeMark;
    }

    public void playSound(Number sound) {
        if (mDelegate != null)
            mDelegate.objectViewPlaySound(this, sound);
    }

    public void playSoundForProperty(String key) {
        String value = valueForProperty(key, null);

        if (value != null) {
            playSoundWithName(value);
        }
    }

    /**
     * Sounds are looked up in the Sounds resource subdirectory; nothing plays when the URL or the
     * delegate's sound is missing.
     */
    public void playSoundWithName(String name) {
        Uri soundURL = getResourceLoader().getResourceURLWithName(name, "Sounds");
        Number sound = soundURL != null ? getSoundWithURL(soundURL) : null;

        if (sound != null) {
            playSound(sound);
        }
    }

    /**
     * key is a property name; an empty value returns the default.
     */
    public Point pointForValue(String key, Point defaultValue) {
        String value = valueForProperty(key);

        if (value != null && value.length() > 0) {
            return PapyrusObject.pointForValue(value);
        }

        return defaultValue;
    }

    public boolean prepareSoundForProperty(String key) {
        String value = valueForProperty(key, null);

        if (value != null) {
            return prepareSoundWithName(value);
        }

        return false;
    }

    /**
     * Fetching the sound through the delegate is the preparation; true when one is returned.
     */
    public boolean prepareSoundWithName(String name) {
        Uri soundURL = getResourceLoader().getResourceURLWithName(name, "Sounds");
        Number sound = soundURL != null ? getSoundWithURL(soundURL) : null;
        return sound != null;
    }

    public BKWebProcessPool processPoolForProperty(String key) {
        valueForProperty(key, null);
        return mDelegate.getWebProcessPoolForObjectView(this);
    }

    public NSRange rangeForProperty(String key, NSRange defaultValue) {
        String value = valueForProperty(key, null);

        if (value != null) {
            return PapyrusObject.rangeForValue(value);
        }

        return defaultValue;
    }

    /**
     * The delegate's modifier for a key picks a variant value on the object; without one the plain
     * value is read.
     */
    public String rawValueForProperty(String key) {
        String modifier = getModifierForProperty(key);

        if (modifier != null) {
            return mObject.valueForPropertyWithModifier(key, modifier);
        }

        return mObject.valueForProperty(key);
    }

    public Rect rectForProperty(String key, Rect defaultValue) {
        String value = valueForProperty(key, null);

        if (value != null) {
            return PapyrusObject.rectForValue(value);
        }

        return defaultValue;
    }

    /**
     * Null images and a missing loader are ignored.
     */
    public void releaseImage(UIImage image) {
        if (image != null && getResourceLoader() != null) {
            getResourceLoader().releaseImage(image);
        }
    }

    public void releaseImageList(ArrayList<UIImage> images) {
        for (UIImage image: NSArray.safeArray(images)) {
            releaseImage(image);
        }
    }

    public void reloadData() {

    }

    public boolean reloadsWhenAppear() {
        return boolValueForProperty("reloads-when-appear", false);
    }

    public void resetStateParams() {

    }

    public void restoreState() {
        if (mDelegate != null)
            mDelegate.objectViewDidRequestToRestoreState(this);
    }

    /**
     * Runs when active and either suspended or forced by replaceObject; flushes any queued
     * operations to the delegate, clears both flags and fires didResume.
     */
    public void resume() {
        if (mActivated && (mSuspended || mForceToResume)) {
            for (Runnable operation: mDeferredOperations) {
                mDelegate.objectViewAddOperation(this, operation);
            }
            mDeferredOperations.clear();

            mSuspended = false;
            mForceToResume = false;

            didResume();
        }
    }

    /**
     * Returns its argument so the call can be used inside an assignment.
     */
    public UIImage retainImage(UIImage image) {
        if (image != null && getResourceLoader() != null) {
            getResourceLoader().retainImage(image);
        }
        return image;
    }

    public ArrayList<UIImage> retainImageList(ArrayList<UIImage> images) {
        for (UIImage image: NSArray.safeArray(images)) {
            retainImage(image);
        }

        return images;
    }

    public void saveState() {
        if (mDelegate != null)
            mDelegate.objectViewDidRequestToSaveState(this);
    }

    public boolean savesState() {
        return mSavesState;
    }

    /**
     * A later schedule replaces an earlier one; params-when-done becomes the base that the result
     * params are added to.
     */
    public void scheduleActionWhenDoneWithParams(PapyrusActionParams params) {
        String actionWhenDone = params.valueForProperty("action-when-done");

        if (actionWhenDone != null) {
            HashMap<String,Object> paramsWhenDone = params.paramsForProperty("params-when-done");
            mActionWhenDone = actionWhenDone;
            mParamsWhenDone = paramsWhenDone;
        }
    }

    public void scheduleScriptWhenDoneWithParams(PapyrusActionParams params) {
        String scriptWhenDone = params.valueForProperty("script-when-done");

        if (scriptWhenDone != null) {
            String formWhenDone = params.valueForProperty("form-when-done");
            mScriptWhenDone = scriptWhenDone;
            mFormWhenDone = formWhenDone;
        }
    }

    /**
     * Runs on the main thread. When the identifier resolves to a view, its center moves to point,
     * given in content coordinates (the inner scroll view or this view), or to the content's
     * center, and add-as-child first re-parents it into the content view. Otherwise this view is
     * centered at point or in its parent's bounds, optionally brought to front.
     */
    @Override
    public void scriptCenterToPoint(final BKScriptContext context, final Point point, final String identifier, final HashMap<String,Object> options) {
        performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                // An empty or null identifier targets this view itself.
                PapyrusObjectView objectView = NSString.safeString(identifier).length() > 0 ? getObjectViewForIdentifier(identifier) : null;

                if (objectView != null) {
                    UIView contentView = getInnerScrollView() != null ? getInnerScrollView() : PapyrusObjectView.this;
                    if (NSDictionary.getBoolForKey(options, "add-as-child")) {
                        // Converting before addView keeps the view where it was on screen once its
                        // parent changes.
                        objectView.setFrame(UIView.convertRect(objectView.getFrame(), (View)objectView.getParent(), contentView));
                        contentView.addView(objectView);
                    }

                    Point point2 = point != null ? point : contentView.getCenter();
                    objectView.setCenter(UIView.convertPoint(point2, contentView, (View)objectView.getParent()));
                }
                else {
                    if (point == null) {
                        setCenter(UIView.getBounds((View)getParent()).getCenter());
                    }
                    else {
                        setCenter(point);
                    }

                    if (NSDictionary.getBoolForKey(options, "bring-to-front")) {
                        bringToFront();
                    }
                }
            }
        });
    }

    /**
     * Same shape as scriptCenterToPoint, but sets a whole frame given in content coordinates.
     */
    @Override
    public void scriptChangeLayout(final BKScriptContext context, final Rect layout, final String identifier, final HashMap<String,Object> options) {
        performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                PapyrusObjectView objectView = NSString.safeString(identifier).length() > 0 ? getObjectViewForIdentifier(identifier) : null;

                if (objectView != null) {
                    UIView contentView = getInnerScrollView() != null ? getInnerScrollView() : PapyrusObjectView.this;

                    if (NSDictionary.getBoolForKey(options, "add-as-child")) {
                        objectView.setFrame(UIView.convertRect(objectView.getFrame(), (View)objectView.getParent(), contentView));
                        contentView.addView(objectView);
                    }

                    objectView.setFrame(UIView.convertRect(layout, contentView, (View)objectView.getParent()));
                }
                else {
                    setFrame(layout);

                    if (NSDictionary.getBoolForKey(options, "bring-to-front")) {
                        bringToFront();
                    }
                }
            }
        });
    }

    @Override
    public Object scriptDataForKey(BKScriptContext context, String key, Object defaultValue) {
        return null;
    }

    @Override
    public Object scriptFormForIdentifier(BKScriptContext context, String identifier, String notifier) {
        return null;
    }

    @Override
    public String scriptFormatForProperty(BKScriptContext context, String property) {
        return formatForProperty(property, null);
    }

    /**
     * The value is computed on the main thread, then the handler call is queued on the script
     * context; nothing happens without a handler.
     */
    @Override
    public void scriptGeometryForType(final BKScriptContext context, final String type, final String identifier, final Object handler) {
        performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    final Object value = getGeometryForType(type, NSString.safeString(identifier).length() > 0 ? getObjectViewForIdentifier(identifier) : null);

                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // The value is converted to a script value and passed as the handler's
                            // only argument.
                            context.callWithArguments(handler, NSArray.getArrayWithObjects(context.toValue(value)));
                        }
                    };

                    context.addOperation(runnable);
                }
            }
        });
    }

    /**
     * The point sets the origin and the size is kept.
     */
    @Override
    public void scriptMoveToPoint(final BKScriptContext context, final Point point, final String identifier, final HashMap<String,Object> options) {
        performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                PapyrusObjectView objectView = NSString.safeString(identifier).length() > 0 ? getObjectViewForIdentifier(identifier) : null;

                if (objectView != null) {
                    UIView contentView = getInnerScrollView() != null ? getInnerScrollView() : PapyrusObjectView.this;
                    if (NSDictionary.getBoolForKey(options, "add-as-child")) {
                        objectView.setFrame(UIView.convertRect(objectView.getFrame(), (View)objectView.getParent(), contentView));
                        contentView.addView(objectView);
                    }

                    objectView.setFrame(new Rect(UIView.convertPoint(point, contentView, (View)objectView.getParent()), objectView.getBounds().size()));
                }
                else {
                    setFrame(new Rect(point, getBounds().size()));

                    if (NSDictionary.getBoolForKey(options, "bring-to-front")) {
                        bringToFront();
                    }
                }
            }
        });
    }

    /**
     * Params are wrapped on the calling thread, with a null options map treated as empty; the
     * action itself runs on the main thread.
     */
    @Override
    public void scriptPerformAction(final BKScriptContext context, final String action, HashMap<String,Object> options) {
        final PapyrusDataActionParams params = new PapyrusDataActionParams(NSDictionary.safeDictionary(options));
        performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                performAction(action, params);
            }
        });
    }

    @Override
    public void scriptPropertyWithDataDict(final BKScriptContext context, final HashMap<String,Object> properties) {
        performBlockOnMainThread(new Runnable() {
            @Override
            public void run() {
                setProperties(properties);
            }
        });
    }

    /**
     * With a handler the value is read on the main thread, passed to the handler through the
     * script context, and null is returned at once. Without one the value is read on the calling
     * thread and returned; an empty property name means the view's value.
     */
    @Override
    public String scriptValueForProperty(final BKScriptContext context, final String property, final Object handler) {
        if (handler != null) {
            performBlockOnMainThread(new Runnable() {
                @Override
                public void run() {
                    final String value = NSString.safeString(property).length() > 0 ? valueForProperty(property) : getValue();

                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            context.callWithArguments(handler, NSArray.getArrayWithObjects(value));
                        }
                    };

                    context.addOperation(runnable);
                }
            });

            return null;
        }
        else if (NSString.safeString(property).length() > 0) {
            return valueForProperty(property);
        }
        else {
            return getValue();
        }
    }

    @Override
    public Object scriptViewForKey(BKScriptContext context, String key, String property) {
        return null;
    }

    public PapyrusSelectMode selectModeForProperty(String key, PapyrusSelectMode defaultValue) {
        String value = valueForProperty(key, null);

        if (value != null) {
            return PapyrusObject.selectModeForValue(value);
        }

        return defaultValue;
    }

    /**
     * Stored even without an image view so a later background image uses it.
     */
    public void setBackgroundScaleMode(UIView.UIViewContentMode scaleMode) {
        if (mBackgroundImageView != null) {
            mBackgroundImageView.setScaleMode(scaleMode);
        }

        mBackgroundScaleMode = scaleMode;
    }

    public void setContentBackgroundColor(int color) {
        setBackgroundColor(color);
    }

    /**
     * A non-null image creates the image view on first use at index 0, below all other subviews,
     * sized to the bounds and resizing with them; null removes it. The last step sets the image
     * only while an image view exists.
     */
    public void setContentBackgroundImage(UIImage image) {
        BKImageView imageView = mBackgroundImageView;

        if (image != null) {
            if (imageView == null) {
                imageView = mBackgroundImageView = new BKImageView(getContext(), getBounds());
                // flexible width and height
                imageView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
                imageView.setBackgroundColor(Color.TRANSPARENT);
                imageView.setScaleMode(mBackgroundScaleMode);
                addView(imageView, 0);
            }
        }
        else {
            if (imageView != null) {
                imageView.removeFromSuperview();
                imageView = mBackgroundImageView = null;
            }
        }

        if (mBackgroundImageView != null) {
            mBackgroundImageView.setImage(image);
        }
    }

    public void setContentBorderColor(int color) {
        setBorderColor(color);
    }

    public void setContentBorderRadius(float radius) {
        setCornerRadius(radius);
    }

    public void setContentBorderWidth(float width) {
        setBorderWidth(width);
    }

    /**
     * Moves the center to mOriginCenter plus contentOffset, so offsets are absolute, not
     * cumulative: origin center (50,50) with offset (10,-5) gives (60,45) however often it is
     * applied.
     */
    public void setContentOffset(Point contentOffset) {
        float x = mOriginCenter.x + contentOffset.x;
        float y = mOriginCenter.y + contentOffset.y;

        // Skips setCenter when the center would not change.
        if (getCenter().equals(new Point(x, y)) == false) {
            setCenter(new Point(x, y));
        }

        mContentOffset = contentOffset;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public void setDraggable(boolean draggable) {
        mDraggable = draggable;
    }

    public void setFollowsScroll(boolean followsScroll) {
        mFollowsScroll = followsScroll;
    }

    /**
     * Every frame change rebases mOriginCenter, which setContentOffset and the default follow
     * bounds build on.
     */
    @Override
    public void setFrame(Rect frame) {
        super.setFrame(frame);
        mOriginCenter = getCenter();
    }

    public void setMaxSize(Size maxSize) {
        mMaxSize = maxSize;
    }

    public void setMinSize(Size minSize) {
        mMinSize = minSize;
    }

    public void setOwner(UIView owner) {
        mOwner = owner;
    }

    /**
     * Handles only the color, alpha, rotation, scale and draggable keys and ignores others; scale
     * replaces the whole transform with a uniform scale.
     */
    public void setProperties(HashMap<String,Object> properties) {
        for (String propertyKey: properties.keySet()) {
            String propertyValue = NSDictionary.getStringForKey(properties, propertyKey);

            if (propertyKey.equals("content-background-color")) {
                setContentBackgroundColor(PapyrusObject.colorForValue(propertyValue));
            }
            else if (propertyKey.equals("content-border-color")) {
                setContentBorderColor(PapyrusObject.colorForValue(propertyValue));
            }
            else if (propertyKey.equals("alpha")) {
                setAlpha(NSString.floatValue(propertyValue));
            }
            else if (propertyKey.equals("rotation")) {
                setRotation(NSString.floatValue(propertyValue));
            }
            else if (propertyKey.equals("scale")) {
                float scale = NSString.floatValue(propertyValue);
                setTransform(CGAffineTransform.makeScale(scale, scale));
            }
            else if (propertyKey.equals("draggable")) {
                setDraggable(PapyrusObject.boolForValue(propertyValue));
            }
        }
    }

    public void setSavesState(boolean savesState) {
        mSavesState = savesState;
    }

    public void setSimulatesFullscreen(boolean simulatesFullscreen) {
        mSimulatesFullscreen = simulatesFullscreen;
    }

    public void setStateParams(HashMap<String,Object> stateParams) {

    }

    public void setSuspendsWhenReuse(boolean suspendsWhenReuse) {
        mSuspendsWhenReuse = suspendsWhenReuse;
    }

    /**
     * Stores before notifying so didChangeTheme can read getTheme.
     */
    public void setTheme(String theme) {
        mTheme = theme;
        didChangeTheme(theme);
    }

    /**
     * Converts this view's frame into sbmlView's coordinates and tests whether the point lies
     * inside.
     */
    public boolean shouldBeginDraggingAtPoint(PapyrusSbmlView sbmlView, Point pointInSbmlView) {
        Rect frameInSbmlView = UIView.convertRect(getFrame(), (View)getParent(), sbmlView);
        return frameInSbmlView.contains(pointInSbmlView);
    }

    /**
     * Default for suspends-when-reuse in setObject.
     */
    public boolean shouldSuspendWhenReuse() {
        return true;
    }

    public void showObjectViewsForIdentifiers(ArrayList<String> identifiers) {
        for (String identifier: identifiers) {
            UIView objectView = mDelegate.objectViewGetObjectViewForIdentifier(this, identifier);

            if (objectView != null) {
                objectView.setHidden(false);
            }
        }
    }

    public void showSectionsForIdentifiers(ArrayList<String> identifiers) {
        for (String identifier: identifiers) {
            mDelegate.objectViewShowSectionForIdentifier(this, identifier);
        }
    }

    public boolean simulatesFullscreen() {
        return mSimulatesFullscreen;
    }

    public Size sizeForProperty(String key, Size defaultSize) {
        String value = valueForProperty(key, null);

        if (value != null) {
            return PapyrusObject.sizeForValue(value);
        }

        return defaultSize;
    }

    /**
     * Style from the indicator property, else the platform small inverse progress bar style.
     */
    public void startActivityIndicator() {
        startActivityIndicatorWithStyle(indicatorStyleForProperty("indicator", android.R.attr.progressBarStyleSmallInverse));
    }

    public UIImage stretchedImageForProperty(String key) {
        String value = valueForProperty(key, null);

        if (value != null) {
            return getStretchedImageNamed(value);
        }

        return null;
    }

    /**
     * Only an active view suspends, and a second suspend before resume does nothing.
     */
    public void suspend() {
        if (mActivated && mSuspended == false) {
            mSuspended = true;
            didSuspend();
        }
    }

    public boolean suspendsWhenReuse() {
        return mSuspendsWhenReuse;
    }

    public NSText.NSTextAlignment textAlignmentForProperty(String key, NSText.NSTextAlignment defaultValue) {
        String value = valueForProperty(key, null);

        if (value != null) {
            return PapyrusObject.textAlignmentForValue(value);
        }

        return defaultValue;
    }

    public UIImage thumbnailImageForProperty(String key, Size targetSize) {
        String value = valueForProperty(key, null);

        if (value != null) {
            return getThumbnailImageNamed(value, targetSize);
        }

        return null;
    }

    /**
     * Parsed by NSString.timeInterval; 0 when absent.
     */
    public long timeIntervalForProperty(String key) {
        String value = valueForProperty(key, null);

        if (value != null) {
            return NSString.timeInterval(value);
        }

        return 0;
    }

    public NSTimeZone timeZoneForProperty(String key) {
        String value = valueForProperty(key, null);

        if (value != null) {
            return NSTimeZone.getTimeZoneWithAbbreviation(value);
        }

        return null;
    }

    public void unfreeze() {
        if (mDelegate != null)
            mDelegate.objectViewDidRequestToUnfreeze(this);
    }

    public void updateStatus() {

    }

    public boolean usesForScreenshot() {
        return boolValueForProperty("uses-for-screenshot", false);
    }

    /**
     * When true, setObject skips loading content-background-image.
     */
    public boolean usesOwnBackgroundImage() {
        return false;
    }

    /**
     * Gates reading max and min size in setObject and replaceObject; off here.
     */
    public boolean usesSizeConstraints() {
        return false;
    }

    /**
     * Resolves a raw value: each #{reference} is replaced through getValueForQualifiedIdentifier,
     * repeating until no template remains, so a replacement that itself holds a template is
     * expanded too. Then #_ becomes this view's value and escaped quotes are unescaped. Example:
     * Hello #{name:title}, with view name's title Ann, gives Hello Ann; an unresolved reference
     * becomes empty text.
     */
    public String valueForProperty(String key) {
        String value = rawValueForProperty(key);
        String qualifiedIdentifier;

        // replace each #{identifier} template with the value it refers to
        while ((qualifiedIdentifier = NSString.searchStringWithPattern(value, "\\#\\{([^#\\}]+)\\}", 1)) != null) {
            String quotedIdentifier = String.format("#{%s}", qualifiedIdentifier);
            String stringValue = getValueForQualifiedIdentifier(qualifiedIdentifier);
            value = value.replace(quotedIdentifier, stringValue);
        }

        if (value.contains("#_")) {
            value = value.replace("#_", getValue());
        }

        return value.replace("\\\"", "\"");
    }

    /**
     * Treats empty as absent: an empty resolved value returns defaultValue, which most typed
     * getters pass as null.
     */
    public String valueForProperty(String key, String defaultValue) {
        String value = valueForProperty(key);

        if (value != null && value.length() > 0) {
            return value;
        }

        return defaultValue;
    }

    /**
     * Keeps only non-empty resolved values, so positions need not line up with the input list.
     */
    public ArrayList<String> valuesForProperties(ArrayList<String> properties) {
        ArrayList<String> values = new ArrayList<>();

        for (String property: properties) {
            String value = valueForProperty(property);

            if (value.length() > 0) {
                values.add(value);
            }
        }

        return values;
    }

    /**
     * Null when absent, otherwise the value split by NSString.values.
     */
    public ArrayList<String> valuesForProperty(String key) {
        String value = valueForProperty(key, null);

        if (value != null) {
            return NSString.values(value);
        }

        return null;
    }

    public UIVisualEffect visualEffectForProperty(String key, UIVisualEffect defaultValue) {
        String value = valueForProperty(key, null);

        if (value != null) {
            return PapyrusObject.visualEffectForValue(value);
        }

        return defaultValue;
    }

    /**
     * Script-facing wrapper exposing a view through PapyrusObjectViewExport; each call converts
     * script values and forwards to the matching script* method. After deactivate every call does
     * nothing and those with results return null, so scripts that still hold the bridge no longer
     * reach the view.
     */
    public static class Bridge extends JSObject implements PapyrusObjectViewExport {

        private PapyrusObjectView mObjectView;
        private boolean mActivated;

        public Bridge(BKScriptContext scriptContext, PapyrusObjectView objectView) {
            super(scriptContext, PapyrusObjectViewExport.class);

            mObjectView = objectView;
            // Starts active; only deactivate turns it off, and nothing turns it back on.
            mActivated = true;
        }

        @Override
        public void action(String actionName, HashMap<String,Object> actionParams) {
            BKScriptContext context = (BKScriptContext)getContext();

            if (mActivated)
                mObjectView.scriptPerformAction(context, actionName, actionParams);
        }

        @Override
        public void center(Object point, Object identifier, HashMap<String,Object> params) {
            BKScriptContext context = (BKScriptContext)getContext();

            // toPoint, toString and toDictionary convert script-side values before the view sees
            // them.
            if (mActivated)
                mObjectView.scriptCenterToPoint(context, toPoint(point), toString(identifier), toDictionary(params));
        }

        @Override
        public Object data(String key, Object defaultValue) {
            BKScriptContext context = (BKScriptContext)getContext();

            // The default is converted to a native value on the way in and the result back to a
            // script value on the way out.
            if (mActivated)
                return toValue(mObjectView.scriptDataForKey(context, key, toNative(defaultValue)));
            else
                return null;
        }

        public void deactivate() {
            mActivated = false;
        }

        @Override
        public Object form(String objectIdentifier, Object notifier) {
            BKScriptContext context = (BKScriptContext)getContext();

            if (mActivated) {
                return toValue(mObjectView.scriptFormForIdentifier(context, objectIdentifier, toString(notifier)));
            }
            else
                return null;
        }

        @Override
        public String format(String property) {
            BKScriptContext context = (BKScriptContext)getContext();

            if (mActivated)
                return mObjectView.scriptFormatForProperty(context, property);
            else
                return null;
        }

        @Override
        public void geometry(String type, Object identifier, Object handler) {
            BKScriptContext context = (BKScriptContext)getContext();

            if (mActivated)
                mObjectView.scriptGeometryForType(context, type, toString(identifier), handler);
        }

        public PapyrusObjectView getObjectView() {
            return mObjectView;
        }

        @Override
        public void layout(Object frameStruct, Object identifier, HashMap<String,Object> options) {
            BKScriptContext context = (BKScriptContext)getContext();

            if (mActivated)
                mObjectView.scriptChangeLayout(context, toRect(frameStruct), toString(identifier), options);
        }

        @Override
        public void move(Object pointStruct, Object identifier, HashMap<String,Object> options) {
            BKScriptContext context = (BKScriptContext)getContext();

            if (mActivated)
                mObjectView.scriptMoveToPoint(context, toPoint(pointStruct), toString(identifier), options);
        }

        @Override
        public void property(HashMap<String,Object> dataDict) {
            BKScriptContext context = (BKScriptContext)getContext();

            if (mActivated)
                mObjectView.scriptPropertyWithDataDict(context, dataDict);
        }

        @Override
        public String value(Object property, Object handler) {
            BKScriptContext context = (BKScriptContext)getContext();

            if (mActivated)
                return mObjectView.scriptValueForProperty(context, toString(property), handler);
            else
                return null;
        }

        @Override
        public Object view(Object objectIdentifier, Object propertyKey) {
            BKScriptContext context = (BKScriptContext)getContext();

            if (mActivated)
                return mObjectView.scriptViewForKey(context, toString(objectIdentifier), toString(propertyKey));
            else
                return null;
        }

    }
}

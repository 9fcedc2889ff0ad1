/*
 * Serves as the app delegate. At launch it compares the stored system and bundle versions with the
 * current ones, saves them, and discards every cache when either one changed. Configuration
 * registers the view class for each object type string and then calls the URL cache hook. Pending
 * auth and payment requests are held until their callbacks run, and each gets a chance to claim
 * incoming URLs. One object view can be scheduled so that its play method is invoked by reflection
 * when the app enters the background or comes back to the foreground. openURL sends web links to
 * an in-app browser, tel and mailto links to agents, and everything else to the system.
 */
package net.jalsavo.papyrus;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.lang.reflect.Method;

import net.jalsavo.basekit.BKAppDelegate;
import net.jalsavo.basekit.BKJukebox;
import net.jalsavo.basekit.BKNetwork;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSBundle;
import net.jalsavo.basekit.NSURL;
import net.jalsavo.basekit.NSUserDefaults;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIApplication;
import net.jalsavo.basekit.UIDevice;
import net.jalsavo.basekit.UIViewController;
import net.jalsavo.basekit.UIWebViewController;
import net.jalsavo.papyrus.cloud.AuthRequest;
import net.jalsavo.papyrus.payment.PaymentRequest;

public class PapyrusAppDelegate extends BKAppDelegate
{
    static {
        // Both native libraries load once, when the class is first initialized, so they are in
        // place before any delegate method runs. If a library is missing, initialization fails
        // with an UnsatisfiedLinkError.
        System.loadLibrary("sbml");
        System.loadLibrary("errs");
    }

    //------------------------------------------------------------------------------------------------
    // Attributes.
    //------------------------------------------------------------------------------------------------
    private PapyrusAuthRequest mAuthRequest;
    /**
     * Like the auth request above it, this pending payment request is set by its register method
     * and offered incoming URLs in handleOpenURL, after the auth request. Its own callback sets it
     * back to null once the caller's handler has run.
     */
    private PapyrusPaymentRequest mPaymentRequest;
    /**
     * At most one object view is scheduled at a time. A new schedule replaces the old one, and
     * cancelPlayingForBackground clears it only when given this same instance.
     */
    private PapyrusObjectView mPlayerForBackground;

    //------------------------------------------------------------------------------------------------
    // Event handling.
    //------------------------------------------------------------------------------------------------
    @Override
    public void applicationDidBecomeActive(UIApplication application) {
        super.applicationDidBecomeActive(application);

        // This runs on every activation, after the base class, so cellular use is switched off
        // again each time the app becomes active.
        BKNetwork.setAllowCellularNetwork(false);
    }

    /**
     * Empty hook for subclasses. Launch calls it only when a bundle version was stored before and
     * differs from the current one, and it passes the previously stored value as oldVersion.
     */
    public void applicationDidChangeFromBundleVersion(UIApplication application, String oldVersion) {
    }

    /**
     * Empty hook for subclasses. Launch calls it only when a system version was stored before and
     * differs from the current one, and it passes the previously stored value.
     */
    public void applicationDidChangeFromSystemVersion(UIApplication application, String oldVersion) {
    }

    @Override
    public void applicationDidEnterBackground(UIApplication application) {
        super.applicationDidEnterBackground(application);

        // Reflection looks up a public no-argument play method on the view's runtime class. If
        // there is none, or the call throws, the exception is caught and printed, and the
        // transition to the background goes on.
        if(mPlayerForBackground != null) {
            try {
                Method playMethod = mPlayerForBackground.getClass().getMethod("play");
                playMethod.invoke(mPlayerForBackground);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void applicationDidReceiveMemoryWarning(UIApplication application) {
        super.applicationDidReceiveMemoryWarning(application);

        // Frees the shared image and text caches, then lets a subclass drop its URL cache. Unlike
        // discardAllCache, this leaves the book and article caches alone.
        PapyrusImageCache.getSharedCache().clear();
        PapyrusTextCache.getSharedCache().clear();
        this.clearURLCache();
    }

    @Override
    public boolean applicationOpenURL(UIApplication application, Uri uri, Intent extras) {
        // Incoming URLs go to the pending auth and payment requests. A false result means neither
        // request claimed the URL.
        return this.handleOpenURL(uri);
    }

    @Override
    public void applicationWillEnterForeground(UIApplication application) {
        super.applicationWillEnterForeground(application);

        // This is the same reflective play call as on entering the background, made for the
        // scheduled view when the app returns to the foreground.
        if(mPlayerForBackground != null) {
            try {
                Method playMethod = mPlayerForBackground.getClass().getMethod("play");
                playMethod.invoke(mPlayerForBackground);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean applicationWillFinishLaunchingWithOptions(UIApplication application, Intent options) {
        // If the base class declines to launch, the version check is skipped and false is passed
        // on.
        boolean result = super.applicationWillFinishLaunchingWithOptions(application, options);
        if(!result) return false;

        SharedPreferences userDefaults = NSUserDefaults.getStandardUserDefaults();
        SharedPreferences.Editor editor = userDefaults.edit();
        boolean modified = false;

        UIDevice device = UIDevice.getCurrentDevice();
        String newSystemVersion = device.getSystemVersion();
        // On the very first launch nothing has been stored yet, so this is null.
        String oldSystemVersion = userDefaults.getString("SystemVersion", null);

        NSBundle bundle = NSBundle.getMainBundle();
        String newBundleVersion = bundle.getBundleVersion();
        String oldBundleVersion = userDefaults.getString("BundleVersion", null);

        // equals is called on newSystemVersion, so it must not be null. On a first launch the
        // stored value is null: the new version is saved and modified becomes true, but the hook
        // is not called. Example: with stored "9" and current "10", "10" is saved and the hook
        // receives "9".
        if(!newSystemVersion.equals(oldSystemVersion)) {
            editor.putString("SystemVersion", newSystemVersion);

            if(oldSystemVersion != null)
                this.applicationDidChangeFromSystemVersion(application, oldSystemVersion);

            modified = true;
        }

        // This is the same check for the bundle version, which likewise must not be null.
        if(!newBundleVersion.equals(oldBundleVersion)) {
            editor.putString("BundleVersion", newBundleVersion);

            if(oldBundleVersion != null)
                this.applicationDidChangeFromBundleVersion(application, oldBundleVersion);

            modified = true;
        }

        // Apply changes.
        editor.apply();

        // Discard all caches if the app was upgraded or the system was upgraded.
        if(modified) {
            // This runs after both versions are written, so caches are discarded once per change.
            // Because a first launch also sets modified, the first launch discards caches too.
            // apply writes asynchronously, so the stored versions may reach disk after this point.
            this.discardAllCache();
        }

        return true;
    }

    @Override
    public void applicationWillTerminate(UIApplication application) {
        super.applicationWillTerminate(application);

        // Stops the shared jukebox as the app terminates, after the base class has run.
        BKJukebox.getSharedInstance().stop();
    }

    //------------------------------------------------------------------------------------------------
    // Special event handling.
    //------------------------------------------------------------------------------------------------
    public boolean canOpenURL(Uri url) {
        UIApplication app = UIApplication.getSharedApplication();
        return app.canOpenURL(url);
    }

    public void cancelPlayingForBackground(PapyrusObjectView object) {
        // The comparison is by identity, so a different view instance leaves the scheduled player
        // in place.
        if(mPlayerForBackground == object) {
            mPlayerForBackground = null;
        }
    }

    // This method should be overridded if you wnat to handle clearing URL cache.
    public void clearURLCache() {
    }

    //------------------------------------------------------------------------------------------------
    // A chance to set up additional parameters.
    //------------------------------------------------------------------------------------------------
    public void configureApplication() {
        // Base configuration runs first. Object classes are registered before the URL cache hook,
        // so an override of configureURLCache runs with the type table already filled.
        super.configureApplication();

        this.registerObjectClasses();
        this.configureURLCache();
    }

    // This method should be overridded if you wnat to handle URL cache.
    public void configureURLCache() {
    }

    /**
     * Unlike the memory-warning path, this also clears the book and article caches.
     * PapyrusArticle.discardAllCache does that by removing every entry under the Articles cache
     * directory.
     */
    public void discardAllCache() {
        PapyrusImageCache imageCache = PapyrusImageCache.getSharedCache();
        PapyrusTextCache textCache = PapyrusTextCache.getSharedCache();

        // Remove all caches.
        imageCache.clear();
        textCache.clear();

        // Remove all book and article caches.
        PapyrusBook.discardAllCache();
        PapyrusArticle.discardAllCache();
    }

    // This method should be overridded if customized class will be used for PapyrusBook.
    public Class getClassForBook() {
        return PapyrusBook.class;
    }

    /**
     * The auth request sees the URL first. The payment request gets it only when there is no auth
     * request or the auth request declines it. This method never clears either field; their
     * callbacks do.
     */
    public boolean handleOpenURL(Uri uri) {
        if(mAuthRequest != null) {
            if(mAuthRequest.handleOpenURL(uri)) return true;
        }
        if(mPaymentRequest != null) {
            if(mPaymentRequest.handleOpenURL(uri)) return true;
        }
        return false;
    }

    public void openURL(Uri uri) {
        // Schemes are checked in order. http and https open a web controller presented, animated,
        // over the topmost view controller. tel and mailto go to the phone and mail agents. Any
        // other scheme is handed to the system.
        if(NSURL.isEqualToScheme(uri, "http") || NSURL.isEqualToScheme(uri, "https")) {
            UIWebViewController webController = new UIWebViewController(uri);
            UIViewController topmostViewController = UIViewController.getTopmostViewController();
            topmostViewController.presentViewController(webController, true, null);
        }
        else if(NSURL.isEqualToScheme(uri, "tel")) {
            PapyrusPhoneAgent phoneAgent = new PapyrusPhoneAgent();
            String uriString = NSURL.getAbsoluteString(uri);
            // substring(4) drops the leading "tel:", so "tel:123" calls "123". This relies on the
            // absolute string starting with that four-character prefix.
            phoneAgent.callTo(uriString.substring(4));
        }
        else if(NSURL.isEqualToScheme(uri, "mailto")) {
            PapyrusMailAgent mailAgent = new PapyrusMailAgent();
            String uriString = NSURL.getAbsoluteString(uri);
            // substring(7) drops "mailto:", so "mailto:x" yields "x", which is passed as a
            // one-element recipient array. Anything after the recipient in the string is kept.
            mailAgent.sendTo(NSArray.getArrayWithObjects(new String[]{uriString.substring(7)}));
        }
        else {
            UIApplication app = UIApplication.getSharedApplication();
            app.openURL(uri);
        }
    }

    /**
     * Wraps the caller's handler so the pending auth request is cleared after the handler runs.
     * Registering again before that callback fires replaces the earlier request.
     */
    public void registerAuthRequest(AuthRequest request, final RunBlock handler) {
        RunBlock callback = new RunBlock() {
            @Override
            public void run(Object arg) {
                // The callback argument must be a Uri, or the cast throws a ClassCastException.
                Uri uri = (Uri)arg;
                handler.run(uri);

                // Clear.
                mAuthRequest = null;
            }
        };

        // Set as attribute.
        mAuthRequest = new PapyrusAuthRequest(request, callback);
    }

    //------------------------------------------------------------------------------------------------
    // Setup application environment.
    //------------------------------------------------------------------------------------------------

    // This method should be overridded if you want to restrict objects per application.
    public void registerObjectClasses() {
        // Each call pairs a view class with the type string beside it. Dotted types such as
        // audio.record and image.qrcode are registered as whole strings, separately from audio and
        // image.
        PapyrusObjectView.registerObjectClassForType(net.jalsavo.papyrus.PapyrusTabBarView.class, "tabbar");
        PapyrusObjectView.registerObjectClassForType(net.jalsavo.papyrus.PapyrusSectionView.class, "section");
        PapyrusObjectView.registerObjectClassForType(net.jalsavo.papyrus.PapyrusSbmlFileView.class, "sbml");
        PapyrusObjectView.registerObjectClassForType(net.jalsavo.papyrus.PapyrusSbmlListView.class, "sbmls");
        PapyrusObjectView.registerObjectClassForType(net.jalsavo.papyrus.PapyrusImageView.class, "image");
        PapyrusObjectView.registerObjectClassForType(net.jalsavo.papyrus.PapyrusLabel.class, "label");
        PapyrusObjectView.registerObjectClassForType(net.jalsavo.papyrus.PapyrusButton.class, "button");
        PapyrusObjectView.registerObjectClassForType(net.jalsavo.papyrus.PapyrusTextField.class, "textfield");
        PapyrusObjectView.registerObjectClassForType(net.jalsavo.papyrus.PapyrusTextView.class, "text");
        PapyrusObjectView.registerObjectClassForType(net.jalsavo.papyrus.PapyrusCheckBox.class, "checkbox");
        PapyrusObjectView.registerObjectClassForType(net.jalsavo.papyrus.PapyrusChoicesView.class, "choices");
        PapyrusObjectView.registerObjectClassForType(net.jalsavo.papyrus.PapyrusProgressView.class, "progress");
        PapyrusObjectView.registerObjectClassForType(net.jalsavo.papyrus.PapyrusSlider.class, "slider");
        PapyrusObjectView.registerObjectClassForType(net.jalsavo.papyrus.PapyrusTimer.class, "timer");
        PapyrusObjectView.registerObjectClassForType(net.jalsavo.papyrus.PapyrusInputControl.class, "input");
        PapyrusObjectView.registerObjectClassForType(net.jalsavo.papyrus.PapyrusPointView.class, "point");
        PapyrusObjectView.registerObjectClassForType(net.jalsavo.papyrus.PapyrusDrawingView.class, "drawing");
        PapyrusObjectView.registerObjectClassForType(net.jalsavo.papyrus.PapyrusPhotoView.class, "photo");
        PapyrusObjectView.registerObjectClassForType(net.jalsavo.papyrus.PapyrusPhotoZoomView.class, "photozoom");
        PapyrusObjectView.registerObjectClassForType(net.jalsavo.papyrus.PapyrusPhotoPlusView.class, "photoplus");
        PapyrusObjectView.registerObjectClassForType(net.jalsavo.papyrus.PapyrusPhotoRollView.class, "photoroll");
        PapyrusObjectView.registerObjectClassForType(net.jalsavo.papyrus.PapyrusPhotoScrollView.class, "photoscroll");
        PapyrusObjectView.registerObjectClassForType(net.jalsavo.papyrus.PapyrusMultiPhotoView.class, "multiphoto");
        PapyrusObjectView.registerObjectClassForType(net.jalsavo.papyrus.PapyrusMapView.class, "map");
        PapyrusObjectView.registerObjectClassForType(net.jalsavo.papyrus.PapyrusMiniMapView.class, "minimap");
        PapyrusObjectView.registerObjectClassForType(net.jalsavo.papyrus.PapyrusAudioView.class, "audio");
        PapyrusObjectView.registerObjectClassForType(net.jalsavo.papyrus.PapyrusAudioRecordView.class, "audio.record");
        PapyrusObjectView.registerObjectClassForType(net.jalsavo.papyrus.PapyrusVideoView.class, "video");
        PapyrusObjectView.registerObjectClassForType(net.jalsavo.papyrus.PapyrusWebVideoView.class, "webvideo");
        PapyrusObjectView.registerObjectClassForType(net.jalsavo.papyrus.PapyrusYouTubeView.class, "youtube");
        PapyrusObjectView.registerObjectClassForType(net.jalsavo.papyrus.PapyrusWebtoonView.class, "webtoon");
        PapyrusObjectView.registerObjectClassForType(net.jalsavo.papyrus.PapyrusWebView.class, "web");
        PapyrusObjectView.registerObjectClassForType(net.jalsavo.papyrus.PapyrusComicView.class, "comic");
        PapyrusObjectView.registerObjectClassForType(net.jalsavo.papyrus.PapyrusPdfPageView.class, "pdf");
        PapyrusObjectView.registerObjectClassForType(net.jalsavo.papyrus.PapyrusEffectView.class, "effect");
        PapyrusObjectView.registerObjectClassForType(net.jalsavo.papyrus.PapyrusAnimationView.class, "animation");
        PapyrusObjectView.registerObjectClassForType(net.jalsavo.papyrus.PapyrusChartView.class, "chart");
        PapyrusObjectView.registerObjectClassForType(net.jalsavo.papyrus.PapyrusCameraView.class, "camera");
        PapyrusObjectView.registerObjectClassForType(net.jalsavo.papyrus.PapyrusBlankView.class, "blank");
        PapyrusObjectView.registerObjectClassForType(net.jalsavo.papyrus.PapyrusEditorView.class, "editor");
        PapyrusObjectView.registerObjectClassForType(net.jalsavo.papyrus.PapyrusQrCodeView.class, "image.qrcode");
    }

    public void registerPaymentRequest(PaymentRequest request, final RunBlock handler) {
        RunBlock callback = new RunBlock() {
            @Override
            public void run(Object arg) {
                // The result must be a non-null Integer. Null fails with a NullPointerException on
                // unboxing, and any other type fails with a ClassCastException.
                int result = (Integer)arg;
                handler.run(result);

                // Clear.
                mPaymentRequest = null;
            }
        };

        // Set as attribute.
        mPaymentRequest = new PapyrusPaymentRequest(request, callback);
    }

    public void schedulePlayingForBackground(PapyrusObjectView object) {
        // Scheduling the same view again changes nothing. A replaced view is only forgotten here;
        // nothing stops it.
        if(mPlayerForBackground != object) {
            mPlayerForBackground = object;
        }
    }
}

package net.jalsavo.baseapp;

import android.content.SharedPreferences;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKAnimator;
import net.jalsavo.basekit.BKAudioSession;
import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.BKScriptRuntime;
import net.jalsavo.basekit.BKSimpleViewController;
import net.jalsavo.basekit.BKWebProcessPool;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.NSOperationQueue;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIApplication;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIScrollView;
import net.jalsavo.basekit.UIScrollViewBase;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.UIViewController;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Side;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusArticle;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.PapyrusFontLoader;
import net.jalsavo.papyrus.PapyrusInputControl;
import net.jalsavo.papyrus.PapyrusInputHandler;
import net.jalsavo.papyrus.PapyrusInputMark;
import net.jalsavo.papyrus.PapyrusMediaRelayServer;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectActionParams;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusTabBarItem;
import net.jalsavo.papyrus.PapyrusTabBarView;
import net.jalsavo.papyrus.analytics.MainAnalytics;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.app.PackageStorage;
import net.jalsavo.papyrus.article.ArticleStore;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.mybooks.BookcaseStorage;
import net.jalsavo.papyrus.mybooks.MyBooksStorage;
import net.jalsavo.papyrus.mybooks.ReadingHistory;
import net.jalsavo.papyrus.mybooks.ReadingNoteList;
import net.jalsavo.papyrus.mybooks.ReadingSeries;
import net.jalsavo.papyrus.mybooks.RecentBookList;
import net.jalsavo.papyrus.payment.ProductInvoice;
import net.jalsavo.papyrus.playlist.PlaylistStorage;
import net.jalsavo.papyrus.rights.RightsManager;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreFileStorage;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.WishList;
import net.jalsavo.papyrus.tracker.MainTracker;
import net.jalsavo.papyrus.work.WorkManager;

/**
 * Base controller for one sub-view inside the main view controller. It forwards most service
 * lookups and UI requests to the main view controller and tracks this sub-view's orientation,
 * minimized state and toolbar or navibar visibility. It also provides default, mostly null or
 * no-op, implementations of the SbmlView and scroll-view delegate callbacks that subclasses
 * override.
 */
public class SubViewController extends BKSimpleViewController implements PapyrusSbmlView.Delegate, UIScrollView.Delegate {
    public enum SubViewOrientation {
        Unknown,
        Portrait,
        Landscape,
    }

    /**
     * Each mask bit is 1 shifted by the enum ordinal. With the order Unknown, Portrait, Landscape
     * that gives None = 0, Portrait = 1 << 1 = 2, Landscape = 1 << 2 = 4 and All = 2 | 4 = 6. Bit
     * 1 (Unknown) is never part of any mask. Reordering or inserting enum constants changes every
     * mask value.
     */
    public static final int SubViewOrientationMaskNone      = 0;
    public static final int SubViewOrientationMaskPortrait  = (1 << SubViewOrientation.Portrait.ordinal());
    public static final int SubViewOrientationMaskLandscape = (1 << SubViewOrientation.Landscape.ordinal());
    public static final int SubViewOrientationMaskAll       = (SubViewOrientationMaskPortrait | SubViewOrientationMaskLandscape);

    private MainViewBaseController mMainViewController;
    private NSOperationQueue mOperationQueue;
    private String mSubView;
    private String mNavibarTitle;
    private boolean mIsCurrentSubView;
    private boolean mNeedsReloading;
    private boolean mNeedsViewWillAppear;
    private boolean mViewMinimized;
    private boolean mLockRotation;
    private boolean mPopupMode;
    private boolean mFloating;
    private boolean mAutoHidesToolbar;
    private boolean mScrollsToForward;
    private int mLastAutoresizingMask;
    private int mLastScrollOffsetY;
    private SubViewOrientation mOrientation;
    private SubViewOrientation mLastOrientation;
    private SubViewNavibarView mNavibarView;
    private UIView mContentView;
    private UIView mToolbarView;

    /**
     * Constructs a new SubViewController instance.
     */
    public SubViewController(MainViewBaseController mainViewController) {
        // The main view controller and operation queue are assigned before initController, so an
        // override can already use them. Fields declared in a subclass are not yet initialized
        // when initController runs from this constructor, because Java runs subclass field
        // initializers only after the super constructor returns.
        super();
        mMainViewController = mainViewController;
        mOperationQueue = new NSOperationQueue();

        initController();
    }

    /**
     * A factory method to return a class for sublcassing.
     *
     * @return A class for sublcassing.
     */
    public static Class getSubViewClass() {
        // Subclasses hide this static method to report their own class. A static method is not
        // overridden, so the class is chosen by the type the call is made on.
        return SubViewController.class;
    }

    /**
     * Adds an operation to the operation queue of the controller.
     */
    public void addOperation(Runnable operation) {
        // All operations, including those forwarded from SbmlView through sbmlViewAddOperation, go
        // to this controller's single queue.
        mOperationQueue.addOperation(operation);
    }

    /**
     * Asks the main view controller to alert the user to log in.
     */
    public void alertToLogin() {
        mMainViewController.alertToLogin();
    }

    /**
     * Returns a boolean value indicating whether this sub-view controller automatically hide the navigation toolbar.
     */
    public boolean autoHidesToolbar() {
        return mAutoHidesToolbar;
    }

    /**
     * Cancels the scheduled call to the viewWillAppear method.
     */
    public void cancelViewWillAppear() {
        // Effective only before the callback queued by scheduleViewWillAppear runs. After that,
        // the flag is already cleared.
        mNeedsViewWillAppear = false;
    }

    /**
     * Updates the status of being minimized after the sub-view controller has been maximized.
     */
    public void didMaximizeView() {
        mMainViewController.didMaximizeViewForSubViewController(this);
    }

    /**
     * Updates the status of being minimized after the sub-view controller has been minimized.
     */
    public void didMinimizeView() {
        mMainViewController.didMinimizeViewForSubViewController(this);
    }

    /**
     * This method is called when the current app has been reset.
     */
    public void didResetApp() {
    }

    /**
     * Hides any views associated with the view controller. Subclasses override this method in order to hide them.
     */
    public void disappearSubviews() {
    }

    /**
     * Requests to dismiss a pop-up view controller presented by the parent view controller.
     */
    public void dismissPopupViewController() {
        mMainViewController.dismissPopupViewController();
    }

    /**
     * Hides the views presented by the sub-view controller. Subclasses override this method in order to hide them.
     */
    public void dismissPresentedViews() {
    }

    /**
     * Requests to freeze the main view.
     *
     * @param message The freeze mesage to display.
     */
    public void freezeWithMessage(String message) {
        mMainViewController.freezeWithMessage(message);
    }

    /**
     * Returns the current identifier for the associated app.
     *
     * @return The current identifier for the associated app.
     */
    public String getAppID() {
        return mMainViewController.getIdentifier();
    }

    /**
     * Returns an app package object for the associated app.
     *
     * @return App-package object for the associated app.
     */
    public PapyrusPackage getAppPackage() {
        return mMainViewController.getAppPackage();
    }

    /**
     * Returns an app-settings object for the associated app.
     *
     * @return The app-specific settings object.
     */
    public AppSettings getAppSettings() {
        return mMainViewController.getAppSettings();
    }

    /**
     * Returns the app version.
     *
     * @return The app version.
     */
    public String getAppVersion() {
        return mMainViewController.getAppVersion();
    }

    /**
     * Returns a store object for storing and fetching article data.
     *
     * @return A store object for storing and fetching article data.
     */
    public ArticleStore getArticleStore() {
        return mMainViewController.getArticleStore();
    }

    /**
     * Returns a common bookcase storage.
     *
     * @return A common bookcase storage.
     */
    public BookcaseStorage getBookcaseStorage() {
        return mMainViewController.getBookcaseStorage();
    }

    public MyBooksStorage getBooksStorage() {
        return mMainViewController.getBooksStorage();
    }

    /**
     * Returns the topmost view of the sub-view controller.
     *
     * @return The topmost view of the sub-view controller.
     */
    public UIView getContentView() {
        return mContentView;
    }

    /**
     * Returns a dictionary that contains the current screen O/S environment information.
     *
     * @return A dictionary that contains the current screen O/S environment information.
     */
    public HashMap<String, String> getEnvironment() {
        HashMap<String, String> environment = new HashMap<String, String>();
        // Holds only the orientation. Unknown reports "portrait", because only Landscape counts as
        // landscape.
        environment.put("ORIENTATION", isLandscape() ? "landscape" : "portrait");
        return environment;
    }

    /**
     * Returns an environment used by SbmlView.
     *
     * @param sbmlView The SbmlView instance referenced from within this method.
     *
     * @return An environment used by SbmlView.
     */
    @Override
    public HashMap<String, String> getEnvironmentForSbmlView(PapyrusSbmlView sbmlView) {
        // Null by default, as are the other SbmlView provider callbacks below. Subclasses return
        // their own instances.
        return null;
    }

    /**
     * Returns a store file storage.
     *
     * @return A store file storage.
     */
    public StoreFileStorage getFileStorage() {
        return mMainViewController.getFileStorage();
    }

    /**
     * Returns a font loader used by SbmlView.
     *
     * @param sbmlView The SbmlView instance referenced from within this method.
     *
     * @return A font loader used by SbmlView.
     */
    @Override
    public PapyrusFontLoader getFontLoaderForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    /**
     * Returns an input handler used by SbmlView.
     *
     * @param sbmlView The SbmlView instance referenced from within this method.
     *
     * @return An input handler used by SbmlView.
     */
    @Override
    public PapyrusInputHandler getInputHandlerForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    /**
     * Returns a common analytics instance.
     *
     * @return A common analytics instance.
     */
    public MainAnalytics getMainAnalytics() {
        return mMainViewController.getMainAnalytics();
    }

    /**
     * Returns an instance of a Papyrus cloud service.
     *
     * @return An instance of a Papyrus cloud service.
     */
    public MainCloud getMainCloud() {
        return mMainViewController.getMainCloud();
    }

    /**
     * Returns a store service instance.
     *
     * @return A store service instance.
     */
    public MainStore getMainStore() {
        return mMainViewController.getMainStore();
    }

    /**
     * Returns an instance of the tracker.
     *
     * @return An instance of the tracker.
     */
    public MainTracker getMainTracker() {
        return mMainViewController.getMainTracker();
    }

    /**
     * Returns an instance of the main view controller.
     *
     * @return An instance of the main view controller.
     */
    public MainViewBaseController getMainViewController() {
        return mMainViewController;
    }

    /**
     * Returns a media relay server to get multimedia resources.
     * @param basePath The directory path to the multimedia resources in the package.
     * @return A media relay server to get multimedia resources.
     */
    public PapyrusMediaRelayServer getMediaRelayServerForBasePath(String basePath) {
        return mMainViewController.getMediaRelayServerForBasePath(basePath);
    }

    /**
     * Returns an inset for calculating the minimize rect.
     *
     * @return An inset for calculating the minimize rect.
     */
    public Side getMinimizeMargin() {
        // A zero margin makes the minimized strip span the full root width. Subclasses return
        // insets to shrink it.
        return new Side(0.0f, 0.0f, 0.0f, 0.0f);
    }

    /**
     * Returns the current title for the navigation bar.
     *
     * @return The current title for the navigation bar.
     */
    public String getNavibarTitle() {
        return mNavibarTitle;
    }

    /**
     * Returns the type of navigation toolbar associated with the sub-view.
     *
     * @return The type of navigation toolbar associated with the sub-view.
     */
    public String getNavibarType() {
        return null;
    }

    /**
     * Returns an instance of navigation bar associating with the controller.
     *
     * @return An instance of navigation bar associating with the controller.
     */
    public SubViewNavibarView getNavibarView() {
        return mNavibarView;
    }

    /**
     * Returns an orientation of the current screen as a sub-view.
     *
     * @return An orientation of the current screen as a sub-view.
     */
    public SubViewOrientation getOrientation() {
        return mOrientation;
    }

    /**
     * Returns an instance of common package storage.
     *
     * @return An instance of common package storage.
     */
    public PackageStorage getPackageStorage() {
        return mMainViewController.getPackageStorage();
    }

    /**
     * Returns a common playlist storage.
     *
     * @return A common playlist storage.
     */
    public PlaylistStorage getPlaylistStorage() {
        return mMainViewController.getPlaylistStorage();
    }

    /**
     * Returns a type of audio session preferred by the current sub-view controller.
     *
     * @return An audio session type preferred by the current sub-view controller.
     */
    public BKAudioSession.BKAudioSessionType getPreferredAudioSessionType() {
        // Without a sub-view identifier, no lookup is made and the type is None.
        return (mSubView != null) ? mMainViewController.getAudioSessionTypeForSubView(mSubView) : BKAudioSession.BKAudioSessionType.None;
    }

    /**
     * Returns a type of orientation preferred by the current sub-view controller.
     *
     * @return An orientation type preferred by the current sub-view controller.
     */
    public SubViewOrientation getPreferredOrientation() {
        // Portrait wins unless it is unsupported and Landscape is supported. If a subclass's mask
        // supports neither, Portrait is still returned.
        SubViewOrientation orientation = SubViewOrientation.Portrait;

        if (!supportsOrientation(orientation) && supportsOrientation(SubViewOrientation.Landscape)) {
            orientation = SubViewOrientation.Landscape;
        }

        return orientation;
    }

    /**
     * Returns a type of status bar style preferred by the current sub-view controller.
     *
     * @return A status bar style type preferred by the current sub-view controller.
     */
    public UIApplication.UIStatusBarStyle getPreferredStatusBarStyle() {
        // Without a sub-view identifier, the default status bar style is returned.
        return (mSubView != null) ? mMainViewController.getStatusBarStyleForSubView(mSubView) : UIApplication.UIStatusBarStyle.Default;
    }

    /**
     * Returns an instance of common reading history.
     *
     * @return An instance of common reading history.
     */
    public ReadingHistory getReadingHistory() {
        return mMainViewController.getReadingHistory();
    }

    /**
     * Returns a common reading note list.
     *
     * @return A common reading note list.
     */
    public ReadingNoteList getReadingNotes() {
        return mMainViewController.getReadingNotes();
    }

    /**
     * Returns an instance of common reading series.
     *
     * @return An instance of common reading series.
     */
    public ReadingSeries getReadingSeries() {
        return mMainViewController.getReadingSeries();
    }

    /**
     * Returns a common recent book list.
     *
     * @return A common recent book list.
     */
    public RecentBookList getRecentBooks() {
        return mMainViewController.getRecentBooks();
    }

    /**
     * Returns a list of membership identifiers required to request the content.
     * <p>
     *     By default, no membership identifiers are required to request the content.
     * </p>
     *
     * @return A list of membership identifiers required in order to get content.
     */
    public ArrayList<String> getRequiredMemberships() {
        return null;
    }

    /**
     * Returns a resource loader used by SbmlView.
     *
     * @param sbmlView The SbmlView instance referenced from within this method.
     *
     * @return A resource loader used by SbmlView.
     */
    @Override
    public PapyrusResourceLoader getResourceLoaderForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    /**
     * Returns a common rights manager.
     *
     * @return A common rights manager.
     */
    public RightsManager getRightsManager() {
        return mMainViewController.getRightsManager();
    }

    /**
     * Returns the root view of the main view controller.
     *
     * @return The root view of the main view controller.
     */
    @Override
    public UIView getRootView() {
        return mMainViewController.getRootView();
    }

    /**
     * Returns a root view controller for a given SbmlView.
     *
     * @param sbmlView The SbmlView instance referenced from within this method.
     *
     * @return A root view controller for a given SbmlView.
     */
    @Override
    public UIViewController getRootViewControllerForSbmlView(PapyrusSbmlView sbmlView) {
        // SbmlView content hosted here is rooted at the main view controller, not at this sub-view
        // controller.
        return mMainViewController;
    }

    /**
     * Returns a screenshot of the sub-view; none by default.
     *
     * @return A screenshot of the sub-view.
     */
    public UIImage getScreenshot() {
        return null;
    }

    /**
     * Returns a script context used by SbmlView.
     *
     * @param sbmlView The SbmlView instance referenced from within this method.
     *
     * @return A script context used by SbmlView.
     */
    @Override
    public BKScriptContext getScriptContextForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    /**
     * Returns a script runtime.
     *
     * @return A script runtime.
     */
    public BKScriptRuntime getScriptRuntime() {
        return mMainViewController.getScriptRuntime();
    }

    /**
     * Returns the identifier of the current sub-view.
     *
     * @return The SbmlView identifier of the current sub-view.
     */
    public String getSubView() {
        return mSubView;
    }

    /**
     * Returns a mask of the orientations supported by the current sub-view controller.
     *
     * @return A mask of the orientations supported by the current sub-view controller.
     */
    public int getSupportedOrientations() {
        // Every orientation bit except Unknown's. Subclasses narrow this to restrict
        // getPreferredOrientation and supportsOrientation.
        return SubViewOrientationMaskAll;
    }

    /**
     * Returns a list of tab bar items for a given tab bar view.
     *
     * @param sbmlView The SbmlView instance referenced from within this method.
     *
     * @return A list of tab bar items for a given tab bar view.
     */
    @Override
    public ArrayList<PapyrusTabBarItem> getTabBarItemsForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    /**
     * Returns a toolbar instance associating with the controller.
     *
     * @return A toolbar instance associating with the controller.
     */
    public UIView getToolbarView() {
        return mToolbarView;
    }

    /**
     * Returns a shared preference object for storing and fetching app-specific settings.
     *
     * @return A shared preference object for storing and fetching app-specific settings.
     */
    public SharedPreferences getUserDefaults() {
        return mMainViewController.getUserDefaults();
    }

    /**
     * Returns a user settings object for storing and fetching user-specific settings.
     *
     * @return A user settings object for storing and fetching user-specific settings.
     */
    public UserSettings getUserSettings() {
        return mMainViewController.getUserSettings();
    }

    /**
     * Returns a view for zooming in a scroll view content.
     *
     * @param scrollView The scroll view referenced from witihin this method.
     *
     * @return A view for zooming in a scroll view content.
     */
    @Override
    public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) {
        return null;
    }

    /**
     * Returns a web process pool.
     *
     * @return A web process pool.
     */
    public BKWebProcessPool getWebProcessPool() {
        return mMainViewController.getWebProcessPool();
    }

    /**
     * Returns a web process pool used by SbmlView.
     *
     * @param sbmlView The SbmlView instance referenced from within this method.
     *
     * @return A web process pool used by SbmlView.
     */
    @Override
    public BKWebProcessPool getWebProcessPoolForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    /**
     * Returns an instance of store wish list.
     *
     * @return An instance of store wish list.
     */
    public WishList getWishList() {
        return mMainViewController.getWishList();
    }

    /**
     * Returns a work manager.
     *
     * @return A work manager.
     */
    public WorkManager getWorkManager() {
        return mMainViewController.getWorkManager();
    }

    /**
     * A callback method invoked when the device's back button has been pressed.
     *
     * @param backKeyPressed true for the user's back key, false for a back action.
     *
     * @return A boolean value indicating whether the back key event has been handled.
     */
    public boolean handleBackPressed(boolean backKeyPressed) {
        return false;
    }

    /**
     * A callback method to capture a key-down event.
     *
     * @param keyCode A key code that represents the button pressed, from KeyEvent.
     * @param event
     *
     * @return A boolean result indicating whether the key had been handled.
     */
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * A callback method to capture a key-up event.
     *
     * @param keyCode A key code that represents the button pressed, from KeyEvent.
     * @param event
     *
     * @return A boolean result indicating whether the key had been handled.
     */
    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Handles orientation of the controller.
     */
    public void handleOrientation() {
        // Acts only while this controller is the current sub-view, which is set by viewWillAppear
        // and cleared by viewDidDisappear. An Unknown orientation is first resolved from the main
        // view controller. rotateToOrientation runs only when the result differs from the last
        // applied orientation, so repeated layout passes with no change do not rotate again.
        if (mIsCurrentSubView) {
            if (mOrientation == SubViewOrientation.Unknown) {
                mOrientation = mMainViewController.getSubViewOrientation();
            }

            if (mOrientation != mLastOrientation) {
                rotateToOrientation(mOrientation);
            }

            // Recorded after the rotate call, so the next pass compares against the orientation
            // that was just applied.
            mLastOrientation = mOrientation;
        }
    }

    /**
     * Hides the navigation bar by moving it above the top edge.
     *
     * @param animated true if you want to animate the change; otherwise, false.
     */
    public void hideNavibarAnimated(boolean animated) {
        if (mNavibarView != null) {
            // The values are captured before animating, so the block applies the frame computed at
            // call time.
            final float x = mNavibarView.getFrame().x;
            // Moves the navibar up by its full height so its bottom edge sits at y = 0. The x
            // position and size are kept. For example, a 120-high bar ends at y = -120.
            final float y = -mNavibarView.getBounds().height;
            final float w = mNavibarView.getBounds().width;
            final float h = mNavibarView.getBounds().height;

            if (animated) {
                BKAnimator.animateWithDuration(300, new Runnable() {
                    @Override
                    public void run() {
                        mNavibarView.setFrame(new Rect(x, y, w, h));
                    }
                });
            }
            else {
                mNavibarView.setFrame(new Rect(x, y, w, h));
            }
        }
    }

    /**
     * Hides the navigation toolbar animatedly.
     *
     * @param animated true if you want to animate the change; otherwise, false.
     */
    public void hideToolbarAnimated(boolean animated) {
        if (mToolbarView != null) {
            final float x = UIView.getFrame(mToolbarView).x;
            // Places the toolbar's top edge at the bottom of this controller's view, just out of
            // sight. For example, with an 800-high view the toolbar's y becomes 800.
            final float y = UIView.getBounds(getView()).height;
            final float w = UIView.getBounds(mToolbarView).width;
            final float h = UIView.getBounds(mToolbarView).height;

            if (animated) {
                BKAnimator.animateWithDuration(300, new Runnable() {
                    @Override
                    public void run() {
                            UIView.setFrame(mToolbarView, new Rect(x, y, w, h));
                    }
                });
            }
            else {
                UIView.setFrame(mToolbarView, new Rect(x, y, w, h));
            }
        }
    }

    /**
     * Performs one-time initialization of the controller.
     */
    public void initController() {
    }

    /**
     * Returns a boolean value indicating whether this sub-view controller is used for only adults.
     */
    public boolean isAdultOnly() {
        return false;
    }

    /**
     * Returns a boolean value indicating whether this sub-view controller is currently visible.
     */
    public boolean isCurrentSubView() {
        return mIsCurrentSubView;
    }

    /**
     * A boolean value indicating whether this sub-view controller is floating.
     */
    public boolean isFloating() {
        return mFloating;
    }

    /**
     * Returns a boolean value indicating whether this sub-view is in the landscape mode.
     *
     * @return A boolean value indicating whether this sub-view is in the landscape mode.
     */
    public boolean isLandscape() {
        // Unknown and Portrait both count as not landscape.
        return (mOrientation == SubViewOrientation.Landscape);
    }

    /**
     * Returns a boolean value indicating whether this sub-view controller requires to be logged in.
     *
     * @return A boolean value indicating whether this sub-view controller requires to be logged in.
     */
    public boolean isLoginRequired() {
        return false;
    }

    /**
     * Returns a boolean value indicating whether the navigation bar is not hidden.
     *
     * @return A boolean value indicating whether the navigation bar is not hidden.
     */
    public boolean isNavibarVisible() {
        // False when no navibar has been set.
        return (mNavibarView != null) ? mNavibarView.isVisible() : false;
    }

    /**
     * Returns a boolean value indicating whether this sub-view controller requires a passcode to be protected.
     *
     * @return A boolean value indicating whether this sub-view controller requires a passcode to be protected.
     */
    public boolean isPasscodeRequired() {
        return false;
    }

    /**
     * Returns a boolean value indicating whether the sub view controller is currently shown in the pop-up mode.
     *
     * @return A boolean value indicating whether the sub view controller is currently shown in the popup mode.
     */
    public boolean isPopupMode() {
        return mPopupMode;
    }

    /**
     * Returns a boolean value indicating whether the toolbar view has been set for the sub-view controller and has
     * not been hidden.
     *
     * @return A boolean value indicating whether the toolbar view has been set and has not been hidden.
     */
    public boolean isToolbarVisible() {
        // False when no toolbar view has been set.
        return (mToolbarView != null) ? UIView.isVisible(mToolbarView) : false;
    }

    /**
     * Returns a boolean value indicating whether the view has been minimized.
     */
    public boolean isViewMinimized() {
        return mViewMinimized;
    }

    /**
     * A callback method implementation automatically invoked when the screen keyboard is about to be hidden.
     */
    public void keyboardWillHide() {
    }

    /**
     * A callback method implementation automatically invoked when the screen keyboard is about to be shown with a given height.
     *
     * @param height The height of the keyboard.
     */
    public void keyboardWillShowForHeight(float height) {
    }

    /**
     * Locks rotation of the current sub-view.
     */
    public void lockRotation() {
        // The flag is set before configureOrientation, so shouldAutorotate already returns false
        // if the main view controller queries it during that call.
        mLockRotation = true;
        mMainViewController.configureOrientation();
    }

    /**
     * Maximizes the view for the sub-view animatedly.
     */
    public void maximizeView() {
        // Captured before mViewMinimized is cleared below, so didMaximizeView fires only when the
        // view was actually minimized. Maximizing an already full view animates but does not
        // notify.
        final boolean beingMaximize = mViewMinimized;

        // Restores the mask saved by minimizeView before the frame animates back to the full root
        // bounds.
        UIView.setAutoresizingMask(getView(), mLastAutoresizingMask);

        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                float w = getRootView().getBounds().width;
                float h = getRootView().getBounds().height;

                // The root bounds are read when the animation block runs, not when maximizeView is
                // called.
                UIView.setFrame(getView(), new Rect(0.0f, 0.0f, w, h));
            }
        },
        new RunBlock() {
            @Override
            public void run(Object context) {
                if (beingMaximize) {
                    didMaximizeView();
                }
            }
        });

        // Cleared immediately, before the animation and its completion block have run.
        // isViewMinimized reports false during the animation.
        mViewMinimized = false;
    }

    /**
     * Minimizes the view for the sub-view animatedly.
     */
    public void minimizeView() {
        // Captured before mViewMinimized is set below, so didMinimizeView fires only on a
        // transition from maximized. Calling this again while minimized re-animates without
        // notifying.
        final boolean beingMinimize = !mViewMinimized;

        BKAnimator.animateWithDuration(300, new Runnable() {
            @Override
            public void run() {
                Side margin = getMinimizeMargin();
                float x = margin.left;
                // The minimized strip is DP2PX(70) tall, anchored to the bottom of the root view
                // and inset by getMinimizeMargin. For example, with DP2PX(70) = 140, a 1000 x 2000
                // root and a zero margin, the frame is (0, 1860, 1000, 140). With top 10 and
                // bottom 20 it becomes y = 2000 - (140 + 10) = 1850 and h = 130.
                float y = getRootView().getBounds().height - (DisplayUtils.DP2PX(70.0f) + (margin.bottom - margin.top));
                float w = getRootView().getBounds().width - (margin.left + margin.right);
                float h = DisplayUtils.DP2PX(70.0f) - margin.top;

                UIView.setFrame(getView(), new Rect(x, y, w, h));
            }
        },
        new RunBlock() {
            @Override
            public void run(Object context) {
                if (beingMinimize) {
                    didMinimizeView();
                }
            }
        });

        // Zero doubles as "nothing saved". Only the first minimize stores the view's own mask;
        // later calls keep it instead of saving the fixed mask set on the next line.
        if (mLastAutoresizingMask == 0) {
            mLastAutoresizingMask = UIView.getAutoresizingMask(getView());
        }

        // Replaces the mask while minimized. maximizeView puts back the value saved above.
        UIView.setAutoresizingMask(getView(), UIView.UIViewAutoresizingFixedBottom);

        mViewMinimized = true;
    }

    /**
     * Returns a boolean value indicating whether a given SbmlView requires background loading.
     *
     * @param sbmlView The SbmlView instance referenced from within this method.
     *
     * @return A boolean value indicating whether a given SbmlView requires background loading.
     */
    @Override
    public boolean needsBackgroundLoadingForSbmlView(PapyrusSbmlView sbmlView) {
        return false;
    }

    /**
     * Opens the URL in a given target.
     *
     * @param url    The URL to open.
     * @param target The target name to be used for opening the URL.
     */
    public void openURLWithTarget(Uri url, String target) {
        mMainViewController.openURLWithTarget(url, target);
    }

    /**
     * Returns a boolean value indicating whether the receiver prefers the idle timer to be disabled or not.
     *
     * @return A boolean value indicating whether the receiver prefers the idle timer to be disabled or not.
     */
    public boolean prefersIdleTimerDisabled() {
        // Without a sub-view identifier, this is false and the main view controller is not
        // consulted. The same rule applies to the screen capture and status bar preferences below.
        return (mSubView != null) ? mMainViewController.isIdleTimerDisabledForSubView(mSubView) : false;
    }

    /**
     * Returns a boolean value indicating whether the receiver prefers the screen capture to be disabled or not.
     *
     * @return A boolean value indicating whether the receiver prefers the screen capture to be disabled or not.
     */
    public boolean prefersScreenCaptureDisabled() {
        return (mSubView != null) ? mMainViewController.isScreenCaptureDisabledForSubView(mSubView) : false;
    }

    /**
     * Returns a boolean value indicating whether the receiver prefers the status bar to be hidden or not.
     *
     * @return A boolean value indicating whether the receiver prefers the status bar to be hidden or not.
     */
    public boolean prefersStatusBarHidden() {
        return (mSubView != null) ? mMainViewController.isStatusBarHiddenForSubView(mSubView) : false;
    }

    /**
     * Pops up a view for a given article.
     *
     * @param article The article to be opened.
     */
    public void presentArticleViewController(PapyrusArticle article) {
        mMainViewController.presentArticleViewController(article);
    }

    /**
     * Pops up a view for a given book.
     *
     * @param book           The PapyrusBook to be opened.
     * @param initialEpisode The episode that will be initially selected.
     */
    public void presentBookViewController(PapyrusBook book, String initialEpisode) {
        mMainViewController.presentBookViewControllerForEpisode(book, initialEpisode);
    }

    /**
     * Pops up a view for a given book.
     *
     * @param book            The PapyrusBook to be opened.
     * @param initialEpisode  The episode that will be initially selected.
     * @param initialPosition The present position that the view will be initially shown.
     * @param readingMode
     */
    public void presentBookViewControllerForEpisode(PapyrusBook book, String initialEpisode, long initialPosition, boolean readingMode) {
        mMainViewController.presentBookViewControllerForEpisode(book, initialEpisode, initialPosition, readingMode);
    }

    /**
     * Displays a sub-view controller as a popup.
     *
     * @param viewController The sub-view controller to be presented as a popup.
     */
    public void presentPopupViewController(SubViewController viewController) {
        mMainViewController.presentPopupViewController(viewController);
    }

    /**
     * Pops up a view for a given Web url.
     *
     * @param url The Web url to be opened.
     */
    public void presentWebViewController(Uri url) {
        mMainViewController.presentWebViewController(url);
    }

    /**
     * Asks the main view controller to prompt the user to log in.
     */
    public void promptToLogin() {
        mMainViewController.promptToLogin();
    }

    /**
     * Asks the main view controller to prompt the user to log in with a message.
     */
    public void promptToLoginWithMessage(String message) {
        mMainViewController.promptToLoginWithMessage(message);
    }

    /**
     * Acquires an event item associated with a given identifier.
     *
     * @param identifier A event identifier for which to query items.
     * @param callback   The RunBlock instance that is invoked when event item is found.
     */
    public void queryEventForIdentifier(String identifier, RunBlock callback) {
        mMainViewController.queryEventForIdentifier(identifier, callback);
    }

    /**
     * Acquires an item associated with a given identifier.
     *
     * @param identifier     The item identifier for which to query items.
     * @param requestingUser
     * @param callback       The RunBlock object that is invoked when item is found.
     */
    public void queryItemForIdentifier(String identifier, boolean requestingUser, RunBlock callback) {
        mMainViewController.queryItemForIdentifier(identifier, requestingUser, callback);
    }

    /**
     * Acquires a list of items associated with a given identifier.
     *
     * @param identifiers    A list of item identifiers for which to query items.
     * @param requestingUser
     * @param callback       The RunBlock instance that is invoked when a list of item's found.
     */
    public void queryItemListForIdentifiers(ArrayList<String> identifiers, boolean requestingUser, RunBlock callback) {
        mMainViewController.queryItemListForIdentifiers(identifiers, requestingUser, callback);
    }

    /**
     * Acquires a list of items associated with given product invoices.
     *
     * @param invoices A list of product invoices.
     * @param callback The callback method that is invoked when a list of item's found.
     */
    public void queryItemListForProductInvoicesWithHandler(ArrayList<ProductInvoice> invoices, RunBlock callback) {
        mMainViewController.queryItemListForProductInvoicesWithHandler(invoices, callback);
    }

    /**
     * Acquires a list of items associated with a given product.
     *
     * @param products A list of products for which to query items.
     * @param callback The RunBlock instance that is invoked when a list of item's found.
     */
    public void queryItemListForProducts(ArrayList<StoreProduct> products, RunBlock callback) {
        mMainViewController.queryItemListForProducts(products, callback);
    }

    /**
     * Acquires a membership associated with a given identifier.
     *
     * @param identifier A membership identifier for which to query items.
     * @param callback   The RunBlock instance that is invoked when membership is found.
     */
    public void queryMembershipForIdentifier(String identifier, RunBlock callback) {
        mMainViewController.queryMembershipForIdentifier(identifier, callback);
    }

    /**
     * Acquires user's points.
     *
     * @param identifier A point identifier for which to query points.
     * @param callback   The RunBlock instance that is invoked when point is found.
     */
    public void queryPointsForIdentifier(String identifier, RunBlock callback) {
        mMainViewController.queryPointsForIdentifier(identifier, callback);
    }

    /**
     * Acquires a product associated with a given identifier.
     *
     * @param identifier     A product identifier for which to query items.
     * @param requestingUser
     * @param callback       The RunBlock instance that is invoked when a product is found.
     */
    public void queryProductForIdentifier(String identifier, boolean requestingUser, RunBlock callback) {
        mMainViewController.queryProductForIdentifier(identifier, requestingUser, callback);
    }

    /**
     * Acquires a list of products associated with a given identifier.
     *
     * @param identifiers    A list of product identifiers for which to query items.
     * @param requestingUser
     * @param callback       The RunBlock instance that is invoked when a list of product's found.
     */
    public void queryProductListForIdentifiers(ArrayList<String> identifiers, boolean requestingUser, RunBlock callback) {
        mMainViewController.queryProductListForIdentifiers(identifiers, requestingUser, callback);
    }

    /**
     * Acquires a list of products associated with a purchased item.
     *
     * @param callback The RunBlock instance that is invoked when a list of product's found.
     */
    public void queryProductListForPurchases(RunBlock callback) {
        mMainViewController.queryProductListForPurchases(callback);
    }

    /**
     * Acquires a series associated with a given identifier.
     *
     * @param identifier     A series identifier for which to query items.
     * @param requestingUser
     * @param callback       The RunBlock instance that is invoked when a series is found.
     */
    public void querySeriesForIdentifier(String identifier, boolean requestingUser, RunBlock callback) {
        mMainViewController.querySeriesForIdentifier(identifier, requestingUser, callback);
    }

    /**
     * Acquires a list of series associated with given identifiers.
     *
     * @param identifiers    A list of series identifiers for which to query items.
     * @param requestingUser
     * @param callback       The RunBlock instance that is invoked when a list of series is found.
     */
    public void querySeriesListForIdentifiers(ArrayList<String> identifiers, boolean requestingUser, RunBlock callback) {
        mMainViewController.querySeriesListForIdentifiers(identifiers, requestingUser, callback);
    }

    /**
     * Acquires a list of series associated with given items.
     *
     * @param items    A list of items for which to query series.
     * @param callback The callback method that is invoked when a list of series is found.
     */
    public void querySeriesListForItems(ArrayList<StoreItem> items, RunBlock callback) {
        mMainViewController.querySeriesListForItems(items, callback);
    }

    /**
     * Releases all data created and loaded during the session.
     */
    @Override
    public void release() {
        // No extra cleanup beyond the superclass; the operation queue and view references are left
        // as they are.
        super.release();
    }

    /**
     * Reloads the sub-view navigation bar.
     * This method replaces the current navigation toolbar by re-initializing it.
     */
    public void reloadNavibar() {
        // Requires a navibar to have been set, unlike the show and hide methods, which check for
        // null. The navibar is cycled through disappear, reconfigure and appear, and the stored
        // title is applied last, once it has been configured for the current sub-view and navibar
        // type.
        mNavibarView.didDisappear();
        mNavibarView.setSubView(mSubView, getNavibarType());
        mNavibarView.didAppear();
        mNavibarView.setTitle(mNavibarTitle);
    }

    /**
     * This method is called automatically when the sub-view controller gets rotated.
     *
     * @param orientation The rotation orientation will be applied to the sub-view controller.
     */
    public void rotateToOrientation(SubViewOrientation orientation) {
    }

    /**
     * A callback method invoked when there's a request to add a given operation.
     *
     * @param sbmlView  The SbmlView instance referenced from within this method.
     * @param operation The operation to be added.
     */
    @Override
    public void sbmlViewAddOperation(PapyrusSbmlView sbmlView, Runnable operation) {
        // Routes SbmlView work onto this controller's operation queue.
        addOperation(operation);
    }

    /**
     * A callback method invoked when there's a request to create a view for a given object.
     *
     * @param sbmlView     The SbmlView instance referenced from within this method.
     * @param object       The object for which a view will be created.
     * @param objectHelper The ObjectHelper to be used with the ObjectView.
     *
     * @return A view for a given object.
     */
    @Override
    public PapyrusObjectView sbmlViewCreateViewForObject(PapyrusSbmlView sbmlView, PapyrusObject object, PapyrusObjectHelper objectHelper) {
        return null;
    }

    /**
     * A callback method invoked when answering objects has been finished.
     *
     * @param sbmlView The SbmlView instance referenced from within this method.
     * @param objects  A list of objects matched by answering.
     * @param success  A boolean value indicating whether the answering was successful.
     */
    @Override
    public void sbmlViewDidAnswerForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects, boolean success) {
    }

    /**
     * A callback method invoked when state for an input control has been changed.
     *
     * @param sbmlView     The SbmlView instance referenced from within this method.
     * @param inputControl The input control that was changed.
     * @param object       The object associated with the control.
     */
    @Override
    public void sbmlViewDidChangeStateForControl(PapyrusSbmlView sbmlView, PapyrusInputControl inputControl, PapyrusObject object) {
    }

    /**
     * A callback method invoked when requesting to fail to pair certain objects.
     *
     * @param sbmlView The SbmlView instance referenced from within this method.
     * @param objects  A list of PapyrusObject instances to be paired.
     */
    @Override
    public void sbmlViewDidFailToPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {
    }

    /**
     * A callback method invoked when an object view has finished its dragging action
     *
     * @param sbmlView The SbmlView instance referenced from within this method.
     * @param objectView    The object view for which dragging action has occured.
     * @param deceleration
     */
    @Override
    public void sbmlViewDidFinishDraggingForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView, boolean deceleration) {
    }

    /**
     * A callback method invoked when loading the SbmlView has been finished.
     *
     * @param sbmlView The SbmlView instance referenced from within this method.
     */
    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {
    }

    /**
     * A callback method invoked when an input control has finished a touching action.
     *
     * @param sbmlView     The SbmlView instance referenced from within this method.
     * @param inputControl The input control on which touching action has occured.
     * @param inside
     */
    @Override
    public void sbmlViewDidFinishTouchingForControl(PapyrusSbmlView sbmlView, PapyrusInputControl inputControl, boolean inside) {
    }

    /**
     * A callback method invoked when an event action (such as pressing a button) for a given SbmlView has occured.
     *
     * @param sbmlView The SbmlView instance referenced from within this method.
     * @param action
     * @param params
     */
    @Override
    public void sbmlViewDidFireAction(PapyrusSbmlView sbmlView, String action, PapyrusActionParams params) {
    }

    /**
     * A callback method invoked when requesting to pair certain objects has been successfully done.
     *
     * @param sbmlView The SbmlView instance referenced from within this method.
     * @param objects  A list of objects to be paired.
     */
    @Override
    public void sbmlViewDidPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {
    }

    /**
     * A callback method invoked when a button has been pressed.
     *
     * @param sbmlView     The SbmlView instance referenced from within this method.
     * @param buttonControl The button on which pressing action has occured.
     * @param object       The object associated with the button.
     */
    @Override
    public void sbmlViewDidPressButton(PapyrusSbmlView sbmlView, PapyrusButton buttonControl, PapyrusObject object) {
        // Does nothing unless the button has an "action" property. The parameters are built from
        // the button's own object, not from the object argument of this callback.
        String value = buttonControl.valueForProperty("action", null);
        PapyrusObjectActionParams params = new PapyrusObjectActionParams(buttonControl.getObject());

        if (value != null) {
            mMainViewController.performActionWithParams(value, params, null, this);
        }
    }

    /**
     * A callback method invoked when a check box has been pressed.
     *
     * @param sbmlView     The SbmlView instance referenced from within this method.
     * @param checkControl The check box on which pressing action has occured.
     * @param objects      A list of objects associated with the check box.
     */
    @Override
    public void sbmlViewDidPressCheckBox(PapyrusSbmlView sbmlView, PapyrusCheckBox checkControl, ArrayList<PapyrusObject> objects) {
        // Same handling as for buttons: no "action" property means no action, and the parameters
        // come from the check box's own object.
        String value = checkControl.valueForProperty("action", null);
        PapyrusObjectActionParams params = new PapyrusObjectActionParams(checkControl.getObject());

        if (value != null) {
            mMainViewController.performActionWithParams(value, params, null, this);
        }
    }

    /**
     * A callback method invoked when there's a request to bring a given object view to the top-most position.
     *
     * @param sbmlView The SbmlView instance referenced from within this method.
     * @param objectView    The object view to be positioned as the top-most view.
     */
    @Override
    public void sbmlViewDidRequestToBringObjectViewToTopmost(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    /**
     * A callback method invoked when there's a request for freeze liked to a given SbmlView.
     *
     * @param sbmlView The SbmlView instance referenced from within this method.
     * @param message  The freeze message to display.
     */
    @Override
    public void sbmlViewDidRequestToFreezeWithMessage(PapyrusSbmlView sbmlView, String message) {
        // Forwarded to the main view controller through freezeWithMessage.
        freezeWithMessage(message);
    }

    /**
     * A callback method invoked when there's a request to perform a given script for a given SbmlView.
     *
     * @param sbmlView The SbmlView instance referenced from within this method.
     * @param sender
     * @param script   The script to be executed.
     * @param params   A set of parameters associated with the request.
     */
    @Override
    public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, String sender, String script, HashMap<String, Object> params) {
    }

    /**
     * A callback method invoked when there's a request to perform a given script for a given SbmlView.
     *
     * @param sbmlView The SbmlView instance referenced from within this method.
     * @param script   The script to be executed.
     * @param params   A set of parameters associated with the request.
     */
    @Override
    public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, String script, HashMap<String, Object> params) {
    }

    /**
     * A callback method invoked when there's a request to unfreeze for a given SbmlView.
     *
     * @param sbmlView The SbmlView instance referenced from within this method.
     */
    @Override
    public void sbmlViewDidRequestToRequestToUnfreeze(PapyrusSbmlView sbmlView) {
        // Forwarded to the main view controller through unfreeze.
        unfreeze();
    }

    /**
     * A callback method invoked when there's a request to restore the current content in a given object view.
     *
     * @param sbmlView The SbmlView instance referenced from within this method.
     * @param objectView    The object view whose content will be replaced with another.
     */
    @Override
    public void sbmlViewDidRequestToRestoreStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    /**
     * A callback method invoked when there's a request to save the current content in a given object view.
     *
     * @param sbmlView The SbmlView instance referenced from within this method.
     * @param objectView    The object view whose content will be replaced with another.
     */
    @Override
    public void sbmlViewDidRequestToSaveStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    /**
     * A callback method invoked when the content of a given object view has been restored.
     *
     * @param sbmlView The SbmlView instance referenced from within this method.
     * @param objectView    A PapyrusObjectView instance currently being displayed.
     */
    @Override
    public void sbmlViewDidRestoreContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    /**
     * A callback method invoked when an item of a given tab bar view with a given identifier has been selected.
     *
     * @param sbmlView   The SbmlView instance referenced from within this method.
     * @param tabBarView The tab bar view that has been selected for the item.
     * @param identifier The tab bar item identifier for which tabbing action has occured.
     */
    @Override
    public void sbmlViewDidSelectItemForTabBarViewWithIdentifier(PapyrusSbmlView sbmlView, PapyrusTabBarView tabBarView, String identifier) {
    }

    /**
     * Returns an input mark for a given identifier.
     *
     * @param sbmlView   The SbmlView instance referenced from within this method.
     * @param identifier The identifier for which an input mark will be provided.
     *
     * @return An input mark for a given identifier.
     */
    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForIdentifier(PapyrusSbmlView sbmlView, String identifier) {
        return null;
    }

    /**
     * Returns an input mark for a given input control.
     *
     * @param sbmlView The SbmlView instance referenced from within this method.
     * @param object  The object for which an input mark will be provided.
     *
     * @return An input mark for a given input control.
     */
    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForObject(PapyrusSbmlView sbmlView, PapyrusObject object) {
        return null;
    }

    /**
     * Returns a media relay server to get multimedia resources.
     *
     * @param sbmlView The SbmlView instance referenced from within this method.
     * @param basePath The directory path to the multimedia resources in the package.
     *
     * @return A media relay server to get multimedia resources.
     */
    @Override
    public PapyrusMediaRelayServer sbmlViewGetMediaRelayServerForBasePath(PapyrusSbmlView sbmlView, String basePath) {
        return null;
    }

    /**
     * Returns an object view for a given identifier.
     *
     * @param sbmlView The SbmlView instance referenced from within this method.
     * @param identifier     The identifier of the object view.
     *
     * @return An object view for a given identifier.
     */
    @Override
    public PapyrusObjectView sbmlViewGetObjectViewForIdentifier(PapyrusSbmlView sbmlView, String identifier) {
        return null;
    }

    /**
     * Returns a set of object views that belong to a given group.
     *
     * @param sbmlView The SbmlView instance referenced from within this method.
     * @param group          The group to which the requested object views belong.
     *
     * @return A set of object views that belong to a given group.
     */
    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForGroup(PapyrusSbmlView sbmlView, String group) {
        return null;
    }

    /**
     * Returns a set of object views that belong to a given owner.
     *
     * @param sbmlView The SbmlView instance referenced from within this method.
     * @param owner          The owner to which the requested object views belong.
     *
     * @return A set of object views that belong to a given owner.
     */
    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForOwner(PapyrusSbmlView sbmlView, String owner) {
        return null;
    }

    /**
     * Returns an outer scroll view in which a given SbmlView operates.
     *
     * @param sbmlView The SbmlView instance referenced from within this method.
     *
     * @return An outer scroll view in which a given SbmlView operates.
     */
    @Override
    public UIScrollView sbmlViewGetOuterScrollView(PapyrusSbmlView sbmlView) {
        return null;
    }

    /**
     * Returns a sbml view for a given identifier.
     *
     * @param sbmlView The SbmlView instance referenced from within this method.
     * @param identifier     The identifier of the sbml view that is returned.
     *
     * @return A PapyrusSbmlView instance associated with the identifier.
     */
    @Override
    public PapyrusSbmlView sbmlViewGetSbmlViewForIdentifier(PapyrusSbmlView sbmlView, String identifier) {
        return null;
    }

    /**
     * Returns an sound associated with a given url.
     *
     * @param sbmlView The SbmlView instance referenced from within this method.
     * @param url            The URL for which a sound is returned.
     *
     * @return A sound associated with a given url.
     */
    @Override
    public Number sbmlViewGetSoundWithURL(PapyrusSbmlView sbmlView, Uri url) {
        return null;
    }

    /**
     * A callback method invoked to checked whether a given SbmlView is displayed in landscape orientation.
     *
     * @param sbmlView The SbmlView instance referenced from within this method.
     *
     * @return A boolean value indicating whether a given SbmlView displayed in landscape orientation.
     */
    @Override
    public boolean sbmlViewIsInLandscape(PapyrusSbmlView sbmlView) {
        // Follows this controller's stored orientation, so an Unknown orientation reports false.
        return isLandscape();
    }

    /**
     * A callback method invoked to play a given sound.
     *
     * @param sbmlView The SbmlView instance referenced from within this method.
     * @param sound          The sound that will be played.
     */
    @Override
    public void sbmlViewPlaySound(PapyrusSbmlView sbmlView, Number sound) {
    }

    /**
     * A callback method invoked to notify that a given object view is about to maximize its size.
     *
     * @param sbmlView The SbmlView instance referenced from within this method.
     * @param objectView    The object view that has been selected.
     */
    @Override
    public void sbmlViewWillMaximizeContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    /**
     * A callback method invoked to notify that an object view will start to be dragged.
     *
     * @param sbmlView The SbmlView instance referenced from within this method.
     * @param objectView    The object view for which dragging action will occur.
     */
    @Override
    public void sbmlViewWillStartDraggingForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    /**
     * A callback method invoked to notify that an input control is about to start touching.
     *
     * @param sbmlView     The SbmlView instance referenced from within this method.
     * @param inputControl The input control for which touching action will occur.
     */
    @Override
    public void sbmlViewWillStartTouchingForControl(PapyrusSbmlView sbmlView, PapyrusInputControl inputControl) {
    }

    /**
     * Schedules to perform the viewWillAppear method.
     */
    public void scheduleViewWillAppear() {
        // The flag lets cancelViewWillAppear suppress the call if it runs before the layout
        // callback fires.
        mNeedsViewWillAppear = true;

        runOnGlobalLayout(new RunBlock() {
            @Override
            public void run(Object context) {
                // The flag is cleared whatever happened. If two schedules are queued before
                // layout, the first callback to run clears the flag and viewWillAppear is called
                // only once.
                if (mNeedsViewWillAppear) {
                    viewWillAppear();
                }

                mNeedsViewWillAppear = false;
            }
        });
    }

    /**
     * Notifies when decelerating a scroll-view content has ended.
     *
     * @param scrollView The scroll view to notify this method.
     */
    @Override
    public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView) {
    }

    /**
     * Notifies when dragging on a scroll-view content has been done.
     *
     * @param scrollView  The scroll view to notify this method.
     * @param deceleration
     */
    @Override
    public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean deceleration) {
    }

    /**
     * Notifies when pulling on a scroll-view content has been done.
     *
     * @param scrollView The scroll view to notify this method.
     * @param refreshing
     */
    @Override
    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean refreshing) {
    }

    /**
     * Notifies when scrolling animation for a scroll-view content has been done.
     *
     * @param scrollView The scroll view to notify this method.
     */
    @Override
    public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView) {
    }

    /**
     * Notifies when zooming in a scroll-view content has been done.
     *
     * @param scrollView   The scroll view to notify this method.
     * @param whichView    The view whose zooming scale has been done.
     * @param currentScale The scale factor resulted after zooming in.
     */
    @Override
    public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View whichView, float currentScale) {
    }

    /**
     * Notifies to request a refresh by a scroll-view.
     *
     * @param scrollView The scroll view to notify this method.
     */
    @Override
    public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView) {
    }

    /**
     * Notifies when scrolling a scroll-view content has been done.
     *
     * @param scrollView The scroll view to notify this method.
     */
    @Override
    public void scrollViewDidScroll(UIScrollViewBase scrollView) {
        // The offset is compared only against the offset at the last accepted step. Small
        // movements therefore accumulate until they exceed 20. For example, with the last offset
        // at 100, moving to 115 does nothing, but moving to 125 counts as a downward step and
        // becomes the new reference.
        if (mAutoHidesToolbar) {
            int y = scrollView.getScrollY();

            // Hide the toolbar while scrolling down, show it again when scrolling back up.
            if (Math.abs(mLastScrollOffsetY - y) > 20 && y > 0) {
                if (mLastScrollOffsetY < y) {
                    if (isToolbarVisible()) {
                        // Hiding is attempted only when the toolbar is currently visible, so
                        // repeated downward steps do not restart the animation.
                        hideToolbarAnimated(true);
                    }

                    // mScrollsToForward is false after a downward step and true after an upward
                    // one.
                    mScrollsToForward = false;
                }
                else if (mLastScrollOffsetY > y) {
                    // Only the first upward step after a downward one shows the toolbar.
                    // mScrollsToForward starts as true in viewDidLoad, so scrolling up before any
                    // downward step never shows it.
                    if (!mScrollsToForward && !isToolbarVisible()) {
                        showToolbarAnimated(true);
                    }

                    mScrollsToForward = true;
                }

                mLastScrollOffsetY = y;
            }
        }
    }

    /**
     * Notifies when zooming in a scroll-view content has been done.
     *
     * @param scrollView The scroll view to notify this method.
     */
    @Override
    public void scrollViewDidZoom(UIScrollViewBase scrollView) {
    }

    /**
     * Notifies when decelerating a scroll-view content is about to begin.
     *
     * @param scrollView The scroll view to notify this method.
     */
    @Override
    public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView) {
    }

    /**
     * Notifies when dragging on a scroll-view content is about to be started.
     *
     * @param scrollView The scroll view to notify this method.
     */
    @Override
    public void scrollViewWillBeginDragging(UIScrollViewBase scrollView) {
    }

    /**
     * Notifies when pulling on a scroll-view content is about to be started.
     *
     * @param scrollView The scroll view to notify this method.
     */
    @Override
    public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) {
    }

    /**
     * Notifies when zooming in a scroll-view content is about to be started.
     *
     * @param scrollView The scroll view to notify this method.
     * @param whichView  The view whose zooming scale will be done.
     */
    @Override
    public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View whichView) {
    }

    /**
     * Sets whether this sub-view controller automatically hide the navigation toolbar.
     *
     * @param value A boolean value indicating whether this sub-view controller automatically hide the navigation toolbar.
     */
    public void setAutoHidesToolbar(boolean value) {
        // Has effect only through scrollViewDidScroll, and only when this controller is the scroll
        // view's delegate.
        mAutoHidesToolbar = value;
    }

    /**
     * Sets the topmost view of the sub-view controller.
     *
     * @param view The topmost view of the sub-view controller.
     */
    public void setContentView(UIView view) {
        mContentView = view;
    }

    /**
     * A boolean value indicating whether this sub-view controller is floating.
     *
     * @param floating A boolean value indicating whether this sub-view controller is floating.
     */
    public void setFloating(boolean floating) {
        mFloating = floating;
    }

    /**
     * Sets an instance of navigation bar associating with the controller.
     *
     * @param navibarView
     */
    public void setNavibarView(SubViewNavibarView navibarView) {
        mNavibarView = navibarView;
    }

    /**
     * Indicates that reloading data is necessary when viewWillAppear.
     */
    public void setNeedsReloading() {
        // Consumed by the next viewWillAppear, which then rotates even if the orientation is
        // unchanged.
        mNeedsReloading = true;
    }

    /**
     * Sets an orientation of the current screen as a sub-view.
     *
     * @param orientation
     */
    public void setOrientation(SubViewOrientation orientation) {
        // Stored only. The rotation happens on the next viewWillAppear or on a layout pass through
        // handleOrientation.
        mOrientation = orientation;
    }

    /**
     * Sets a boolean to display the sub view controller as a popup.
     *
     * @param value A boolean value indicating whether the current sub view controller is a popup.
     */
    public void setPopupMode(boolean value) {
        mPopupMode = value;

        // Only the navibar present at this moment is updated. A navibar set later through
        // setNavibarView does not receive the current popup mode from this method.
        if (mNavibarView != null) {
            mNavibarView.setPopupMode(value);
        }
    }

    /**
     * Sets the identifier of the current sub-view.
     *
     * @param subView The SbmlView identifier of the current sub-view.
     */
    public void setSubView(String subView) {
        // The title is looked up for the new sub-view before either field changes. Setting
        // mNeedsReloading makes the next viewWillAppear call rotateToOrientation even if the
        // orientation has not changed.
        String navibarTitle = mMainViewController.getNavibarTitleForSubView(subView);

        mSubView = subView;
        mNavibarTitle = navibarTitle;
        mNeedsReloading = true;
    }

    /**
     * Sets an instance of toolbar view associating with the controller.
     *
     * @param toolbarView
     */
    public void setToolbarView(UIView toolbarView) {
        mToolbarView = toolbarView;
    }

    /**
     * Shares a given text.
     *
     * @param text The text string that will be used for sharing.
     */
    public void shareText(String text) {
        mMainViewController.shareText(text);
    }

    /**
     * Shares a given URL.
     *
     * @param url The URL that will be used for sharing.
     */
    public void shareURL(Uri url) {
        mMainViewController.shareURL(url);
    }

    /**
     * Returns a boolean value indicating whether the device should rotate the view when orientation changes.
     *
     * @return A boolean value indicating whether the device should rotate the view when orientation changes.
     */
    public boolean shouldAutorotate() {
        // Depends only on lockRotation and unlockRotation, not on the supported-orientation mask.
        return !mLockRotation;
    }

    /**
     * Shows the navigation bar by moving it back to the top edge.
     *
     * @param animated true if you want to animate the change; otherwise, false.
     */
    public void showNavibarAnimated(boolean animated) {
        if (mNavibarView != null) {
            final float x = mNavibarView.getFrame().x;
            final float w = mNavibarView.getBounds().width;
            final float h = mNavibarView.getBounds().height;

            if (animated) {
                BKAnimator.animateWithDuration(300, new Runnable() {
                    @Override
                    public void run() {
                        // y = 0 puts the navibar back at the top edge, undoing
                        // hideNavibarAnimated.
                        mNavibarView.setFrame(new Rect(x, 0.0f, w, h));
                    }
                });
            }
            else {
                mNavibarView.setFrame(new Rect(x, 0.0f, w, h));
            }
        }
    }

    /**
     * Shows the navigation toolbar animatedly.
     *
     * @param animated true if you want to animate the change; otherwise, false.
     */
    public void showToolbarAnimated(boolean animated) {
        if (mToolbarView != null) {
            final float x = UIView.getFrame(mToolbarView).x;
            // Aligns the toolbar's bottom edge with the bottom of the view. For example, an
            // 800-high view and a 56-high toolbar give y = 744.
            final float y = UIView.getBounds(getView()).height - UIView.getBounds(mToolbarView).height;
            final float w = UIView.getBounds(mToolbarView).width;
            final float h = UIView.getBounds(mToolbarView).height;

            if (animated) {
                BKAnimator.animateWithDuration(300, new Runnable() {
                    @Override
                    public void run() {
                        UIView.setFrame(mToolbarView, new Rect(x, y, w, h));
                    }}
                );
            }
            else {
                UIView.setFrame(mToolbarView, new Rect(x, y, w, h));
            }
        }
    }

    /**
     * Returns a boolean value indicating whether the sub-view supports a given orientation.
     *
     * @param orientation The orientation to be tested.
     */
    public boolean supportsOrientation(SubViewOrientation orientation) {
        // Tests the orientation's ordinal bit against the supported mask. With the default mask of
        // 6, Portrait gives 6 & 2 = 2, which is supported, and Landscape gives 6 & 4 = 4, also
        // supported. Unknown gives 6 & 1 = 0, so it is never supported.
        return ((getSupportedOrientations() & (1 << orientation.ordinal())) != 0);
    }

    /**
     * Unfreezes the main view controller.
     */
    public void unfreeze() {
        mMainViewController.unfreeze();
    }

    /**
     * Unlocks rotation of the current sub-view.
     */
    public void unlockRotation() {
        // Cleared before configureOrientation for the same reason as in lockRotation.
        mLockRotation = false;
        mMainViewController.configureOrientation();
    }

    /**
     * Updates the audio session type.
     */
    public void updateAudioSessionType() {
        mMainViewController.updateAudioSessionType();
    }

    /**
     * Updates the idle-timer status.
     */
    public void updateIdleTimerStatus() {
        mMainViewController.updateIdleTimerStatus();
    }

    /**
     * Updates the navigation bar.
     */
    public void updateNavibar() {
        // Requires a navibar to have been set; there is no null check here.
        mNavibarView.updateStatus();
        mNavibarView.updateSubviews();
    }

    /**
     * Updates the screen capture status.
     */
    public void updateScreenCaptureStatus() {
        mMainViewController.updateScreenCaptureStatus();
    }

    /**
     * Updates the status bar.
     */
    public void updateStatusBarAppearance() {
        mMainViewController.updateStatusBarAppearance();
    }

    /**
     * Notifies the controller when it has disappeared.
     */
    public void viewDidDisappear() {
        // Once cleared, handleOrientation ignores layout passes until the next viewWillAppear.
        mIsCurrentSubView = false;
    }

    /**
     * Responds to layout of the sub-view's views.
     */
    @Override
    public void viewDidLayoutSubviews() {
        super.viewDidLayoutSubviews();

        // Runs handleOrientation in a separately scheduled block after the delay, not inside this
        // layout callback. A rotateToOrientation override that changes layout is therefore not run
        // from within super.viewDidLayoutSubviews.
        BaseKit.performBlockAfterDelay(10,
            new Runnable() {
                @Override
                public void run() {
                    handleOrientation();
                }
            });
    }

    /**
     * Notifies the controller when its view is loaded for the first time.
     */
    @Override
    public void viewDidLoad() {
        super.viewDidLoad();

        // Both the current and last orientation start as Unknown. viewWillAppear will not rotate
        // until the orientation is set or resolved, and the first resolved value always differs
        // from the last one, so handleOrientation rotates once.
        mLastOrientation = mOrientation = SubViewOrientation.Unknown;
        mLastAutoresizingMask = 0;
        mLastScrollOffsetY = 0;
        // Starting as true means an upward scroll cannot show the toolbar until a downward step
        // has hidden it.
        mScrollsToForward = true;
    }

    /**
     * Notifies the controller when it is about to be visible.
     */
    public void viewWillAppear() {
        // Rotates when the orientation changed since the last appearance, or when setSubView or
        // setNeedsReloading asked for a reload even with an unchanged orientation. It never
        // rotates to Unknown, which is the state right after viewDidLoad until the orientation is
        // resolved.
        if ((mOrientation != mLastOrientation || mNeedsReloading) && mOrientation != SubViewOrientation.Unknown) {
            rotateToOrientation(mOrientation);
        }

        // Done unconditionally, so a reload request is consumed even when the orientation is still
        // Unknown and no rotation happened.
        mLastOrientation = mOrientation;
        mIsCurrentSubView = true;
        mNeedsReloading = false;
    }
}

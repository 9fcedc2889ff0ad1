/*
 * Shows a book's table of contents as a themed panel with a title bar, a close button and a
 * one-section table whose rows are the book's toc sections, narrowed to one episode when mEpisode
 * is set. reloadContents builds mTocSections, and every table data-source call then reads from it;
 * applyTheme calls reloadContents, so a book must be set before setTheme or setOrientation. Each
 * row's content is resolved by getTocDataForCellAtIndex to an image, a laid-out PapyrusSbmlView or
 * the section's raw value, and row height follows the same choice. Row selection, the close button
 * and taps outside the content view are reported to the Delegate.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.BKWebProcessPool;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.UIButton;
import net.jalsavo.basekit.UIGestureRecognizer;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UILabel;
import net.jalsavo.basekit.UIScrollView;
import net.jalsavo.basekit.UIScrollViewBase;
import net.jalsavo.basekit.UITableView;
import net.jalsavo.basekit.UITapGestureRecognizer;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.UIViewBase;
import net.jalsavo.basekit.UIViewController;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;

/**
 * Implements the PapyrusSbmlView delegate because toc entries that are neither images nor plain
 * text are rendered as PapyrusSbmlView instances that receive this panel as their delegate.
 */
public class PapyrusContentsView extends BKView implements
    PapyrusSbmlView.Delegate,
    UITableView.DataSource,
    UITableView.Delegate,
    UIGestureRecognizer.Delegate
{
    /**
     * The region treated as "inside" the panel: taps outside it close the panel, and secondary
     * touches inside it are refused by the tap recognizer.
     */
    private UIView mContentView;
    private UIView mTitleBar;
    private UILabel mTitleLabel;
    private UIButton mCloseButton;
    private UITableView mContentsTable;
    /**
     * Stored by setOrientation and handed to every cell as it is configured.
     */
    private PapyrusBook.Orientation mOrientation;
    /**
     * Stored by setTheme and used both for the panel colors and for every cell.
     */
    private String mTheme;
    private PapyrusBook mBook;
    /**
     * Episode identifier; when non-null, reloadContents keeps only the toc sections whose location
     * lies inside that episode.
     */
    private String mEpisode;
    private Delegate mDelegate;
    /**
     * The filtered sections, whose index is the table row; null until reloadContents first runs.
     */
    private ArrayList<PapyrusTocSection> mTocSections;

    /**
     * Receives close requests and the location of the selected row.
     */
    public interface Delegate {
        void contentsViewDidRequestToClose(PapyrusContentsView contentsView);
        void contentsViewDidSelectItemOfLocation(PapyrusContentsView contentsView, long location);
    }

    /**
     * Reads mTitleLabel, so the label must already be bound, either by onCreateView for code-built
     * panels or by onInflateView for inflated ones.
     */
    @Override
    public void configureSubviews() {
        super.configureSubviews();

        mTitleLabel.setText(BKResources.getLocalizedString(R.string.label_contents, "차례"));
        mTitleLabel.setFont(BKResources.getLocalizedFont("ContentsView", "TitleLabel", mTitleLabel.getFont()));
    }

    public PapyrusContentsView(Context context) {
        super(context);
    }

    public PapyrusContentsView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public PapyrusContentsView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    public PapyrusContentsView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * One single-tap recognizer covers the whole panel, with this panel as its delegate so
     * gestureRecognizerShouldReceiveTouch can filter touches. The action is bound by method name,
     * so renaming didTapWithGestureRecognizer breaks it.
     */
    private void initTapRecognizer() {
        UITapGestureRecognizer tapRecognizer = new UITapGestureRecognizer();
        tapRecognizer.setDelegate(this);
        tapRecognizer.setNumberOfTapsRequired(1);
        tapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");
        addGestureRecognizer(tapRecognizer);
    }

    /**
     * Picks the tablet or phone controller layout and returns the first subview that is a
     * PapyrusContentsView, detached with its parts bound. Returns null if the layout contains none.
     */
    public static PapyrusContentsView loadFromXml() {
        String layoutName = BaseKit.isTablet() ? "bookview_controller_tablet" : "bookview_controller_phone";
        BKView containerView = (BKView)BaseKit.loadFromXml(layoutName);
        for (View view : UIView.getSubviews(containerView)) {
            if (view instanceof PapyrusContentsView) {
                // Detached and bound here the way the readers bind their contents panel.
                PapyrusContentsView contentsView = (PapyrusContentsView)view;
                // Detached from the loaded container so the caller can add the panel to its own
                // hierarchy.
                contentsView.removeFromSuperview();
                // Parts are found by tag, so the layout must contain views tagged contentView,
                // titleBar, titleLabel, closeButton and contentsTable for theming and layout to
                // work.
                contentsView.setContentView((UIView) contentsView.findViewWithTag("contentView"));
                contentsView.setTitleBar((UIView) contentsView.findViewWithTag("titleBar"));
                contentsView.setTitleLabel((UILabel) contentsView.findViewWithTag("titleLabel"));
                contentsView.setCloseButton((UIButton) contentsView.findViewWithTag("closeButton"));
                contentsView.setContentsTable((UITableView) contentsView.findViewWithTag("contentsTable"));
                // The table is wired to the panel here because the setter does not do it.
                contentsView.getContentsTable().setDelegate(contentsView);
                contentsView.getContentsTable().setDataSource(contentsView);
                // The action is bound by name, so closeButtonPressed must keep its name and View
                // parameter.
                contentsView.getCloseButton().addTargetWithAction(contentsView, "closeButtonPressed", 2);
                return contentsView;
            }
        }
        return null;
    }

    @Override
    public void onCreateView(AttributeSet attributeSet) {
        super.onCreateView(attributeSet);

        // A null attribute set means the panel is built in code, so it creates its own parts and
        // wires the table; an inflated panel gets its parts through the setters instead.
        if(attributeSet == null) {
            mContentView = new UIView(getContext());
            mTitleBar = new UIView(getContext());
            mTitleLabel = new UILabel(getContext());
            mCloseButton = new UIButton(getContext());
            mContentsTable = new UITableView(getContext());
            mContentsTable.setDelegate(this);
            mContentsTable.setDataSource(this);
        }
    }

    /**
     * An inflated panel finds the label its configureSubviews sets up, as it may be inflated
     * without the reader that hands it its parts.
     */
    @Override
    public void onInflateView() {
        super.onInflateView();
        mTitleLabel = (UILabel) findViewWithTag("titleLabel", UILabel.class);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();

        // The tap recognizer is installed here, once attributes are initialised.
        initTapRecognizer();
    }

    /**
     * Sets the title label, title bar and content view colors from the shared theme data, and the
     * close button image by name, for the given theme. It then reloads the rows so the cells are
     * rebuilt with the current mTheme.
     */
    public void applyTheme(String theme, PapyrusBook.Orientation orientation) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        mTitleLabel.setTextColor(themeData.getLabelColorForTheme(0, theme));
        mTitleBar.setBackgroundColor(themeData.getMenuColorForTheme(1, theme));
        mContentView.setBackgroundColor(themeData.getMenuColorForTheme(0, theme));
        UIImage closeImage = themeData.getImageNamed("bookview_btn_close.png", theme, "BookView");
        mCloseButton.setImageForState(closeImage, 0);
        // Also rebuilds mTocSections from mBook, which must be set by now.
        reloadContents();
    }

    public void layoutWithOrientation(PapyrusBook.Orientation orientation) {
        boolean landscape = (orientation == PapyrusBook.Orientation.LANDSCAPE);

        // Only phones adjust frames here; on tablets the frames stay as the layout defined them.
        if(BaseKit.isPhone()) {
            // The status bar allowance is capped at 36dp and the bottom guide at 16dp.
            float statusBarHeight = Math.min(BaseKit.getStatusBarHeight(), DisplayUtils.DP2PX(36.0f));
            float bottomGuideHeight = Math.min(BaseKit.getScreenEdgeBottom(), DisplayUtils.DP2PX(16.0f));
            // The title bar is 34dp tall in landscape and 44dp in portrait, plus the status bar.
            // For example, portrait with a 24dp status bar gives 68dp.
            float titleHeight = DisplayUtils.DP2PX(landscape ? 34.0f : 44.0f);
            UIView.setViewFrame(mTitleBar.getOrigin().x, mTitleBar.getOrigin().y, mTitleBar.getBounds().width, titleHeight + statusBarHeight, mTitleBar);
            float tableX = mContentsTable.getOrigin().x;
            // Read after the title bar's frame is set, so the table starts directly below the new
            // title bar height.
            float tableY = mTitleBar.getOrigin().y + mTitleBar.getBounds().height;
            float tableWidth = mContentsTable.getBounds().width;
            // The table fills down to the bottom guide. For example, with a bounds height of 800,
            // a guide of 16 and tableY of 68, the height is 800 - (16 + 68) = 716.
            float tableHeight = getBounds().height - (bottomGuideHeight + tableY);
            mContentsTable.setFrame(new Rect(tableX, tableY, tableWidth, tableHeight));
        }
    }

    /**
     * Factory for rows; an override may return any PapyrusContentsTableViewCell subclass, because
     * tableViewGetCellForRowAtIndexPath casts dequeued cells to that type.
     */
    public PapyrusContentsTableViewCell createContentsCellWithReuseIdentifier(String reuseIdentifier) {
        return new PapyrusContentsTableViewCell(getContext());
    }

    public void reloadContents() {
        // With no episode set, episodeSection stays null and every toc section is kept.
        PapyrusEpisodeSection episodeSection = null;
        if(mEpisode != null) {
            episodeSection = mBook.getEpisodeSectionForIdentifier(mEpisode);
        }

        ArrayList<PapyrusTocSection> tocSections = new ArrayList<PapyrusTocSection>();
        for(int nn=0; nn < mBook.getNumberOfTocSections(); nn++) {
            PapyrusTocSection tocSection = mBook.getTocSectionAtIndex(nn);
            if(episodeSection == null || episodeSection.containsLocation(tocSection.getLocation())) {
                tocSections.add(tocSection);
            }
        }
        // The new list replaces the old one only once it is complete, and the table is reloaded
        // afterwards so row counts match it.
        mTocSections = tocSections;

        mContentsTable.reloadData();
    }

    /**
     * Reapplies the theme, which reloads the rows, before laying out for the new orientation.
     */
    public void setOrientation(PapyrusBook.Orientation orientation) {
        mOrientation = orientation;
        applyTheme(mTheme, mOrientation);
        layoutWithOrientation(mOrientation);
    }

    public void setTheme(String theme) {
        mTheme = theme;
        applyTheme(mTheme, mOrientation);
    }

    @Override
    public int getNumberOfSectionsInTableView(UITableView tableView) {
        // There is a single section, so indexPath.row indexes mTocSections directly.
        return 1;
    }

    @Override
    public int tableViewGetNumberOfRowsInSection(UITableView tableView, int section) {
        // Reads the filtered list, so reloadContents must have run before the table asks for rows.
        return mTocSections.size();
    }

    @Override
    public UIView tableViewGetViewForHeaderInSection(UITableView tableView, int section) {
        return null;
    }

    @Override
    public float tableViewGetHeightForHeaderInSection(UITableView tableView, int section) {
        return 0;
    }

    @Override
    public float tableViewGetHeightForRowAtIndexPath(UITableView tableView, UITableView.IndexPath indexPath) {
        // Resolves the row's data the same way the cell does. A view uses its bounds height, an
        // image uses its height, and anything else, such as plain text, gets 40dp.
        Object tocData = getTocDataForCellAtIndex(indexPath.row);
        if(tocData instanceof UIViewBase) {
            return ((UIViewBase)tocData).getBounds().height;
        } else if(tocData instanceof UIImage) {
            return ((UIImage)tocData).getSize().height;
        } else {
            return DisplayUtils.DP2PX(40.0f);
        }
    }

    @Override
    public UIView tableViewGetCellForRowAtIndexPath(UITableView tableView, UITableView.IndexPath indexPath) {
        String identifier = "PapyrusContentsTableViewCell";
        // Cells are reused, so every property below is set on each call to replace state left over
        // from the previous row.
        PapyrusContentsTableViewCell contentsCell = (PapyrusContentsTableViewCell)tableView.dequeueReusableCellWithIdentifier(identifier);
        if(contentsCell == null) {
            contentsCell = createContentsCellWithReuseIdentifier(identifier);
        }
        contentsCell.setTocData(getTocDataForCellAtIndex(indexPath.row));
        contentsCell.setPreview(isPreviewCellAtIndex(indexPath.row));
        contentsCell.setTheme(mTheme);
        contentsCell.setOrientation(mOrientation);

        return contentsCell;
    }

    @Override
    public void tableViewDidSelectRowAtIndexPath(UITableView tableView, UITableView.IndexPath indexPath) {
        // The row's own location is looked up first and replaced when the row is a preview.
        long location = getLocationAtIndex(indexPath.row);
        if(isPreviewCellAtIndex(indexPath.row)) {
            // preview rows report a reserved location instead of their own
            location = BaseKit.NotFound;
        }
        mDelegate.contentsViewDidSelectItemOfLocation(this, location);
        // Deselected after the delegate is told, so the row does not stay highlighted.
        tableView.deselectRowAtIndexPath(indexPath, true);
    }

    /**
     * Toc entries rendered as PapyrusSbmlView load fonts and resources through the book's own
     * loaders.
     */
    @Override
    public PapyrusFontLoader getFontLoaderForSbmlView(PapyrusSbmlView sbmlView) {
        return mBook.getFontLoader();
    }

    @Override
    public PapyrusResourceLoader getResourceLoaderForSbmlView(PapyrusSbmlView sbmlView) {
        return mBook.getResourceLoader();
    }

    @Override
    public UIViewController getRootViewControllerForSbmlView(PapyrusSbmlView sbmlView) {
        return UIViewController.getRootViewController();
    }

    /**
     * Tab bar items, web process pool, script context, environment and input handler are not
     * supplied to toc entries; each of these returns null.
     */
    @Override
    public ArrayList<PapyrusTabBarItem> getTabBarItemsForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    @Override
    public BKWebProcessPool getWebProcessPoolForSbmlView(PapyrusSbmlView webView) {
        return null;
    }

    @Override
    public BKScriptContext getScriptContextForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    @Override
    public HashMap<String, String> getEnvironmentForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    @Override
    public PapyrusInputHandler getInputHandlerForSbmlView(PapyrusSbmlView sbmlView) {
        return null;
    }

    /**
     * Creates the stock view for an object and adjusts labels. A reading-progress label shows its
     * reading step's progress over length as a percentage with one decimal, so a progress of 3
     * over a length of 8 shows "37.5%".
     */
    @Override
    public PapyrusObjectView sbmlViewCreateViewForObject(PapyrusSbmlView sbmlView, PapyrusObject object, PapyrusObjectHelper objectHelper) {
        PapyrusObjectView objectView = sbmlView.createViewForStockObject(object, this, objectHelper);
        if(objectView instanceof PapyrusLabel) {
            PapyrusLabel label = (PapyrusLabel)objectView;
            String type = object.valueForProperty("type");
            if(type.equals("reading-progress")) {
                String identifier = object.valueForProperty("reading-track");
                // An empty reading-track leaves the label's text as the stock view set it.
                if(identifier.length() > 0) {
                    PapyrusReadingStep step = mBook.getReadingStepForIdentifier(identifier);
                    float percent = (float)(step.getProgress()) / (float)(step.getLength()) * 100.0f;
                    label.setText(String.format("%.1f%%", percent));
                }
            } else if(type.equals("score")) {
                String exam = object.valueForProperty("exam");
                if(exam.length() > 0) {
                    // score labels are left as they are in the contents view
                }
            }
        }
        return objectView;
    }

    /**
     * Operations handed over by toc entries are dropped, not run.
     */
    @Override
    public void sbmlViewAddOperation(PapyrusSbmlView sbmlView, Runnable op) {
    }

    @Override
    public boolean needsBackgroundLoadingForSbmlView(PapyrusSbmlView sbmlView) {
        return false;
    }

    @Override
    public UIScrollView sbmlViewGetOuterScrollView(PapyrusSbmlView sbmlView) {
        return null;
    }

    /**
     * Entries are always told they are not in landscape, whatever mOrientation holds.
     */
    @Override
    public boolean sbmlViewIsInLandscape(PapyrusSbmlView sbmlView) {
        return false;
    }

    /**
     * Control, script, freeze, lookup, sound, tab bar, drag, answer and action callbacks from toc
     * entries are ignored here, or return null where a value is asked for.
     */
    @Override
    public void sbmlViewDidChangeStateForControl(PapyrusSbmlView sbmlView, PapyrusInputControl control, PapyrusObject object) {
    }

    @Override
    public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, String script, HashMap<String, Object> params) {
    }

    @Override
    public void sbmlViewDidRequestToPerformScript(PapyrusSbmlView sbmlView, String script, String identifier, HashMap<String, Object> params) {
    }

    @Override
    public void sbmlViewDidRequestToRequestToUnfreeze(PapyrusSbmlView sbmlView) {
    }

    @Override
    public void sbmlViewDidRequestToFreezeWithMessage(PapyrusSbmlView sbmlView, String message) {
    }

    @Override
    public PapyrusObjectView sbmlViewGetObjectViewForIdentifier(PapyrusSbmlView sbmlView, String identifier) {
        return null;
    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForGroup(PapyrusSbmlView sbmlView, String identifier) {
        return null;
    }

    @Override
    public ArrayList<PapyrusObjectView> sbmlViewGetObjectViewsForOwner(PapyrusSbmlView sbmlView, String identifier) {
        return null;
    }

    @Override
    public void sbmlViewDidRequestToBringObjectViewToTopmost(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    @Override
    public void sbmlViewPlaySound(PapyrusSbmlView sbmlView, Number sound) {
    }

    @Override
    public Number sbmlViewGetSoundWithURL(PapyrusSbmlView sbmlView, Uri url) {
        return null;
    }

    @Override
    public PapyrusSbmlView sbmlViewGetSbmlViewForIdentifier(PapyrusSbmlView sbmlView, String identifier) {
        return null;
    }

    @Override
    public void sbmlViewDidSelectItemForTabBarViewWithIdentifier(PapyrusSbmlView sbmlView, PapyrusTabBarView tabBarView, String identifier) {
    }

    @Override
    public void sbmlViewDidPressCheckBox(PapyrusSbmlView sbmlView, PapyrusCheckBox inputCheckBox, ArrayList<PapyrusObject> objects) {
    }

    @Override
    public void sbmlViewDidPressButton(PapyrusSbmlView sbmlView, PapyrusButton inputButton, PapyrusObject object) {
    }

    @Override
    public PapyrusMediaRelayServer sbmlViewGetMediaRelayServerForBasePath(PapyrusSbmlView sbmlView, String basePath) {
        return null;
    }

    @Override
    public void sbmlViewDidFinishLoading(PapyrusSbmlView sbmlView) {
    }

    @Override
    public void sbmlViewDidRestoreContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    @Override
    public void sbmlViewDidRequestToRestoreStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    @Override
    public void sbmlViewDidRequestToSaveStateForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForIdentifier(PapyrusSbmlView sbmlView, String identifier) {
        return null;
    }

    @Override
    public void sbmlViewWillMaximizeContentInObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    @Override
    public PapyrusInputMark sbmlViewGetInputMarkForObject(PapyrusSbmlView sbmlView, PapyrusObject object) {
        return null;
    }

    @Override
    public void sbmlViewWillStartDraggingForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView) {
    }

    @Override
    public void sbmlViewDidFinishDraggingForObjectView(PapyrusSbmlView sbmlView, PapyrusObjectView objectView, boolean sessionRejected) {
    }

    @Override
    public void sbmlViewWillStartTouchingForControl(PapyrusSbmlView sbmlView, PapyrusInputControl control) {
    }

    @Override
    public void sbmlViewDidFinishTouchingForControl(PapyrusSbmlView sbmlView, PapyrusInputControl control, boolean isDown) {
    }

    @Override
    public void sbmlViewDidAnswerForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects, boolean correct) {
    }

    @Override
    public void sbmlViewDidPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {
    }

    @Override
    public void sbmlViewDidFailToPairForObjects(PapyrusSbmlView sbmlView, ArrayList<PapyrusObject> objects) {
    }

    @Override
    public void sbmlViewDidFireAction(PapyrusSbmlView sbmlView, String actionName, PapyrusActionParams params) {
    }

    /**
     * Scroll callbacks from the table are not used, and no view is offered for zooming.
     */
    @Override
    public void scrollViewWillBeginDragging(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean decelerating) {
    }

    @Override
    public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean refreshing) {
    }

    @Override
    public void scrollViewDidScroll(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View withView) {
    }

    @Override
    public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View withView, float atScale) {
    }

    @Override
    public void scrollViewDidZoom(UIScrollViewBase scrollView) {
    }

    @Override
    public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) {
        return null;
    }

    @Override
    public boolean gestureRecognizerShouldReceiveTouch(UIGestureRecognizer gestureRecognizer, MotionEvent motionEvent) {
        // A non-zero action index marks a secondary pointer in a multi-touch event. Such a touch
        // landing inside the content view is refused, so a second finger on the table does not
        // reach the tap recognizer; every other touch is accepted.
        int actionIndex = motionEvent.getActionIndex();
        if(actionIndex > 0) {
            Point pt = UIView.getLocationInView(motionEvent, mContentView);
            if(getContentView().getBounds().contains(pt)) {
                return false;
            }
        }
        return true;
    }

    public void didTapWithGestureRecognizer(UIGestureRecognizer tapRecognizer) {
        Point pt = tapRecognizer.getLocationInView(mContentView);
        // Only taps outside the content view request closing, so taps on the table leave row
        // selection to the table.
        if(!getContentView().getBounds().contains(pt)) {
            mDelegate.contentsViewDidRequestToClose(this);
        }
    }

    public void closeButtonPressed(View view) {
        mDelegate.contentsViewDidRequestToClose(this);
    }

    public long getLocationAtIndex(int index) {
        PapyrusTocSection tocSection = mTocSections.get(index);
        return tocSection.getLocation();
    }

    /**
     * A hidden toc section is shown as a preview row, and selecting it reports BaseKit.NotFound
     * instead of its location.
     */
    public boolean isPreviewCellAtIndex(int index) {
        PapyrusTocSection tocSection = mTocSections.get(index);
        return tocSection.isHidden();
    }

    /**
     * Resolves a row's content in order. It is an image when the value's extension is a registered
     * image extension; otherwise a PapyrusSbmlView when the book is loaded and the section loads;
     * otherwise the value itself. For example, a value ending in "PNG" is lowercased to "png" and
     * loads as a toc image if that extension is registered.
     */
    public Object getTocDataForCellAtIndex(int index) {
        PapyrusTocSection tocSection = mTocSections.get(index);

        String extension = NSString.getPathExtension(NSString.safeString(tocSection.getValue())).toLowerCase();
        Object tocData = PapyrusImageRegistry.getAvailableExtensions().contains(extension) ? mBook.getTocImageNamed(tocSection.getValue()) : null;

        if(tocData == null && mBook.isLoaded()) {
            // A new view is built on every call, starting at the table's size so sections lay out
            // at the table's width.
            PapyrusSbmlView sbmlView = new PapyrusSbmlView(getContext(), mContentsTable.getBounds());
            sbmlView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
            sbmlView.setBackgroundColor(0);
            // With this panel as delegate, the view gets the book's loaders and the other
            // callbacks above.
            sbmlView.setDelegate(this);
            boolean canLoad = sbmlView.loadSectionForIdentifier(tocSection.getIdentifier(), mBook, "toc");
            if(canLoad) {
                // Sized to its content, because the row height is taken from this view's bounds.
                sbmlView.sizeToFit();
                tocData = sbmlView;
            }
        }

        // Falls back to the section's raw value when neither an image nor a view could be made.
        return tocData != null ? tocData : tocSection.getValue();
    }

    @Override
    public void release() {
        super.release();
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public PapyrusBook getBook() {
        return mBook;
    }

    /**
     * Does not reload; rows change only on the next reloadContents or applyTheme.
     */
    public void setBook(PapyrusBook book) {
        mBook = book;
    }

    public String getEpisode() {
        return mEpisode;
    }

    /**
     * Takes effect on the next reloadContents.
     */
    public void setEpisode(String episode) {
        mEpisode = episode;
    }

    public UITableView getContentsTable() {
        return mContentsTable;
    }

    /**
     * Only stores the table; loadFromXml sets its delegate and data source afterwards.
     */
    public void setContentsTable(UITableView tableView) {
        mContentsTable = tableView;
    }

    public UIView getContentView() {
        return mContentView;
    }

    public void setContentView(UIView contentView) {
        mContentView = contentView;
    }

    public UIView getTitleBar() {
        return mTitleBar;
    }

    public void setTitleBar(UIView titleBar) {
        mTitleBar = titleBar;
    }

    public UILabel getTitleLabel() {
        return mTitleLabel;
    }

    public void setTitleLabel(UILabel titleLabel) {
        mTitleLabel = titleLabel;
    }

    public UIButton getCloseButton() {
        return mCloseButton;
    }

    public void setCloseButton(UIButton closeButton) {
        mCloseButton = closeButton;
    }
}

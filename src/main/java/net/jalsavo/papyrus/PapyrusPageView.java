/*
 * Shows one page of a PapyrusBook and rebuilds it whenever the page index or the theme changes.
 * setIndex loads the page's objects and builds a view for each, letting the delegate supply it
 * first and using stock views otherwise; it then redraws background, content, selection,
 * highlights and memo buttons, and setTheme repeats that redraw. The layers are stacked around
 * mContentView: a text-free background content view at child 0 and a highlight view just below
 * mContentView exist only while the page has highlights, and a selection view sits just above
 * mContentView while the selection touches the page. Lookups by identifier, group, owner or pair
 * walk the page's objects and descend into the sbml views of sbml object views. Control actions,
 * memo buttons and the content views' DataSource calls are forwarded to the Delegate when one is
 * set; setBook must come before setIndex or setTheme, since those steps read mBook.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.BKAnimator;
import net.jalsavo.basekit.BKBookPageView;
import net.jalsavo.basekit.BKGeometry;
import net.jalsavo.basekit.ImageUtils;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIButton;
import net.jalsavo.basekit.UIColor;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

/**
 * The content views call back into this page as their DataSource, and each callback is passed on
 * to mDelegate with a fixed fallback when there is none.
 */
public class PapyrusPageView extends BKBookPageView implements PapyrusPageContentView.DataSource {
    /**
     * Every call site checks mDelegate for null first, so a host may leave it unset;
     * pageViewCreateViewForObject may also return null to get the stock view.
     */
    public interface Delegate {
        void pageViewDidPressButton(PapyrusPageView pageView, PapyrusButton button, PapyrusObject object);
        void pageViewDidPressCheckBox(PapyrusPageView pageView, PapyrusCheckBox checkBox, ArrayList<PapyrusObject> objects);
        void pageViewDidChangeStateForControl(PapyrusPageView pageView, PapyrusInputControl control, PapyrusObject object);
        PapyrusObjectView pageViewCreateViewForObject(PapyrusPageView pageView, PapyrusObject object, PapyrusObjectHelper objectHelper);
        void pageViewDidPressMemoButton(PapyrusPageView pageView, View button, PapyrusHighlight highlight);
        NSRange pageViewGetSelectionRangeAtIndex(PapyrusPageView papyrusPageView, int index);
        int getNumberOfSelectionRangesInPageView(PapyrusPageView pageView);
        Set<String> getIdentifiersForHiddenSectionsInPageView(PapyrusPageView pageView);
    }

    /**
     * getNameForTheme has no branch for PAPER and gives "White" for it, while getThemeForName maps
     * "Paper" to PAPER; getBackgroundColorForTheme returns the tiled pattern for PAPER before any
     * name-based lookup is used.
     */
    public enum PapyrusPageViewTheme {
        WHITE,
        SEPIA,
        GRAY,
        PAPER,
        NIGHT,
        COMIC
    }

    private PapyrusBook mBook;
    private int mIndex;
    /**
     * Objects of the current page as the book enumerates them; each object's view is set in
     * reloadObjects and cleared again on reload or release.
     */
    private ArrayList<PapyrusObject> mObjects;
    /**
     * Parallel to mMemoHighlights: the button at position i belongs to the highlight at position
     * i, which memoButtonPressed relies on, so both lists are only cleared and appended together.
     */
    private ArrayList<UIButton> mMemoButtons;
    private ArrayList<PapyrusHighlight> mMemoHighlights;
    /**
     * Cached in didMoveToSuperview and null while the page is outside a book view; selection,
     * input-control grouping and comic gravity read it.
     */
    private PapyrusBookView mContainingBookView;
    private PapyrusSelectionView mSelectionView;
    private PapyrusHighlightView mHighlightView;
    /**
     * Always present after initSubviews; draws ALL content, or only TEXT while
     * mContentBackgroundView exists, and other layers are inserted relative to its child index.
     */
    private PapyrusPageContentView mContentView;
    /**
     * Exists only while the page has highlights; draws the NOTEXT part at child index 0 so
     * highlights can fall between it and the text.
     */
    private PapyrusPageContentView mContentBackgroundView;
    private PapyrusPageViewTheme mTheme;
    private PapyrusFootnoteView mFootnoteView;
    private PapyrusPageView.Delegate mDelegate;

    public PapyrusPageView(Context context, String fileName) {
        super(context, fileName);
    }

    /**
     * The delegate gets the first chance; a null result, or no delegate, falls back to the stock
     * view. The book view is looked up fresh from the parents here rather than read from
     * mContainingBookView, and may be null.
     */
    private PapyrusObjectView createViewForObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
        PapyrusBookView bookView = PapyrusBookView.getBookViewForDescendant(this);

        PapyrusObjectView view = null;

        if (mDelegate != null) {
            view = mDelegate.pageViewCreateViewForObject(this, object, objectHelper);
        }

        if (view == null) {
            view = this.createViewForStockObject(object, bookView, objectHelper);
        }

        return view;
    }

    /**
     * PAPER returns the tiled page pattern; every other theme becomes a solid ColorDrawable from
     * the shared theme data, keyed by the name getNameForTheme gives.
     */
    public static Drawable getBackgroundColorForTheme(PapyrusPageViewTheme theme) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();

        String themeName = PapyrusPageView.getNameForTheme(theme);

        if (theme == PapyrusPageViewTheme.PAPER) {
            return getBackgroundPattern();
        }

        int color = themeData.getBackgroundColorForTheme(themeName);

        return new ColorDrawable(color);
    }

    /**
     * Repeat tiling is applied only when the resource is a BitmapDrawable; any other drawable is
     * returned unchanged.
     */
    public static Drawable getBackgroundPattern() {
        Drawable image = ImageUtils.getResourceImageNamed("bookview_page_bg");
        if (image instanceof BitmapDrawable) {
            ((BitmapDrawable) image).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }

        return image;
    }

    /**
     * Lookup order: for a two-sided book, the side-specific themed image (even index means left,
     * odd means right), then the side-specific bundled resource; then, for a one-sided book or
     * when both are missing, the themed generic icon and finally the bundled generic resource. For
     * example, index 3 of a two-sided book tries bookview_icon_memo_right.png in the theme, then
     * the resource bookview_icon_memo_right. The result can still be null if nothing is found.
     */
    private UIImage getImageForMemoIconWithTheme(PapyrusPageViewTheme theme) {
        String prefix = "bookview_icon_memo";
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
        String themeName = PapyrusPageView.getNameForTheme(theme);
        String memoImageFileName = "";
        int side = 0;
        UIImage image = null;

        if (this.mBook.isTwoSided()) {
            if (this.mIndex % 2 == 0) {
                memoImageFileName = prefix + "_left.png";
                side = -1;
            } else {
                memoImageFileName = prefix + "_right.png";
                side = 1;
            }

            image = themeData.getImageNamed(memoImageFileName, themeName, "BookView");
            if (image == null) {
                String resourceName = prefix + (side < 0 ? "_left" : "_right");
                image = UIImage.getResourceImageNamed(resourceName);
            }
        }

        if (image == null) {
            image = themeData.getImageNamed(prefix + ".png", themeName, "BookView");
            if (image == null) {
                image = UIImage.getResourceImageNamed(prefix);
            }
        }

        return image;
    }

    /**
     * The returned names are the keys for theme data lookups; PAPER and any unmatched value fall
     * through to "White".
     */
    public static String getNameForTheme(PapyrusPageViewTheme theme) {
        if (theme == PapyrusPageViewTheme.WHITE) {
            return "White";
        } else if (theme == PapyrusPageViewTheme.SEPIA) {
            return "Sepia";
        } else if (theme == PapyrusPageViewTheme.GRAY) {
            return "Gray";
        } else if (theme == PapyrusPageViewTheme.NIGHT) {
            return "Night";
        } else if (theme == PapyrusPageViewTheme.COMIC) {
            return "Comic";
        }

        return "White";
    }

    /**
     * A pair outranks a group, so a control that has both is resolved by its pair. Without a
     * containing book view, or with neither property, the list holds only the control's own
     * object.
     */
    private ArrayList<PapyrusObject> getObjectsForInputControl(PapyrusInputControl control) {
        PapyrusBookView bookView = this.getContainingBookView();

        String pair = control.valueForProperty("pair", null);
        if (pair != null && bookView != null) {
            return bookView.getObjectsForPair(pair);
        }

        String group = control.valueForProperty("group", null);
        if (group != null && bookView != null) {
            return bookView.getObjectsForGroup(group);
        }

        return NSArray.getArrayWithObjects(new PapyrusObject[] { control.getObject() });
    }

    /**
     * Starts at the view's parent, so the view itself is never returned; returns the nearest
     * PapyrusPageView ancestor, or null once the parent chain ends.
     */
    public static PapyrusPageView getPageViewForDescendant(View view) {
        for (;;) {
            view = (View)view.getParent();
            if (view == null) {
                break;
            }

            if (view instanceof PapyrusPageView) {
                return (PapyrusPageView)view;
            }
        }

        return null;
    }

    public static int getTextColorForTheme(PapyrusPageViewTheme theme) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();

        String themeName = PapyrusPageView.getNameForTheme(theme);

        return themeData.getTextColorForTheme(themeName);
    }

    /**
     * Matching is exact and case-sensitive, unknown names give WHITE, and a null name throws
     * NullPointerException from equals.
     */
    public static PapyrusPageViewTheme getThemeForName(String themeName) {
        if (themeName.equals("White")) {
            return PapyrusPageViewTheme.WHITE;
        } else if (themeName.equals("Sepia")) {
            return PapyrusPageViewTheme.SEPIA;
        } else if (themeName.equals("Gray")) {
            return PapyrusPageViewTheme.GRAY;
        } else if (themeName.equals("Paper")) {
            return PapyrusPageViewTheme.PAPER;
        } else if (themeName.equals("Night")) {
            return PapyrusPageViewTheme.NIGHT;
        } else if (themeName.equals("Comic")) {
            return PapyrusPageViewTheme.COMIC;
        }

        return PapyrusPageViewTheme.WHITE;
    }

    /**
     * Only the themed image is tried, with no bundled fallback as there is for the horizontal
     * icon, so this can return null.
     */
    private UIImage makeVerticalMemoImage(PapyrusPageViewTheme theme) {
        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();

        String imageName = "bookview_icon_memo_vertical";
        String themeName = PapyrusPageView.getNameForTheme(theme);

        return themeData.getImageNamed(imageName, themeName, "BookView");
    }

    /**
     * Switches between one and two content views. With a positive count a NOTEXT view is added
     * behind everything and the main view draws TEXT only; with zero the extra view is removed and
     * the main view draws ALL again. Each branch returns early when already in that state, so
     * counts of 3 then 5 create the background view only once.
     */
    private void rearrangeContentViewsWithHighlightCount(int highlightCount) {
        String message = null;

        if (highlightCount > 0) {
            if (this.mContentBackgroundView != null) {
                return;
            }

            this.mContentBackgroundView = new PapyrusPageContentView(this.getContext(), this.getBounds());
            this.mContentBackgroundView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
            this.mContentBackgroundView.setBackgroundColor(Color.TRANSPARENT);
            this.mContentBackgroundView.setDataSource(this);
            this.mContentBackgroundView.setContentType(PapyrusPageContentView.PapyrusPageContentType.NOTEXT);
            this.mContentBackgroundView.setBook(this.mBook);
            this.mContentBackgroundView.setIndex(this.mIndex);
            // Index 0 puts it under every other child, including the highlight view, which sits
            // just below mContentView.
            this.addView(this.mContentBackgroundView, 0);

            this.mContentView.setContentType(PapyrusPageContentView.PapyrusPageContentType.TEXT);

            message = "mContentBackgroundView CREATED";
        } else {
            if (this.mContentBackgroundView == null) {
                return;
            }

            this.mContentBackgroundView.removeFromSuperview();
            this.mContentBackgroundView = null;

            this.mContentView.setContentType(PapyrusPageContentView.PapyrusPageContentType.ALL);

            message = "mContentBackgroundView DESTROYED";
        }

        Log.d("PapyrusPageView", message);
    }

    /**
     * Old object views are detached and released before the book is asked for the new list, so no
     * view from the previous page stays in the content view. One helper is reset per object and
     * released once after the loop. A null view leaves the object without one, and the lookups
     * below then skip it.
     */
    private void reloadObjects() {
        ArrayList<PapyrusObject> objects = new ArrayList<>(NSArray.safeArray(this.mObjects));
        for (PapyrusObject object : objects) {
            if (object.getView() != null) {
                object.getView().removeFromSuperview();

                object.getView().release();
            }

            object.setView(null);
        }

        this.mObjects = this.mBook.enumerateObjectsForPageAtIndex(this.mIndex);
        if (this.mObjects.size() > 0) {
            PapyrusPage page = this.mBook.getPageAtIndex(this.mIndex);
            PapyrusPageObjectHelper objectHelper = new PapyrusPageObjectHelper(page);

            String themeName = PapyrusPageView.getNameForTheme(this.mTheme);

            ArrayList<PapyrusObject> objArray = new ArrayList<>(this.mObjects);
            for (PapyrusObject obj : objArray) {
                objectHelper.resetWithObject(obj);

                PapyrusObjectView view = createViewForObject(obj, objectHelper);
                if (view != null) {
                    view.setTheme(themeName);
                    obj.setView(view);
                    // Object views are children of the content view, so they draw above the
                    // highlight and background layers.
                    this.mContentView.addView(view);
                }
            }

            objectHelper.release();
        }
    }

    /**
     * Priority: a themed page_background.jpg as a pattern; else the book's per-page background,
     * which NIGHT skips; else the theme color or, for PAPER, the tiled pattern.
     */
    private void resetBackground() {
        Drawable drawable = null;

        PapyrusThemeData themeData = PapyrusThemeData.getSharedData();

        String fileName = "page_background.jpg";
        String themeName = PapyrusPageView.getNameForTheme(this.mTheme);

        UIImage image = themeData.getImageNamed(fileName, themeName, "BookView", this.mBook.isTwoSided());

        if (image != null) {
            drawable = UIColor.getColorWithPatternImage(image);
        } else {
            if (this.mTheme != PapyrusPageViewTheme.NIGHT) {
                drawable = this.mBook.getBackgroundColorForPageAtIndex(this.mIndex);
            }

            if (drawable == null) {
                drawable = PapyrusPageView.getBackgroundColorForTheme(this.mTheme);
            }
        }

        this.setBackground(drawable);
    }

    /**
     * Reached only from views bound with this action in createViewForStockObject, which is why the
     * cast to PapyrusButton holds.
     */
    public void buttonPressed(PapyrusInputControl control) {
        if (mDelegate != null) {
            mDelegate.pageViewDidPressButton(this, (PapyrusButton) control, control.getObject());
        }
    }

    /**
     * The delegate gets every object linked to the check box by pair or group (see
     * getObjectsForInputControl), not just the box's own object.
     */
    public void checkBoxPressed(PapyrusInputControl control) {
        ArrayList<PapyrusObject> objects = this.getObjectsForInputControl(control);

        if (mDelegate != null) {
            mDelegate.pageViewDidPressCheckBox(this, (PapyrusCheckBox)control, objects);
        }
    }

    /**
     * The page view is passed to the stock factory as the view's host; when called from
     * createViewForObject the delegate argument is the book view, which may be null.
     */
    public PapyrusObjectView createViewForStockObject(PapyrusObject object, PapyrusObjectView.Delegate delegate, PapyrusObjectHelper objectHelper) {
        PapyrusObjectView view = PapyrusObjectView.createViewForObject(object, this, delegate, objectHelper);

        // Check box and button are tested before the general input control so each gets its own
        // action rather than stateChanged; the check box, a kind of button, comes first. The
        // action names are strings and must match the public methods of this class.
        if (view instanceof PapyrusCheckBox) {
            ((PapyrusCheckBox) view).addTargetWithAction(this, "checkBoxPressed");
        } else if (view instanceof PapyrusButton) {
            ((PapyrusButton) view).addTargetWithAction(this, "buttonPressed");
        } else if (view instanceof PapyrusInputControl) {
            ((PapyrusInputControl) view).addTargetWithAction(this, "stateChanged");
        } else if (view instanceof PapyrusComicView) {
            PapyrusComicView comicView = (PapyrusComicView) view;
            // Only two-sided books are adjusted. An even index is the left page in normal
            // direction, and reverse direction flips that. A left page gets Right gravity and a
            // right page Left, so for example an even index in reverse direction gets Left. This
            // reads the containing book view, which is only set in didMoveToSuperview; until then
            // the book's own direction, which the book view is given, is used.
            if (this.getBook().isTwoSided()) {
                boolean leftIsLeft, rightIsLeft, isLeft;

                if ((this.getIndex() % 2) == 0) {
                    leftIsLeft = true;
                } else {
                    leftIsLeft = false;
                }

                rightIsLeft = !(this.getContainingBookView() != null ? this.getContainingBookView().isReverseDirection() : this.getBook().isReverseDirection());

                // isLeft is true when leftIsLeft equals rightIsLeft. Tracing normal direction:
                // index 4 gives true and true, so isLeft is true and gravity is Right; index 5
                // gives false and true, so gravity is Left.
                isLeft = leftIsLeft ? rightIsLeft : !rightIsLeft;

                if (isLeft) {
                    comicView.setGravity(BKGeometry.BKGravity.Right);
                } else {
                    comicView.setGravity(BKGeometry.BKGravity.Left);
                }
            }
        }

        return view;
    }

    /**
     * Runs on every move, so moving out of a book view resets the cache to null but leaves the
     * previous touch responder in place.
     */
    @Override
    public void didMoveToSuperview() {
        this.mContainingBookView = PapyrusBookView.getBookViewForDescendant(this);

        if (this.mContainingBookView != null) {
            this.setTouchResponder(this.mContainingBookView);
        }
    }

    /**
     * Collects distinct non-empty group names from the page objects and, recursively, from sbml
     * views; the HashSet removes duplicates, so the order of the returned list is unspecified.
     */
    public ArrayList<String> enumerateGroups() {
        HashSet<String> groups = new HashSet<>();

        ArrayList<PapyrusObject> objects = new ArrayList<>(NSArray.safeArray(this.mObjects));
        for (PapyrusObject object : objects) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();

            if (object.getGroup().length() > 0) {
                groups.add(object.getGroup());
            }

            if (objectView instanceof PapyrusSbmlObjectView) {
                for (PapyrusSbmlView sbmlView : ((PapyrusSbmlObjectView) objectView).getSbmlViews()) {
                    groups.addAll(sbmlView.enumerateGroups());
                }
            }
        }

        return new ArrayList<>(groups);
    }

    public PapyrusBook getBook() {
        return this.mBook;
    }

    public PapyrusBookView getContainingBookView() {
        return this.mContainingBookView;
    }

    public Delegate getDelegate() {
        return this.mDelegate;
    }

    /**
     * With no delegate the content view gets null rather than an empty set.
     */
    @Override
    public Set<String> getIdentifiersForHiddenSectionsInPageContentView(PapyrusPageContentView contentView) {
        if (this.mDelegate != null) {
            return this.mDelegate.getIdentifiersForHiddenSectionsInPageView(this);
        }

        return null;
    }

    public int getIndex() {
        return this.mIndex;
    }

    @Override
    public int getNumberOfSelectionRangesInPageContentView(PapyrusPageContentView contentView) {
        if (this.mDelegate != null) {
            return this.mDelegate.getNumberOfSelectionRangesInPageView(this);
        }

        return 0;
    }

    /**
     * Depth-first in page order: each object is checked before its own sbml views and the first
     * match is returned, so an identifier that appears twice resolves to the earlier occurrence.
     */
    public PapyrusObject getObjectForIdentifier(String identifier) {
        ArrayList<PapyrusObject> objects = new ArrayList<>(NSArray.safeArray(this.mObjects));
        for (PapyrusObject object : objects) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();

            if (object.getIdentifier().equals(identifier)) {
                return object;
            }

            if (objectView instanceof PapyrusSbmlObjectView) {
                for (PapyrusSbmlView sbmlView : ((PapyrusSbmlObjectView)objectView).getSbmlViews()) {
                    PapyrusObject sbmlObject = sbmlView.getObjectForIdentifier(identifier);
                    if (sbmlObject != null) {
                        return sbmlObject;
                    }
                }
            }
        }

        return null;
    }

    /**
     * An object found with Display.None gives null even if it has a view, and an object that never
     * got a view also gives null.
     */
    public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
        PapyrusObject object = this.getObjectForIdentifier(identifier);
        if (object != null && object.getDisplay() != PapyrusObject.Display.None) {
            return (PapyrusObjectView)object.getView();
        }

        return null;
    }

    /**
     * Keeps only matches that have a view and are not hidden with Display.None.
     */
    public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String group) {
        ArrayList<PapyrusObject> objects = this.getObjectsForGroup(group);
        ArrayList<PapyrusObjectView> objectViews = new ArrayList<>();
        for (PapyrusObject object : objects) {
            if (object.getView() != null && object.getDisplay() != PapyrusObject.Display.None) {
                objectViews.add((PapyrusObjectView) object.getView());
            }
        }
        return objectViews;
    }

    public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String owner) {
        ArrayList<PapyrusObject> objects = this.getObjectsForOwner(owner);
        ArrayList<PapyrusObjectView> objectViews = new ArrayList<>();
        for (PapyrusObject object : objects) {
            if (object.getView() != null && object.getDisplay() != PapyrusObject.Display.None) {
                objectViews.add((PapyrusObjectView) object.getView());
            }
        }
        return objectViews;
    }

    public ArrayList<PapyrusObject> getObjects() {
        return this.mObjects;
    }

    /**
     * Unlike the identifier lookup, this collects every match: the page object when its group
     * equals the argument, plus all matches inside its sbml views. It walks a copy of mObjects, so
     * changes to that list during the walk do not throw ConcurrentModificationException.
     */
    public ArrayList<PapyrusObject> getObjectsForGroup(String group) {
        ArrayList<PapyrusObject> objects = new ArrayList<>();
        ArrayList<PapyrusObject> objectList = new ArrayList<>(NSArray.safeArray(this.mObjects));

        for (PapyrusObject object : objectList) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();

            if (object.getGroup().equals(group)) {
                objects.add(object);
            }

            if (objectView instanceof PapyrusSbmlObjectView) {
                for (PapyrusSbmlView sbmlView : ((PapyrusSbmlObjectView)objectView).getSbmlViews()) {
                    objects.addAll(sbmlView.getObjectsForGroup(group));
                }
            }
        }

        return objects;
    }

    /**
     * Same walk as getObjectsForGroup, matching on owner.
     */
    public ArrayList<PapyrusObject> getObjectsForOwner(String owner) {
        ArrayList<PapyrusObject> objects = new ArrayList<>();
        ArrayList<PapyrusObject> objectList = new ArrayList<>(NSArray.safeArray(this.mObjects));

        ArrayList<PapyrusObject> objArray = new ArrayList<>(objectList);
        for (PapyrusObject object : objArray) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();

            if (object.getOwner().equals(owner)) {
                objects.add(object);
            }

            if (objectView instanceof PapyrusSbmlObjectView) {
                for (PapyrusSbmlView sbmlView : ((PapyrusSbmlObjectView)objectView).getSbmlViews()) {
                    objects.addAll(sbmlView.getObjectsForOwner(owner));
                }
            }
        }

        return objects;
    }

    /**
     * Same walk as getObjectsForGroup, matching on pair; getObjectsForInputControl reaches the
     * book-wide version of this through the book view.
     */
    public ArrayList<PapyrusObject> getObjectsForPair(String pair) {
        ArrayList<PapyrusObject> objects = new ArrayList<>();
        ArrayList<PapyrusObject> objectList = new ArrayList<>(NSArray.safeArray(this.mObjects));

        ArrayList<PapyrusObject> objArray = new ArrayList<>(objectList);
        for (PapyrusObject object : objArray) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();

            if (object.getPair().equals(pair)) {
                objects.add(object);
            }

            if (objectView instanceof PapyrusSbmlObjectView) {
                for (PapyrusSbmlView sbmlView : ((PapyrusSbmlObjectView)objectView).getSbmlViews()) {
                    objects.addAll(sbmlView.getObjectsForPair(pair));
                }
            }
        }

        return objects;
    }

    /**
     * A page object must be both random and in the group; inside sbml views the selection is left
     * to their own getRandomObjectsForGroup.
     */
    public ArrayList<PapyrusObject> getRandomObjectsForGroup(String group) {
        ArrayList<PapyrusObject> objects = new ArrayList<>();
        ArrayList<PapyrusObject> objectList = new ArrayList<>(NSArray.safeArray(this.mObjects));

        ArrayList<PapyrusObject> objArray = new ArrayList<>(objectList);
        for (PapyrusObject object : objArray) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();

            if (object.isRandom() && object.getGroup().equals(group)) {
                objects.add(object);
            }

            if (objectView instanceof PapyrusSbmlObjectView) {
                for (PapyrusSbmlView sbmlView : ((PapyrusSbmlObjectView)objectView).getSbmlViews()) {
                    objects.addAll(sbmlView.getRandomObjectsForGroup(group));
                }
            }
        }

        return objects;
    }

    /**
     * Only sbml object views are searched, and the first one whose tree holds the identifier wins;
     * plain page objects are never matched here.
     */
    public PapyrusSbmlView getSbmlViewForIdentifier(String identifier) {
        ArrayList<PapyrusObject> objectList = new ArrayList<>(NSArray.safeArray(this.getObjects()));

        for (PapyrusObject object : objectList) {
            PapyrusObjectView view = (PapyrusObjectView)object.getView();

            if (view instanceof PapyrusSbmlObjectView) {
                PapyrusSbmlView sbmlView = ((PapyrusSbmlObjectView)view).getSbmlViewForIdentifier(identifier);
                if (sbmlView != null) {
                    return sbmlView;
                }
            }
        }

        return null;
    }

    /**
     * The selection view exists only while the selection touches this page, so otherwise the
     * answer is NONE.
     */
    public PapyrusSelectionView.PapyrusSelectionGripType getSelectionGripHitTest(Point location1, Point location2) {
        if (this.mSelectionView != null)
            return this.mSelectionView.getSelectionGripHitTest(location1, location2);

        return PapyrusSelectionView.PapyrusSelectionGripType.NONE;
    }

    public PapyrusPageViewTheme getTheme() {
        return this.mTheme;
    }

    /**
     * Offers the back press to each object view in page order; the first one that consumes it ends
     * the loop and the page reports it as handled.
     */
    @Override
    public boolean handleBackPressed(boolean backKeyPressed) {
        ArrayList<PapyrusObject> objects = new ArrayList<>(NSArray.safeArray(this.mObjects));
        for (PapyrusObject object : objects) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();

            if (objectView != null && objectView.handleBackPressed(backKeyPressed)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The memo lists are created here because reloadMemoButtons and memoButtonPressed use them
     * without null checks.
     */
    @Override
    public void initAttributes() {
        super.initAttributes();

        this.mMemoButtons = new ArrayList<>();
        this.mMemoHighlights = new ArrayList<>();
        // Sentinel meaning "no page assigned yet"
        this.mIndex = BaseKit.NotFound;
    }

    /**
     * Touches on the content view go to this page, which passes them on to the book view set in
     * didMoveToSuperview.
     */
    @Override
    public void initSubviews() {
        super.initSubviews();

        this.mContentView = new PapyrusPageContentView(this.getContext(), this.getBounds());
        this.mContentView.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
        this.mContentView.setBackgroundColor(Color.TRANSPARENT);
        this.mContentView.setDataSource(this);
        this.mContentView.setTouchResponder(this);
        this.mContentView.setContentType(PapyrusPageContentView.PapyrusPageContentType.ALL);
        this.addView(this.mContentView);
    }

    /**
     * False both before any footnote is set and after a hide, which leaves the view INVISIBLE.
     */
    public boolean isFootnoteVisible() {
        return (this.mFootnoteView != null && this.mFootnoteView.getVisibility() == View.VISIBLE);
    }

    /**
     * Memo buttons are rebuilt on every layout because their positions depend on the content
     * view's current width and the book's rects for the page; nothing happens until the book is
     * loaded.
     */
    @Override
    public void layoutSubviews() {
        super.layoutSubviews();

        if (this.mBook != null && this.mBook.isLoaded()) {
            this.reloadMemoButtons();
        }
    }

    /**
     * The button's position in mMemoButtons picks the highlight at the same position in
     * mMemoHighlights.
     */
    public void memoButtonPressed(View button) {
        int index = this.mMemoButtons.indexOf(button);
        PapyrusHighlight highlight = this.mMemoHighlights.get(index);

        if (this.mDelegate != null) {
            this.mDelegate.pageViewDidPressMemoButton(this, button, highlight);
        }
    }

    /**
     * Without a delegate an empty range at 0 is returned, matching the zero count from
     * getNumberOfSelectionRangesInPageContentView.
     */
    @Override
    public NSRange pageContentViewGetSelectionRangeAtIndex(PapyrusPageContentView papyrusPageContentView, int index) {
        if (this.mDelegate != null)
            return this.mDelegate.pageViewGetSelectionRangeAtIndex(this, index);

        return new NSRange(0, 0);
    }

    /**
     * Both content layers are invalidated while the highlight split exists, since each draws part
     * of the page.
     */
    public void redrawContent() {
        if (this.mContentBackgroundView != null) {
            this.mContentBackgroundView.invalidate();
        }

        this.mContentView.invalidate();
    }

    /**
     * The highlight layer exists only while the page has highlights: it is created lazily at the
     * content view's child index, which places it just below the content view, and removed when
     * none remain. Its theme is set again on every call, and the content split then follows the
     * same count.
     */
    public void redrawHighlights() {
        ArrayList<PapyrusHighlight> highlights = this.mBook.getHighlightsInPageAtIndex(this.mIndex);

        if (highlights.size() > 0) {
            if (this.mHighlightView != null) {
                this.mHighlightView.invalidate();
            } else {
                this.mHighlightView = new PapyrusHighlightView(this.getContext(), this);
                this.addView(this.mHighlightView, this.indexOfChild(this.mContentView));
            }
            this.mHighlightView.setTheme(this.mTheme);
        } else if (this.mHighlightView != null) {
            this.mHighlightView.removeFromSuperview();
            this.mHighlightView = null;
        }

        this.rearrangeContentViewsWithHighlightCount(highlights.size());
    }

    /**
     * Without a book view the range is empty at 0, and the book decides whether that intersects
     * the page. A new selection view goes one index above the content view, so it draws over the
     * text.
     */
    public void redrawSelection() {
        PapyrusBookView bookView = this.getContainingBookView();

        NSRange selectionRange = null;
        if (bookView != null) {
            selectionRange = bookView.getSelectionRange();
        } else {
            selectionRange = new NSRange(0, 0);
        }

        if ((this.mBook.pageAtIndexIntersectsWithRange(this.mIndex, selectionRange))) {
            if (this.mSelectionView != null) {
                this.mSelectionView.invalidate();
            } else {
                this.mSelectionView = new PapyrusSelectionView(this.getContext(), this);
                this.addView(this.mSelectionView, this.indexOfChild(this.mContentView) + 1);
            }
        } else if (this.mSelectionView != null) {
            this.mSelectionView.removeFromSuperview();
            this.mSelectionView = null;
        }
    }

    /**
     * Object views are detached and released and each object's reference is cleared before the
     * content view itself is released.
     */
    @Override
    public void release() {
        super.release();

        for (PapyrusObject object : NSArray.safeArray(this.mObjects)) {
            if (object.getView() != null) {
                object.getView().removeFromSuperview();
                object.getView().release();
            }

            object.setView(null);
        }

        this.mContentView.release();
    }

    /**
     * Rebuilds memo buttons from scratch: old ones are removed and both lists cleared even when no
     * highlights remain. A button is made only for a highlight with note text that starts at or
     * after this page's start location, so a highlight that begins on an earlier page gets no
     * button here.
     */
    public void reloadMemoButtons() {
        ArrayList<PapyrusHighlight> highlights = this.mBook.getHighlightsInPageAtIndex(this.mIndex);

        for (View button : this.mMemoButtons) {
            UIView.removeFromSuperview(button);
        }

        this.mMemoButtons.clear();
        this.mMemoHighlights.clear();

        if (highlights.size() == 0) {
            return;
        }

        long pageLocation = this.mBook.getLocationOfPageAtIndex(this.mIndex);

        UIImage image = getImageForMemoIconWithTheme(this.mTheme);
        UIImage verticalImage = null;
        float boundsWidth = this.mContentView.getBounds().width;
        float x = 0.0f, y = 0.0f;
        float lastY = 0.0f;

        for (PapyrusHighlight highlight : highlights) {
            if (highlight.getNoteText().length() > 0 && highlight.getLocation() >= pageLocation) {
                UIButton button = new UIButton(this.getContext());

                Rect rect = this.mBook.queryRectForLocation(highlight.getLocation(), this.mIndex);
                UIImage imageToShow = image;

                if (this.mBook.pageAtIndexUsesVerticalWritingAtLocation(this.mIndex, highlight.getLocation())) {
                    if (verticalImage == null) {
                        verticalImage = this.makeVerticalMemoImage(this.mTheme);
                    }

                    // The vertical icon sits at the highlight's x, clamped so it ends at the
                    // current right limit; with boundsWidth 600, icon width 40 and rect.x 580, x
                    // becomes 560 and the next vertical memo is limited to 560.
                    x = rect.x;

                    if (x > (boundsWidth - verticalImage.getSize().width)) {
                        x = boundsWidth - verticalImage.getSize().width;
                    }

                    y = 0.0f;
                    // Later vertical memos are kept left of this one so they don't overlap
                    boundsWidth = x;
                    imageToShow = verticalImage;
                } else {
                    // Horizontal icons go in the left margin for even pages of a two-sided book
                    // and against the right edge otherwise.
                    if (this.mBook.isTwoSided() && (this.mIndex % 2) == 0) {
                        x = 0.0f;
                        y = rect.y;
                    } else {
                        x = this.mContentView.getBounds().width - image.getSize().width;
                        y = rect.y;
                    }

                    // Push the icon below the previous one when they would overlap
                    if (y < (lastY + image.getSize().height)) {
                        // For example, lastY 100 and icon height 30 move a memo at rect.y 110 down
                        // to 130; vertical icons stay at y 0 and never change lastY.
                        y = lastY + image.getSize().height;
                    }
                    lastY = y;
                }

                button.setFrame(new Rect(x, y, imageToShow.getSize().width, imageToShow.getSize().height));
                button.setImageForState(imageToShow, 0);
                button.addTargetWithAction(this, "memoButtonPressed", 2);

                // The button and its highlight are appended together so the lists stay aligned for
                // memoButtonPressed.
                this.mContentView.addView(button);
                this.mMemoButtons.add(button);
                this.mMemoHighlights.add(highlight);
            }
        }
    }

    /**
     * Only stores the book; nothing is redrawn until the next setIndex.
     */
    public void setBook(PapyrusBook book) {
        this.mBook = book;
    }

    public void setDelegate(Delegate delegate) {
        this.mDelegate = delegate;
    }

    /**
     * A null identifier tears the footnote view down. Otherwise the view is created once, sized to
     * at most half the page height, filled for the identifier, and framed at y equal to the page
     * height, just past the bottom edge, so it is out of sight until setFootnoteVisible moves it
     * up. For a 1000-high page with 700 of content, the limit is 500 and the frame is 500 high at
     * y 1000.
     */
    public void setFootnoteIdentifier(String identifier) {
        if (identifier == null) {
            if (this.mFootnoteView != null) {
                this.mFootnoteView.removeFromSuperview();
                this.mFootnoteView.release();
                this.mFootnoteView = null;
            }
            return;
        }

        float height = this.getBounds().height / 2.0f;
        Size maxSize = new Size(this.getBounds().width, height);

        if (this.mFootnoteView == null) {
            this.mFootnoteView = new PapyrusFootnoteView(this.getContext(), new Rect(maxSize), this.mBook);
            this.mFootnoteView.setOwner(this);
            this.mFootnoteView.setTheme(this.mTheme);

            this.addView(this.mFootnoteView);
        }

        this.mFootnoteView.setNoteIdentifier(identifier);
        this.mFootnoteView.activateObjects();

        float x = 0.0f;
        float y = this.getBounds().height;
        float width = this.getBounds().width;
        float footnoteHeight = Math.min(this.mFootnoteView.getContentSize().height, height);
        this.mFootnoteView.setFrame(new Rect(x, y, width, footnoteHeight));
    }

    /**
     * Needs the footnote view from setFootnoteIdentifier. Showing targets page height minus
     * footnote height, for example 1000 minus 300 gives 700; hiding targets the page height. The
     * view is made VISIBLE first, and a hide deactivates its objects and makes it INVISIBLE only
     * after the frame has moved, in the completion block when animated.
     */
    public void setFootnoteVisible(final boolean visible, boolean animated) {
        final float x = this.mFootnoteView.getOrigin().x;
        float y = this.getBounds().height;
        final float width = this.mFootnoteView.getBounds().width;
        final float height = this.mFootnoteView.getBounds().height;

        if (visible) {
            y = y - this.mFootnoteView.getBounds().height;
        }

        final float finalY = y;
        this.mFootnoteView.setVisibility(View.VISIBLE);

        if (animated) {
            BKAnimator.animateWithDuration(200, new Runnable() {
                @Override
                public void run() {
                    mFootnoteView.setFrame(new Rect(x, finalY, width, height));
                }
            }, new RunBlock() {
                @Override
                public void run(Object argument) {
                    if (visible == false) {
                        mFootnoteView.deactivateObjects();
                        mFootnoteView.setVisibility(View.INVISIBLE);
                    }
                }
            });
        } else {
            this.mFootnoteView.setFrame(new Rect(x, finalY, width, height));

            if (visible == false) {
                this.mFootnoteView.deactivateObjects();
                this.mFootnoteView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Order matters: the footnote is dropped and the objects are rebuilt for the new index, and
     * the old background content view is removed so redrawHighlights can create a new one if the
     * new page has highlights. Only when the index is not NotFound is the content view pointed at
     * the page and the background, content, selection, highlights and memo buttons redrawn; with
     * NotFound the objects are still reloaded, but nothing else is drawn.
     */
    public void setIndex(int index) {
        this.mIndex = index;

        this.setFootnoteIdentifier(null);

        this.reloadObjects();

        if (this.mContentBackgroundView != null) {
            this.mContentBackgroundView.removeFromSuperview();
            this.mContentBackgroundView = null;
        }

        if (this.mIndex != BaseKit.NotFound) {
            this.mContentView.setBook(this.mBook);
            this.mContentView.setIndex(this.mIndex);

            this.resetBackground();
            this.redrawContent();
            this.redrawSelection();
            this.redrawHighlights();
            this.reloadMemoButtons();
        }
    }

    /**
     * Does nothing when the theme is unchanged. Otherwise it repeats the redraw sequence of
     * setIndex, which reads mBook, and then passes the theme name to every object view and the
     * theme to the footnote view.
     */
    public void setTheme(PapyrusPageViewTheme theme) {
        if (this.mTheme != theme) {
            this.mTheme = theme;

            this.resetBackground();
            this.redrawContent();
            this.redrawSelection();
            this.redrawHighlights();
            this.reloadMemoButtons();

            ArrayList<PapyrusObject> objects = new ArrayList<>(NSArray.safeArray(this.mObjects));
            for (PapyrusObject object : objects) {
                PapyrusObjectView view = (PapyrusObjectView)object.getView();

                String themeString = PapyrusPageView.getNameForTheme(this.mTheme);

                if (view != null) {
                    view.setTheme(themeString);
                }
            }

            if (this.mFootnoteView != null) {
                this.mFootnoteView.setTheme(this.mTheme);
            }
        }
    }

    /**
     * Action for input controls that are neither check boxes nor buttons; the delegate gets the
     * control and its own object.
     */
    public void stateChanged(PapyrusInputControl control) {
        if (this.mDelegate != null) {
            this.mDelegate.pageViewDidChangeStateForControl(this, control, control.getObject());
        }
    }

    /**
     * Asks each object view that was built to refresh its status; objects without a view are
     * skipped.
     */
    public void updateObjectViews() {
        ArrayList<PapyrusObject> objects = new ArrayList<>(NSArray.safeArray(this.mObjects));
        for (PapyrusObject object : objects) {
            PapyrusObjectView view = (PapyrusObjectView)object.getView();

            if (view != null) {
                view.updateStatus();
            }
        }
    }
}

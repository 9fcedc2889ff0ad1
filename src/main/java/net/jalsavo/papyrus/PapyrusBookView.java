/*
 * Draws a paged book and handles reading on it: page loading, text selection, highlights, memos,
 * styled links and actions, the bookmark ribbon, themes, and embedded object views. It also serves
 * as the delegate for page views, object views, the input handler and the selection menu. A touch
 * on a loaded page goes from touchesBegan, touchesMoved, touchesEnded or touchesCancelled into the
 * matching did*Touch handler. That handler may start or adjust a selection, tint a pressed link or
 * action style, or open a highlight; if it does not take the touch, the base book view handles it.
 * Selection state lives in fields shared by the long press, drag updates, the magnifying glass,
 * edge page turns and the selection menu, whose buttons create, recolor or delete highlights or
 * pass text to the delegate. mBook and mTheme must be set before pages load, because page loading
 * and selection code read them without null checks.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.BKAnimator;
import net.jalsavo.basekit.BKBookPageView;
import net.jalsavo.basekit.BKBookView;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.basekit.BKWebProcessPool;
import net.jalsavo.basekit.CGAffineTransform;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.UIButton;
import net.jalsavo.basekit.UIGestureRecognizer;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIImageView;
import net.jalsavo.basekit.UILongPressGestureRecognizer;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.UIViewController;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

@SuppressWarnings({"unused", "WeakerAccess"})
public class PapyrusBookView extends BKBookView implements
	PapyrusPageView.Delegate,
	PapyrusObjectView.Delegate,
	PapyrusInputHandler.Delegate,
	PapyrusSelectionMenu.Delegate
{
	// Controls how setBookmarkVisible shows or hides the ribbon. SLIDING moves its frame above the
	// top edge. DISSOLVE fades its alpha when asked to animate. NONE sets the alpha at once even
	// when animation is requested.
	public enum PapyrusBookmarkAnimation {
		NONE,
		SLIDING,
		DISSOLVE
	}

	// Each constant name must also exist in PapyrusPageViewTheme, because toPageTheme maps between
	// the two enums by name.
	public enum PapyrusBookViewTheme {
		WHITE, SEPIA, GRAY, PAPER, NIGHT, COMIC;

		/**
		 * Maps by name through valueOf: NIGHT becomes the page theme NIGHT. A name with no page
		 * theme counterpart throws IllegalArgumentException.
		 */
		public PapyrusPageView.PapyrusPageViewTheme toPageTheme() {
			return PapyrusPageView.PapyrusPageViewTheme.valueOf(this.toString());
		}
	}

	// Kind of selection drag in progress. SELECTING_WORD grows the selection outward from the
	// first word pressed. ADJUSTING_BEGIN and ADJUSTING_END move one end of an existing selection
	// by its grip. NONE means no drag, which is what isSelecting tests.
	public enum PapyrusBookViewSelectAction {
		NONE,
		SELECTING_WORD,
		ADJUSTING_BEGIN,
		ADJUSTING_END
	}

	// getDataSource casts the stored source to this type, so a source passed to setDataSource that
	// implements only the base interface fails at that cast.
	public interface DataSource extends BKBookView.DataSource {}

	// Receives selection, highlight, action and text events from this view. It also supplies
	// operation queueing, custom object views, extra selection ranges for page views, a web
	// process pool and per-touch filtering.
	public interface Delegate extends BKBookView.Delegate {
		/**
		 * Receives the runnables queued through addOperation and objectViewAddOperation; this view
		 * only hands them over and never runs them itself.
		 */
		void bookViewAddOperation(PapyrusBookView bookView, Runnable operation);

		/**
		 * Returning null makes pageViewCreateViewForObject fall back to the page view's stock view
		 * for the object.
		 */
		PapyrusObjectView bookViewCreateViewForObject(PapyrusBookView bookView, PapyrusObject object, PapyrusObjectHelper helper);

		/**
		 * Answers pageViewGetSelectionRangeAtIndex for the index a page view asks about; the
		 * number of ranges comes from getNumberOfSelectionRangesInBookView.
		 */
		NSRange bookViewGetSelectionRangeAtIndex(PapyrusBookView bookView, int pageIndex);

		int getNumberOfSelectionRangesInBookView(PapyrusBookView bookView);

		BKWebProcessPool getWebProcessPoolForBookView(PapyrusBookView bookView);

		/**
		 * Consulted first by shouldReceiveTouch. Returning false keeps this view's selection, link
		 * and highlight handling out of the touch, and also blocks this view's gesture recognizers
		 * from receiving it.
		 */
		boolean bookViewShouldReceiveTouch(PapyrusBookView bookView, MotionEvent event);

		/**
		 * Called from didTapWithGestureRecognizer when a tap lands in mBookmarkArea at the top
		 * right; the base tap handling is skipped for that tap.
		 */
		void bookViewDidClickBookmarkView(PapyrusBookView bookView);

		/**
		 * Called after a touch that began and ended on a highlight has made it current, selected
		 * its range and opened the selection menu.
		 */
		void bookViewDidClickHighlight(PapyrusBookView bookView, PapyrusHighlight highlight);

		/**
		 * Fired by beginSelectionAtPoint on each successful start. It pairs with
		 * bookViewDidEndSelection, which endSelection fires when the drag ends or is cancelled.
		 */
		void bookViewDidBeginSelection(PapyrusBookView bookView);

		void bookViewDidEndSelection(PapyrusBookView bookView);

		/**
		 * Requested both by a page view's memo button and by the menu's memo button. In the menu
		 * case the highlight may have just been created from the selection.
		 */
		void bookViewDidRequestToPresentMemoViewWithHighlight(PapyrusBookView bookView, PapyrusHighlight highlight);

		void bookViewDidAddHighlight(PapyrusBookView bookView, PapyrusHighlight highlight);

		void bookViewDidChangeColorOfHighlight(PapyrusBookView bookView, PapyrusHighlight highlight);

		void bookViewDidRemoveHighlight(PapyrusBookView bookView, PapyrusHighlight highlight);

		/**
		 * The dispatcher carries the page view the action came from and a rect for its source
		 * element: a button frame, an object view frame or a character rect.
		 */
		void bookViewDidFireAction(PapyrusBookView bookView, String action, PapyrusActionDispatcher dispatcher, PapyrusActionParams params);

		void bookViewObjectViewWillMaximizeContent(PapyrusBookView bookView, PapyrusObjectView objectView);

		void bookViewObjectViewDidRestoreContent(PapyrusBookView bookView, PapyrusObjectView objectView);

		void bookViewDidCopyText(PapyrusBookView bookView, String text);

		/**
		 * searchType is the literal "Dictionary" from the dictionary button and "Book" from the
		 * search button.
		 */
		void bookViewDidSearchText(PapyrusBookView bookView, String text, String searchType);

		/**
		 * The text arrives already formatted by getShareTextForBookText, with the trimmed quote,
		 * author, title and any memo.
		 */
		void bookViewDidRequestToPresentShareViewWithText(PapyrusBookView bookView, String text);
	}

	// Book model queried for locations, words, rects, styles and marks. It is read without null
	// checks by the touch, selection, highlight and clearSelection paths.
	private PapyrusBook mBook;
	// Book page index shown in this view's page slot 0. It is added to view slot indexes whenever
	// a book page index is needed.
	private int mFirstPage;
	// Created by the first hideSectionForIdentifier call. Page views get this live set through
	// getIdentifiersForHiddenSectionsInPageView, and they get null before any section has been
	// hidden.
	private HashSet<String> mHiddenSectionIdentifiers;
	// True between an object view's maximize and its restore; while it is set,
	// objectViewCanMaximizeContent refuses a second maximize.
	private boolean mObjectMaximized;
	// Must be set through setTheme before pages load, because updateViewForPageAtIndex and
	// presentSelectionMenu convert it without a null check.
	private PapyrusBookViewTheme mTheme;
	// While set, shouldReceiveTouch rejects every touch, and object view scrolling leaves page
	// turning disabled.
	private boolean mFrozen;
	private PapyrusBookmarkAnimation mBookmarkAnimation;
	private UIImageView mBookmarkView;
	// Tap target for the bookmark in this view's coordinates, computed in layoutSubviews; it stays
	// null until the first layout.
	private Rect mBookmarkArea;

	// Style name of the link or action pressed in didBeginTouch. A non-null value means a press is
	// pending, and the end or cancel handler clears it through
	// clearHighlightForClickedLinkInPageView.
	private String mClickedStyle;
	// The style's highlight-color before the press tinted it, so it can be restored afterward.
	// Null means the style had no such property, and the property is then removed instead.
	private String mClickedHighlightColor;
	// Set when a touch begins on a highlight so the matching end can open it; both the end and the
	// cancel handler clear it.
	private boolean mTouchingHighlight;

	// Set by the memo button when it creates a highlight that has no note yet. It is exposed
	// through the accessors, and nothing in this view resets it.
	private boolean mHighlightingForMemo;
	// NONE outside a drag. beginSelectionAtPoint sets it and endSelection resets it; touch routing
	// and the magnifier both branch on it.
	private PapyrusBookViewSelectAction mSelectAction;
	// Current selection in book locations; a length of 0 means nothing is selected. clearSelection
	// zeroes this object in place, while setSelectionRange swaps in a new object.
	private NSRange mSelectionRange;
	// The word first pressed in a word selection; the drag extends from it in either direction and
	// always keeps it inside the selection.
	private NSRange mSelectionBeginRange;
	private Point mSelectionBeginPoint;
	// Latest drag point in this view, with mSelectionPointOffset already added. It drives the
	// magnifier and the checks for edge page turns.
	private Point mSelectionPoint;
	// Passed to the grip hit test in beginSelectionAtPoint and reset to zero for word selection.
	// updateSelectionAtPoint adds it to each drag point, and trySelectionPageTurn removes it
	// again.
	private Point mSelectionPointOffset;
	// Set after an edge page turn during a drag, so further moves into blank space do not turn
	// again until the delayed retry or endSelection clears it.
	private boolean mSelectionPageTurnLocked;
	// Posts the 1500 ms retry of an edge page turn; endSelection removes every pending callback on
	// it.
	private Handler mRetryPageTurnHandler;
	// Exists only during a drag: beginSelectionAtPoint creates it and endSelection removes it.
	// trySelectionPageTurn and updateMagnifyingGlass dereference it.
	private PapyrusMagnifyingGlassView mMagnifyingGlassView;
	// Non-null while the menu is on screen. Several touch handlers take that as a sign that the
	// next touch dismisses it.
	private PapyrusSelectionMenu mSelectionMenu;
	// The highlight the menu acts on. It is set when a highlight is tapped or created and is null
	// for a plain selection, and it decides the menu mode, color, position and delete target.
	private PapyrusHighlight mCurrentHighlight;

	// Created on the first getInputHandler call, with this view as its delegate.
	private PapyrusInputHandler mInputHandler;
	// The page view most recently configured in updateViewForPageAtIndex.
	// objectViewGetModifierForProperty reads its index whichever object view is asking.
	private PapyrusPageView mLoadingPageView;

	/*************************************************************************************
	 * Constructors
	 ************************************************************************************/

	public PapyrusBookView(Context context) {
		super(context);
	}

	public PapyrusBookView(Context context, Rect frame) {
		super(context, frame);
	}

	public PapyrusBookView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public PapyrusBookView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void release() {
		super.release();
	}

	//--------------------------------------------------------------------------------
	// Helpers
	//--------------------------------------------------------------------------------

	public static PapyrusBookView getBookViewForDescendant(View descendantView) {
		// Starts at the view's parent, so the view itself is never returned. Returns null when no
		// ancestor is a PapyrusBookView.
		ViewParent parent = descendantView.getParent();
		while (parent != null) {
			if (parent instanceof PapyrusBookView) {
				return (PapyrusBookView)parent;
			}
			parent = parent.getParent();
		}

		return null;
	}

	public boolean containsDescendant(UIView view) {
		// True for a view under any PapyrusBookView ancestor, not only this one.
		if (getBookViewForDescendant(view) != null) {
			return true;
		}

		// Fallback check: the view is accepted when the page view it belongs to is listed in this
		// view's page view array.
		PapyrusPageView pageView = PapyrusPageView.getPageViewForDescendant(view);
		if (getPageViewArray().contains(pageView)) {
			return true;
		}

		return false;
	}

	/*************************************************************************************
	 * Overrides
	 ************************************************************************************/

	@Override
	public void initAttributes() {
		// Sets up the default selection state and the long-press recognizer after the base
		// attributes. The black fill here lies behind the content view, whose background setTheme
		// sets.
		super.initAttributes();

		// Override the 'backgroundColor'
		setBackgroundColor(Color.BLACK);

		mBookmarkAnimation = PapyrusBookmarkAnimation.NONE;
		mSelectAction = PapyrusBookViewSelectAction.NONE;
		// A zero-length range is what hasSelection reads as no selection.
		mSelectionRange = new NSRange(0, 0);
		mSelectionPointOffset = new Point(0, 0);
		// A no-argument Handler binds to the constructing thread's looper, so delayed page-turn
		// retries run on that thread.
		mRetryPageTurnHandler = new Handler();

		initLongPressRecognizer();
	}

	@Override
	public void initSubviews() {
		// Adds the bookmark ribbon using the white-theme image for its size. Without that image
		// mBookmarkView stays null, yet layoutSubviews, setTheme and the bookmark methods use it.
		super.initSubviews();

		PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
		UIImage bookmarkImage = themeData.getImageNamed(
			"bookview_bookmark.png", "White", "BookView");
		if (bookmarkImage != null) {
			mBookmarkView = new UIImageView(getContext());
			// Fixed top-right autoresizing keeps the ribbon in the corner when the view changes
			// size.
			mBookmarkView.setAutoresizingMask(UIViewAutoresizingFixedTopRight);
			mBookmarkView.setBackgroundColor(Color.TRANSPARENT);

			// Example: a bounds width of 800 and an image width of 40 put the ribbon at x 760, y
			// 0.
			float x = getBounds().width - bookmarkImage.getSize().width;
			float y = 0;
			float w = bookmarkImage.getSize().width;
			float h = bookmarkImage.getSize().height;
			mBookmarkView.setFrame(new Rect(x, y, w, h));

			addView(mBookmarkView);
		}
	}

	@Override
	public PapyrusBookView.DataSource getDataSource() {
		// The cast assumes the data source also implements PapyrusBookView.DataSource.
		return (PapyrusBookView.DataSource)super.getDataSource();
	}

	@Override
	public void setDataSource(BKBookView.DataSource dataSource) {
		super.setDataSource(dataSource);
	}

	@Override
	public PapyrusBookView.Delegate getDelegate() {
		// The cast assumes the delegate implements PapyrusBookView.Delegate; every delegate call
		// in this view goes through this getter.
		return (PapyrusBookView.Delegate)super.getDelegate();
	}

	@Override
	public void setDelegate(BKBookView.Delegate delegate) {
		super.setDelegate(delegate);
	}

	@Override
	public void didChangeSize(Size oldSize) {
		// A size change moves text, so the menu is closed and both the selection and the current
		// highlight are dropped rather than left pointing at old geometry.
		super.didChangeSize(oldSize);
		if (mSelectionMenu != null) {
			dismissSelectionMenu();
		}
		clearSelection();
		mCurrentHighlight = null;
	}

	@Override
	public void layoutSubviews() {
		// Recomputes the bookmark tap area from the current bounds on every layout. The area stays
		// at y 0 even when a sliding bookmark is hidden above the top edge.
		super.layoutSubviews();

		float x = getBounds().width - mBookmarkView.getBounds().width;
		float y = 0;
		float w = mBookmarkView.getBounds().width;
		float h = mBookmarkView.getBounds().height;
		mBookmarkArea = new Rect(x, y, w, h);
	}

	@Override
	public void updateViewForPageAtIndex(int index) {
		// The page view in slot index gets book page mFirstPage + index; for example, first page
		// 10 and slot 2 load book page 12. A delegate is assigned only when none is set yet.
		PapyrusPageView pageView = getPageViewAtIndex(index);
		if (pageView.getDelegate() == null) {
			pageView.setDelegate(this);
		}

		// Recorded for objectViewGetModifierForProperty, which answers for the page most recently
		// configured here.
		mLoadingPageView = pageView;
		pageView.setBook(mBook);
		pageView.setIndex(mFirstPage + index);
		// Requires mTheme, so setTheme must run before any page loads.
		pageView.setTheme(mTheme.toPageTheme());
	}

	@Override
	public boolean gestureRecognizerShouldReceiveTouch(UIGestureRecognizer gestureRecognizer, MotionEvent event) {
		PapyrusObjectView objectView = getObjectViewFromTouch(event);
		if (objectView != null) {
			if (objectView.gestureRecognizerShouldReceiveTouch(gestureRecognizer, event)) {
				return false;
			}
		}

		return shouldReceiveTouch(event);
	}

	@Override
	public void didTapWithGestureRecognizer(UIGestureRecognizer recognizer) {
		Point location = recognizer.getLocationInView(this);
		if (mBookmarkArea.contains(location)) {
			if (getDelegate() != null) {
				getDelegate().bookViewDidClickBookmarkView(this);
			}
		} else {
			super.didTapWithGestureRecognizer(recognizer);
		}
	}

	// Each touches* method offers the event to its did*Touch handler when the touch lies over a
	// loaded page view and shouldReceiveTouch allows it. A true result consumes the event;
	// otherwise the base view handles it, for example as a page turn.
	public void touchesBegan(MotionEvent event) {
		Point touchPoint = UIView.getLocationInView(event, this);
		PapyrusPageView pageView = getPageViewFromTouch(event);
		if (pageView != null) {
			if (shouldReceiveTouch(event)) {
				if (didBeginTouch(event, touchPoint, pageView)) {
					return;
				}
			}
		}

		super.touchesBegan(event);
	}

	public void touchesMoved(MotionEvent event) {
		Point touchPoint = UIView.getLocationInView(event, this);
		PapyrusPageView pageView = getPageViewFromTouch(event);
		if (pageView != null) {
			if (shouldReceiveTouch(event)) {
				if (didMoveTouch(event, touchPoint, pageView)) {
					return;
				}
			}
		}

		super.touchesMoved(event);
	}

	public void touchesCancelled(MotionEvent event) {
		Point touchPoint = UIView.getLocationInView(event, this);
		PapyrusPageView pageView = getPageViewFromTouch(event);
		if (pageView != null) {
			if (shouldReceiveTouch(event)) {
				if (didCancelTouch(event, touchPoint, pageView)) {
					return;
				}
			}
		}

		super.touchesCancelled(event);
	}

	// Begin, move and end share state kept in fields such as mClickedStyle and mTouchingHighlight.
	// If shouldReceiveTouch turns false partway through a touch, the base view gets the end and
	// that state stays set.
	public void touchesEnded(MotionEvent event) {
		Point touchPoint = UIView.getLocationInView(event, this);
		PapyrusPageView pageView = getPageViewFromTouch(event);
		if (pageView != null) {
			if (shouldReceiveTouch(event)) {
				if (didEndTouch(event, touchPoint, pageView)) {
					return;
				}
			}
		}

		super.touchesEnded(event);
	}

	//--------------------------------------------------------------------------------
	// Touch Handling
	//--------------------------------------------------------------------------------

	public boolean didBeginTouch(MotionEvent event, Point point, PapyrusPageView pageView) {
		if (canAdjustSelectionAtPoint(point)) {
			beginSelectionAtPoint(point);
			disableGestureRecognizer();
			return true;
		}

		if (hasVisibleSelection()) {
			disableGestureRecognizer();
			return true;
		}

		// action is tested before link, so a span with both properties counts as an action. The
		// style name found is kept in mClickedStyle for comparison when the touch ends.
		for (String propertyKey : new String[] { "action", "link" }) {
			if ((mClickedStyle = queryStyleForPropertyWithTouch(propertyKey, event)) != null) {
				highlightForClickedLinkInPageView(pageView);
				disableGestureRecognizer();
				return true;
			}
		}

		// Check if the user has touched a highlight
		if (isTouchInHighlights(event)) {
			disableGestureRecognizer();
			mTouchingHighlight = true;
			return true;
		}

		return false;
	}

	public boolean didMoveTouch(MotionEvent event, Point point, PapyrusPageView pageView) {
		// Only a running selection drag takes move events; the other pending states leave moves to
		// the base view.
		if (isSelecting()) {
			updateSelectionAtPoint(point);
			return true;
		}

		return false;
	}

	// Undoes the state set in didBeginTouch, in the same priority order, without firing actions or
	// opening highlights. Unlike didEndTouch, it keeps a visible selection whether or not the
	// touch was inside it.
	public boolean didCancelTouch(MotionEvent event, Point point, PapyrusPageView pageView) {
		if (isSelecting()) {
			endSelection();
			enableGestureRecognizer();
			return true;
		}

		if (hasVisibleSelection()) {
			enableGestureRecognizer();
			return true;
		}

		// Reached when the menu is up with no visible selection, as after the highlight button
		// re-presents it for the new highlight; any touch then closes it.
		if (mSelectionMenu != null) {
			dismissSelectionMenu();
			clearSelection();
			enableGestureRecognizer();
			mCurrentHighlight = null;
			return true;
		}

		if (mClickedStyle != null) {
			clearHighlightForClickedLinkInPageView(pageView);
			enableGestureRecognizer();
			return true;
		}

		if (mTouchingHighlight) {
			enableGestureRecognizer();
			mTouchingHighlight = false;
			return true;
		}

		return false;
	}

	// Follows the same priority as didBeginTouch. Actions fire and highlights open only here, so a
	// press counts only when it both begins and ends on its target.
	public boolean didEndTouch(MotionEvent event, Point point, PapyrusPageView pageView) {
		if (isSelecting()) {
			endSelection();
			enableGestureRecognizer();
			return true;
		}

		if (hasVisibleSelection()) {
			// A touch inside the selection keeps it and its menu. A touch elsewhere dismisses the
			// menu unguarded, which relies on endSelection or a highlight tap having presented it.
			if (!isTouchInSelectionRange(event)) {
				dismissSelectionMenu();
				clearSelection();
				mCurrentHighlight = null;
			}

			enableGestureRecognizer();
			return true;
		}

		if (mSelectionMenu != null) {
			dismissSelectionMenu();
			clearSelection();
			enableGestureRecognizer();
			mCurrentHighlight = null;
			return true;
		}

		// The action fires only when the style under the lifting finger matches the pressed one,
		// so sliding off a link cancels it. The tint is cleared either way.
		if (mClickedStyle != null) {
			for (String propertyKey : new String[] { "action", "link" }) {
				String style = queryStyleForPropertyWithTouch(propertyKey, event);
				if (style != null && style.equals(mClickedStyle)) {
					performActionForProperty(propertyKey, style, event);
				}
			}

			clearHighlightForClickedLinkInPageView(pageView);
			enableGestureRecognizer();
			return true;
		}

		// Opens a highlight only when the lift point still lies in one; otherwise nothing opens,
		// but the flag is still cleared and the recognizer enabled.
		if (mTouchingHighlight) {
			ArrayList<PapyrusHighlight> queryResults = queryHighlightsWithTouch(event);
			if (queryResults != null && queryResults.size() > 0) {
				// The first of several overlapping highlights wins. Its range becomes the
				// selection so it draws as selected and the menu is placed over it.
				mCurrentHighlight = queryResults.get(0);
				setSelectionRange(mCurrentHighlight.getRange());
				presentSelectionMenu();

				if (getDelegate() != null) {
					getDelegate().bookViewDidClickHighlight(this, mCurrentHighlight);
				}
			}

			enableGestureRecognizer();
			mTouchingHighlight = false;
			return true;
		}

		return false;
	}

	/*************************************************************************************
	 * Gesture Handling
	 ************************************************************************************/

	private void initLongPressRecognizer() {
		// The target method is named by a string, so renaming didLongPressWithGestureRecognizer
		// silently breaks the long press.
		UIGestureRecognizer recognizer = new UILongPressGestureRecognizer();
		recognizer.setDelegate(this);
		recognizer.addTargetWithAction(this, "didLongPressWithGestureRecognizer");
		addGestureRecognizer(recognizer);
	}

	public void didLongPressWithGestureRecognizer(UIGestureRecognizer gestureRecognizer) {
		// Only the Begin state is acted on. Later finger movement reaches didMoveTouch through
		// touchesMoved, which extends the selection because mSelectAction is no longer NONE. A
		// press on no word starts nothing.
		if (gestureRecognizer.getState() == UIGestureRecognizer.State.Begin) {
			if (!isSelecting()) {
				Point location = gestureRecognizer.getLocationInView(this);
				if (beginSelectionAtPoint(location)) {
					disableGestureRecognizer();
				}
			}
		}
	}

	/*************************************************************************************
	 * PapyrusObjectView.Delegate
	 ************************************************************************************/

	@Override
	public void objectViewWillBeginScrolling(PapyrusObjectView objectView) {
		// Page turning stays off while an object view scrolls. When frozen, turning is already off
		// and stays off.
		if (!mFrozen) {
			setTurnEnabled(false);
		}
	}

	@Override
	public void objectViewDidEndScrolling(PapyrusObjectView objectView) {
		if (!mFrozen) {
			setTurnEnabled(true);
		}
	}

	@Override
	public void objectViewWillMaximizeContent(PapyrusObjectView objectView) {
		if (getDelegate() != null) {
			getDelegate().bookViewObjectViewWillMaximizeContent(this, objectView);
		}
		mObjectMaximized = true;
	}

	@Override
	public void objectViewDidRestoreContent(PapyrusObjectView objectView) {
		if (getDelegate() != null) {
			getDelegate().bookViewObjectViewDidRestoreContent(this, objectView);
		}
		mObjectMaximized = false;
	}

	@Override
	public void objectViewDidTapWithGestureRecognizer(PapyrusObjectView objectView, UIGestureRecognizer gestureRecognizer) {
		// Taps on object views share the bookmark test and the base tap handling.
		didTapWithGestureRecognizer(gestureRecognizer);
	}

	@Override
	public void objectViewDidFireAction(PapyrusObjectView objectView, String action, PapyrusActionParams params) {
		// The owner is cast to PapyrusPageView for the dispatcher; the rect is the object view's
		// own frame.
		PapyrusPageView pageView = (PapyrusPageView)objectView.getOwner();
		PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
		dispatcher.setView(pageView);
		dispatcher.setRect(objectView.getFrame());
		if (getDelegate() != null) {
			getDelegate().bookViewDidFireAction(this, action, dispatcher, params);
		}
	}

	@Override
	public void objectViewDidPressButton(PapyrusObjectView objectView, PapyrusButton button, PapyrusObject object) {
		// Controls inside object views reuse the page view paths, with the owner cast to
		// PapyrusPageView.
		didPressButtonInPageView(button, object, (PapyrusPageView)objectView.getOwner());
	}

	@Override
	public void objectViewDidPressCheckBox(PapyrusObjectView objectView, PapyrusCheckBox checkBox, ArrayList<PapyrusObject> checkBoxes) {
		didPressCheckBoxInPageView(checkBox, checkBoxes, (PapyrusPageView)objectView.getOwner());
	}

	@Override
	public void objectViewDidChangeStateForControl(PapyrusObjectView objectView, PapyrusInputControl control, PapyrusObject object) {
		didChangeStateForControlInPageView(control, object, (PapyrusPageView)objectView.getOwner());
	}

	@Override
	public void objectViewDidRequestToHandleTouchedPoint(PapyrusObjectView objectView, String pathString, Point point) {

	}

	@Override
	public boolean objectViewCanMaximizeContent(PapyrusObjectView objectView) {
		return !mObjectMaximized;
	}

	@Override
	public String objectViewGetModifierForProperty(PapyrusObjectView objectView, String name) {
		// Ignores both the object view and the property name, and answers the side modifier of the
		// page last configured in updateViewForPageAtIndex.
		PapyrusPageView pageView = mLoadingPageView;
		PapyrusBook book = getBook();
		return book.getSideModifierForPageAtIndex(pageView.getIndex());
	}

	@Override
	public boolean objectViewIsInLandscape(PapyrusObjectView objectView) {
		PapyrusBook book = getBook();
		return book.isLandscape();
	}

	@Override
	public void objectViewAddOperation(PapyrusObjectView objectView, Runnable operation) {
		// Calls the delegate without a null check, so object views may only queue operations while
		// a delegate is set.
		getDelegate().bookViewAddOperation(this, operation);
	}

	@Override
	public HashMap<String, String> getEnvironmentForObjectView(PapyrusObjectView objectView) {
		return null;
	}

	@Override
	public PapyrusObjectView objectViewCreateViewForObject(PapyrusObjectView objectView, PapyrusObject object,
		PapyrusObjectHelper helper, PapyrusSbmlView sbmlView)
	{
		return null;
	}

	@Override
	public void objectViewDidRequestToBringToTopmost(PapyrusObjectView objectView) {

	}

	@Override
	public void objectViewPlaySound(PapyrusObjectView objectView, Number soundPlayerId) {

	}

	@Override
	public Number objectViewGetSoundWithURL(PapyrusObjectView objectView, Uri url) {
		return null;
	}

	@Override
	public int getCurrentPageForObjectView(PapyrusObjectView objectView) {
		// Answers with the base view's page slot, without mFirstPage added.
		return getCurrentPage();
	}

	@Override
	public PapyrusInputMark objectViewGetInputMarkForIdentifier(PapyrusObjectView objectView, String identifier) {
		// Input marks and loaders come from the book through getBook, which must not be null here.
		return getBook().getInputMarkForIdentifier(identifier);
	}

	@Override
	public PapyrusInputMark objectViewGetInputMarkForObject(PapyrusObjectView objectView, PapyrusObject object) {
		return getBook().getInputMarkForObject(object);
	}

	@Override
	public PapyrusSbmlView objectViewGetSbmlViewForIdentifier(PapyrusObjectView objectView, String snippetId) {
		// Identifier lookups search every loaded page view, not just the visible ones.
		return getSbmlViewForIdentifier(snippetId);
	}

	@Override
	public PapyrusObjectView objectViewGetObjectViewForIdentifier(PapyrusObjectView objectView, String objectId) {
		return getObjectViewForIdentifier(objectId);
	}

	@Override
	public ArrayList<PapyrusObjectView> objectViewGetObjectViewsForOwner(PapyrusObjectView objectView, String ownerId) {
		return getObjectViewsForOwner(ownerId);
	}

	@Override
	public ArrayList<PapyrusObjectView> objectViewGetObjectViewsForGroup(PapyrusObjectView objectView, String groupId) {
		return getObjectViewsForGroup(groupId);
	}

	@Override
	public BKScriptContext getScriptContextForObjectView(PapyrusObjectView objectView) {
		return null;
	}

	@Override
	public UIViewController getRootViewControllerForObjectView(PapyrusObjectView objectView) {
		return UIViewController.getRootViewController();
	}

	@Override
	public PapyrusResourceLoader getResourceLoaderForObjectView(PapyrusObjectView objectView) {
		return getBook().getResourceLoader();
	}

	@Override
	public PapyrusFontLoader getFontLoaderForObjectView(PapyrusObjectView objectView) {
		return getBook().getFontLoader();
	}

	@Override
	public BKWebProcessPool getWebProcessPoolForObjectView(PapyrusObjectView objectView) {
		Delegate delegate = getDelegate();
		if (delegate != null) {
			return delegate.getWebProcessPoolForBookView(this);
		}

		return null;
	}

	@Override
	public boolean needsBackgroundLoadingForObjectView(PapyrusObjectView objectView) {
		return false;
	}

	@Override
	public PapyrusMediaRelayServer objectViewGetMediaRelayServerForBasePath(PapyrusObjectView objectView, String basePath) {
		// Casts the book's resource loader to PapyrusBookResourceLoader; any other loader type
		// throws ClassCastException.
		return ((PapyrusBookResourceLoader) mBook.getResourceLoader()).getMediaRelayServerForBasePath(basePath);
	}

	@Override
	public void objectViewDidRequestToFreezeWithMessage(PapyrusObjectView objectView, String message) {

	}

	@Override
	public void objectViewDidRequestToUnfreeze(PapyrusObjectView objectView) {

	}

	@Override
	public void objectViewDidRequestToSaveState(PapyrusObjectView objectView) {

	}

	@Override
	public void objectViewDidRequestToRestoreState(PapyrusObjectView objectView) {

	}

	@Override
	public void objectViewDidRequestToPerformScript(PapyrusObjectView objectView, String functionName, HashMap<String, Object> params) {

	}

	@Override
	public void objectViewDidRequestToPerformScript(PapyrusObjectView objectView, String functionName, String handlerName, HashMap<String, Object> params) {

	}

	@Override
	public void objectViewDidPinchWithGestureRecognizer(PapyrusObjectView objectView, UIGestureRecognizer gestureRecognizer) {

	}

	@Override
	public void objectViewLoadSectionForIdentifier(PapyrusObjectView objectView, String snippetId, PapyrusSbmlScrollView scrollView) {
		PapyrusBook book = getBook();
		// The section is loaded into the scroll view supplied by the object view, from the current
		// book.
		scrollView.loadSectionForIdentifier(snippetId, book);
	}

	@Override
	public void objectViewHideSectionForIdentifier(PapyrusObjectView objectView, String snippetId) {
		// Hidden sections apply across the whole book view, and every change redraws all loaded
		// page views.
		hideSectionForIdentifier(snippetId);
	}

	@Override
	public void objectViewShowSectionForIdentifier(PapyrusObjectView objectView, String snippetId) {
		showSectionForIdentifier(snippetId);
	}

	/*************************************************************************************
	 * PapyrusPageView.Delegate
	 ************************************************************************************/


	public PapyrusObjectView pageViewCreateViewForObject(
		PapyrusPageView pageView, PapyrusObject object, PapyrusObjectHelper helper) {
		// The delegate gets the first chance to supply a view. A null answer falls back to the
		// page view's stock view, with this view passed along.
		PapyrusObjectView objectView = null;
		if (getDelegate() != null) {
			objectView = getDelegate().bookViewCreateViewForObject(this, object, helper);
		}

		if (objectView == null) {
			objectView = pageView.createViewForStockObject(object, this, helper);
		}

		return objectView;
	}

	@Override
	public Set<String> getIdentifiersForHiddenSectionsInPageView(PapyrusPageView pageView) {
		// Returns the live set, or null when nothing has been hidden yet.
		return mHiddenSectionIdentifiers;
	}

	@Override
	public PapyrusInputHandler getInputHandlerForObjectView(PapyrusObjectView objectView) {
		// Every object view shares one input handler, created on first use.
		return getInputHandler();
	}

	@Override
	public int getNumberOfSelectionRangesInPageView(PapyrusPageView pageView) {
		// Without a delegate, page views see no extra ranges: the count is 0 and the range is an
		// empty NSRange.
		Delegate delegate = getDelegate();
		if (delegate != null) {
			return delegate.getNumberOfSelectionRangesInBookView(this);
		}

		return 0;
	}

	@Override
	public NSRange pageViewGetSelectionRangeAtIndex(PapyrusPageView pageView, int index) {
		Delegate delegate = getDelegate();
		if (delegate != null) {
			return delegate.bookViewGetSelectionRangeAtIndex(this, index);
		}

		return new NSRange();
	}

	@Override
	public void pageViewDidPressMemoButton(PapyrusPageView pageView, View buttonView, PapyrusHighlight highlight) {
		if (getDelegate() != null) {
			// The page view's button view is not passed on to the delegate.
			getDelegate().bookViewDidRequestToPresentMemoViewWithHighlight(this, highlight);
		}
	}

	@Override
	public void pageViewDidPressButton(PapyrusPageView pageView, PapyrusButton button, PapyrusObject object) {
		didPressButtonInPageView(button, object, pageView);
	}

	@Override
	public void pageViewDidPressCheckBox(PapyrusPageView pageView, PapyrusCheckBox checkBox, ArrayList<PapyrusObject> checkBoxes) {
		didPressCheckBoxInPageView(checkBox, checkBoxes, pageView);
	}

	@Override
	public void pageViewDidChangeStateForControl(PapyrusPageView pageView, PapyrusInputControl control, PapyrusObject object) {
		didChangeStateForControlInPageView(control, object, pageView);
	}

	/*************************************************************************************
	 * PapyrusInputHandler.Delegate
	 ************************************************************************************/

	@Override
	public void inputHandlerDidPairForObjects(PapyrusInputHandler handler, ArrayList<PapyrusObject> pairedObjects) {

	}

	@Override
	public void inputHandlerDidFailToPairForObjects(PapyrusInputHandler handler, ArrayList<PapyrusObject> pairedObjects) {

	}

	@Override
	public void inputHandlerDidAnswerForObjects(PapyrusInputHandler handler, ArrayList<PapyrusObject> pairedObjects, boolean success) {

	}

	@Override
	public ArrayList<PapyrusObject> inputHandlerGetObjectsForGroup(PapyrusInputHandler handler, String groupId) {
		// Group and pair lookups gather objects from all loaded page views.
		return getObjectsForGroup(groupId);
	}

	@Override
	public ArrayList<PapyrusObject> inputHandlerGetObjectsForPair(PapyrusInputHandler handler, String groupId) {
		return getObjectsForPair(groupId);
	}

	/*************************************************************************************
	 * PapyrusSelectionMenu.Delegate
	 ************************************************************************************/

	@Override
	public void selectionMenuDidEnterColorMode(PapyrusSelectionMenu menu) {
		// Clears the selection drawing while the color palette is up. Leaving color mode restores
		// it from mCurrentHighlight, which must then be set.
		clearSelection();
	}

	@Override
	public void selectionMenuDidLeaveColorMode(PapyrusSelectionMenu menu) {
		setSelectionRange(mCurrentHighlight.getRange());
	}

	@Override
	public void selectionMenuDidChangeColorAtIndex(PapyrusSelectionMenu menu, int colorIndex) {
		// Only a real change is stored. The highlight is marked local, the book is flagged as
		// altered, and the color becomes the book's recent color, which new highlights start with.
		if (mCurrentHighlight.getColorIndex() != colorIndex) {
			mCurrentHighlight.setColorIndex(colorIndex);
			mCurrentHighlight.setSource("local");
			mBook.setMarksAltered();
			mBook.setRecentHighlightColorIndex(colorIndex);
			redrawHighlights();

			if (getDelegate() != null) {
				getDelegate().bookViewDidChangeColorOfHighlight(this, mCurrentHighlight);
			}
		}
	}

	@Override
	public void selectionMenuDidPressHighlightButton(PapyrusSelectionMenu menu, UIButton button) {
		// The new highlight reads the note text for the range before the overlapping highlights
		// are removed. It then replaces all of them as one mark spanning the selection.
		mCurrentHighlight = getHighlightForSelectionRange(mSelectionRange);
		mBook.removeHighlightsIntersectWithRange(mSelectionRange);
		mBook.addMark(mCurrentHighlight);

		if (getDelegate() != null) {
			getDelegate().bookViewDidAddHighlight(this, mCurrentHighlight);
		}

		redrawHighlights();
		dismissSelectionMenu();
		// The selection is cleared before presenting again, so the new menu opens in highlight
		// mode with the color palette and is placed from the highlight's range.
		clearSelection();

		presentSelectionMenu();
	}

	@Override
	public void selectionMenuDidPressMemoButton(PapyrusSelectionMenu menu, UIButton button) {
		// A new highlight is made from the selection when the menu is a selection's. A highlight
		// tapped or just made opens the menu in highlight mode and gets its memo edited as it is.
		if (mCurrentHighlight == null || !menu.isHighlightMode()) {
			mCurrentHighlight = getHighlightForSelectionRange(mSelectionRange);
			mBook.removeHighlightsIntersectWithRange(mSelectionRange);
			mBook.addMark(mCurrentHighlight);
			redrawHighlights();

			// An empty note means the highlight exists only for the memo about to be written.
			if (mCurrentHighlight.getNoteText().length() == 0) {
				mHighlightingForMemo = true;
			}

			if (getDelegate() != null) {
				getDelegate().bookViewDidAddHighlight(this, mCurrentHighlight);
			}
		}

		// The memo request goes out for both new and existing highlights, after which the menu,
		// selection and current highlight are all reset.
		if (getDelegate() != null) {
			getDelegate().bookViewDidRequestToPresentMemoViewWithHighlight(this, mCurrentHighlight);
		}

		dismissSelectionMenu();
		clearSelection();
		mCurrentHighlight = null;
	}

	@Override
	public void selectionMenuDidPressDeleteButton(PapyrusSelectionMenu menu, UIButton button) {
		// A highlight without a note is removed at once. One with a note asks first through prompt
		// 1001, whose answer arrives in didClickButtonAtIndex. The menu closes while the prompt
		// shows, but the selection and mCurrentHighlight stay for the answer.
		PapyrusHighlight highlight = mCurrentHighlight;
		String noteText = highlight.getNoteText();
		if (noteText.length() == 0) {
			mBook.removeMark(mCurrentHighlight);
			if (getDelegate() != null) {
				getDelegate().bookViewDidRemoveHighlight(this, highlight);
			}
			redrawHighlights();
			reloadMemoButtons();
			dismissSelectionMenu();
			clearSelection();
			mCurrentHighlight = null;
		} else {
			// The cancel label is passed before the delete label; didClickButtonAtIndex treats
			// button 1 as delete.
			promptMessageWithNumber(
					1001,
					BKResources.getLocalizedString(R.string.alert_notify, "알림"),
					BKResources.getLocalizedString(R.string.msg_book_001, "밑줄을 삭제하면 메모도 삭제됩니다."),
					BKResources.getLocalizedString(R.string.label_cancel, "취소"),
					BKResources.getLocalizedString(R.string.label_delete, "삭제"),
					null
			);
			dismissSelectionMenu();
		}
	}

	@Override
	public void selectionMenuDidPressCopyButton(PapyrusSelectionMenu menu, UIButton button) {
		// Uses the live selection when there is one, and otherwise the current highlight's text.
		// Unlike the memo and delete paths, this does not clear mCurrentHighlight.
		String selectedText = getSelectedText();
		if (selectedText == null) {
			selectedText = mBook.getTextInRange(mCurrentHighlight.getRange());
		}

		if (getDelegate() != null) {
			getDelegate().bookViewDidCopyText(this, selectedText);
		}

		dismissSelectionMenu();
		clearSelection();
	}

	@Override
	public void selectionMenuDidPressDictionaryButton(PapyrusSelectionMenu menu, UIButton button) {
		// Same text choice as copy; the delegate is also told which kind of search to run.
		String selectedText = getSelectedText();
		if (selectedText == null) {
			selectedText = mBook.getTextInRange(mCurrentHighlight.getRange());
		}

		if (getDelegate() != null) {
			getDelegate().bookViewDidSearchText(this, selectedText, "Dictionary");
		}

		dismissSelectionMenu();
		clearSelection();
	}

	@Override
	public void selectionMenuDidPressSearchButton(PapyrusSelectionMenu menu, UIButton button) {
		String selectedText = getSelectedText();
		if (selectedText == null) {
			selectedText = mBook.getTextInRange(mCurrentHighlight.getRange());
		}

		if (getDelegate() != null) {
			getDelegate().bookViewDidSearchText(this, selectedText, "Book");
		}

		dismissSelectionMenu();
		clearSelection();
	}

	@Override
	public void selectionMenuDidPressShareButton(PapyrusSelectionMenu menu, UIButton button) {
		String selectedText = getSelectedText();
		if (selectedText == null) {
			selectedText = mBook.getTextInRange(mCurrentHighlight.getRange());
		}

		// The note is read from mCurrentHighlight even when text is selected; a plain selection
		// has no current highlight and so no note.
		selectedText = getShareTextForBookText(selectedText, mCurrentHighlight != null ? mCurrentHighlight.getNoteText() : null);
		if (getDelegate() != null) {
			getDelegate().bookViewDidRequestToPresentShareViewWithText(this, selectedText);
		}

		dismissSelectionMenu();
		clearSelection();
	}

	/*************************************************************************************
	 * AlertView.Delegate
	 ************************************************************************************/

	@Override
	public void didClickButtonAtIndex(int buttonIndex, int alertTag) {
		// Tag 1001 belongs to the delete prompt. Button 1 deletes; any other button keeps the
		// highlight. Both let go of the selection and the current highlight.
		if (alertTag == 1001) {
			if (buttonIndex == 1) {
				// Kept in a local because mCurrentHighlight is cleared before the delegate hears
				// about the removal.
				PapyrusHighlight highlight = mCurrentHighlight;

				mBook.removeMark(mCurrentHighlight);
				redrawHighlights();
				reloadMemoButtons();
				clearSelection();

				mCurrentHighlight = null;
				if (getDelegate() != null) {
					getDelegate().bookViewDidRemoveHighlight(this, highlight);
				}
			} else {
				clearSelection();
				mCurrentHighlight = null;
			}

			return;
		}

		super.didClickButtonAtIndex(buttonIndex, alertTag);
	}

	/*************************************************************************************
	 * PapyrusActionHandler.Delegate
	 ************************************************************************************/

	public void didFireAction(String action, PapyrusActionDispatcher dispatcher, PapyrusActionParams params) {
		// Single exit to the delegate for actions from buttons, check boxes and styled text.
		if (getDelegate() != null) {
			getDelegate().bookViewDidFireAction(this, action, dispatcher, params);
		}
	}

	public void didPressButtonInPageView(PapyrusButton button, PapyrusObject object, PapyrusPageView pageView) {
		// A button without an action property fires nothing. Its params start from the button's
		// object, and each entry of that object's params map is copied in as a string property.
		// For example, an entry with key page and value 12 sets property page to 12; a non-string
		// value throws ClassCastException.
		String action = button.valueForProperty("action", null);
		if (action != null) {
			PapyrusActionParams params = new PapyrusObjectActionParams(button.getObject());
			HashMap<String, Object> extraParams = params.paramsForProperty("params");
			for (String key : extraParams.keySet()) {
				params.setValueForProperty(key, (String)extraParams.get(key));
			}

			PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
			dispatcher.setView(pageView);
			// The rect is converted from the button's parent into page view coordinates, so the
			// dispatcher's view and rect agree.
			dispatcher.setRect(UIView.convertRect(button.getFrame(), (View)button.getParent(), pageView));
			didFireAction(action, dispatcher, params);
		}
	}

	public void didPressCheckBoxInPageView(PapyrusCheckBox checkBox, ArrayList<PapyrusObject> checkBoxes, PapyrusPageView pageView) {
		// Dispatches its action the same way as a button, but the input mark is updated for the
		// whole check box group whether or not there is an action.
		String action = checkBox.valueForProperty("action", null);
		if (action != null) {
			PapyrusActionParams params = new PapyrusObjectActionParams(checkBox.getObject());
			HashMap<String, Object> extraParams = params.paramsForProperty("params");
			for (String key : extraParams.keySet()) {
				params.setValueForProperty(key, (String)extraParams.get(key));
			}

			PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
			dispatcher.setView(pageView);
			dispatcher.setRect(UIView.convertRect(checkBox.getFrame(), (View)checkBox.getParent(), pageView));
			didFireAction(action, dispatcher, params);
		}

		mBook.updateInputMarkForObject(checkBox.getObject(), checkBoxes);
	}

	public void didChangeStateForControlInPageView(PapyrusInputControl control, PapyrusObject object, PapyrusPageView pageView) {
		// Records the control's new state as an input mark listing only the given object.
		mBook.updateInputMarkForObject(control.getObject(), NSArray.getArrayWithObjects(new PapyrusObject[] { object }));
	}

	/*************************************************************************************
	 * Public Methods
	 ************************************************************************************/

	public void addOperation(Runnable operation) {
		// Dropped without notice when no delegate is set.
		if (getDelegate() != null) {
			getDelegate().bookViewAddOperation(this, operation);
		}
	}

	public void clearSelection() {
		// Zeroes the range object in place, so a reference obtained earlier from getSelectionRange
		// also reads as empty. mBook must be set; redraw waits until the book is loaded.
		mSelectionRange.location = 0;
		mSelectionRange.length = 0;

		PapyrusBook book = mBook;
		if (book.isLoaded()) {
			redrawSelection();
		}
	}

	public String getSelectedText() {
		// Null when nothing is selected; the menu buttons then fall back to the current
		// highlight's range.
		if (!hasSelection()) {
			return null;
		}

		PapyrusBook book = getBook();
		return book.getTextInRange(mSelectionRange);
	}

	/*************************************************************************************
	 * Selection Handling
	 ************************************************************************************/

	public void presentSelectionMenu() {
		// Builds a new menu each time and replaces mSelectionMenu without removing any earlier
		// one, so a shown menu must be dismissed first.
		PapyrusSelectionMenu selectionMenu = PapyrusSelectionMenu.loadFromXml();
		// Assigned before getFrameRectForSelectionMenu runs, because that method reads this menu's
		// size.
		mSelectionMenu = selectionMenu;
		selectionMenu.setDelegate(this);
		selectionMenu.setHighlightMode(mCurrentHighlight != null);
		// After a highlight tap the selection equals the highlight's range, so no palette is
		// offered. After the highlight button clears the selection, the re-presented menu offers
		// colors.
		selectionMenu.setWantsColorMenu(!hasSelection());
		selectionMenu.setColorIndex(mCurrentHighlight != null ? mCurrentHighlight.getColorIndex() : 0);
		selectionMenu.setTheme(PapyrusPageView.getNameForTheme(mTheme.toPageTheme()));
		selectionMenu.setFrame(getFrameRectForSelectionMenu());
		addView(selectionMenu);
	}

	public void dismissSelectionMenu() {
		// Requires a shown menu; callers check for null wherever it may be absent.
		mSelectionMenu.removeFromSuperview();
		mSelectionMenu = null;
	}

	public boolean canAdjustSelectionAtPoint(Point point) {
		// Only when idle with a selection. A grip hit means the touch will drag an end; a null
		// result from a missing page view also differs from NONE and so counts as a hit.
		if (!isSelecting() && hasSelection()) {
			PapyrusSelectionView.PapyrusSelectionGripType gripType = getSelectionGripHitTest(point, null);
			return gripType != PapyrusSelectionView.PapyrusSelectionGripType.NONE;
		}

		return false;
	}

	// On a grip of the current selection it adjusts that end; otherwise it selects the word at the
	// point. Only a word miss returns false, leaving everything unchanged. Each successful start
	// disables page turns, shows the magnifier, drops any menu and clears the current highlight.
	public boolean beginSelectionAtPoint(Point point) {
		if (hasSelection()) {
			PapyrusSelectionView.PapyrusSelectionGripType gripType = getSelectionGripHitTest(point, mSelectionPointOffset);
			if (gripType == PapyrusSelectionView.PapyrusSelectionGripType.BEGIN) {
				mSelectAction = PapyrusBookViewSelectAction.ADJUSTING_BEGIN;
			}
			if (gripType == PapyrusSelectionView.PapyrusSelectionGripType.END) {
				mSelectAction = PapyrusBookViewSelectAction.ADJUSTING_END;
			}
		}

		if (mSelectAction == PapyrusBookViewSelectAction.NONE) {
			NSRange wordRange = getWordRangeForPoint(point);
			if (wordRange.length == 0) {
				return false;
			}

			setSelectionRange(wordRange);

			// The first word anchors later drags, so dragging before it or after it both keep it
			// inside the selection.
			mSelectionBeginRange = wordRange;
			mSelectionBeginPoint = point;

			mSelectionPointOffset = new Point(0, 0);
			mSelectAction = PapyrusBookViewSelectAction.SELECTING_WORD;
		}

		setTurnEnabled(false);

		mSelectionPoint = point;
		mCurrentHighlight = null;

		presentMagnifyingGlass();
		updateMagnifyingGlass();

		if (mSelectionMenu != null) {
			dismissSelectionMenu();
		}

		if (getDelegate() != null) {
			getDelegate().bookViewDidBeginSelection(this);
		}

		return true;
	}

	public void endSelection() {
		// Only word selection forces one more redraw here; adjustments have already redrawn
		// through setSelectionRange.
		if (mSelectAction == PapyrusBookViewSelectAction.SELECTING_WORD) {
			redrawSelection();
		}

		setTurnEnabled(true);
		mSelectAction = PapyrusBookViewSelectAction.NONE;
		mSelectionPageTurnLocked = false;

		// Cancels a pending edge-turn retry, so no page turns after the finger lifts.
		mRetryPageTurnHandler.removeCallbacksAndMessages(null);

		dismissMagnifyingGlass();
		presentSelectionMenu();

		if (getDelegate() != null) {
			getDelegate().bookViewDidEndSelection(this);
		}
	}

	public void updateSelectionAtPoint(Point point) {
		// Adds the grip offset to the caller's Point in place. A copy is stored as
		// mSelectionPoint, and trySelectionPageTurn subtracts the offset again to get back the raw
		// touch.
		point.x += mSelectionPointOffset.x;
		point.y += mSelectionPointOffset.y;
		mSelectionPoint = new Point(point.x, point.y);

		// 터치 위치가 오른쪽 절반에 있으면, 해당 페이지 색인으로 변환한다.
		int pageIndex = getCurrentPage() + mFirstPage;
		if (isTwoSided()) {
			pageIndex -= pageIndex % 2;
			pageIndex += isReverseDirection() ? 1 : 0;

			if (point.x > getBounds().width / 2) {
				point.x -= getBounds().width / 2;
				pageIndex += isReverseDirection() ? -1 : 1;
			}
		}

		PapyrusBook book = getBook();
		long location = book.queryLocationWithPointAtPage(point, pageIndex);
		// No text under the point, as over a margin, may turn the page unless a turn is already
		// pending; the selection stays as it was.
		if (location == BaseKit.NotFound) {
			if (!mSelectionPageTurnLocked) {
				trySelectionPageTurn();
			}
			return;
		}

		if (mSelectAction == PapyrusBookViewSelectAction.SELECTING_WORD) {
			NSRange wordRange = getWordRangeForLocation(location, false, pageIndex);
			if (wordRange.length > 0) {
				// Example: the first word is at 100 with length 5, ending at 105. A word at 120
				// with length 4 gives 100 with length 24; a word at 80 with length 3 gives 80 with
				// length 25.
				if (wordRange.location > mSelectionBeginRange.location) {
					wordRange.length = wordRange.getMax() - mSelectionBeginRange.location;
					wordRange.location = mSelectionBeginRange.location;
				} else {
					wordRange.length = mSelectionBeginRange.getMax() - wordRange.location;
				}
			}

			// A word miss yields length 0, which setSelectionRange ignores, so the previous
			// selection stays.
			if (!wordRange.equals(mSelectionRange)) {
				setSelectionRange(wordRange);
				updateMagnifyingGlass();
			}

			return;
		}

		// Works on a copy so mSelectionRange changes only through setSelectionRange. Example with
		// 100 and length 20: the begin grip at 90 gives 90 with length 30, and at 125 nothing
		// changes. The end grip at 130 gives length 30, and at 95 nothing changes.
		NSRange selectionRange = new NSRange(mSelectionRange.location, mSelectionRange.length);
		if (mSelectAction == PapyrusBookViewSelectAction.ADJUSTING_BEGIN) {
			if (location < selectionRange.getMax()) {
				selectionRange.length = (selectionRange.length + selectionRange.location) - location;
				selectionRange.location = location;
			}
		} else {
			if (location > selectionRange.location) {
				selectionRange.length = selectionRange.length + (location - selectionRange.getMax());
			}
		}

		if (!selectionRange.equals(mSelectionRange)) {
			setSelectionRange(selectionRange);
			updateMagnifyingGlass();
		}
	}

	// Turns the page when the raw drag point lies within the book's page margin of an edge. The
	// right margin is used for both side edges and the bottom margin for both the top and bottom
	// edges. Each early return also skips the remaining edge checks.
	public void trySelectionPageTurn() {
		Point point = new Point(mSelectionPoint.x, mSelectionPoint.y);
		point.x -= mSelectionPointOffset.x;
		point.y -= mSelectionPointOffset.y;

		if (!isVerticalDirection() && point.x < getPageTurnThresholdForSelection(false)) {
			// The end grip does not turn back past the page where the selection starts: when the
			// current page begins before the selection, the method returns without turning.
			if (mSelectAction == PapyrusBookViewSelectAction.ADJUSTING_END) {
				long locationOfCurrentPage = mBook.getLocationOfPageAtIndex(getCurrentPage() + mFirstPage);
				long selectionBegin = mSelectionRange.location;
				if (locationOfCurrentPage < selectionBegin) {
					return;
				}
			}

			moveToLeftPageAnimated(true);
			mSelectionPageTurnLocked = true;
		}

		float offsetThreshold = getPageTurnThresholdForSelection(false);
		if (!isVerticalDirection() && point.x >= getBounds().width - offsetThreshold) {
			if (mSelectAction == PapyrusBookViewSelectAction.ADJUSTING_BEGIN) {
				int currentPage = getCurrentPage() + mFirstPage;
				// On a spread the right page counts as current. The turn is refused at the last
				// page, or when the next page starts after one past the selection's end. For
				// example, with the end at 500, a next page starting at 502 stays and one starting
				// at 501 turns.
				if (isTwoSided() && (currentPage + 1) < mBook.getNumberOfPages()) {
					currentPage += 1;
				}

				if (currentPage + 1 == mBook.getNumberOfPages()) {
					return;
				}

				long locationOfNextPage = mBook.getLocationOfPageAtIndex(currentPage + 1);
				long selectionEnd = mSelectionRange.getMax() + 1;
				if (locationOfNextPage > selectionEnd) {
					return;
				}
			}

			moveToRightPageAnimated(true);
			mSelectionPageTurnLocked = true;
		}

		if (isVerticalDirection() && point.y < getPageTurnThresholdForSelection(true)) {
			if (mSelectAction == PapyrusBookViewSelectAction.ADJUSTING_END) {
				long locationOfCurrentPage = mBook.getLocationOfPageAtIndex(getCurrentPage() + mFirstPage);
				long selectionBegin = mSelectionRange.location;
				// The vertical test is inclusive: a current page starting exactly at the
				// selection's start does not turn back.
				if (locationOfCurrentPage <= selectionBegin) {
					return;
				}
			}

			moveToUpperPageAnimated(true);
			mSelectionPageTurnLocked = true;
		}

		offsetThreshold = getPageTurnThresholdForSelection(true);
		if (isVerticalDirection() && point.y >= getBounds().height - offsetThreshold) {
			if (mSelectAction == PapyrusBookViewSelectAction.ADJUSTING_BEGIN) {
				int currentPage = getCurrentPage() + mFirstPage;
				if (isTwoSided() && (currentPage + 1) < mBook.getNumberOfPages()) {
					currentPage += 1;
				}

				if (currentPage + 1 == mBook.getNumberOfPages()) {
					return;
				}

				long locationOfNextPage = mBook.getLocationOfPageAtIndex(currentPage + 1);
				// Vertically the next page must start before the selection's end: with an end of
				// 500, a page starting at 499 turns and one starting at 500 does not.
				long selectionEnd = mSelectionRange.getMax();
				if (locationOfNextPage >= selectionEnd) {
					return;
				}
			}

			moveToLowerPageAnimated(true);
			mSelectionPageTurnLocked = true;
		}

		// After a turn the magnifier dims to 0.2 and a retry is queued for 1500 ms later, so a
		// finger held at an edge keeps turning pages until it moves back over text or the
		// selection ends.
		if (mSelectionPageTurnLocked) {
			mMagnifyingGlassView.setAlpha(0.2f);
			mRetryPageTurnHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					retrySelectionPageTurn();
				}
			}, 1500);
		}
	}

	public void retrySelectionPageTurn() {
		// Clears the lock and tests the last stored drag point again; if it is still at an edge,
		// another turn and retry follow.
		mSelectionPageTurnLocked = false;
		trySelectionPageTurn();
	}

	//--------------------------------------------------------------------------------
	// Magnifying Glass
	//--------------------------------------------------------------------------------

	public void presentMagnifyingGlass() {
		// A new magnifier is made for each drag, and only the latest is held, so each present must
		// pair with one dismiss.
		PapyrusMagnifyingGlassView magnifyingGlassView = new PapyrusMagnifyingGlassView(getContext(), this);
		mMagnifyingGlassView = magnifyingGlassView;
		addView(magnifyingGlassView);
	}

	public void dismissMagnifyingGlass() {
		mMagnifyingGlassView.removeFromSuperview();
		mMagnifyingGlassView = null;
	}

	// Finds the location to magnify and its character rect, then aims the glass at that rect. When
	// adjusting, the location is the dragged end of the selection; otherwise it is the text under
	// the drag point. An empty rect from the query leaves the glass unchanged.
	public void updateMagnifyingGlass() {
		int pageIndex = getCurrentPage() + mFirstPage;
		Point startPoint = new Point(mSelectionPoint.x, mSelectionPoint.y);
		Point endPoint = new Point(0, 0);
		Rect gripRect;

		if (isTwoSided()) {
			// Unlike updateSelectionAtPoint, the page is not switched for the right half. The
			// query runs on the spread's first page, and the points are shifted right afterward.
			pageIndex -= pageIndex % 2;
			pageIndex += isReverseDirection() ? 1 : 0;
		}

		long location = getGripLocationAtPoint(startPoint, pageIndex);
		gripRect = mBook.queryRectForLocation(location, pageIndex);
		if (gripRect.equals(new Rect(0, 0, 0, 0))) {
			return;
		}

		PapyrusMagnifyingGlassView.PapyrusMagnifyingGlassShape magnifyingGlassShape;
		float selectionLineWidth;

		// With vertical writing the glass aims at the rect's horizontal middle from its left edge,
		// and zoom is based on the rect width. Horizontal text aims at the vertical middle from
		// the bottom edge, and zoom is based on the height.
		if (mBook.pageAtIndexUsesVerticalWritingAtLocation(pageIndex, location)) {
			endPoint.x = gripRect.getMidX();
			endPoint.y = startPoint.y;

			startPoint.x = gripRect.getMinX();
			startPoint.y = startPoint.y;

			magnifyingGlassShape = PapyrusMagnifyingGlassView.PapyrusMagnifyingGlassShape.VERTICAL_RECT;
			selectionLineWidth = gripRect.width;
		} else {
			endPoint.x = startPoint.x;
			endPoint.y = gripRect.getMidY();

			startPoint.x = startPoint.x;
			startPoint.y = gripRect.getMaxY();

			magnifyingGlassShape = PapyrusMagnifyingGlassView.PapyrusMagnifyingGlassShape.HORIZONTAL_RECT;
			selectionLineWidth = gripRect.height;
		}

		final float ZOOM_POWER = 22.0f;
		final float zoomPower = ZOOM_POWER / selectionLineWidth;

		// Adjust the points when reading a 2 cols book
		if (isTwoSided() && mSelectionPoint.x > getBounds().width / 2) {
			endPoint.x += getBounds().width / 2;
			startPoint.x += getBounds().width / 2;
		}

		// Restore full opacity if it has been dimmed
		if (mMagnifyingGlassView.getAlpha() > 0 && mMagnifyingGlassView.getAlpha() < 1) {
			mMagnifyingGlassView.setAlpha(1);
		}

		mMagnifyingGlassView.updateWithViewPoint(endPoint, startPoint, zoomPower, magnifyingGlassShape);
	}

	/*************************************************************************************
	 * View Management
	 ************************************************************************************/

	public boolean isFrozen() {
		return mFrozen;
	}

	public void setFrozen(boolean frozen, boolean animated) {
		// The flag is set at once, so touches are refused right away, while the 98 percent shrink
		// and the page-turn change happen inside the 500 ms animation when animated.
		mFrozen = frozen;

		if (animated) {
			if (frozen) {
				BKAnimator.animateWithDuration(500, new Runnable() {
					@Override
					public void run() {
						getContentView().setTransform(CGAffineTransform.makeScale(0.98f, 0.98f));
						setTurnEnabled(false);
					}
				});
			} else {
				BKAnimator.animateWithDuration(500, new Runnable() {
					@Override
					public void run() {
						getContentView().setTransform(CGAffineTransform.identity());
						setTurnEnabled(true);
					}
				});
			}
		} else {
			if (frozen) {
				getContentView().setTransform(CGAffineTransform.makeScale(0.98f, 0.98f));
				setTurnEnabled(false);
			} else {
				getContentView().setTransform(CGAffineTransform.identity());
				setTurnEnabled(true);
			}
		}
	}

	public void redrawSelection() {
		// Broadcasts by method name through performMethodForAllPageViews, so each name must be a
		// public no-argument PapyrusPageView method.
		performMethodForAllPageViews("redrawSelection");
	}

	public void reloadMemoButtons() {
		performMethodForAllPageViews("reloadMemoButtons");
	}

	public void cancelSelection() {
		// Unlike didChangeSize, this leaves mCurrentHighlight set.
		if (mSelectionMenu != null) {
			dismissSelectionMenu();
		}

		clearSelection();
	}

	public void highlightForClickedLinkInPageView(PapyrusPageView pageView) {
		// Tints the pressed style by overwriting its highlight-color property in the book with the
		// style's active-color, or #DDDDDD when none is set. The old value is saved first; only
		// the pressed page view is redrawn.
		String color = mBook.getValueForProperty("active-color", mClickedStyle);
		if (color == null) {
			color = "#DDDDDD";
		}

		mClickedHighlightColor = mBook.getValueForProperty("highlight-color", mClickedStyle);
		mBook.setValueForProperty(color, "highlight-color", mClickedStyle);
		pageView.redrawContent();
	}

	public void clearHighlightForClickedLinkInPageView(PapyrusPageView pageView) {
		// Restores the saved color, or removes the property when the style had none, then clears
		// the pressed style. Must follow highlightForClickedLinkInPageView while mClickedStyle
		// still names the same style.
		if (mClickedHighlightColor != null) {
			mBook.setValueForProperty(mClickedHighlightColor, "highlight-color", mClickedStyle);
			mClickedHighlightColor = null;
		} else {
			mBook.removeProperty("highlight-color", mClickedStyle);
		}

		mClickedStyle = null;
		pageView.redrawContent();
	}

	/**
	 **************************************************************************************************
	 * Book 관련
	 **************************************************************************************************/

	public void setBook(PapyrusBook book) {
		// Does not touch page views that are already loaded; pages receive the book as
		// updateViewForPageAtIndex configures them.
		mBook = book;
	}

	public PapyrusBook getBook() {
		return mBook;
	}

	public void setFirstPage(int firstPage) {
		// Offset between view slots and book pages, applied in updateViewForPageAtIndex and in the
		// selection and page-turn index math.
		mFirstPage = firstPage;
	}

	public int getFirstPage() {
		return mFirstPage;
	}

	public void hideSectionForIdentifier(String snippetId) {
		// Page views read this set when redrawing, so every loaded page view is redrawn after each
		// change.
		if (mHiddenSectionIdentifiers == null) {
			mHiddenSectionIdentifiers = new HashSet<String>();
		}

		mHiddenSectionIdentifiers.add(snippetId);
		performMethodForAllPageViews("redrawContent");
	}

	public void showSectionForIdentifier(String snippetId) {
		if (mHiddenSectionIdentifiers != null) {
			mHiddenSectionIdentifiers.remove(snippetId);
		}

		performMethodForAllPageViews("redrawContent");
	}

	public void updateObjectViews() {
		performMethodForAllPageViews("updateObjectViews");
	}

	/**
	 **************************************************************************************************
	 * PageView 관련
	 **************************************************************************************************/

	public PapyrusPageView getPageViewAtIndex(int pageIndex) {
		// Narrows the base page view and returns null when the slot is not loaded; a slot holding
		// another BKBookPageView subclass throws ClassCastException.
		PapyrusPageView pageView = null;

		BKBookPageView pView = super.getPageViewAtIndex(pageIndex);
		if (pView != null) {
			pageView = (PapyrusPageView) pView;
		}

		return pageView;
	}

	/**
	 **************************************************************************************************
	 * Theme 관련
	 **************************************************************************************************/

	public PapyrusBookViewTheme getTheme() {
		return mTheme;
	}

	public void setTheme(PapyrusBookViewTheme theme) {
		// Pushes the page theme to every loaded page view, sets the content background, and loads
		// the bookmark image named after the theme. Back sides are requested for every theme
		// except PAPER.
		PapyrusThemeData themeData = PapyrusThemeData.getSharedData();
		PapyrusPageView.PapyrusPageViewTheme pageViewTheme = theme.toPageTheme();

		mTheme = theme;

		// Loops over the view's page slots up to getNumberOfPages and skips the unloaded ones.
		for (int index = 0; index < getNumberOfPages(); index++) {
			PapyrusPageView pageView = getPageViewAtIndex(index);
			if (pageView != null) {
				pageView.setTheme(mTheme.toPageTheme());
			}
		}

		getContentView().setBackground(PapyrusPageView.getBackgroundColorForTheme(pageViewTheme));
		// Needs mBookmarkView, which initSubviews creates only when the white bookmark image
		// exists.
		mBookmarkView.setImage(themeData.getImageNamed("bookview_bookmark.png",
			PapyrusPageView.getNameForTheme(pageViewTheme), "BookView"));

		setNeedsBackside(mTheme != PapyrusBookViewTheme.PAPER);
	}

	/**
	 **************************************************************************************************
	 * Bookmark 관련
	 **************************************************************************************************/

	public PapyrusBookmarkAnimation getBookmarkAnimation() {
		return mBookmarkAnimation;
	}

	public void setBookmarkAnimation(PapyrusBookmarkAnimation animation) {
		mBookmarkAnimation = animation;
	}

	public boolean isBookmarkVisible() {
		// A sliding ribbon counts as visible only at rest at y 0. The other modes use alpha, where
		// anything above 0 counts as visible.
		if (mBookmarkAnimation == PapyrusBookmarkAnimation.SLIDING) {
			if (mBookmarkView.getFrame().y != 0) {
				return false;
			}
			return true;
		}

		if (mBookmarkView.getAlpha() == 0) {
			return false;
		}

		return true;
	}

	public void setBookmarkVisible(final boolean visible, final boolean animated) {
		if (mBookmarkAnimation == PapyrusBookmarkAnimation.SLIDING) {
			final float x = mBookmarkView.getFrame().x;
			// Example with a ribbon 60 high: hiding moves y to -60 over 200 ms, and showing brings
			// it back to 0 over 500 ms. Hiding is faster than showing in both modes.
			final float y = (!visible) ? -mBookmarkView.getBounds().height : 0;
			final float w = mBookmarkView.getBounds().width;
			final float h = mBookmarkView.getBounds().height;

			if (animated) {
				BKAnimator.animateWithDuration(!visible ? 200 : 500, new Runnable() {
					@Override
					public void run() {
						mBookmarkView.setFrame(new Rect(x, y, w, h));
					}
				});
			} else {
				mBookmarkView.setFrame(new Rect(x, y, w, h));
			}

			return;
		}

		// NONE always sets the alpha at once, even when animated is true.
		boolean willAnimate = mBookmarkAnimation != PapyrusBookmarkAnimation.NONE;
		if (willAnimate && animated) {
			BKAnimator.animateWithDuration(!visible ? 200 : 500, new Runnable() {
				@Override
				public void run() {
					mBookmarkView.setAlpha(visible ? 1 : 0);
				}
			});
		} else {
			mBookmarkView.setAlpha(visible ? 1 : 0);
		}
	}

	/**
	 **************************************************************************************************
	 * Highlight 관련
	 **************************************************************************************************/

	public PapyrusHighlight getHighlightForSelectionRange(NSRange range) {
		// Builds a new highlight for the range, with the book's recent color, the note text of
		// marks overlapping it, a preview and the current time. It is not yet in the book; callers
		// add it.
		int recentHighlightColorIndex = mBook.getRecentHighlightColorIndex();
		String previewText = mBook.getPreviewTextForRange(range);
		String noteText = mBook.getNoteTextIntersectWithRange(range);

		PapyrusHighlight highlight = new PapyrusHighlight();
		highlight.setLocation(range.location);
		highlight.setLength(range.length);
		highlight.setVolume(mBook.getVolume());
		highlight.setMarkedTime(new Date());
		highlight.setColorIndex(recentHighlightColorIndex);
		highlight.setNoteText(noteText);
		highlight.setPreviewText(previewText);
		highlight.setSource("local");

		return highlight;
	}

	public ArrayList<PapyrusHighlight> queryHighlightsWithTouch(MotionEvent event) {
		// Maps the touch into its page view and asks the book for highlights containing that
		// location. Returns null when the touch hits no text, and requires the touch to lie over a
		// loaded page view.
		PapyrusPageView pageView = getPageViewFromTouch(event);
		Point point = UIView.getLocationInView(event, pageView);
		long location = mBook.queryLocationWithPointAtPage(point, pageView.getIndex());
		if (location != BaseKit.NotFound) {
			return mBook.getHighlightsThatContainLocation(location);
		}

		return null;
	}

	public Rect queryRectWithTouch(MotionEvent event) {
		// The character rect under the touch, or an empty rect when there is none; it serves as
		// the dispatcher rect for styled text.
		PapyrusPageView pageView = getPageViewFromTouch(event);
		Point point = UIView.getLocationInView(event, pageView);
		long location = mBook.queryLocationWithPointAtPage(point, pageView.getIndex());
		if (location != BaseKit.NotFound) {
			return mBook.queryRectForLocation(location, pageView.getIndex());
		}

		return new Rect(0, 0, 0, 0);
	}

	public String queryStyleForPropertyWithTouch(String propertyName, MotionEvent event) {
		PapyrusPageView pageView = getPageViewFromTouch(event);
		Point point = UIView.getLocationInView(event, pageView);
		// Returns the style carrying the named property at the touch point, or null when there is
		// none.
		return mBook.getStyleForPropertyAtPage(propertyName, point, pageView.getIndex());
	}

	public boolean isTouchInHighlights(MotionEvent event) {
		ArrayList<PapyrusHighlight> queryResults = queryHighlightsWithTouch(event);
		return queryResults != null && queryResults.size() > 0;
	}

	public boolean isTouchInSelectionRange(MotionEvent event) {
		// Tests only the rects on the touched page, so a part of the selection on the other page
		// of a spread does not count.
		PapyrusPageView pageView = getPageViewFromTouch(event);
		Point point = UIView.getLocationInView(event, pageView);

		PapyrusBook book = getBook();
		for (Rect rect : NSArray.safeArray(book.queryRectsForRange(mSelectionRange, pageView.getIndex()))) {
			if (rect.contains(point)) {
				return true;
			}
		}

		return false;
	}

	public void redrawHighlights() {
		performMethodForAllPageViews("redrawHighlights");
	}

	public void setHighlightingForMemo(boolean highlightingForMemo) {
		mHighlightingForMemo = highlightingForMemo;
	}

	public boolean isHighlightingForMemo() {
		return mHighlightingForMemo;
	}

	/**
	 **************************************************************************************************
	 * Selection 관련
	 **************************************************************************************************/

	public long getGripLocationAtPoint(Point point, int pageIndex) {
		PapyrusBook book = getBook();
		// While adjusting, the magnifier follows the dragged end rather than the finger: the begin
		// location, or one past the last character for the end grip.
		if (mSelectAction == PapyrusBookViewSelectAction.ADJUSTING_BEGIN) {
			return mSelectionRange.location;
		}

		if (mSelectAction == PapyrusBookViewSelectAction.ADJUSTING_END) {
			return mSelectionRange.getMax();
		}

		return book.queryLocationWithPointAtPage(point, pageIndex);
	}

	public PapyrusSelectionView.PapyrusSelectionGripType getSelectionGripHitTest(Point point, Point offset) {
		// Shifts a copy of the caller's point for the right half of a spread. Returns null when no
		// page view is loaded for the index.
		point = new Point(point.x, point.y);
		// Uses the view slot without mFirstPage, because the result selects a page view, not a
		// book page.
		int pageIndex = getCurrentPage();
		if (isTwoSided()) {
			pageIndex -= pageIndex % 2;
			pageIndex += isReverseDirection() ? 1 : 0;

			if (point.x > getWidth() / 2) {
				point.x -= getWidth() / 2;
				pageIndex += isReverseDirection() ? -1 : 1;
			}
		}

		PapyrusPageView pageView = getPageViewAtIndex(pageIndex);
		if (pageView == null) {
			return null;
		}

		return pageView.getSelectionGripHitTest(point, offset);
	}

	public boolean hasSelection() {
		if (mSelectionRange.length > 0) {
			return true;
		}

		return false;
	}

	public boolean isSelecting() {
		return mSelectAction != PapyrusBookViewSelectAction.NONE;
	}

	public boolean hasVisibleSelection() {
		if (hasSelection()) {
			// Visible when the selection meets the current book page or, on a spread, the next
			// page when one exists. For example, slot 3 with first page 10 on a spread tests pages
			// 13 and 14.
			if (mBook.pageAtIndexIntersectsWithRange(getCurrentPage() + mFirstPage, mSelectionRange)) {
				return true;
			} else if (isTwoSided() && getCurrentPage() + 1 < getNumberOfPages() &&
				mBook.pageAtIndexIntersectsWithRange(getCurrentPage() + mFirstPage + 1, mSelectionRange))
			{
				return true;
			}
		}

		return false;
	}

	public Rect getSelectionRect() {
		// Union of the rects of the current highlight's range, or of the selection, on the
		// spread's first page; when that page has none it falls back to the next page. Example,
		// not reversed with first page 0 and slot 4: page 4 needs no shift, while fallback page 5
		// is shifted right by half the width.
		NSRange range = (mCurrentHighlight != null) ? mCurrentHighlight.getRange() : mSelectionRange;

		int current = getCurrentPage();
		int pageIndex = current + mFirstPage;
		if (isTwoSided()) {
			pageIndex -= getCurrentPage() % 2;
		}

		float offset = 0;
		PapyrusBook book = getBook();
		ArrayList<Rect> rects = book.queryRectsForRange(range, pageIndex);
		if (isTwoSided() && pageIndex % 2 == (isReverseDirection() ? 0 : 1)) {
			offset = getBounds().width / 2;
		}

		if (rects == null && isTwoSided()) {
			rects = book.queryRectsForRange(range, pageIndex + 1);
			offset = (pageIndex % 2 == (isReverseDirection() ? 1 : 0)) ? getBounds().width / 2 : 0;
		}

		Rect accumulatedRect = new Rect(0, 0, 0, 0);
		for (Rect rect : NSArray.safeArray(rects)) {
			// An all-zero rect marks the empty accumulator, so the first rect replaces it instead
			// of being joined with the origin.
			if (accumulatedRect.equals(new Rect(0, 0, 0, 0))) {
				accumulatedRect = rect;
			} else {
				accumulatedRect = accumulatedRect.union(rect);
			}
		}

		if (offset != 0) {
			return accumulatedRect.offset(offset, 0);
		}

		return accumulatedRect;
	}

	public Rect getFrameRectForSelectionMenu() {
		// Places the menu above the selection when its height plus 6 dp fits there, otherwise
		// below, otherwise over the selection's middle. It is centered horizontally, clamped 6 dp
		// from the sides, and kept 14 dp from the anchor. Example at density 1: a 200 by 50 menu
		// over a selection from y 300 to 340 gets y = 300 - 50 - 14 = 236.
		Rect selectionRect = getSelectionRect();
		boolean alignBottom = false;
		float requiredHeight = mSelectionMenu.getBounds().height + DisplayUtils.DP2PX(6);
		float anchorX, anchorY, x, y, w, h;

		if (requiredHeight <= selectionRect.getMinY()) {
			anchorY = selectionRect.y;
			alignBottom = true;
		} else if (requiredHeight <= getBounds().height - selectionRect.getMaxY()) {
			anchorY = selectionRect.getMaxY();
			alignBottom = false;
		} else {
			anchorY = selectionRect.getMidY();
			alignBottom = true;
		}

		anchorX = selectionRect.getMidX() - mSelectionMenu.getBounds().width / 2;
		x = Math.max(anchorX, DisplayUtils.DP2PX(6));
		// When the view is narrower than the menu plus margins, this right-side clamp wins, so x
		// can end up below 6 dp.
		x = Math.min(x, getBounds().width - mSelectionMenu.getBounds().width - DisplayUtils.DP2PX(6));
		y = alignBottom ? (anchorY - mSelectionMenu.getBounds().height) - DisplayUtils.DP2PX(14)
			: anchorY + DisplayUtils.DP2PX(14);
		w = mSelectionMenu.getBounds().width;
		h = mSelectionMenu.getBounds().height;

		return new Rect(x, y, w, h);
	}

	public PapyrusBookViewSelectAction getSelectAction() {
		return mSelectAction;
	}

	public NSRange getSelectionRange() {
		// Returns the live object, which clearSelection zeroes in place.
		return mSelectionRange;
	}

	public void setSelectionRange(NSRange selectionRange) {
		// Zero-length ranges are ignored, so a failed word lookup never clears the selection, and
		// an equal range skips the redraw. The given object is stored as it is.
		if (selectionRange.length > 0 && !selectionRange.equals(mSelectionRange)) {
			mSelectionRange = selectionRange;
			redrawSelection();
		}
	}

	// 터치 영역에 해당하는 단어가 없으면 zero-range를 반환한다.
	public NSRange getWordRangeForPoint(Point point) {
		// Converts the page the same way as updateSelectionAtPoint, on a copy of the caller's
		// point. A miss returns location -1 with length 0, and callers test only the length.
		point = new Point(point.x, point.y);
		int pageIndex = getCurrentPage() + mFirstPage;
		if (isTwoSided()) {
			pageIndex -= pageIndex % 2;
			pageIndex += isReverseDirection() ? 1 : 0;

			if (point.x > getBounds().width / 2) {
				point.x -= getBounds().width / 2;
				pageIndex += isReverseDirection() ? -1 : 1;
			}
		}

		if (pageIndex == BaseKit.NotFound) {
			return new NSRange(-1, 0);
		}

		long location = mBook.queryLocationWithPointAtPage(point, pageIndex);
		if (location == BaseKit.NotFound) {
			return new NSRange(-1, 0);
		}

		return getWordRangeForLocation(location, true, pageIndex);
	}

	public NSRange getWordRangeForLocation(long location, boolean findingNearbyWord, int pageIndex) {
		// Tries the location itself, then, when findingNearbyWord is set, the location just before
		// it and then just after it. A touch on a space between words therefore picks the
		// preceding word first.
		NSRange wordRange = mBook.getWordRangeForLocation(location, pageIndex);
		if (wordRange.length > 0) {
			return wordRange;
		}

		if (findingNearbyWord) {
			// 터치 영역이 단어 사이 이면, 근접 단어를 선택한다.
			wordRange = mBook.getWordRangeForLocation(location - 1, pageIndex);
			if (wordRange.length > 0) {
				return wordRange;
			}

			wordRange = mBook.getWordRangeForLocation(location + 1, pageIndex);
			if (wordRange.length > 0) {
				return wordRange;
			}
		}

		return new NSRange(-1, 0); // 단어가 존재하지 않음
	}

	public float getPageTurnThresholdForSelection(boolean vertical) {
		// The edge distance used by trySelectionPageTurn: the book's right page margin for
		// horizontal turns and its bottom margin for vertical ones.
		float offset = 0;

		if (vertical) {
			PapyrusBook book = getBook();
			offset = book.getPageMargin().bottom;
		} else {
			PapyrusBook book = getBook();
			offset = book.getPageMargin().right;
		}

		return offset;
	}

	public String getShareTextForBookText(String text, String memo) {
		// Trims the text and caps the quote at 400 characters plus an ellipsis, so a 450-character
		// quote keeps its first 400. A null or empty memo selects the shorter localized format
		// without it.
		String quote = text.trim();
		int MAX_QUOTE_LENGTH = 400;

		// 인용문의 길이가 400자가 넘으면 400자로 잘라준다.
		if (quote.length() > MAX_QUOTE_LENGTH) {
			quote = String.format("%s...", quote.substring(0, 400));
		}

		// memo가 존재한다면, 아래의 형식을 취한다.
		if (memo != null && memo.length() > 0) {
			return String.format
				(
					BKResources.getLocalizedString(R.string.msg_share_001, "“%s”\n\n- %s,『%s』에서\n\n%s"),
					quote, mBook.getAuthor(), mBook.getTitle(), memo
				);
		}

		// memo가 없다면, 아래의 형식을 취한다.
		return String.format
			(
				BKResources.getLocalizedString(R.string.msg_share_002, "“%s”\n\n- %s,『%s』에서"),
				quote, mBook.getAuthor(), mBook.getTitle()
			);
	}

	/**
	 **************************************************************************************************
	 * ETC
	 **************************************************************************************************/

	public ArrayList<String> enumerateGroups() {
		// Group identifiers from every loaded page view, with duplicates removed and in no set
		// order.
		HashSet<String> groupIds = new HashSet<String>();
		for (BKBookPageView pageView : getPageViewArray()) {
			PapyrusPageView papyrusPageView = (PapyrusPageView) pageView;
			if (papyrusPageView != null) {
				groupIds.addAll(papyrusPageView.enumerateGroups());
			}
		}

		return new ArrayList<String>(groupIds);
	}

	public ArrayList<PapyrusObjectView> getObjectViewsForOwner(String identifier) {
		// Collects from loaded page views in page view array order; a page view that returns null
		// adds nothing.
		ArrayList<PapyrusObjectView> objectViews = new ArrayList<PapyrusObjectView>();
		for (BKBookPageView pageView : getPageViewArray()) {
			PapyrusPageView papyrusPageView = (PapyrusPageView) pageView;
			if (papyrusPageView != null) {
				ArrayList<PapyrusObjectView> newObjectViews = papyrusPageView.getObjectViewsForOwner(identifier);
				if (newObjectViews != null) {
					objectViews.addAll(newObjectViews);
				}
			}
		}

		return objectViews;
	}

	public ArrayList<PapyrusObjectView> getObjectViewsForGroup(String identifier) {
		ArrayList<PapyrusObjectView> objectViews = new ArrayList<PapyrusObjectView>();
		for (BKBookPageView pageView : getPageViewArray()) {
			PapyrusPageView papyrusPageView = (PapyrusPageView) pageView;
			if (papyrusPageView != null) {
				ArrayList<PapyrusObjectView> newObjectViews = papyrusPageView.getObjectViewsForGroup(identifier);
				if (newObjectViews != null) {
					objectViews.addAll(newObjectViews);
				}
			}
		}

		return objectViews;
	}

	public ArrayList<PapyrusObject> getObjectsForGroup(String identifier) {
		ArrayList<PapyrusObject> objects = new ArrayList<PapyrusObject>();
		for (BKBookPageView pageView : getPageViewArray()) {
			PapyrusPageView papyrusPageView = (PapyrusPageView) pageView;
			if (papyrusPageView != null) {
				objects.addAll(papyrusPageView.getObjectsForGroup(identifier));
			}
		}

		return objects;
	}

	public ArrayList<PapyrusObject> getObjectsForPair(String identifier) {
		ArrayList<PapyrusObject> objects = new ArrayList<PapyrusObject>();
		for (BKBookPageView pageView : getPageViewArray()) {
			PapyrusPageView papyrusPageView = (PapyrusPageView) pageView;
			if (papyrusPageView != null) {
				objects.addAll(papyrusPageView.getObjectsForPair(identifier));
			}
		}

		return objects;
	}

	public ArrayList<PapyrusObject> getRandomObjectsForGroup(String identifier) {
		ArrayList<PapyrusObject> objects = new ArrayList<PapyrusObject>();
		for (BKBookPageView pageView : getPageViewArray()) {
			PapyrusPageView papyrusPageView = (PapyrusPageView) pageView;
			if (papyrusPageView != null) {
				objects.addAll(papyrusPageView.getRandomObjectsForGroup(identifier));
			}
		}

		return objects;
	}

	public PapyrusObject getObjectForIdentifier(String identifier) {
		// Returns the first match in page view array order, so an identifier repeated across pages
		// resolves to the earliest loaded page view.
		for (BKBookPageView pageView : getPageViewArray()) {
			PapyrusPageView papyrusPageView = (PapyrusPageView)pageView;
			if (papyrusPageView != null) {
				PapyrusObject object = papyrusPageView.getObjectForIdentifier(identifier);
				if (object != null) {
					return object;
				}
			}
		}

		return null;
	}

	public PapyrusObjectView getObjectViewForIdentifier(String identifier) {
		for (BKBookPageView pageView : getPageViewArray()) {
			PapyrusPageView papyrusPageView = (PapyrusPageView)pageView;
			if (papyrusPageView != null) {
				PapyrusObjectView objectView = papyrusPageView.getObjectViewForIdentifier(identifier);
				if (objectView != null) {
					return objectView;
				}
			}
		}

		return null;
	}

	public PapyrusSbmlView getSbmlViewForIdentifier(String identifier) {
		// Searches inside each PapyrusSbmlObjectView on the loaded pages; an object with no view
		// fails the instanceof test and is skipped.
		for (BKBookPageView pageView : getPageViewArray()) {
			PapyrusPageView papyrusPageView = (PapyrusPageView)pageView;
			if (papyrusPageView != null) {
				for (PapyrusObject object : NSArray.safeArray(papyrusPageView.getObjects())) {
					PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
					if (objectView instanceof PapyrusSbmlObjectView) {
						PapyrusSbmlView sbmlView = objectView.getSbmlViewForIdentifier(identifier);
						if (sbmlView != null) {
							return sbmlView;
						}
					}
				}
			}
		}

		return null;
	}

	public PapyrusFootnoteView getFootnoteViewFromTouch(MotionEvent event) {
		// Walks up from the touched view and stops at this view, so only footnote views inside
		// this book view count.
		View view = UIView.getViewForTouchEvent(event);
		while (view != null) {
			if (view == this) {
				break;
			}

			if (view instanceof PapyrusFootnoteView) {
				return (PapyrusFootnoteView)view;
			}

			view = (View)view.getParent();
		}

		return null;
	}

	public PapyrusPageView getPageViewFromTouch(MotionEvent event) {
		PapyrusPageView pageView = null;
		Point point = UIView.getLocationInView(event, this);

		// On a spread, takes the even-aligned slot and then moves to the touched half. Example for
		// slot 5, not reversed: the left half gives 4 and the right half 5; reversed, the left
		// half gives 5 and the right half 4.
		int index = getCurrentPage();
		if (isTwoSided()) {
			// When the this book is two-sided, we have to convert the 'pageIndex'
			// to direction-independent
			index -= index % 2;
			index += isReverseDirection() ? 1 : 0;

			if (point.x > getBounds().width / 2) {
				index += isReverseDirection() ? -1 : 1;
			}
		}

		pageView = getPageViewAtIndex(index);

		return pageView;
	}

	public PapyrusObjectView getObjectViewFromTouch(MotionEvent event) {
		// Same upward walk as getFootnoteViewFromTouch, returning the nearest enclosing object
		// view.
		View view = UIView.getViewForTouchEvent(event);
		while (view != null) {
			if (view == this) {
				break;
			}

			if (view instanceof PapyrusObjectView) {
				return (PapyrusObjectView)view;
			}

			view = (View)view.getParent();
		}

		return null;
	}

	public void hideFootnoteAnimated(boolean animated) {
		PapyrusPageView pageView = null;
		// Checks the current slot and, on a spread, the slot after it; these slots are not
		// even-aligned as they are in getPageViewFromTouch.
		pageView = getPageViewAtIndex(getCurrentPage());
		if (pageView != null && pageView.isFootnoteVisible()) {
			pageView.setFootnoteVisible(false, animated);
		}

		if (isTwoSided()) {
			pageView = getPageViewAtIndex(getCurrentPage() + 1);
			if (pageView != null && pageView.isFootnoteVisible()) {
				pageView.setFootnoteVisible(false, animated);
			}
		}
	}

	public boolean isFootnoteVisible() {
		PapyrusPageView pageView = null;
		pageView = getPageViewAtIndex(getCurrentPage());
		if (pageView != null && pageView.isFootnoteVisible()) {
			return true;
		}

		if (isTwoSided()) {
			pageView = getPageViewAtIndex(getCurrentPage() + 1);
			if (pageView != null && pageView.isFootnoteVisible()) {
				return true;
			}
		}

		return false;
	}

	public PapyrusInputHandler getInputHandler() {
		// Created on first use with this view as its delegate; all object views share this one
		// handler.
		if (mInputHandler == null) {
			mInputHandler = new PapyrusInputHandler();
			mInputHandler.setDelegate(this);
		}
		return mInputHandler;
	}

	public void redrawContent() {
		performMethodForAllPageViews("redrawContent");
	}

	/**
	 **************************************************************************************************
	 * Helpers
	 **************************************************************************************************/

	public void performActionForProperty(String propertyName, String propertyValue, MotionEvent event) {
		// For action, the style's action value is fired with page params for the touched page and
		// style. For link, the style's link value is fired as a url entry under the fixed action
		// name link. Any other property name does nothing.
		if (propertyName.equals("action")) {
			PapyrusPageView pageView = getPageViewFromTouch(event);
			String action = mBook.getValueForProperty("action", propertyValue);
			PapyrusPage page = mBook.getPageAtIndex(pageView.getIndex());
			PapyrusPageActionParams params = new PapyrusPageActionParams(page, propertyValue);
			PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
			dispatcher.setView(pageView);
			dispatcher.setRect(queryRectWithTouch(event));
			didFireAction(action, dispatcher, params);
		} else if (propertyName.equals("link")) {
			PapyrusPageView pageView = getPageViewFromTouch(event);
			String urlString = mBook.getValueForProperty("link", propertyValue);
			HashMap<String, Object> data = new HashMap<String, Object>() {{
				put("url", urlString);
			}};
			PapyrusDataActionParams params = new PapyrusDataActionParams(data);
			PapyrusActionDispatcher dispatcher = new PapyrusActionDispatcher();
			dispatcher.setView(pageView);
			dispatcher.setRect(queryRectWithTouch(event));
			didFireAction("link", dispatcher, params);
		}
	}

	public void performMethodForAllPageViews(String methodName) {
		// Calls the named method on loaded page views, from the current slot down to slot 0 and
		// then upward from the next slot, stopping each direction at the first unloaded slot.
		// Example: with slots 1 to 6 loaded and current slot 3, it visits 3, 2, 1, then 4, 5, 6.
		// Any lookup or invocation failure silently ends the whole pass.
		try {
			Method method = PapyrusPageView.class.getMethod(methodName);
			for (int index = getCurrentPage() + 1; index > 0; index--) {
				PapyrusPageView pageView = getPageViewAtIndex(index - 1);
				if (pageView == null) {
					break;
				}

				method.invoke(pageView);
			}

			for (int index = getCurrentPage() + 1; index < getNumberOfPages(); index++) {
				PapyrusPageView pageView = getPageViewAtIndex(index);
				if (pageView == null) {
					break;
				}

				method.invoke(pageView);
			}
		} catch (Exception exception) {
			// Do nothing
		}
	}

	public boolean shouldReceiveTouch(MotionEvent event) {
		// Refuses touches the delegate declines, every touch while frozen, and touches that land
		// on a footnote view.
		if (getDelegate() != null) {
			if (!getDelegate().bookViewShouldReceiveTouch(this, event)) {
				return false;
			}
		}

		if (isFrozen()) {
			return false;
		}

		if (getFootnoteViewFromTouch(event) != null) {
			return false;
		}

		return true;
	}

	public void keyboardWillShowForHeight(float height) {
	}

	public void keyboardWillHide() {
	}
}

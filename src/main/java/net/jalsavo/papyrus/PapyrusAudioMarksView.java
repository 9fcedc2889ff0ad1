/*
 * Shows a book's audio marks in a single-section table inside a panel that has a title bar, a
 * close button and a two-item sort menu, which fades in place of the sort button. reloadMarks
 * keeps only the audio marks from the book, sorts them newest first if asked, and stores them in
 * mMarks, which the table data source methods read. Each cell's reuse identifier and height follow
 * the current sort type. Taps outside the content view, the close button and row selection are
 * passed on to the Delegate. A book must be set before reloadMarks runs, because getAudioMarks
 * reads from it without a null check.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Comparator;

import lombok.Getter;
import lombok.Setter;

import net.jalsavo.basekit.BKAnimator;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKTabMenuView;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDate;
import net.jalsavo.basekit.UIButton;
import net.jalsavo.basekit.UIGestureRecognizer;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UILabel;
import net.jalsavo.basekit.UIScrollViewBase;
import net.jalsavo.basekit.UITableView;
import net.jalsavo.basekit.UITapGestureRecognizer;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;

/**
 * Serves as its own table data source and delegate, sort-menu delegate and tap-recognizer
 * delegate, so every callback reads this view's fields directly.
 */
public class PapyrusAudioMarksView extends BKView implements
        UITableView.DataSource, UITableView.Delegate,
        BKTabMenuView.Delegate,
        UIGestureRecognizer.Delegate {
	
	/**
	 * The host's callbacks. The close, tap-outside and row-select paths call delegate without a
	 * null check, so it must be set before the user can interact.
	 */
	public interface Delegate {
        void audioMarksViewDidRequestToClose(PapyrusAudioMarksView aMarksView);
        void audioMarksViewDidSelectItemForLocationWithTime(PapyrusAudioMarksView marksView, long location, long time);
        void audioMarksViewDidDeleteMark(PapyrusAudioMarksView marksView, PapyrusAudioMark mark);
	}
	
	@Setter @Getter	private Delegate delegate;

    @Getter private PapyrusBook book;
    private String theme;
    @Setter @Getter private String episode;
    private PapyrusBook.Orientation orientation;

    @Setter @Getter private UIView contentView, titleBar;
    @Setter @Getter private UILabel titleLabel;
    @Setter @Getter private UIButton closeButton, sortButton;
    @Setter @Getter private BKTabMenuView sortMenu;
    @Setter @Getter private UITableView marksTable;

    /**
     * Set to BOOK in initAttributes. It decides the order that reloadMarks builds and the cell
     * reuse identifier and row height.
     */
    private PapyrusMarksView.PapyrusMarksSortType mSortType;
    /**
     * Null until the first reloadMarks, and the row count is 0 until then. It holds a copy, so
     * later changes to the book's marks only appear after another reload.
     */
    private ArrayList<PapyrusAudioMark> mMarks;

    /**
     * Sets localized titles, with Korean fallback text. Menu index 0 gets the contents-order title
     * and index 1 gets the recent title. This order must match PapyrusMarksSortType's declaration
     * order, because tabMenuViewDidSelectMenuAtIndex turns the index into that enum's value.
     */
    public void configureSubviews() {
        super.configureSubviews();

        titleLabel.setText(BKResources.getLocalizedString(R.string.label_note, "노트"));
        titleLabel.setFont(BKResources.getLocalizedFont("MarksView", "TitleLabel", titleLabel.getFont()));

        UIButton button0 = sortMenu.getButtons().get(0);
        button0.setTitleForState(BKResources.getLocalizedString(R.string.label_sort_contents, "차례순"), 0);
        button0.getTitleLabel().setFont(BKResources.getLocalizedFont("MarksView", "MenuButton", button0.getTitleLabel().getFont()));

        UIButton button1 = sortMenu.getButtons().get(1);
        button1.setTitleForState(BKResources.getLocalizedString(R.string.label_sort_recent, "최신순"), 0);
        button1.getTitleLabel().setFont(BKResources.getLocalizedFont("MarksView", "MenuButton", button1.getTitleLabel().getFont()));

        sortButton.setTitleForState(BKResources.getLocalizedString(R.string.label_sort_contents, "차례순"), 0);
        sortButton.setTitleForState(BKResources.getLocalizedString(R.string.label_sort_recent, "최신순"), 4);

        // Hides the menu without animation so the panel starts with the sort button showing.
        setSortMenuVisible(false, false);
    }

    public PapyrusAudioMarksView(Context context) {
        super(context);
    }

    public PapyrusAudioMarksView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PapyrusAudioMarksView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PapyrusAudioMarksView(Context context, Rect frame) {
        super(context, frame);
    }

    /**
     * A transparent background lets the themed contentView color show behind each row.
     */
    private PapyrusAudioMarkTableViewCell createMarkCellWithReuseIdentifier(String reuseIdentifier) {
        PapyrusAudioMarkTableViewCell cell = PapyrusAudioMarkTableViewCell.loadFromXmlWithReuseIdentifier(
                reuseIdentifier
        );
        cell.setBackgroundColor(Color.TRANSPARENT);
        return cell;
    }

    /**
     * Each sort type gets its own identifier, so a cell laid out for one order is never reused for
     * the other. Any type other than BOOK maps to the Recent identifier.
     */
    private String getReuseIdentifierForSortType(PapyrusMarksView.PapyrusMarksSortType aSortType) {
        if (aSortType == PapyrusMarksView.PapyrusMarksSortType.BOOK) {
            return "PapyrusAudioMarkTableViewCell-Book";
        } else {
            return "PapyrusAudioMarkTableViewCell-Recent";
        }
    }

    /**
     * Builds an image one dp wide and as tall as the button. A gray line two dp high sits at its
     * bottom edge.
     */
    private UIImage getSelectedImageForModeButton(UIButton button) {
        BKView leftView = new BKView(getContext(), new Rect(0, 0, 0, 0));
        UIView lineView = new BKView(getContext(), new Rect(0,0,0,0));

        leftView.setFrame(new Rect(0,0, DisplayUtils.DP2PX(1), button.getBounds().height));
        leftView.setBackgroundColor(Color.TRANSPARENT);

        lineView.setFrame(new Rect(0, button.getBounds().height - DisplayUtils.DP2PX(2), DisplayUtils.DP2PX(1), DisplayUtils.DP2PX(2)));
        lineView.setBackgroundColor(Color.argb(255, 115, 115, 115));
        leftView.addView(lineView);
        return UIImage.getImageWithView(leftView);
    }

	/**
	 * Inflates the tablet or phone controller layout and returns the first direct subview of this
	 * class. It returns null if there is none, and nested views are not searched.
	 */
	public static PapyrusAudioMarksView loadFromXml() {
        BKView containerView = (BKView) BaseKit.loadFromXml((BaseKit.isTablet()) ? "bookview_controller_tablet" : "bookview_controller_phone");
        for (View subview : UIView.getSubviews(containerView)) {
            if (subview instanceof PapyrusAudioMarksView) {
                return (PapyrusAudioMarksView) subview;
            }
        }

        return null;
	}
	
	/**
	 * Visibility is inferred from alpha alone, so a menu that is partly faded still counts as
	 * visible.
	 */
	private boolean isSortMenuVisible() {
		return (sortMenu.getAlpha() > 0);
	}
	
	/**
	 * Does nothing if the menu is already in the requested state. Otherwise sortMenu and
	 * sortButton cross-fade in opposite directions, so only one of them shows.
	 */
	private void setSortMenuVisible(final boolean visible, boolean animated) {
		boolean wasVisible = isSortMenuVisible();
		
		if (wasVisible != visible) {
			if (animated) {
				BKAnimator.animateWithDuration(300, new Runnable() {
					public void run() {
                        sortMenu.setAlpha((visible) ? 1.0f : 0.0f);
                        sortButton.setAlpha((visible) ? 0.0f : 1.0f);
					}
				});
			} else {
                sortMenu.setAlpha((visible) ? 1.0f : 0.0f);
                sortButton.setAlpha((visible) ? 0.0f : 1.0f);
			}
		}
	}
	
	/**
	 * The sort menu buttons and sortButton get the same label colors, so they look alike. The
	 * table reload matters because cells take the theme only in tableViewGetCellForRowAtIndexPath.
	 */
	public void applyTheme(String aTheme, PapyrusBook.Orientation anOrientation) {
		PapyrusThemeData themeData;
		int color;

        themeData = PapyrusThemeData.getSharedData();

        titleLabel.setTextColor(themeData.getLabelColorForTheme(0, aTheme));

        contentView.setBackgroundColor(themeData.getMenuColorForTheme(0, aTheme));
        titleBar.setBackgroundColor(themeData.getMenuColorForTheme(1, aTheme));

		// sortMenu
        sortMenu.setBackgroundColor(themeData.getMenuColorForTheme(1, aTheme));
        for (UIButton button : sortMenu.getButtons()) {
            button.setTitleColorForState(themeData.getLabelColorForTheme(2, aTheme), 0);
            color = themeData.getLabelColorForTheme(1, aTheme);
            button.setTitleColorForState(color, 1);
            button.setTitleColorForState(color, 5);
        }

        color = themeData.getLabelColorForTheme(2, aTheme);
        sortButton.setTitleColorForState(color, 0);
        sortButton.setTitleColorForState(color, 4);
        color = themeData.getLabelColorForTheme(1, aTheme);
        sortButton.setTitleColorForState(color, 1);
        sortButton.setTitleColorForState(color, 5);

        UIImage image = themeData.getImageNamed("bookview_btn_close.png", aTheme, "BookView");
        closeButton.setImageForState(image, 0);

        marksTable.reloadData();
	}
	
	@Override
	public void initAttributes() {
		super.initAttributes();
		mSortType = PapyrusMarksView.PapyrusMarksSortType.BOOK;
        initTapRecognizer();
	}

  /**
   * The target method is named by a string, so renaming didTapWithGestureRecognizer would silently
   * stop tap-outside dismissal.
   */
  public void initTapRecognizer() {
    UITapGestureRecognizer tapRecognizer = new UITapGestureRecognizer();

    tapRecognizer.setDelegate(this);
    tapRecognizer.setNumberOfTapsRequired(1);
    tapRecognizer.addTargetWithAction(this, "didTapWithGestureRecognizer");

    addGestureRecognizer(tapRecognizer);
  }

  /**
   * Every layout pass closes the sort menu without animation, so an open menu is hidden whenever
   * layout runs.
   */
  public void layoutSubviews() {
    super.layoutSubviews();
    setSortMenuVisible(false, false);
  }

    /**
     * Builds subviews only when the view is created in code (no AttributeSet). Only that branch
     * wires the table and sort-menu delegates to this view.
     */
    @Override
    public void onCreateView(AttributeSet aSet) {
        super.onCreateView(aSet);

        if (aSet == null) {
            contentView = new UIView(getContext());

            titleBar = new UIView(getContext());
            titleLabel = new UILabel(getContext());

            sortButton = new UIButton(getContext());

            closeButton = new UIButton(getContext());

            sortMenu = new BKTabMenuView(getContext());
            sortMenu.setButtons(NSArray.getArrayWithObjects(new UIButton(getContext()), new UIButton(getContext())));

            marksTable = new UITableView(getContext());

            sortMenu.setDelegate(this);

            marksTable.setDelegate(this);
            marksTable.setDataSource(this);
        }
    }

    public void release() {
        super.release();
    }

    /**
     * Comic books get the bookmark title instead of the note title. Setting the book does not
     * reload marks; callers must call reloadMarks.
     */
    public void setBook(PapyrusBook book) {
        this.book = book;
        if (book.isComic()) {
            titleLabel.setText(BKResources.getLocalizedString(R.string.label_bookmark, "책갈피"));
        }
    }

    /**
     * theme or orientation may still be null here, because each setter reapplies the theme as soon
     * as it is called.
     */
    public void setTheme(String theme) {
        this.theme = theme;
        applyTheme(theme, orientation);
    }

    public void setOrientation(PapyrusBook.Orientation orientation) {
        this.orientation = orientation;
        applyTheme(theme, orientation);
    }

	/**
	 * RECENT sorts in descending marked time, since mark2 is compared to mark1. For example, marks
	 * made at t1 < t2 come out as [t2, t1]. BOOK keeps the book's own order.
	 */
	public void reloadMarks() {
		ArrayList<PapyrusAudioMark> aList;
		ArrayList anArray;
		
		aList = getAudioMarks();
		if (mSortType == PapyrusMarksView.PapyrusMarksSortType.RECENT) {
			anArray = NSArray.getSortedArrayUsingComparator(aList, new Comparator<PapyrusAudioMark>() {
				public int compare(PapyrusAudioMark mark1, PapyrusAudioMark mark2) {
					return NSDate.compare(mark2.getMarkedTime(), mark1.getMarkedTime());
				}
			});
			
		} else {
			anArray = aList;
			
		}
		
		mMarks = new ArrayList(anArray);
		marksTable.reloadData();
    }
	
	/**
	 * Filters book.getMarks() down to PapyrusAudioMark instances and returns a new list, so
	 * callers can change it freely.
	 */
	public ArrayList<PapyrusAudioMark> getAudioMarks() {
		ArrayList<PapyrusAudioMark> anArray;
		
		anArray = new ArrayList<PapyrusAudioMark>();
		for (PapyrusMark aMark : book.getMarks()) {
			if (aMark instanceof PapyrusAudioMark) {
				anArray.add((PapyrusAudioMark) aMark);
			}
		}
		
		return new ArrayList<PapyrusAudioMark>(anArray);
	}
	
	/**
	 * Resolves the mark's location to a page and returns that page's title. It returns an empty
	 * string when the location maps to no page (BaseKit.NotFound).
	 */
	public String getTitleForMark(PapyrusMark aMark) {
		int pageIndex;
		String aTitle;
		
		pageIndex = book.getPageIndexForLocation(aMark.getLocation());
		if (pageIndex != BaseKit.NotFound) {
			aTitle = book.getTitleForPageAtIndex(pageIndex);
			
		} else {
			aTitle = "";
		}
		
		return aTitle;
	}

    public View getViewForZoomingInScrollView(UIScrollViewBase scrollView) {
        return null;
    }

    /**
     * The tap point is converted into contentView coordinates and tested against its bounds, so
     * only taps outside the panel ask the delegate to close.
     */
    public void didTapWithGestureRecognizer(UIGestureRecognizer sender) {
        Point aPoint = sender.getLocationInView(contentView);
        if (!getContentView().getBounds().contains(aPoint)) {
            delegate.audioMarksViewDidRequestToClose(this);
        }
    }

    /**
     * Touches from the first pointer always pass, even inside the panel;
     * didTapWithGestureRecognizer then filters them by position.
     */
    @Override
    public boolean gestureRecognizerShouldReceiveTouch(UIGestureRecognizer gestureRecognizer, MotionEvent event) {
        // Touches from additional pointers inside the content view are ignored
        if (event.getActionIndex() > 0) {
            Point aPoint = UIView.getLocationInView(event, contentView);
            if (getContentView().getBounds().contains(aPoint)) {
                return false;
            }
        }

        return true;
    }

    public int getNumberOfSectionsInTableView(UITableView tableView) {
        return 1;
    }

    public float tableViewGetHeightForHeaderInSection(UITableView tableView, int section) {
        return 0.0f;
    }

    public UIView tableViewGetViewForHeaderInSection(UITableView tableView, int section) {
        return null;
    }

	/**
	 * Returns 0 before the first reloadMarks, so the table can load safely while mMarks is still
	 * null.
	 */
	public int tableViewGetNumberOfRowsInSection(UITableView tableView, int section) {
		return (mMarks != null) ? mMarks.size() : 0;
	}
	
	/**
	 * Every row has the same height, which comes from the cell type for the current sort order.
	 */
	public float tableViewGetHeightForRowAtIndexPath(UITableView tableView, UITableView.IndexPath anIndexPath) {
        return PapyrusAudioMarkTableViewCell.getHeightThatFitsWithReuseIdentifier(
                getReuseIdentifierForSortType(mSortType)
        );
	}

    /**
     * The table's scroll, pull and zoom callbacks need no handling in this view.
     */
    @Override
    public void scrollViewDidRequestToRefresh(final UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean refreshing) {

    }

    @Override
    public void scrollViewWillBeginPulling(UIScrollViewBase scrollView) {
    }

    @Override
    public void scrollViewDidScroll(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidZoom(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewWillBeginDragging(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndDragging(UIScrollViewBase scrollView, boolean decelerate) {

    }

    @Override
    public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndDecelerating(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView) {

    }

    @Override
    public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View view) {

    }

    @Override
    public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View view, float scale) {

    }

    /**
     * Theme, orientation and book are reassigned on every call because a dequeued cell may carry
     * values from an earlier theme or book. The row indexes straight into mMarks.
     */
    public UIView tableViewGetCellForRowAtIndexPath(UITableView tableView, UITableView.IndexPath anIndexPath) {
		String reuseIdentifier;
		PapyrusAudioMarkTableViewCell cell;
		
		reuseIdentifier = getReuseIdentifierForSortType(mSortType);
		cell = (PapyrusAudioMarkTableViewCell)tableView.dequeueReusableCellWithIdentifier(reuseIdentifier);
		if (cell == null) {
			cell = createMarkCellWithReuseIdentifier(reuseIdentifier);
		}
		
		cell.setTheme(theme);
		cell.setOrientation(orientation);
		cell.setBook(book);
		
		cell.setMark(mMarks.get(anIndexPath.row));
		
		return cell;
	}
	
	/**
	 * The mark is read from the cell rather than from mMarks. The row is deselected with animation
	 * before the delegate gets its location and time.
	 */
	public void tableViewDidSelectRowAtIndexPath(UITableView tableView, UITableView.IndexPath anIndexPath) {
		PapyrusAudioMarkTableViewCell cell;
		
		cell = (PapyrusAudioMarkTableViewCell)tableView.getCellForRowAtIndexPath(anIndexPath);
		tableView.deselectRowAtIndexPath(anIndexPath, true);
		delegate.audioMarksViewDidSelectItemForLocationWithTime(this, cell.getMark().getLocation(), cell.getMark().getTime());
	}
	
	/**
	 * The menu index becomes an enum value by ordinal, so index 1 means RECENT. The sort button is
	 * marked selected for any index other than 0, and then the menu fades out and the marks are
	 * re-sorted.
	 */
	public void tabMenuViewDidSelectMenuAtIndex(BKTabMenuView aTabMenuView, int aMenuIndex) {
		if (aTabMenuView == sortMenu) {
            sortButton.setSelected(aMenuIndex != 0);
			mSortType = PapyrusMarksView.PapyrusMarksSortType.values()[aMenuIndex];
			setSortMenuVisible(false, true);
			reloadMarks();
		}
	}

    public void closeButtonPressed(View view) {
        delegate.audioMarksViewDidRequestToClose(this);
    }

    /**
     * Fades the sort menu in over the sort button. The selection callback hides it again.
     */
    public void sortButtonPressed(View view) {
        setSortMenuVisible(true, true);
    }
}

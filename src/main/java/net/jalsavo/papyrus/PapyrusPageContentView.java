/*
 * Custom view that draws one page of a PapyrusBook onto its canvas. On each draw it asks its
 * DataSource for selection ranges and hidden-section identifiers. It turns the ranges into
 * Selection objects coloured for the page view's theme, then passes them with the page index to a
 * fresh PapyrusBookRenderer. Setting the book, index or content type invalidates the view so a
 * redraw follows. The data source must be set before the first draw of a loaded book, since
 * drawPage calls it without a null check.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Set;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.sbml.Document;
import net.jalsavo.sbml.Section;
import net.jalsavo.sbml.Selection;

public class PapyrusPageContentView extends BKView {

    public enum PapyrusPageContentType {
        ALL,
        TEXT,
        NOTEXT
    }

    /**
     * Supplies per-draw state: ranges are fetched by index from 0 up to the reported count, and
     * hidden sections are given as section identifiers.
     */
    public interface DataSource {
        int getNumberOfSelectionRangesInPageContentView(PapyrusPageContentView contentView);
        NSRange pageContentViewGetSelectionRangeAtIndex(PapyrusPageContentView contentView, int index);
        Set<String> getIdentifiersForHiddenSectionsInPageContentView(PapyrusPageContentView contentView);
    }

    private PapyrusBook mBook;
    private int mIndex;
    private PapyrusPageContentType mContentType;
    private DataSource mDataSource;

    public PapyrusPageContentView(Context context) {
        super(context);
    }

    public PapyrusPageContentView(Context context, Rect rect) {
        super(context, rect);
    }

    /**
     * Expects mBook and mDataSource to be non-null; onDraw checks only the book, whether it is
     * loaded and the index.
     */
    public void drawPage(PapyrusPageView pageView, Canvas canvas) {
        String theme = PapyrusPageView.getNameForTheme(pageView.getTheme());

        // Create a selection array.
        ArrayList<Selection> selections = new ArrayList<>();

        int numberOfRanges = mDataSource.getNumberOfSelectionRangesInPageContentView(this);
        for (int rangeIndex = 0; rangeIndex < numberOfRanges; rangeIndex++) {
            NSRange range = mDataSource.pageContentViewGetSelectionRangeAtIndex(this, rangeIndex);
            Selection selection = new Selection();
            selection.offset = range.location;
            selection.length = range.length;
            // The night theme gets a dark grey highlight with light grey text; every other theme
            // gets a warm grey highlight with white text.
            if (pageView.getTheme() == PapyrusPageView.PapyrusPageViewTheme.NIGHT) {
                selection.highlightColor = Color.argb(255, 60, 60, 60);
                selection.textColor = Color.argb(255, 218, 218, 218);
            }
            else {
                selection.highlightColor = Color.argb(255, 149, 142, 130);
                selection.textColor = Color.argb(255, 255, 255, 255);
            }
            selections.add(selection);
        }

        // Collect the identifiers of hidden sections that exist in the document.
        Set<String> identifiers = mDataSource.getIdentifiersForHiddenSectionsInPageContentView(this);
        ArrayList<String> sections = new ArrayList<>();
        Document document = mBook.getImpl().getDocument();
        // Identifiers the document cannot resolve are dropped, so the renderer receives only
        // sections that exist.
        for (String identifier : NSArray.safeArray(identifiers)) {
            Section section = document.findSectionById(identifier);
            if (section != null) {
                sections.add(identifier);
            }
        }

        // A new renderer is built for each draw with the theme name. Its canvas is cleared
        // straight after drawing, so it keeps no reference to the Android canvas beyond this call.
        PapyrusBookRenderer renderer = new PapyrusBookRenderer(mBook, theme);
        renderer.setCanvas(canvas);
        renderer.drawPage(mBook.getImpl(),
                          mIndex,
                          selections.toArray(new Selection[0]),
                          sections.toArray(new String[0]));

        renderer.setCanvas(null);

        if (mBook.isTwoSided()) {
            UIImage image = UIImage.getResourceImageNamed("bookview_gutter");
            if (image != null) {
                float imgWidth = image.getSize().width;
                float imgStart = image.getSize().width;
                float imgHeight = image.getSize().height;
                int pageIndex = mIndex;

                if (mBook.isReverseDirection()) {
                    pageIndex++;
                }

                pageIndex %= 2;
                if (pageIndex == 0) {
                    float bw = getBounds().width;
                }
            }
        }
    }

    public PapyrusBook getBook() {
        return mBook;
    }

    public PapyrusPageContentType getContentType() {
        return mContentType;
    }

    public DataSource getDataSource() {
        return mDataSource;
    }

    public int getIndex() {
        return mIndex;
    }

    @Override
    public void initAttributes() {
        super.initAttributes();
        // Clearing the will-not-draw flag tells Android this view draws its own content, so onDraw
        // is called.
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        PapyrusPageView pageView = PapyrusPageView.getPageViewForDescendant(this);

        // An index equal to BaseKit.NotFound suppresses drawing entirely, as does a book that is
        // missing or not yet loaded.
        if (mBook != null && mBook.isLoaded() && mIndex != BaseKit.NotFound) {
            drawPage(pageView, canvas);
        }
    }

    @Override
    public void release() {
        super.release();
    }

    public void setBook(PapyrusBook book) {
        mBook = book;
        invalidate();
    }

    public void setContentType(PapyrusPageContentType contentType) {
        mContentType = contentType;
        invalidate();
    }

    /**
     * Unlike the other setters, this does not invalidate, so a new data source takes effect only
     * at the next redraw.
     */
    public void setDataSource(DataSource dataSource) {
        mDataSource = dataSource;
    }

    public void setIndex(int index) {
        mIndex = index;
        invalidate();
    }
}

/*
 * In-book search result cell. Once the base class has inflated it, the cell finds its background
 * view and three labels by tag and passes them to the base setters; it wires no actions.
 */
package net.jalsavo.superapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.basekit.UILabel;
import net.jalsavo.basekit.UIView;
import net.jalsavo.papyrus.PapyrusSearchResultTableViewCell;

/**
 * 책 내 검색 결과 셀 뷰
 */
public class SearchResultTableViewCell extends PapyrusSearchResultTableViewCell {
	
	public SearchResultTableViewCell(Context context) {
		super(context);
	}
	
    public SearchResultTableViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchResultTableViewCell(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    }

    @Override
    public void onInflateView() {
     	// Runs before any lookup. Each tag below must match the one used in the cell layout.
     	super.onInflateView();
     	
     	setBackgroundView((UIView)findViewWithTag("backgroundView", UIView.class));
        setPreviewLabel((UILabel)findViewWithTag("previewLabel", UILabel.class));
        setTitleLabel((UILabel)findViewWithTag("titleLabel", UILabel.class));
        setPositionLabel((UILabel)findViewWithTag("positionLabel", UILabel.class));
    }

}

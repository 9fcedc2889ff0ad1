/*
 * Binds a bookmark or highlight row to its laid-out parts. After the base class inflates the cell,
 * onInflateView looks up seven subviews by string tag and expected type, then passes each one to
 * the matching base-class setter.
 */
package net.jalsavo.superapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.basekit.UIImageView;
import net.jalsavo.basekit.UILabel;
import net.jalsavo.basekit.UIView;
import net.jalsavo.papyrus.PapyrusMarkTableViewCell;

/**
 * 인덱스 (책갈피/하이라이트) 셀 뷰
 */
public class MarkTableViewCell extends PapyrusMarkTableViewCell {

	public MarkTableViewCell(Context context) {
		super(context);
	}

    public MarkTableViewCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarkTableViewCell(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    }

	@Override
    public void onInflateView() {
     	super.onInflateView();
     	
     	// Each view is found by tag and expected class, then cast. If a tag is renamed in the cell
     	// layout, the same change is needed here.
     	setBackgroundView((UIView)findViewWithTag("backgroundView", UIView.class));
        setIconView((UIImageView)findViewWithTag("iconView", UIImageView.class));
        setTitleLabel((UILabel)findViewWithTag("titleLabel", UILabel.class));
        setPreviewLabel((UILabel)findViewWithTag("previewLabel", UILabel.class));
        setPageNoLabel((UILabel)findViewWithTag("pageNoLabel", UILabel.class));
        setPositionLabel((UILabel)findViewWithTag("positionLabel", UILabel.class));
        setDateLabel((UILabel)findViewWithTag("dateLabel", UILabel.class));
	}

}

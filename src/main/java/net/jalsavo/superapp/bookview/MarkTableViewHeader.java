/*
 * Header for the mark table whose only wiring is its title label. After base inflation,
 * onInflateView finds the view tagged "titleLabel" and hands it to the base setter.
 */
package net.jalsavo.superapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.basekit.UILabel;
import net.jalsavo.papyrus.PapyrusMarkTableViewHeader;

/**
 * 인덱스 테이블뷰 헤더뷰
 */
public class MarkTableViewHeader extends PapyrusMarkTableViewHeader {

	public MarkTableViewHeader(Context context) {
		super(context);
	}

    public MarkTableViewHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarkTableViewHeader(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    }

	@Override
    public void onInflateView() {
     	super.onInflateView();
     	
     	setTitleLabel((UILabel)findViewWithTag("titleLabel", UILabel.class));
	}

}

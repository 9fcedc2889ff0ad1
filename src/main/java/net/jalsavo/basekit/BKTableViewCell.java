/*
 * Sets up a table cell through three hooks that subclasses override, which are empty here:
 * initAttributes, then initSubviews, then configureSubviews after a delay of 10. The constructor
 * taking only a Context, the one taking a Context and Rect, and onFinishInflate each run this
 * sequence. The two AttributeSet constructors skip it and leave it to onFinishInflate once
 * inflation is done.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.basekit.graphics.Rect;

public class BKTableViewCell extends UITableViewCell {
	
	private int mSelectedColor;
	
	// <Constructor>
	public BKTableViewCell(Context context) {
		super(context);
		
		initAttributes();
		initSubviews();
		
		// Deferring configureSubviews lets it run after this constructor returns, so a subclass
		// constructor body has already set its own fields by then.
		BaseKit.performBlockAfterDelay(10, new Runnable() {
			@Override
			public void run() {
				configureSubviews();
			}
		});
	}
    public BKTableViewCell(Context context, Rect rect) {
		super(context, rect);

		initAttributes();
		initSubviews();
		
		BaseKit.performBlockAfterDelay(10, new Runnable() {
			@Override
			public void run() {
				configureSubviews();
			}
		});
    }
	/**
	 * No hooks run here; for a cell inflated from layout XML, onFinishInflate runs them instead.
	 */
	public BKTableViewCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public BKTableViewCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	// </Constructor>
	
	// <Methods>
	public void configureSubviews() {
		// 서브클래스에서 재정의함.
	}
	
	public void initAttributes() {
	}
	
	public void initSubviews() {
		// 서브클래스에서 재정의해서 서브뷰들을 초기화함.
	}
	
	@Override
    public void onFinishInflate() {
		super.onFinishInflate();
		
		initAttributes();
		initSubviews();
		
		BaseKit.performBlockAfterDelay(10, new Runnable() {
			@Override
			public void run() {
				configureSubviews();
			}
		});
    }
	// </Methods>

	// <Properties>
	public int getSelectedColor() {
		return mSelectedColor;
	}
	public void setSelectedColor(int color) {
		mSelectedColor = color;
	}
	// </Properties>
}

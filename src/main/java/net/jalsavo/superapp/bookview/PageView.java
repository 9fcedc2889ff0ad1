/*
 * Forwards context and load mode string unchanged to the base page view constructor.
 */
package net.jalsavo.superapp.bookview;

import android.content.Context;

import net.jalsavo.papyrus.PapyrusPageView;

/**
 * 페이지 뷰
 */
public class PageView extends PapyrusPageView {
	
	public PageView(Context context, String loadMode) {
		super(context, loadMode);
	}
	
}

/*
 * Extends the view contract with read-only scroll state: offsets, content size, zoom scale, paging
 * and deceleration flags, and whether scrolling reached the top, bottom or a page.
 */
package net.jalsavo.basekit;

import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Size;

public
interface UIScrollViewBase extends UIViewBase {
	
	int getScrollX();
	int getScrollY();
	Size getContentSize();
	Point getContentOffset();
	float getZoomScale();
	boolean isPagingEnabled();
	boolean isDecelerating();
	boolean reachesToTop();
	boolean reachesToBottom();
	boolean reachesToPage();
	
}

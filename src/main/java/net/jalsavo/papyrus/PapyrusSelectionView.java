/*
 * Paints the current text selection for one page as translucent rectangles, then draws begin and
 * end handles on top, each a 2dp bar plus a round knob. onDraw takes the selection range from the
 * page's containing book view and the highlight rects from the book. It then lays out both grips
 * and stores their bar frame and knob centre in mBeginGrip and mEndGrip. getSelectionGripHitTest
 * reads that stored geometry, so hits reflect the most recent draw.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;

import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

public class PapyrusSelectionView extends BKView {
	private PapyrusPageView mPageView;

	/**
	 * Handle geometry written by onDraw: frame is the thin bar, dotPoint the knob centre used for
	 * hit tests, vertical the writing direction at the handle's location, and hidden whether the
	 * handle is off this page.
	 */
	public static class PapyrusSelectionGrip {
		public boolean vertical;
		public boolean hidden;
		public Rect frame;
		public Point dotPoint;
	}

	private static final float HITTEST_TOLERANCE = 20.0f;

	private PapyrusSelectionGrip mBeginGrip;
	private PapyrusSelectionGrip mEndGrip;
	private Size mGripDotSize;

	public enum PapyrusSelectionGripType {
		NONE,
		BEGIN,
		END,
	}

	public PapyrusSelectionView(Context context, PapyrusPageView pageView) {
		super(context, pageView.getBounds());
		mPageView = pageView;
		mBeginGrip = new PapyrusSelectionGrip();
		mEndGrip = new PapyrusSelectionGrip();
	}

	/**
	 * A hit means touchPoint lies within the tolerance of the knob centre, and hidden grips never
	 * hit. On a hit, a non-null offset gets the vector from touch to knob, shifted by half the bar
	 * length. For example, a vertical begin grip with knob (100,50), touch (95,55) and bar width
	 * 20 gives (5,-5), then (-5,-5). On a miss, offset is left untouched.
	 */
	private boolean detectGripHit(PapyrusSelectionGrip grip, Point touchPoint, Point offset) {
		if (grip.hidden) {
			return false;
		}

		float distance = PapyrusSelectionView.distanceBetweenTwoPoints(touchPoint, grip.dotPoint);
		if (distance <= DisplayUtils.DP2PX(HITTEST_TOLERANCE)) {
			if (offset != null) {
				if (grip.vertical) {
					offset.x = grip.dotPoint.x - touchPoint.x;
					offset.y = grip.dotPoint.y - touchPoint.y;
					if (grip == mBeginGrip)
						offset.x -= (grip.frame.width / 2);
					else
						offset.x += (grip.frame.width / 2);
				} else {
					// Horizontal grips also pull x back by 2dp, and the half-height shift is added
					// for the begin grip and subtracted for the end grip.
					offset.x = grip.dotPoint.x - touchPoint.x - DisplayUtils.DP2PX(2.0f);
					offset.y = grip.dotPoint.y - touchPoint.y;
					if (grip == mBeginGrip)
						offset.y += (grip.frame.height / 2);
					else
						offset.y -= (grip.frame.height / 2);
				}
			}

			return true;
		}

		return false;
	}

	public PapyrusSelectionGripType getSelectionGripHitTest(Point touchPoint, Point offset) {
		// Begin is tested first, so when both knobs are in range, as with a very short selection,
		// BEGIN wins and offset describes the begin grip.
		if (this.detectGripHit(mBeginGrip, touchPoint, offset))
			return PapyrusSelectionGripType.BEGIN;
		if (this.detectGripHit(mEndGrip, touchPoint, offset))
			return PapyrusSelectionGripType.END;
		return PapyrusSelectionGripType.NONE;
	}

	public static float distanceBetweenTwoPoints(Point p1, Point p2)
	{
		float dx = p2.x - p1.x;
		float dy = p2.y - p1.y;
		return (float)Math.abs(Math.sqrt(dx*dx+dy*dy));
	}

	private void drawDripDotAtPoint(Canvas c, Point point)
	{
		// Centres a knob-sized box on point; radii of half the width and height make the rounded
		// rect a circle for the square size set in initGripDotImage.
		float dotX = point.x - mGripDotSize.width / 2.0f;
		float dotY = point.y - mGripDotSize.height / 2.0f;
		final Paint paint = new Paint();
		paint.setARGB(0xFF, 0x33, 0x6B, 0xF2);
		RectF rect = new RectF(dotX, dotY, dotX + mGripDotSize.width, dotY + mGripDotSize.height);
		c.drawRoundRect(rect, mGripDotSize.width / 2.0f, mGripDotSize.height / 2.0f, paint);
	}

	private void initGripDotImage() {
		mGripDotSize = new Size(DisplayUtils.DP2PX(12.0f), DisplayUtils.DP2PX(12.0f));
	}

	@Override
	public void initAttributes() {
		super.initAttributes();
		// Without clearing this flag the view system skips onDraw and nothing is painted.
		this.setWillNotDraw(false);

		this.initGripDotImage();

		this.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
		this.setBackgroundColor(0);
		this.setUserInteractionEnabled(false);
	}

	@Override
	public void onDraw(Canvas c) {
		PapyrusBookView bookView = mPageView.getContainingBookView();
		// With no containing book view nothing is drawn and the grips keep their state from the
		// previous draw.
		if (bookView == null)
			return;

		NSRange selectionRange = bookView.getSelectionRange();
		ArrayList<Rect> rects = mPageView.getBook().queryRectsForRange(selectionRange, mPageView.getIndex());
		if (rects != null) {
			Paint paint = new Paint();
			paint.setARGB(0x40, 0x20, 0x20, 0xFF);
			for (Rect rect : rects) {
				c.drawRect(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height, paint);
			}
		}

		// Both grips start hidden on each draw and are shown only when this page holds their end
		// of the selection, so stale positions are not hit.
		mBeginGrip.hidden = true;
		mEndGrip.hidden = true;

		// No handles while a word is being selected, or when the book returns no rects for this
		// page.
		if (rects != null && bookView.getSelectAction() != PapyrusBookView.PapyrusBookViewSelectAction.SELECTING_WORD) {
			if (bookView.getBook().pageAtIndexContainsLocation(mPageView.getIndex(), selectionRange.location))
				mBeginGrip.hidden = false;
			// The end grip tracks the last selected character: location 10, length 5 checks 14.
			if (bookView.getBook().pageAtIndexContainsLocation(mPageView.getIndex(), selectionRange.location + selectionRange.length - 1))
				mEndGrip.hidden = false;

			Paint paint = new Paint();
			paint.setARGB(0xFF, 0x42, 0x6B, 0xF3);

			if (mBeginGrip.hidden == false) {
				mBeginGrip.vertical = bookView.getBook().pageAtIndexUsesVerticalWritingAtLocation(mPageView.getIndex(), selectionRange.location);

				mBeginGrip.frame = rects.get(0).clone();
				mBeginGrip.dotPoint = new Point(0.0f, 0.0f);

				// Vertical: the bar is the top 2dp of the first rect, and the knob centre sits at
				// maxX + 6dp - 3dp.
				if (mBeginGrip.vertical) {
					mBeginGrip.frame.height = DisplayUtils.DP2PX(2.0f);
					mBeginGrip.dotPoint = new Point(mBeginGrip.frame.getMaxX() + mGripDotSize.width /2.0f - DisplayUtils.DP2PX(3.0f), mBeginGrip.frame.getMidY() + DisplayUtils.DP2PX(1.0f));
                } else {
					// Horizontal: a 2dp bar centred on the left edge with the knob above it. At
					// 1px per dp, a rect at x=40, y=100 gives bar x 39..41 and knob centre (40,
					// 100-6+2=96).
					mBeginGrip.frame.x = mBeginGrip.frame.getMinX() - DisplayUtils.DP2PX(1.0f);
					mBeginGrip.frame.width = DisplayUtils.DP2PX(2.0f);
					mBeginGrip.dotPoint = new Point(mBeginGrip.frame.getMidX(), mBeginGrip.frame.getMinY() - mGripDotSize.height / 2.0f);
					mBeginGrip.dotPoint.y += DisplayUtils.DP2PX(2.0f);
				}

				c.drawRect(mBeginGrip.frame.x, mBeginGrip.frame.y, mBeginGrip.frame.x + mBeginGrip.frame.width, mBeginGrip.frame.y + mBeginGrip.frame.height, paint);
				this.drawDripDotAtPoint(c, mBeginGrip.dotPoint);
			}

			if (mEndGrip.hidden == false) {
				mEndGrip.vertical = bookView.getBook().pageAtIndexUsesVerticalWritingAtLocation(mPageView.getIndex(), selectionRange.location + selectionRange.length - 1);

				mEndGrip.frame = rects.get(rects.size() - 1).clone();
				mEndGrip.dotPoint = new Point(0.0f, 0.0f);

				// Vertical: the bar covers the bottom 2dp of the last rect, and the knob centre is
				// 4dp left of its left edge.
				if (mEndGrip.vertical) {
					mEndGrip.frame.y = mEndGrip.frame.getMaxY() - DisplayUtils.DP2PX(1.0f);
					mEndGrip.frame.height = DisplayUtils.DP2PX(2.0f);
					mEndGrip.dotPoint = new Point(mEndGrip.frame.getMinX() - mGripDotSize.width / 2.0f + DisplayUtils.DP2PX(2.0f), mEndGrip.frame.getMidY() + DisplayUtils.DP2PX(1.0f));
                } else {
					// Horizontal: a 2dp bar centred on the right edge, with the knob centre one
					// knob radius below the bottom.
					mEndGrip.frame.x = mEndGrip.frame.getMaxX() - DisplayUtils.DP2PX(1.0f);
					mEndGrip.frame.width = DisplayUtils.DP2PX(2.0f);
					mEndGrip.dotPoint = new Point(mEndGrip.frame.getMidX(), mEndGrip.frame.getMaxY() + mGripDotSize.height / 2.0f);
				}

				c.drawRect(mEndGrip.frame.x, mEndGrip.frame.y, mEndGrip.frame.x + mEndGrip.frame.width, mEndGrip.frame.y + mEndGrip.frame.height, paint);
				this.drawDripDotAtPoint(c, mEndGrip.dotPoint);
			}
		}
	}
}

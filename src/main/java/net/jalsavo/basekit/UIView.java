package net.jalsavo.basekit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.basekit.graphics.Size;

@SuppressWarnings("rawtypes")
@SuppressLint("NewApi")
public class UIView extends ViewGroup implements UIViewBase, UIResponder {

	/**
	 * Content modes read from layout attribute strings; parseValue maps the six lowercase names
	 * and returns SCALE for any other string, so a misspelled value silently becomes SCALE.
	 */
	public static enum UIViewContentMode { FIT, FILL, CENTER, SCALE, STRETCH, AUTOMATIC;
		
		public static UIViewContentMode parseValue(String str) {
			if (str.equals("fit")) {
				return FIT;
			} else if (str.equals("fill")) {
				return FILL;
			} else if (str.equals("center")) {
				return CENTER;
			} else if (str.equals("scale")) {
				return SCALE;
			} else if (str.equals("stretch")) {
				return STRETCH;
			} else if (str.equals("auto")) {
				return AUTOMATIC;
			}
			return SCALE;
		}
	
	}

	// UIViewAutoresizing
	
	public static final int UIViewAutoresizingNone                 = 0;
	/**
	 * Each flag is one bit, but the values are not in declaration order: height is 16 and bottom
	 * margin is 32, as the binary notes show.
	 */
	public static final int UIViewAutoresizingFlexibleLeftMargin   = 1; /* 0001 */
	public static final int UIViewAutoresizingFlexibleWidth        = 2; /* 0010 */
	public static final int UIViewAutoresizingFlexibleRightMargin  = 4; /* 0100 */
	public static final int UIViewAutoresizingFlexibleTopMargin     = 8; /* 1000 */
	public static final int UIViewAutoresizingFlexibleBottomMargin  = 32; /* 10 0000 */
	public static final int UIViewAutoresizingFlexibleHeight       = 16; /* 1 0000 */
	
	/**
	 * FlexibleMargins is 1|4|8|32 = 45 and FlexibleSize below is 2|16 = 18.
	 */
	public static final int UIViewAutoresizingFlexibleMargins      = UIViewAutoresizingFlexibleLeftMargin|UIViewAutoresizingFlexibleRightMargin|UIViewAutoresizingFlexibleTopMargin|UIViewAutoresizingFlexibleBottomMargin;
	public static final int UIViewAutoresizingFlexibleSize         = UIViewAutoresizingFlexibleWidth|UIViewAutoresizingFlexibleHeight;
	
	/**
	 * The Fixed* masks name the edge that stays pinned. FixedLeft makes the right, top and bottom
	 * margins flexible (4|8|32 = 44): when the parent widens, only the right margin takes the
	 * change, so the child keeps its x and width, while vertically the top and bottom split the
	 * change, so top moves by half of it.
	 */
	public static final int UIViewAutoresizingFixedLeft        = UIViewAutoresizingFlexibleRightMargin | UIViewAutoresizingFlexibleTopMargin | UIViewAutoresizingFlexibleBottomMargin;
	public static final int UIViewAutoresizingFixedRight       = UIViewAutoresizingFlexibleLeftMargin | UIViewAutoresizingFlexibleTopMargin | UIViewAutoresizingFlexibleBottomMargin;
	public static final int UIViewAutoresizingFixedTop         = UIViewAutoresizingFlexibleBottomMargin | UIViewAutoresizingFlexibleLeftMargin | UIViewAutoresizingFlexibleRightMargin;
	public static final int UIViewAutoresizingFixedBottom      = UIViewAutoresizingFlexibleTopMargin | UIViewAutoresizingFlexibleLeftMargin | UIViewAutoresizingFlexibleRightMargin;
	public static final int UIViewAutoresizingFixedTopLeft     = UIViewAutoresizingFlexibleRightMargin | UIViewAutoresizingFlexibleBottomMargin;
	public static final int UIViewAutoresizingFixedTopRight    = UIViewAutoresizingFlexibleLeftMargin | UIViewAutoresizingFlexibleBottomMargin;
	public static final int UIViewAutoresizingFixedBottomLeft  = UIViewAutoresizingFlexibleRightMargin | UIViewAutoresizingFlexibleTopMargin;
	public static final int UIViewAutoresizingFixedBottomRight = UIViewAutoresizingFlexibleLeftMargin | UIViewAutoresizingFlexibleTopMargin;
	
	
	/**
	 * XML namespace under which the autoresizingMask, fontName and textSize attributes are read
	 * from layout files.
	 */
	public static String PAPYRUS_NAMESPACE = "http://schemas.android.com/apk/lib/net.jalsavo.papyrus"; 
    
	
	/**
	 * Copy of the most recent ACTION_DOWN handled by any UIView, shared by all instances;
	 * isSingleTapUp measures elapsed time and movement from it.
	 */
	protected static MotionEvent sBeginTouchEvent;
	
	/**
	 * Maps an event to the view whose onTouchEvent is running for it; an entry exists only during
	 * that call, which is the only time getViewForTouchEvent can find it.
	 */
	protected static HashMap<MotionEvent,UIView> sTouchedViews = new HashMap<MotionEvent,UIView>();
	
	/**
	 * Visibility chosen through setHidden, or saved just before setAlpha(0) forced INVISIBLE;
	 * isHidden and the alpha restore read this in place of the live visibility. A UIView's entry
	 * is removed when it detaches from its window.
	 */
	protected static HashMap<View,Integer> sVisibilities = new HashMap<View,Integer>();

	/**
	 * Frame from the last onLayout, or from XML or the frame constructor before that; onLayout
	 * compares the new size with it to get the autoresize offset for children.
	 */
	private Rect mFrame      = new Rect(0, 0, 0, 0);
	/**
	 * Exact float frame requested through layout(Point, Size) or the frame constructor and not yet
	 * applied; getFrame prefers it, and onLayout adopts it and then clears it.
	 */
	private Rect mFrameToChange;

	private boolean  mUserInteractionEnabled  = true;
	
	private boolean  mAutoresizesSubview = true;
	
    private float mCornerRadius;
    private int mBackgroundColor;
    private int mBorderColor;
    private float mBorderWidth;
	
	protected final ArrayList<UIGestureRecognizer> mGestureRecognizers = new ArrayList<UIGestureRecognizer>();
	
	/**
	 * Rounded-rect clip for children; non-null exactly while the corner radius is positive, and
	 * rebuilt on every layout so it follows the frame size.
	 */
	private Path mCornerPath;
	private boolean mScrollsToTop;
	
	/**
	 * Scaled touch slop from ViewConfiguration, cached by configureView for tap detection.
	 */
	private int mTouchSlop;
	/**
	 * Set by disableGlobalLayout (reached through release) so a still-pending global layout
	 * listener skips its callbacks.
	 */
	private boolean mLayoutCancelled;
	/**
	 * True once the first global layout callback has run; from then on, a size change seen in
	 * onLayout reruns onLayoutChanged and layoutSubviews.
	 */
	private boolean mGlobalLayout;
	/**
	 * Set by onSizeChanged and cleared at the end of each onLayout.
	 */
	private boolean mSizeChanged;
	/**
	 * Reset to false before each touch hook runs; the default hooks set it to true, so a subclass
	 * override that does not call super keeps the event from going to the next responder.
	 */
	private boolean mShouldForwardTouch;
	
	/**
	 * Programmatic constructor: the frame starts empty, so the first layout's full size becomes
	 * the autoresize offset for children. Global layout is enabled here because no inflation
	 * callback follows.
	 */
	public UIView(Context context) {
		super(context);
		
		onCreateView(null);
		configureView(getConfiguration());
		enableGlobalLayout();
	}

	/**
	 * Inflation constructor: the frame comes from the layout_x, layout_y, layout_width and
	 * layout_height attributes. Global layout is not enabled here; onFinishInflate does it once
	 * the children have been inflated.
	 */
	public UIView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mFrame = getLayoutFrame(context, attrs);

		setLayoutParams(new UIView.UILayoutParams(getContext(), attrs));
		onCreateView(attrs);
		configureView(getConfiguration());
	}

	/**
	 * Same as the two-argument constructor, with the style attribute passed to the superclass.
	 */
	public UIView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		mFrame = getLayoutFrame(context, attrs);
		
		setLayoutParams(new UIView.UILayoutParams(getContext(), attrs));
		onCreateView(attrs);
		configureView(getConfiguration());
	}
	
	/**
	 * The frame is stored as both the current and the pending frame, so getFrame reports it before
	 * the first layout, and the first onLayout takes the pending frame's size against an equal
	 * current size, giving children a zero autoresize offset.
	 */
	public UIView(Context context, Rect frame) {
		super(context);
		
		mFrameToChange = frame;
		mFrame = frame;
		
		setLayoutParams(new UIView.UILayoutParams(mFrame));
		onCreateView(null);
		configureView(getConfiguration());
		enableGlobalLayout();
	}

	/**
	 * Builds a view by reflection through its (Context, Rect) constructor; a class without one, or
	 * any failure in the constructor, prints the stack trace and returns null, so callers must
	 * check the result.
	 */
	public static UIView createViewForClass(Class clazz, Context context, Rect frame) {
		UIView view = null;
		try {
			Class args[] = new Class[] { Context.class, Rect.class };
			Constructor constructor = clazz.getDeclaredConstructor(args);
			view = (UIView) constructor.newInstance(context, frame);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}
	
	//
	// Classes
	//
	
	public static class UILayoutParams extends LayoutParams {
		/**
		 * Origin of the child within its parent, in pixels; width and height come from the
		 * inherited fields.
		 */
		public int x;
		public int y;
		/**
		 * Bit set of UIViewAutoresizing flags that the parent's layoutChild reads.
		 */
		public int autoresizingMask;
		
		/**
		 * Reads layout_x and layout_y as pixel offsets (default 0) and the autoresizingMask string
		 * from the custom namespace. Without that attribute the mask is None, and the child never
		 * moves or stretches when the parent resizes.
		 */
		public UILayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
			
			TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.UIView);
			this.x = styledAttrs.getDimensionPixelOffset(R.styleable.UIView_android_layout_x, 0);
			this.y = styledAttrs.getDimensionPixelOffset(R.styleable.UIView_android_layout_y,0);

			styledAttrs.recycle();
			
			String autoresizingMask = attrs.getAttributeValue(UIView.PAPYRUS_NAMESPACE, "autoresizingMask");
			if (autoresizingMask != null) {
				this.autoresizingMask = parseAutoresizingMask(autoresizingMask); 
			} else {
				this.autoresizingMask = UIViewAutoresizingNone;
			}
			
		}
		
		/**
		 * Float frame values are truncated, not rounded: a frame of width 10.9 gives a width of
		 * 10.
		 */
		public UILayoutParams(Rect frame) {
			super((int) frame.width, (int) frame.height);
			this.x = (int) frame.x;
			this.y = (int) frame.y;
			this.autoresizingMask = UIViewAutoresizingNone;
		}

		public UILayoutParams(Point origin, Size size) {
			super((int) size.width, (int) size.height);
			this.x = (int) origin.x;
			this.y = (int) origin.y;
			this.autoresizingMask = UIViewAutoresizingNone;
		}
		
		/**
		 * Converts foreign params: the superclass copies width and height, while x, y and the mask
		 * are copied only from another UILayoutParams and otherwise default to 0 and None.
		 */
		public UILayoutParams(LayoutParams source) {
			super(source);
			this.x = source instanceof UILayoutParams ? ((UILayoutParams)source).x : 0;
			this.y = source instanceof UILayoutParams ? ((UILayoutParams)source).y : 0;
			this.autoresizingMask = source instanceof UILayoutParams ? ((UILayoutParams)source).autoresizingMask : UIViewAutoresizingNone;
		}
		
		/**
		 * Splits on '|' and trims each token, so "width | leftMargin" yields 2|1 = 3; unknown
		 * tokens are ignored, and duplicates do no harm because the flags are ORed.
		 */
		private int parseAutoresizingMask(String value) {
			int mask = UIViewAutoresizingNone;
			
			String values[] = value.split("\\|");
			for (String str : values) {
				str = str.trim();
				if (str.equals("leftMargin")) {
					mask |= UIViewAutoresizingFlexibleLeftMargin;
				} else if (str.equals("width")) {
					mask |= UIViewAutoresizingFlexibleWidth;
				} else if (str.equals("rightMargin")) {
					mask |= UIViewAutoresizingFlexibleRightMargin;
				} else if (str.equals("topMargin")) {
					mask |= UIViewAutoresizingFlexibleTopMargin;
				} else if (str.equals("height")) {
					mask |= UIViewAutoresizingFlexibleHeight;
				} else if (str.equals("bottomMargin")) {
					mask |= UIViewAutoresizingFlexibleBottomMargin;
				}
			}
			return mask;
		}
		
		/**
		 * Built from the integer fields, so any fraction in the frame the params were made from is
		 * already gone.
		 */
		public Rect getFrame() {
			return new Rect(x, y, width, height);
		}
	}
	
	//
	// Static Members
	//
	
    public static void addView(ViewParent parent, View child) {
		// Detaching first avoids the exception ViewGroup.addView throws for a child that already
		// has a parent; if parent is not a ViewGroup, the child ends up detached and not added.
		removeFromSuperview(child);

		if (parent instanceof ViewGroup) {
			((ViewGroup)parent).addView(child);
		}
	}
	
	/**
	 * Same as addView above, inserting at index; the index applies after the child has left its
	 * old parent, which matters when moving a child within the same parent.
	 */
	public static void addView(ViewParent parent, View child, int index) {
		removeFromSuperview(child);

		if (parent instanceof ViewGroup) {
			((ViewGroup)parent).addView(child,index);
		}
	}

	/**
	 * Focus is requested at once and true is always returned; the delayed task shows the soft
	 * keyboard only if, 20 ms later, the topmost controller's focused view is still this view.
	 */
	public static boolean becomeFirstResponder(final View view) {
		
		// 키보드 문제 때문에, 약간 딜레이 시킨다.
		
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (UIViewController.getTopmostViewController().getCurrentFocus() == view) {
					InputMethodManager inputManager = (InputMethodManager) BaseKit.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.showSoftInput(view, 0);
				}
			}
		}, 20);
		
        view.requestFocus();
        
        return true;
    }
	
	/**
	 * Converts by the difference between the two views' screen positions, each reduced by its own
	 * scroll offset. Example: view on screen at (100, 200), target at (40, 50), no scrolling:
	 * point (5, 5) becomes (65, 155).
	 */
	public static Point convertPoint(Point point, View view, View targetView) {
		int[] location1 = new int[2];
		int[] location2 = new int[2];
		view.getLocationOnScreen(location1);
		targetView.getLocationOnScreen(location2);
		location1[0] -= view.getScrollX();
		location1[1] -= view.getScrollY();
		location2[0] -= targetView.getScrollX();
		location2[1] -= targetView.getScrollY();
		return new Point(point.x + (location1[0] - location2[0]),
				point.y + (location1[1] - location2[1]));
	}
	
	/**
	 * Same translation as convertPoint, applied to the rect's origin; width and height are
	 * unchanged.
	 */
	public static Rect convertRect(Rect rect, View view, View targetView) {
		int[] location1 = new int[2];
		int[] location2 = new int[2];
		view.getLocationOnScreen(location1);
		targetView.getLocationOnScreen(location2);
		location1[0] -= view.getScrollX();
		location1[1] -= view.getScrollY();
		location2[0] -= targetView.getScrollX();
		location2[1] -= targetView.getScrollY();
		return new Rect(rect.x + (location1[0] - location2[0]), rect.y + (location1[1] - location2[1]), rect.width, rect.height);
	}
	
    public static int getAutoresizingMask(View view) {
    	int autoresizingMask = UIViewAutoresizingNone;
    	if (view.getLayoutParams() instanceof UILayoutParams) {
    		autoresizingMask = ((UILayoutParams)view.getLayoutParams()).autoresizingMask;
    	}
    	return autoresizingMask;
    }
    
	/**
	 * For a view outside UIViewBase with zero width or height, for instance one not laid out yet,
	 * the size is measured unconstrained, so the result is the view's wanted size rather than
	 * zero.
	 */
	public static Rect getBounds(View view) {
		if (!(view instanceof UIViewBase)) {
			int width = view.getWidth();
			int height = view.getHeight();
			if (width == 0 || height == 0) {
				view.measure(MeasureSpec.UNSPECIFIED,MeasureSpec.UNSPECIFIED);
				width = view.getMeasuredWidth();
				height = view.getMeasuredHeight();
			}
			return new Rect(0, 0, width, height);
		}
		return ((UIViewBase)view).getBounds();
	}
	
	/**
	 * Center in parent coordinates: left and top plus half the live or measured size, kept as
	 * floats so odd sizes give .5 values.
	 */
	public static Point getCenter(View view) {
		if (!(view instanceof UIViewBase)) {
			int width = view.getWidth();
			int height = view.getHeight();
			if (width == 0 || height == 0) {
				view.measure(MeasureSpec.UNSPECIFIED,MeasureSpec.UNSPECIFIED);
				width = view.getMeasuredWidth();
				height = view.getMeasuredHeight();
			}
			return new Point(view.getLeft() + (width/2f), view.getTop() + (height/2f));
		}
		
		return ((UIViewBase)view).getCenter();
	}
	
	/**
	 * The textSize value has its "pt" suffix removed and is parsed as a float (default 15); a
	 * value that is still not numeric makes Float.parseFloat throw. A missing font name, or one
	 * UIFont cannot resolve, falls back to the system font at that size.
	 */
	public static UIFont getFontWithAttributes(AttributeSet attrs) {
		String fontName = attrs != null ? attrs.getAttributeValue(PAPYRUS_NAMESPACE,"fontName") : null;
		if (fontName == null) {
			fontName = null;
		}
		
		String textSize = attrs != null ? attrs.getAttributeValue(PAPYRUS_NAMESPACE,"textSize") : null;
		float fontSize = textSize != null ? Float.parseFloat(textSize.replace("pt", "")) : 15;
		
		UIFont font = null;
		
		if (fontName != null) {
			font = UIFont.getFontWithName(fontName, fontSize);
		}
		
		if (font == null) {
			font = UIFont.getSystemFontOfSize(fontSize);
		}
		
		return font;
	}
	
	/**
	 * Origin from getLeft and getTop, size from the live or measured dimensions, as in getBounds.
	 */
	public static Rect getFrame(View view) {
		if (!(view instanceof UIViewBase)) {
			int width = view.getWidth();
			int height = view.getHeight();
			if (width == 0 || height == 0) {
				view.measure(MeasureSpec.UNSPECIFIED,MeasureSpec.UNSPECIFIED);
				width = view.getMeasuredWidth();
				height = view.getMeasuredHeight();
			}
			return new Rect(view.getLeft(), view.getTop(), width, height);
		}
		return ((UIViewBase)view).getFrame();
	}

    /**
     * Converts the event's raw screen position into this view's coordinates by subtracting the
     * view's on-screen location; unlike convertPoint, it ignores scroll offsets.
     */
    public static Point getLocationInView(MotionEvent ev, View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        
        float x = ev.getRawX() - location[0];
        float y = ev.getRawY() - location[1];
        
        return new Point(x, y);
    }
    
	public static Point getOrigin(View view) {
		if (!(view instanceof UIViewBase)) {
			return new Point(view.getLeft(), view.getTop());
		}
		return ((UIViewBase)view).getOrigin();
	}
	
    public static Point getScreenLocation(MotionEvent ev) {
        float x = ev.getRawX();
        float y = ev.getRawY();
        
        return new Point(x, y);
    }

    /**
     * Returns a new list, so adding or removing children afterwards does not change it.
     */
    public static ArrayList<View> getSubviews(ViewGroup parent) {
        ArrayList<View> subviews = new ArrayList<View>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            subviews.add(child);
        }
        return subviews;
    }
	
	@SuppressWarnings("deprecation")
	public static MotionEvent getTouchEvent(int action, Point point) {
		return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, point.x, point.y, 0);
	}
    
    public static CGAffineTransform getTransform(View view) {
        if (view instanceof UIViewBase) {
            return ((UIViewBase)view).getTransform();
        }
        
        return CGAffineTransform.identity();
    }

    /**
     * Finds a view only while that view's onTouchEvent is running for this exact event object.
     */
    public static UIView getViewForTouchEvent(MotionEvent event) {
    	return sTouchedViews.get(event);
    }
    
    public static boolean handleBackPressed(View view, boolean shouldCloseApp) {
    	boolean consumed = false;
    	
    	if (view instanceof UIViewBase) {
    		consumed = ((UIViewBase)view).handleBackPressed(shouldCloseApp);
		}
		
    	return consumed;
    }
	
    /**
     * True when the view's frame overlaps its parent's bounds; a view without a View parent counts
     * as not visible.
     */
    public static boolean hasVisibleRect(View view) {
    	ViewParent parent = view.getParent();
    	if (parent instanceof View) {
    		return getFrame(view).intersects(getBounds(((View)parent)));
    	}
    	return false;
    }
	
	/**
	 * Walks up from view itself, so a view counts as its own descendant; stops at the first parent
	 * that is not a View.
	 */
	public static boolean isDescendantOfView(View view, View checkedView) {
		while (view != null) {
			if (view == checkedView) {
				return true;
			}
			view = (view.getParent() instanceof View)? (View)view.getParent(): null;
		}
		return false;
	}
    
	/**
	 * A visibility recorded by setHidden or setAlpha overrides the live one, so a view faded to
	 * alpha 0 after setHidden(false) still reports not hidden.
	 */
	public static boolean isHidden(View view) {
		int visibility = view.getVisibility();
		if (sVisibilities.containsKey(view)) {
			visibility = sVisibilities.get(view);
		}
		return (visibility != View.VISIBLE? true: false);
	}

	/**
	 * Requires VISIBLE, a non-zero alpha and a frame that overlaps the parent's bounds.
	 */
	public static boolean isVisible(View view) {
		if (view.getVisibility() == View.VISIBLE && view.getAlpha() != 0) {
			if (!hasVisibleRect(view)) {
				return false;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Positions are rounded by adding 0.5 before truncating: x 10.4 gives left 10 and x 10.6 gives
	 * 11. UIView targets keep the float frame instead, through layout(Point, Size).
	 */
	public static void layout(View view, Point point, Size size) {
		if (!(view instanceof UIView)) {
			view.layout((int)(point.x+0.5f), (int)(point.y+0.5f), (int)(point.x+size.width+0.5f), (int)(point.y+size.height+0.5f));
		} else {
			((UIView)view).layout(point, size);
		}
	}
    
	public static void release(View view) {
		if (view instanceof UIViewBase) {
			((UIViewBase)view).release();
		}
	}
	
    /**
     * Releases direct children only; deeper views are released only if a child's own release
     * reaches them.
     */
    public static void releaseChildren(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
        	View subview = parent.getChildAt(i);
        	if (subview instanceof UIViewBase) {
        		((UIViewBase)subview).release();
        	}
        }
    }
    
	public static void removeAllSubviews(ViewGroup parent) {
		parent.removeAllViews();
	}
	
	public static void removeFromSuperview(View view) {
		ViewParent parent = view.getParent();
		if (parent instanceof ViewGroup) {
			((ViewGroup)parent).removeView(view);
		}
	}
	
	/**
	 * Recurses through nested groups and calls requestLayout on leaf views only; each leaf's
	 * request travels up through its ancestors, so the groups are laid out again as well.
	 */
	public static void requestLayout(ViewGroup parent) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			View view = parent.getChildAt(i);
			if (view instanceof ViewGroup) {
				UIView.requestLayout((ViewGroup)view);
			} else {
				view.requestLayout();
			}
		}
	}
	
	/**
	 * Focus is cleared at once; 100 ms later the keyboard is hidden only if the topmost controller
	 * then has no focused view, so focus that has moved to another field keeps the keyboard up.
	 */
	public static boolean resignFirstResponder(final View view) {
		
		// 키보드 문제 때문에, 약간 딜레이 시킨다.
		
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (UIViewController.getTopmostViewController().getCurrentFocus() == null) {
					InputMethodManager inputManager = (InputMethodManager) BaseKit.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}
		}, 100);
		
		view.clearFocus();
        
		return true;
	}
	
	/**
	 * Views implementing UIViewBase get only the plain alpha. For other views, when UIAnimation is
	 * not ready, alpha 0 also makes the view INVISIBLE after saving its prior visibility, and a
	 * positive alpha restores that saved value. Example: a GONE view set to alpha 0 is saved as
	 * GONE and made INVISIBLE; alpha 1 then makes it GONE again.
	 */
	public static void setAlpha(View view, float value) {
		boolean viewBase = view instanceof UIViewBase;
		view.setAlpha(value);
		
		if (!viewBase) {
			if (UIAnimation.isReadyToAnimate()) {
				UIAnimation.setAlpha(view, value);
			} else {
				if (value > 0) {
					view.setVisibility(sVisibilities.containsKey(view)? sVisibilities.get(view): View.VISIBLE);
				} else {
					// Skipping the save when the view is already INVISIBLE keeps a second
					// setAlpha(0) from overwriting the saved visibility with INVISIBLE.
					if (view.getVisibility() != View.INVISIBLE) {
						sVisibilities.put(view, view.getVisibility());
					}
					view.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
    /**
     * A view without UILayoutParams first gets zero-frame params, which also sets its layout width
     * and height to 0.
     */
    public static void setAutoresizingMask(View view, int autoresizingMask) {
		if (!(view.getLayoutParams() instanceof UILayoutParams)) {
			view.setLayoutParams(new UILayoutParams(new Rect(0,0,0,0)));
		}
		((UILayoutParams)view.getLayoutParams()).autoresizingMask = autoresizingMask;
    }
	
	public static void setBackground(View view, Drawable background) {
		view.setBackground(background);
	}
	
	/**
	 * Keeps the current left and top, applies the new width and height, then copies the frame into
	 * the layout params so a later parent layout keeps it.
	 */
	public static void setBounds(View view, Rect bounds) {
		if (!(view instanceof UIViewBase)) {
			view.layout(view.getLeft(), view.getTop(), (int)(view.getLeft()+bounds.width+0.5f), (int)(view.getTop()+bounds.height+0.5f));
			UIView.setLayoutParams(view, UIView.getOrigin(view),bounds.size());
			if (UIAnimation.isReadyToAnimate()) {
				UIAnimation.setBounds(view, bounds);
			}
		} else {
			((UIView)view).setBounds(bounds);
		}
	}
	
	/**
	 * Half the current or measured size is subtracted from the center to get left and top: center
	 * (100, 50) with size 40x20 gives the box (80, 40) to (120, 60).
	 */
	public static void setCenter(View view, Point center) {
		if (!(view instanceof UIViewBase)) {
			int width = view.getWidth();
			int height = view.getHeight();
			if (width == 0 || height == 0) {
				view.measure(MeasureSpec.UNSPECIFIED,MeasureSpec.UNSPECIFIED);
				width = view.getMeasuredWidth();
				height = view.getMeasuredHeight();
			}
			
			int left = (int)(center.x-(width/2f)+0.5f);
			int top = (int)(center.y-(height/2f)+0.5f);

			view.layout(left, top, (int)(center.x+(width/2f)+0.5f), (int)(center.y+(height/2f)+0.5f));
			UIView.setLayoutParams(view, new Point(left,top), UIView.getBounds(view).size());
			if (UIAnimation.isReadyToAnimate()) {
				UIAnimation.setCenter(view, center);
			}
		} else {
			((UIViewBase)view).setCenter(center);
		}
	}
	
	/**
	 * Lays the view out at the rounded frame and stores the frame in its layout params, keeping
	 * its autoresizing mask.
	 */
	public static void setFrame(View view, Rect frame) {
		if (!(view instanceof UIViewBase)) {
			view.layout((int)(frame.x+0.5f), (int)(frame.y+0.5f), (int)(frame.x+frame.width+0.5f), (int)(frame.y+frame.height+0.5f));
			UIView.setLayoutParams(view, frame);
			if (UIAnimation.isReadyToAnimate()) {
				UIAnimation.setFrame(view, frame);
			}
		} else {
			((UIViewBase)view).setFrame(frame);
		}
	}
	
	/**
	 * The frame given as its four values, the view last.
	 */
	public static void setViewFrame(float x, float y, float width, float height, View view) {
		setFrame(view, new Rect(x, y, width, height));
	}
	
	/**
	 * The chosen visibility is recorded so that setAlpha can restore it after a fade to 0 and
	 * isHidden reports it.
	 */
	public static void setHidden(View view, boolean hidden) {
		if (!(view instanceof UIViewBase)) {
            view.setVisibility(hidden? View.INVISIBLE: View.VISIBLE);
            sVisibilities.put(view, view.getVisibility());
		} else {
			((UIViewBase)view).setHidden(hidden);
		}
	}
	
	/**
	 * Both setLayoutParams overloads carry over an existing autoresizing mask, because fresh
	 * UILayoutParams start with None.
	 */
	public static void setLayoutParams(View view, Point point, Size size) {
		UILayoutParams layoutParams = new UIView.UILayoutParams(point, size);
		if (view.getLayoutParams() instanceof UILayoutParams) {
			layoutParams.autoresizingMask = ((UILayoutParams)view.getLayoutParams()).autoresizingMask;
		}
		view.setLayoutParams(layoutParams);
	}
	
	public static void setLayoutParams(View view, Rect frame) {
		UILayoutParams layoutParams = new UIView.UILayoutParams(frame);
		if (view.getLayoutParams() instanceof UILayoutParams) {
			layoutParams.autoresizingMask = ((UILayoutParams)view.getLayoutParams()).autoresizingMask;
		}
		view.setLayoutParams(layoutParams);
	}
	
	/**
	 * Moves the view while keeping its size, measuring it first if it has no size yet.
	 */
	public static void setOrigin(View view, Point origin) {
		if (!(view instanceof UIViewBase)) {
			int width = view.getWidth();
			int height = view.getHeight();
			if (width == 0 || height == 0) {
				view.measure(MeasureSpec.UNSPECIFIED,MeasureSpec.UNSPECIFIED);
				width = view.getMeasuredWidth();
				height = view.getMeasuredHeight();
			}
			
			view.layout((int)(origin.x+0.5f), (int)(origin.y+0.5f), (int)(origin.x+width+0.5f), (int)(origin.y+height+0.5f));
			UIView.setLayoutParams(view, origin, UIView.getBounds(view).size());
			if (UIAnimation.isReadyToAnimate()) {
				UIAnimation.setOrigin(view, origin);
			}
		} else {
			((UIViewBase)view).setOrigin(origin);
		}
	}
    
	public static void setTransform(View view, CGAffineTransform transform) {
	}
	
	//
	// ViewGroup
	//
	
	@Override
	public ViewGroup.LayoutParams generateDefaultLayoutParams() {
		// Children added without params get a zero frame at the origin.
		return new UIView.UILayoutParams(new Rect(0,0,0,0));
	}
	
	/**
	 * Inflated children get UILayoutParams, which layoutChild and measureChild cast to.
	 */
	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new UIView.UILayoutParams(getContext(), attrs);
	}
	
	@Override
	public ViewGroup.LayoutParams generateLayoutParams(LayoutParams source) {
		return new UILayoutParams(source);
	}
	
	/**
	 * Detaches the child from any current parent first, so moving a view between groups needs no
	 * separate remove call.
	 */
	@Override
	public void addView(View child) {
		removeFromSuperview(child);
		super.addView(child);
	}

	@Override
	public void addView(View child, int index) {
		removeFromSuperview(child);
		super.addView(child,index);
	}
	
	//
	// Private Methods
	//
	
    private void clearCornerRadius() {
    	mCornerPath = null;
    	invalidate();
    }
    
    private Object createScrollbar() {
		return null;
    }
    
    private void enableCornerRadius() {
    	mCornerPath = new Path();
    	updateCornerPath();
    	invalidate();
    }
	
	/**
	 * Applies the autoresize offset to one child. On each axis the change is split evenly among
	 * the flexible items (leading margin, size, trailing margin), but only the leading-margin and
	 * size shares are applied; the trailing share stays as extra space. Example: width grows by 30
	 * with left margin, width and right margin flexible, so x and width each grow by 10. The new
	 * values are written back into the params, truncated to int, so later layouts start from them.
	 */
	private void layoutChild(View child, Size resizeOffset) {
		UILayoutParams layoutParams = (UILayoutParams)child.getLayoutParams();

		float left = layoutParams.x;
		float top = layoutParams.y;
		float width = layoutParams.width;
		float height = layoutParams.height;
		
		if (mAutoresizesSubview) {
			if (resizeOffset.width != 0) {
				int numOfItems = 0;
				int leftFlexible = (layoutParams.autoresizingMask & UIViewAutoresizingFlexibleLeftMargin) != 0? 1: 0;
				int rightFlexible = (layoutParams.autoresizingMask & UIViewAutoresizingFlexibleRightMargin) != 0? 1: 0;
				int widthFlexible = (layoutParams.autoresizingMask & UIViewAutoresizingFlexibleWidth) != 0? 1: 0;
				
				numOfItems += leftFlexible;
				numOfItems += rightFlexible;
				numOfItems += widthFlexible;
				
				if (numOfItems > 0) {
					if (leftFlexible != 0) {
						left += resizeOffset.width / numOfItems;
						layoutParams.x = (int) left;
					}
					if (widthFlexible != 0) {
						width += resizeOffset.width / numOfItems;
						layoutParams.width = (int)width;
					}
				}
			}
			if (resizeOffset.height != 0) {
				int numOfItems = 0;
				int topFlexible = (layoutParams.autoresizingMask & UIViewAutoresizingFlexibleTopMargin) != 0? 1: 0;
				int bottomFlexible = (layoutParams.autoresizingMask & UIViewAutoresizingFlexibleBottomMargin) != 0? 1: 0;
				int heightFlexible = (layoutParams.autoresizingMask & UIViewAutoresizingFlexibleHeight) != 0? 1: 0;

				numOfItems += topFlexible;
				numOfItems += bottomFlexible;
				numOfItems += heightFlexible;
				
				if (numOfItems > 0) {
					if (topFlexible != 0) {
						top += resizeOffset.height / numOfItems;
						layoutParams.y = (int) top;
					}
					if (heightFlexible != 0) {
						height += resizeOffset.height / numOfItems;
						layoutParams.height = (int) height;
					}
				}
			}
		}
		
		// Measured first, as Android's layout pass does: a child that asked for layout is laid out
		// then even when this view's frame was set outside that pass (setFrame, an animation) and
		// the child's frame is unchanged.
		measureChild(child);
		UIView.layout(child, new Point(left,top), new Size(width,height));
	}
	
	/**
	 * Measures at exactly the width and height in the child's params, whatever this view's own
	 * measure spec is.
	 */
	private void measureChild(View child) {
		UILayoutParams layoutParams = (UILayoutParams)child.getLayoutParams();
		measureChild(child,
				MeasureSpec.makeMeasureSpec(layoutParams.width,MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(layoutParams.height,MeasureSpec.EXACTLY));
	}

	/**
	 * Builds one drawable combining fill, corner radius and stroke; the stroke width is truncated
	 * to whole pixels.
	 */
	private void reloadBackgroundDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(mBackgroundColor);
        
        if (mCornerRadius > 0) {
            drawable.setCornerRadius(mCornerRadius);
        }
        if (mBorderWidth > 0) {
            drawable.setStroke((int)mBorderWidth, mBorderColor);
        }
        
        UIView.setBackground(this, drawable);
	}
	
	private void setScrollBarDrawable(Object scrollBar, String method, int resid) {
	}
	
    /**
     * The clip rect is inset by the border width rounded down, so children are clipped inside the
     * stroke: a 2.5 border on a 100x50 frame gives the rect (2, 2) to (98, 48).
     */
    private void updateCornerPath() {
		float inset = (float) Math.floor(mBorderWidth);
		float right = mFrame.width-inset;
		float bottom = mFrame.height-inset;
    	mCornerPath.reset();
    	mCornerPath.addRoundRect(new RectF(inset,inset,right,bottom), mCornerRadius, mCornerRadius, Path.Direction.CW);
    }
	
	//
	// UIView
	//
	
	public void addGestureRecognizer(UIGestureRecognizer gestureRecognizer) {
		// The recognizer is told its owner before it is added; handleTouchEvent then passes it
		// every touch this view handles.
		gestureRecognizer.setOwner(this);
		mGestureRecognizers.add(gestureRecognizer);
	}

	public boolean autoresizesSubview() {
		return mAutoresizesSubview;
	}

	@Override
	public boolean becomeFirstResponder() {
        return becomeFirstResponder(this);
    }	
	
	/**
	 * Runs touchesCancelled and passes the cancel to the next responder only if that hook left
	 * mShouldForwardTouch set.
	 */
	@Override
	public void cancelTouchEvent(MotionEvent event) {
		mShouldForwardTouch = false;
	    touchesCancelled(event);
	    if (mShouldForwardTouch) {
		    UIResponder nextResponder = getNextResponder();
		    if (nextResponder != null) {
		    	nextResponder.cancelTouchEvent(event);
		    }
	    }
	}
	
	public boolean clipsToBounds() {
		return getClipChildren();
	}
	
	/**
	 * Called from each constructor and again after inflation; stores the touch slop used by
	 * isSingleTapUp.
	 */
	public void configureView(ViewConfiguration configuration) {
		mTouchSlop = configuration.getScaledTouchSlop();
	}
	
	public Rect convertRect(Rect rect, View targetView) {
		return UIView.convertRect(rect, this, targetView);
	}
	
	public void didMoveToSuperview() {
	}
	
	/**
	 * Cancels the pending one-shot global layout callback and stops onLayout from rerunning
	 * onLayoutChanged and layoutSubviews on later size changes.
	 */
	public void disableGlobalLayout() {
		mLayoutCancelled = true;
		if (mGlobalLayout) {
			mGlobalLayout = false;
		}
	}
	
	@Override
	public void dispatchDraw(Canvas canvas) {
		if (mCornerPath != null) {
			canvas.save();
	    	try {
	    		canvas.clipPath(mCornerPath);
	    	} catch (UnsupportedOperationException e) {
	    	}
	    	super.dispatchDraw(canvas);
	    	canvas.restore();
		} else {
	    	super.dispatchDraw(canvas);
		}
    }

    /**
     * Registers a listener for the next global layout pass. It unregisters itself first so that it
     * runs once; then, unless release has cancelled it, it runs onLayoutChanged and layoutSubviews
     * and sets mGlobalLayout, so later size changes repeat them from onLayout.
     */
    public void enableGlobalLayout() {
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				getViewTreeObserver().removeOnGlobalLayoutListener(this);
				
				if (!mLayoutCancelled) {
					UIView.this.onLayoutChanged();
					UIView.this.layoutSubviews();
					mGlobalLayout = true;
				}
			}
		});
    }

    /**
     * Looks for a descendant with this tag; when there is none, it creates a new instance through
     * the class's (Context) constructor, which is neither tagged nor added here. A class without
     * that constructor yields null after the stack trace is printed.
     */
    @SuppressWarnings("unchecked")
	public <T extends View> T findViewWithTag(String id, Class clazz) {
		T view = findViewWithTag(id);
		if (view == null) {
			try {
				Class args[] = new Class[] { Context.class };
				Constructor constructor = clazz.getDeclaredConstructor(args);
				view = (T) constructor.newInstance(getContext());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return view;
    }
	
	public int getAutoresizingMask() {
    	int autoresizingMask = UIViewAutoresizingNone;
    	if (getLayoutParams() instanceof UILayoutParams) {
    		autoresizingMask = ((UILayoutParams)getLayoutParams()).autoresizingMask;
    	}
    	return autoresizingMask;
    }
	
    public int getBackgroundColor() {
    	return mBackgroundColor;
    }
    
    public int getBorderColor() {
    	return mBorderColor;
    }
    
    public float getBorderWidth() {
    	return mBorderWidth;
    }
    
	/**
	 * Bounds are the frame's size at origin (0, 0), taken from the pending frame when one is set.
	 */
	public Rect getBounds() {
		return new Rect(getFrame().size());
	}
	
	public Point getCenter() {
		Rect frame = getFrame();
		return new Point(frame.x+frame.width/2,frame.y+frame.height/2);
	}
	
	public ViewConfiguration getConfiguration() {
		return ViewConfiguration.get(getContext());
	}
	
	public float getCornerRadius() {
		return mCornerRadius;
	}
	
	/**
	 * A pending frame from layout(Point, Size) takes precedence over the laid-out one, so a frame
	 * set outside a layout pass reads back at once.
	 */
	public Rect getFrame() {
		return mFrameToChange != null? mFrameToChange: mFrame;
	}
	
	public ArrayList<UIGestureRecognizer> getGestureRecognizers() {
		return mGestureRecognizers;
	}
	
	/**
	 * Area the activity indicator is centered in; subclasses can narrow it.
	 */
	public Rect getIndicatorBounds() {
		return getBounds();
	}
	
	/**
	 * Reads the layout position and size attributes as pixel offsets, each defaulting to 0; any
	 * exception while reading gives an empty frame at the origin.
	 */
	public Rect getLayoutFrame(Context context, AttributeSet attrs) {
		try {
			
			TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.UIView);
			float x = styledAttrs.getDimensionPixelOffset(R.styleable.UIView_android_layout_x, 0);
			float y = styledAttrs.getDimensionPixelOffset(R.styleable.UIView_android_layout_y, 0);
			float width = styledAttrs.getDimensionPixelOffset(R.styleable.UIView_android_layout_width, 0);
			float height = styledAttrs.getDimensionPixelOffset(R.styleable.UIView_android_layout_height, 0);
			
			styledAttrs.recycle();
			
			return new Rect(x,y,width,height);
		} catch (Exception e) {
		}
		return new Rect(0,0,0,0);
	}
	
	/**
	 * Walks up the parent chain and returns the first ancestor that is a UIResponder with user
	 * interaction enabled, skipping disabled ones; returns null when there is none.
	 */
	@Override
	public UIResponder getNextResponder() {
		ViewParent parent = getParent();
		while (parent != null) {
			if (parent instanceof UIResponder) {
				UIResponder responder = (UIResponder)parent;
				if (responder.isUserInteractionEnabled()) {
					return responder;
				}
			}
			parent = parent.getParent();
		}
		return null;
	}

	public Point getOrigin() {
		Rect frame = getFrame();
		return new Point(frame.x,frame.y); 
	}
	
	/**
	 * Returns the current size, so sizeToFit leaves the frame as it is unless a subclass overrides
	 * this.
	 */
	public Size getSizeThatFits(Size size) {
		return getFrame().size();
	}
	
    public ArrayList<View> getSubviews() {
        ArrayList<View> subviews = new ArrayList<View>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            subviews.add(child);
        }
        return subviews;
    }
	
    public int getTouchSlop() {
    	return mTouchSlop;
    }
    
    /**
     * When UIAnimation is not ready, the identity is reported whatever transform was set.
     */
    public CGAffineTransform getTransform() {
        if (UIAnimation.isReadyToAnimate()) {
            return UIAnimation.getTransform(this);
        }
        return CGAffineTransform.identity();
    }
    
	@Override
	public boolean handleBackPressed(boolean backKeyPressed) {
		return false;
	}
	
	public boolean handleKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
	
	public boolean handleKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * Every gesture recognizer sees the event even after another has handled it, since |=
	 * evaluates both sides. A recognizer that handled the event suppresses the touches* hook, and
	 * then nothing is forwarded.
	 */
	@Override
	public void handleTouchEvent(MotionEvent event) {
		int eventAction = event.getAction() & MotionEvent.ACTION_MASK;
		
		boolean handled = false;
		
		// Iterates over a copy so a recognizer may add or remove recognizers on this view while it
		// handles the event.
		ArrayList<UIGestureRecognizer> gestureRecognizers = new ArrayList<UIGestureRecognizer>(mGestureRecognizers);
		
		for (UIGestureRecognizer gestureRecognizer : gestureRecognizers) {
			handled |= gestureRecognizer.onTouchEvent(event);
		}

		mShouldForwardTouch = false;
		switch (eventAction) {
		case MotionEvent.ACTION_DOWN:
			if (!handled) {
				touchesBegan(event);
			}
			// A copy is stored rather than the event itself, and the previous copy is recycled
			// first; isSingleTapUp later reads its time and position.
			if (sBeginTouchEvent != null) {
				sBeginTouchEvent.recycle();
			}
			sBeginTouchEvent = MotionEvent.obtain(event);
			break;
		case MotionEvent.ACTION_MOVE:
			if (!handled) {
				touchesMoved(event);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!handled) {
				touchesEnded(event);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (!handled) {
				touchesCancelled(event);
			}
			break;
		}

		// Forwarding goes to the nearest enabled UIResponder ancestor, which runs its own
		// recognizers and hooks on the same event.
		if (mShouldForwardTouch) {
		    UIResponder nextResponder = getNextResponder();
		    if (nextResponder != null) {
		    	nextResponder.handleTouchEvent(event);
		    }
	    }
	}
    
	/**
	 * The scrollbar drawables are set only when createScrollbar supplies an object; the 6 dp size,
	 * converted to pixels, and the inside-overlay style are applied either way.
	 */
	public void initScrollBars() {
		Object scrollBar = createScrollbar();
		if (scrollBar != null) {
			setScrollBarDrawable(scrollBar, "setVerticalThumbDrawable", R.drawable.scrollbar_vertical_thumb);
			setScrollBarDrawable(scrollBar, "setVerticalTrackDrawable", R.drawable.scrollbar_vertical_track);
			
			setScrollBarDrawable(scrollBar, "setHorizontalThumbDrawable", R.drawable.scrollbar_horizontal_thumb);
			setScrollBarDrawable(scrollBar, "setHorizontalTrackDrawable", R.drawable.scrollbar_horizontal_track);
		}
		setScrollBarSize((int)DisplayUtils.DP2PX(6));
		setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }
    
    public boolean isExclusiveTouch() {
		return false;
	}
    
    public boolean isHidden() {
    	int visibility = getVisibility();
    	if (sVisibilities.containsKey(this)) {
    		visibility = sVisibilities.get(this);
    	}
    	return (visibility != View.VISIBLE? true: false);
	}
    
	public boolean isMultipleTouchEnabled() {
		return false;
	}

	/**
	 * A tap counts when at most 500 ms have passed, measured from now, since the last recorded
	 * ACTION_DOWN, and the touch moved no more than twice the touch slop on each axis: with a slop
	 * of 8 px, 16 px of drift passes and 17 fails. It reads sBeginTouchEvent, so an ACTION_DOWN
	 * must have gone through handleTouchEvent first.
	 */
	public boolean isSingleTapUp(MotionEvent event) {
		Point currentPoint = UIView.getLocationInView(event, this);
		Point beginPoint = UIView.getLocationInView(sBeginTouchEvent, this);
		
		long touchTime = SystemClock.uptimeMillis()-sBeginTouchEvent.getEventTime();
		if (touchTime > 500) {
			return false;
		}

		if (Math.abs(currentPoint.x-beginPoint.x) > mTouchSlop*2) {
			return false;
		}

		if (Math.abs(currentPoint.y-beginPoint.y) > mTouchSlop*2) {
			return false;
		}
		
		return true;
	}
	
	public boolean isUserInteractionEnabled() {
		return mUserInteractionEnabled;
	}
	
	public boolean isVisible() {
		return UIView.isVisible(this);
	}
	
	/**
	 * Stores the exact float frame in mFrameToChange before the integer layout call, so onLayout
	 * adopts the unrounded frame and computes the autoresize offset from it.
	 */
	public void layout(Point point, Size size) {
		float left = point.x;
		float top = point.y;
		float right = point.x+size.width;
		float bottom = point.y+size.height;
		
		mFrameToChange = new Rect(point,size);
		layout((int)(left+0.5f),(int)(top+0.5f),(int)(right+0.5f),(int)(bottom+0.5f));
	}
	
	public void layoutSubviews() {
	}
	
	public void onAnimationEnd() {
		super.onAnimationEnd();
	}
	
	public void onAnimationStart() {
		super.onAnimationStart();
	}
	
	/**
	 * didMoveToSuperview is called on both attach and detach.
	 */
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		didMoveToSuperview();
	}
	
	/**
	 * Hook run from every constructor before configureView; the base sets a transparent background
	 * and a black border color. Because it runs inside the superclass constructor, a subclass's
	 * field initializers have not run yet when it is called.
	 */
	public void onCreateView(AttributeSet attrs) {
        mBackgroundColor = Color.TRANSPARENT;
        mBorderColor = Color.BLACK;
	}
	
	/**
	 * Drops this view's entry in sVisibilities, so a view that is attached again reads its live
	 * visibility.
	 */
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		didMoveToSuperview();
		
		UIView.sVisibilities.remove(this);
	}
	
	/**
	 * Runs onInflateView once the children exist, then configureView again, then
	 * enableGlobalLayout, which the inflation constructors skip.
	 */
	@SuppressLint("Override")
	public void onFinishInflate() {
		super.onFinishInflate();
		onInflateView();
		configureView(getConfiguration());
		enableGlobalLayout();
	}

	/**
	 * While interaction is enabled, button press and release are consumed, and other generic
	 * events get the superclass's intercept decision.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		if (mUserInteractionEnabled) {
			int eventAction = event.getAction() & MotionEvent.ACTION_MASK;
			if (eventAction == MotionEvent.ACTION_BUTTON_PRESS || eventAction == MotionEvent.ACTION_BUTTON_RELEASE) {
				return true;
			} 
			return super.onInterceptTouchEvent(event);
		}
		
		return false;
	}
	
	public void onInflateView() {
		
	}
	
	/**
	 * A disabled view intercepts every touch, so its children receive none; its own onTouchEvent
	 * then returns false, which leaves the touch to its parent.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (mUserInteractionEnabled) {
			return super.onInterceptTouchEvent(event);
		}

		return true;
	}
	
	/**
	 * Works out how much the size changed since the last layout and passes that to each child.
	 * Without a pending frame, the new size comes from r - l and b - t; with one, it comes from
	 * that frame and l, t, r, b are ignored. Example: a view made with the Context constructor has
	 * an empty frame, so its first layout at 300x200 gives an offset of (300, 200), and flexible
	 * children grow by their share of it.
	 */
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		Size size = new Size(0, 0);
		
		if (mFrameToChange == null) {
			// right and bottom here hold the width and height, matching Rect's (x, y, width,
			// height) order.
			float right = (float) r-l;
			float bottom = (float) b-t;
			size.width = right-mFrame.width;
			size.height = bottom-mFrame.height;
			
			mFrame = new Rect(l,t,right,bottom);
		} else {
			float width = mFrameToChange.width;
			float height = mFrameToChange.height;
			size.width = width-mFrame.width;
			size.height = height-mFrame.height;
			
			mFrame = mFrameToChange; 
		}
		
		// Offsets are truncated toward zero: 12.7 becomes 12 and -3.4 becomes -3, so children
		// never move by a fraction.
		size.width = size.width > 0? (float) Math.floor(size.width): (float) Math.ceil(size.width);
		size.height = size.height > 0? (float) Math.floor(size.height): (float) Math.ceil(size.height);
		
		// Cleared before the children are laid out, so getFrame now returns the applied frame.
		mFrameToChange = null;
		
		for (int i = 0; i < getChildCount(); i++) {
			layoutChild(getChildAt(i),size);
		}
		
		if (mCornerPath != null) {
			updateCornerPath();
		}

		// Repeats the layout callbacks only after the first global layout has run, and only when
		// onSizeChanged reported a change during this pass.
		if (mSizeChanged && mGlobalLayout) {
			onLayoutChanged();
			layoutSubviews();
		}
		
		mSizeChanged = false;
	}
	
	public void onLayoutChanged() {
		
	}
	
	/**
	 * Takes the spec sizes as given, whatever their mode, so under wrap_content this view reports
	 * the limit size; each child is measured at its params size.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			measureChild(getChildAt(i));
		}
		setMeasuredDimension(width, height);
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mSizeChanged = true;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Registered for the length of the call so getViewForTouchEvent works inside the handlers.
		// Returns mUserInteractionEnabled, so an enabled view consumes the whole gesture even when
		// shouldReceiveTouch skipped handling.
		UIView.sTouchedViews.put(event, this);
		
		if (mUserInteractionEnabled && shouldReceiveTouch()) {
			handleTouchEvent(event);
		}
		
		UIView.sTouchedViews.remove(event);
		
		return mUserInteractionEnabled;
	}
    
    public void playClickSound() {
    	playSoundEffect(SoundEffectConstants.CLICK);
    }
    
    /**
     * The base release only cancels the global layout callbacks.
     */
    public void release() {
    	disableGlobalLayout();
    }
	
    public void releaseChildren() {
    	UIView.releaseChildren(this);
    }
    
	public void removeAllSubviews() {
		UIView.removeAllSubviews(this);
	}
    
	public void removeFromSuperview() {
		ViewParent parent = getParent();
		if (parent instanceof ViewGroup) {
			((ViewGroup)parent).removeView(this);
		}
	}
	
	public void removeGestureRecognizer(UIGestureRecognizer gestureRecognizer) {
		this.mGestureRecognizers.remove(gestureRecognizer);
	}
	
	public boolean resignFirstResponder() {
        return resignFirstResponder(this);
    }
	
	public boolean scrollsToTop() {
		return mScrollsToTop;
	}
	
	/**
	 * When UIAnimation is ready, a positive alpha is animated as 0 if the recorded visibility is
	 * not VISIBLE, so a hidden view stays unseen. Otherwise the same INVISIBLE-and-restore rule as
	 * the static setAlpha applies.
	 */
	public void setAlpha(float alpha) {
		super.setAlpha(alpha);
		
		if (UIAnimation.isReadyToAnimate()) {
			if (alpha > 0) {
				int visibility = View.VISIBLE;
				if (sVisibilities.containsKey(this)) {
					visibility = sVisibilities.get(this);
				}
				if (visibility != View.VISIBLE) {
					alpha = 0;
				}
				UIAnimation.setAlpha(this,alpha);
				return;
			}
			UIAnimation.setAlpha(this,alpha);
		} else {
			if (alpha > 0) {
				setVisibility(sVisibilities.containsKey(this)? sVisibilities.get(this): View.VISIBLE);
			} else {
				if (getVisibility() != View.INVISIBLE) {
					sVisibilities.put(this, getVisibility());
				}
				setVisibility(View.INVISIBLE);
			}
		}
	}
	
	public void setAutoresizesSubview(boolean autoresize) {
		mAutoresizesSubview = autoresize;
	}
	
	public void setAutoresizingMask(int autoResizingMask) {
		if (!(getLayoutParams() instanceof UILayoutParams)) {
			setLayoutParams(new UILayoutParams(new Rect(0,0,0,0)));
		}
		((UILayoutParams)getLayoutParams()).autoresizingMask = autoResizingMask;
	}
    
    /**
     * With a border or a corner radius, the color is folded into the combined drawable so they
     * keep drawing; otherwise a plain color is set, or the background is removed for transparent.
     */
    public void setBackgroundColor(int color) {
    	mBackgroundColor = color;

    	if (mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
    	} else {
    		if (color != Color.TRANSPARENT) {
    			super.setBackgroundColor(color);
    		} else {
    			UIView.setBackground(this, null);
    		}
    	}
    }
    
    /**
     * Color drawables go through the color path, so border and radius are kept; any other drawable
     * replaces the background and leaves the stored background color unchanged.
     */
    public void setBackgroundColor(Drawable background) {
    	if (background instanceof ColorDrawable) {
    		setBackgroundColor(((ColorDrawable)background).getColor());
    	} else {
    		UIView.setBackground(this, background);
    	}
    }
    
    /**
     * Without a border width or corner radius, the border color has no visible effect, and the
     * plain background is applied again.
     */
    public void setBorderColor(int color) {
    	mBorderColor = color;
    	
    	if (mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
    	} else {
    		if (mBackgroundColor != Color.TRANSPARENT) {
    			super.setBackgroundColor(mBackgroundColor);
    		} else {
    			UIView.setBackground(this, null);
    		}
    	}
    }
    
    /**
     * Padding matches the border width so content sits inside the stroke; fractional widths are
     * truncated, so 1.8 gives 1 px of padding.
     */
    public void setBorderWidth(float width) {
    	mBorderWidth = width;
    	
    	if (mBorderWidth > 0) {
    		setPadding((int)mBorderWidth,(int)mBorderWidth,(int)mBorderWidth,(int)mBorderWidth);
    	} else {
    		setPadding(0, 0, 0, 0);
    	}
    	
    	if (mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
    	} else {
    		if (mBackgroundColor != Color.TRANSPARENT) {
    			super.setBackgroundColor(mBackgroundColor);
    		} else {
    			UIView.setBackground(this, null);
    		}
    	}
    }
	
	/**
	 * Keeps the current origin and takes only the size from bounds; the origin of bounds is
	 * ignored.
	 */
	public void setBounds(Rect bounds) {
		Rect frame = getFrame();
		layout(frame.origin(),bounds.size());
		setLayoutParams(frame.origin(),bounds.size());
		if (UIAnimation.isReadyToAnimate()) {
			UIAnimation.setBounds(this, bounds);
		}
	}
	
	/**
	 * The origin is the center minus half the current frame size: center (100, 50) on a 40x20
	 * frame gives origin (80, 40).
	 */
	public void setCenter(Point center) {
		Rect frame = getFrame();
		float x = center.x-(frame.width/2f);
		float y = center.y-(frame.height/2f);
		
		layout(new Point(x,y),frame.size());
		setLayoutParams(new Point(x,y),frame.size());
		if (UIAnimation.isReadyToAnimate()) {
			UIAnimation.setCenter(this, center);
		}
	}
	
	public void setClipsToBounds(boolean clips) {
		setClipChildren(clips);
	}
	
	/**
	 * The clip path is built or dropped before the background drawable is rebuilt with the same
	 * radius.
	 */
	public void setCornerRadius(float radius) {
		mCornerRadius = radius;

		if (mCornerRadius > 0) {
			enableCornerRadius();
		} else {
			clearCornerRadius();
		}
		
		if (mBorderWidth > 0 || mCornerRadius > 0) {
            reloadBackgroundDrawable();
    	} else {
    		if (mBackgroundColor != Color.TRANSPARENT) {
    			super.setBackgroundColor(mBackgroundColor);
    		} else {
    			UIView.setBackground(this, null);
    		}
    	}
    }
	
	public void setExclusiveTouch(boolean exclusiveTouch) {
	}
	
	/**
	 * Lays out at once with the exact frame and also stores it in the layout params, so the
	 * parent's next onLayout places the view at the same frame.
	 */
	public void setFrame(Rect frame) {
		layout(frame.origin(),frame.size());
		setLayoutParams(frame);
		if (UIAnimation.isReadyToAnimate()) {
			UIAnimation.setFrame(this, frame);
		}
	}
	
	/**
	 * Hiding uses INVISIBLE rather than GONE, so the view keeps its space.
	 */
	public void setHidden(boolean hidden) {
		setVisibility(hidden? View.INVISIBLE: View.VISIBLE);
        sVisibilities.put(this, getVisibility());
	}
		
	public void setLayoutParams(Point origin, Size size) {
		UILayoutParams layoutParams = new UIView.UILayoutParams(origin, size);
		if (getLayoutParams() instanceof UILayoutParams) {
			layoutParams.autoresizingMask = ((UILayoutParams)getLayoutParams()).autoresizingMask;
		}
		setLayoutParams(layoutParams);
	}

	public void setLayoutParams(Rect frame) {
		UILayoutParams layoutParams = new UIView.UILayoutParams(frame);
		if (getLayoutParams() instanceof UILayoutParams) {
			layoutParams.autoresizingMask = ((UILayoutParams)getLayoutParams()).autoresizingMask;
		}
		setLayoutParams(layoutParams);
	}
	
	public void setMultipleTouchEnabled(boolean enabled) {
    }

	public void setOrigin(Point origin) {
		Rect frame = getFrame();
		layout(origin,frame.size());
		setLayoutParams(origin,frame.size());
		if (UIAnimation.isReadyToAnimate()) {
			UIAnimation.setOrigin(this, origin);
		}
	}
	
	public void setScrollsToTop(boolean scrollsToTop) {
		mScrollsToTop = scrollsToTop;
	}
	
    public void setTransform(final CGAffineTransform transform) {
        if (UIAnimation.isReadyToAnimate()) {
            UIAnimation.setTransform(this, transform);
        }
	}

	public void setUserInteractionEnabled(boolean enabled) {
		mUserInteractionEnabled = enabled;
	}
	
    /**
     * Asks each enabled responder ancestor in turn, nearest first; a refusal anywhere up the chain
     * blocks this view as well.
     */
    public boolean shouldReceiveTouch() {
        UIResponder nextResponder = getNextResponder();
        if (nextResponder != null && !nextResponder.shouldReceiveTouch()) {
        	return false;
        }
        return mUserInteractionEnabled;
    }
	
	/**
	 * Applies getSizeThatFits at the current origin, to both the live layout and the params.
	 */
	public void sizeToFit() {
		Size size = getSizeThatFits(getBounds().size());
		Rect frame = getFrame();
		layout(frame.origin(),size);
		setLayoutParams(frame.origin(),size);
	}
    
    /**
     * Reuses an indicator child if one exists (the last one found), otherwise adds a new one with
     * the given style; an existing indicator keeps the style it was created with. It is centered
     * on getIndicatorBounds after it starts.
     */
    public void startActivityIndicatorWithStyle(int indicatorStyle) {
    	UIActivityIndicatorView indicator = null;
    	for (int i = 0; i < getChildCount(); i++) {
    		View child = getChildAt(i);
			if (child instanceof UIActivityIndicatorView) {
    			indicator = (UIActivityIndicatorView) child;
    		}
    	}
    	
    	if (indicator == null) {
    		indicator = new UIActivityIndicatorView(getContext(),indicatorStyle);
			addView(indicator);
    	}
    	
    	indicator.startAnimating();
    	indicator.setCenter(getIndicatorBounds().getCenter());
    }
    
    /**
     * One full turn around the view's center per duration, repeated without end at constant speed;
     * clockwise picks +360 or -360 degrees. fillAfter keeps the rotation of the last frame
     * applied.
     */
    public void startRotationForDuration(long duration, boolean clockwise) {
        Animation animation = new RotateAnimation(0, 360 * (clockwise ? 1 : -1),
                Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setDuration(duration);
        animation.setFillAfter(true);
        startAnimation(animation);
    }
    
    /**
     * Removes indicator children; stopRotation, by contrast, clears the view's animation.
     */
    public void stopActivityIndicator() {
    	for (int i = 0; i < getChildCount(); i++) {
    		View child = getChildAt(i);
			if (child instanceof UIActivityIndicatorView) {
    			removeView(child);
    		}
    	}
    }
    
    public void stopRotation() {
    	clearAnimation();
    }

	/**
	 * The default touch hooks only allow forwarding; overriding one without calling super keeps
	 * the event at this view.
	 */
	@Override
	public void touchesBegan(MotionEvent event) {
		mShouldForwardTouch = true;
	}
	
	@Override
	public void touchesCancelled(MotionEvent event) {
		mShouldForwardTouch = true;
	}
	
	@Override
	public void touchesEnded(MotionEvent event) {
		mShouldForwardTouch = true;
	}
	
	@Override
	public void touchesMoved(MotionEvent event) {
		mShouldForwardTouch = true;
	}

	/**
	 * Returns the requested scale unchanged.
	 */
	public float zoomTo(UIScrollView scrollView, float scale, Point center) {
		return scale;
	}
	
}

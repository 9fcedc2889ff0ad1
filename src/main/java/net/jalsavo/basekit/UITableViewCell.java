/*
 * Table row view that builds a text label filling its bounds with tail truncation, and holds an
 * optional background view, a reuse identifier and a fixed height. It keeps the measured width but
 * reports mHeightThatFits as its height, and it never consumes touches itself. The detail label
 * and image view fields are only returned; nothing shown here creates them.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import net.jalsavo.basekit.graphics.Rect;

public class UITableViewCell extends UIView {
        public UITableViewCell(Context aContext) {
                super(aContext);
        }

        public UITableViewCell(Context aContext, AttributeSet aAttrs) {
                super(aContext, aAttrs);
        }

        public UITableViewCell(Context aContext, AttributeSet aAttrs, int aDefStyleAttr) {
                super(aContext, aAttrs, aDefStyleAttr);
        }

        public UITableViewCell(Context aContext, Rect aFrame) {
                super(aContext, aFrame);
        }

        public View getBackgroundView() { return mBackgroundView; }
        public UILabel getDetailTextLabel() { return mDetailTextLabel; }
        public UIImageView getImageView() { return mImageView; }
        public String getReuseIdentifier() { return mReuseIdentifier; }
        public UILabel getTextLabel() { return mTextLabel; }

        @Override
        public void onCreateView(AttributeSet aAttrs) {
                super.onCreateView(aAttrs);

                mTextLabel = new UILabel(getContext(), getBounds());
                mTextLabel.setAutoresizingMask(UIViewAutoresizingFlexibleSize);
                mTextLabel.setBackgroundColor(Color.TRANSPARENT);
                mTextLabel.setLineBreakMode(NSParagraphStyle.NSLineBreakMode.TruncatingTail);
                addView(mTextLabel);
        }

        @Override
        public void onMeasure(int aWidthMeasureSpec, int aHeightMeasureSpec) {
                super.onMeasure(aWidthMeasureSpec, aHeightMeasureSpec);
                // The measured height is replaced by the value from setHeightThatFits, which is 0
                // until set.
                setMeasuredDimension(getMeasuredWidth(), (int)mHeightThatFits);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
                // Returning false leaves the touch unconsumed, so it is passed back up to the
                // parent views.
                return false;
        }

        public void setBackgroundView(View aView) {
                // Any earlier background view is removed first, and the new one is added at index
                // 0 so it draws behind the text label.
                if (mBackgroundView != null)
                        UIView.removeFromSuperview(mBackgroundView);

                if (aView != null)
                        addView(aView, 0);

                mBackgroundView = aView;
        }
        public void setHeightThatFits(float aHeight) { mHeightThatFits = aHeight; }

        public void setReuseIdentifier(String aIdentifier) { mReuseIdentifier = aIdentifier; }

        private View mBackgroundView;
        private UILabel mDetailTextLabel;  // TODO UILabel 이나 UITextView 로 변경할 필요가 있다.
        private UIImageView mImageView;
        private String mReuseIdentifier;
        private UILabel mTextLabel;

        private float mHeightThatFits;
}

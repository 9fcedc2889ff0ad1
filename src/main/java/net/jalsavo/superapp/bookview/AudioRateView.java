/*
 * Rate picker. After base inflation it collects five mark images into one list and binds five
 * buttons to five selection actions on this view.
 */
package net.jalsavo.superapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

import net.jalsavo.basekit.UIButton;
import net.jalsavo.basekit.UIImageView;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusAudioRateView;

public class AudioRateView extends PapyrusAudioRateView {
    public AudioRateView(Context context) {
        super(context);
    }
    public AudioRateView(Context context, AttributeSet attr) {
        super(context, attr);
    }
    public AudioRateView(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
    }
    public AudioRateView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void onInflateView() {
        super.onInflateView();

        // The one-argument lookup returns an untyped view that the cast narrows.
        this.setContentView((UIView)this.findViewWithTag("contentView"));
        // The position in this list pairs each image with a selection action by order. rate08 at
        // index 0 goes with selectFirst, rate10 at index 1 with selectSecond, and so on up to
        // rate20 at index 4 with selectFifth. Reordering either side breaks that match.
        ArrayList<UIImageView> marks = new ArrayList<>();
        marks.add((UIImageView)this.findViewWithTag("rate08ImageView", UIImageView.class));
        marks.add((UIImageView)this.findViewWithTag("rate10ImageView", UIImageView.class));
        marks.add((UIImageView)this.findViewWithTag("rate12ImageView", UIImageView.class));
        marks.add((UIImageView)this.findViewWithTag("rate15ImageView", UIImageView.class));
        marks.add((UIImageView)this.findViewWithTag("rate20ImageView", UIImageView.class));
        this.setSelectMarks(marks);
        ((UIButton)this.findViewWithTag("rate08Button", UIButton.class)).addTargetWithAction(this, "selectFirst", 2);
        ((UIButton)this.findViewWithTag("rate10Button", UIButton.class)).addTargetWithAction(this, "selectSecond", 2);
        ((UIButton)this.findViewWithTag("rate12Button", UIButton.class)).addTargetWithAction(this, "selectThird", 2);
        ((UIButton)this.findViewWithTag("rate15Button", UIButton.class)).addTargetWithAction(this, "selectFourth", 2);
        ((UIButton)this.findViewWithTag("rate20Button", UIButton.class)).addTargetWithAction(this, "selectFifth", 2);
    }
}

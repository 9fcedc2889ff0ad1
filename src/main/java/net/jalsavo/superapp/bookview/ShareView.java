/*
 * Share panel that, after base inflation, binds its content view, seven share buttons and seven
 * matching circle views. Each button sends its own named action to this view. Buttons and circles
 * go to the base class as two lists in the same order: facebook, twitter, kakaoTalk, kakaoStory,
 * instagram, email, copy.
 */
package net.jalsavo.superapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;

import net.jalsavo.basekit.UIButton;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusShareView;

/**
 * 소셜 미디어를 통해 공유하는 뷰
 */
public class ShareView extends PapyrusShareView {

	public ShareView(Context context) {
		super(context);
	}

    public ShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShareView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    }

    public ShareView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void onInflateView() {
     	super.onInflateView();

     	// This lookup passes only the tag, while every other lookup in the file also passes the
     	// expected class.
     	setContentView((UIView)findViewWithTag("contentView"));

        // Each get(i) reads the button added just above it, so the index must match the number of
        // adds so far; index 6 is the seventh button, copy.
        ArrayList<UIButton> buttons = new ArrayList<UIButton>();
        buttons.add((UIButton)findViewWithTag("facebookButton", UIButton.class));
        buttons.get(0).addTargetWithAction(this, "facebookButtonPressed", 2);
        buttons.add((UIButton)findViewWithTag("twitterButton", UIButton.class));
        buttons.get(1).addTargetWithAction(this, "twitterButtonPressed", 2);
        buttons.add((UIButton)findViewWithTag("kakaoTalkButton", UIButton.class));
        buttons.get(2).addTargetWithAction(this, "kakaoTalkButtonPressed", 2);
        buttons.add((UIButton)findViewWithTag("kakaoStoryButton", UIButton.class));
        buttons.get(3).addTargetWithAction(this, "kakaoStoryButtonPressed", 2);
        buttons.add((UIButton)findViewWithTag("instagramButton", UIButton.class));
        buttons.get(4).addTargetWithAction(this, "instagramButtonPressed", 2);
        buttons.add((UIButton)findViewWithTag("emailButton", UIButton.class));
        buttons.get(5).addTargetWithAction(this, "emailButtonPressed", 2);
        buttons.add((UIButton)findViewWithTag("copyButton", UIButton.class));
        buttons.get(6).addTargetWithAction(this, "copyButtonPressed", 2);
        setButtons(buttons);
        
        // Circles are added in the same order as the buttons, so index i in both lists means the
        // same share target; for example, index 2 is kakaoTalk in each.
        ArrayList<UIView> circles = new ArrayList<UIView>();
        circles.add((UIView)findViewWithTag("facebookCircle", UIView.class));
        circles.add((UIView)findViewWithTag("twitterCircle", UIView.class));
        circles.add((UIView)findViewWithTag("kakaoTalkCircle", UIView.class));
        circles.add((UIView)findViewWithTag("kakaoStoryCircle", UIView.class));
        circles.add((UIView)findViewWithTag("instagramCircle", UIView.class));
        circles.add((UIView)findViewWithTag("emailCircle", UIView.class));
        circles.add((UIView)findViewWithTag("copyCircle", UIView.class));
        setCircles(circles);
    }

}

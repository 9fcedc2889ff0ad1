package net.jalsavo.basekit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;

/**
 * UIView-style block animations. While animateWithDuration runs its block, isReadyToAnimate is
 * true and the view setters (UIView.setFrame, setAlpha, ...) report their new values here after
 * applying them. The values the views had before the block come from a snapshot of the topmost
 * activity's views taken just before it; each changed view is then moved back to its old value
 * and animated to the new one. A view that was not on screen before the block has no old value
 * and simply keeps its new one. All of this runs on the main thread.
 */
public class UIAnimation {

    private static class Change {
        Rect fromFrame;
        float fromAlpha;
        boolean frameChanged;
        boolean alphaChanged;
        float toAlpha;
        CGAffineTransform toTransform;
        float fromScaleX, fromScaleY, fromRotation, fromTranslationX, fromTranslationY;
    }

    private static class Snapshot {
        Rect frame;
        float alpha;
        float scaleX, scaleY, rotation, translationX, translationY;
    }

    private static boolean sReadyToAnimate;
    private static HashMap<View, Snapshot> sSnapshots;
    private static LinkedHashMap<View, Change> sChanges;
    private static ArrayList<RunBlock> sCompletions;

    public static boolean isReadyToAnimate() {
        return sReadyToAnimate;
    }

    /**
     * Runs block at once, then animates what it changed over duration milliseconds and calls
     * completion with Boolean.TRUE at the end. A call made inside another block joins that
     * animation, and its completion runs with the outer one.
     */
    public static void animateWithDuration(long duration, Runnable block, RunBlock completion) {
        if (sReadyToAnimate) {
            block.run();
            if (completion != null) {
                sCompletions.add(completion);
            }
            return;
        }

        sSnapshots = takeSnapshots();
        sChanges = new LinkedHashMap<View, Change>();
        sCompletions = new ArrayList<RunBlock>();
        if (completion != null) {
            sCompletions.add(completion);
        }

        sReadyToAnimate = true;
        try {
            block.run();
        } finally {
            sReadyToAnimate = false;
        }

        final LinkedHashMap<View, Change> changes = sChanges;
        final ArrayList<RunBlock> completions = sCompletions;
        final HashMap<View, Rect> toFrames = new HashMap<View, Rect>();
        for (View view : changes.keySet()) {
            toFrames.put(view, UIView.getFrame(view));
        }
        sSnapshots = null;
        sChanges = null;
        sCompletions = null;

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(Math.max(duration, 0));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (Float) animation.getAnimatedValue();
                for (View view : changes.keySet()) {
                    applyChange(view, changes.get(view), toFrames.get(view), fraction);
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                for (View view : changes.keySet()) {
                    applyChange(view, changes.get(view), toFrames.get(view), 1f);
                }
                for (RunBlock runBlock : completions) {
                    runBlock.run(Boolean.TRUE);
                }
            }
        });
        for (View view : changes.keySet()) {
            applyChange(view, changes.get(view), toFrames.get(view), 0f);
        }
        animator.start();
    }

    public static void setAlpha(View view, float alpha) {
        Change change = getChange(view);
        if (change != null) {
            change.alphaChanged = true;
            change.toAlpha = alpha;
        }
    }

    public static void setBounds(View view, Rect bounds) {
        markFrameChanged(view);
    }

    public static void setFrame(View view, Rect frame) {
        markFrameChanged(view);
    }

    public static void setCenter(View view, Point center) {
        markFrameChanged(view);
    }

    public static void setOrigin(View view, Point origin) {
        markFrameChanged(view);
    }

    /**
     * The transform takes effect through the view's scale, rotation and translation, animated
     * from their values before the block.
     */
    public static void setTransform(View view, CGAffineTransform transform) {
        Change change = getChange(view);
        if (change != null) {
            if (change.toTransform == null) {
                Snapshot snapshot = sSnapshots.get(view);
                change.fromScaleX = (snapshot != null) ? snapshot.scaleX : view.getScaleX();
                change.fromScaleY = (snapshot != null) ? snapshot.scaleY : view.getScaleY();
                change.fromRotation = (snapshot != null) ? snapshot.rotation : view.getRotation();
                change.fromTranslationX = (snapshot != null) ? snapshot.translationX : view.getTranslationX();
                change.fromTranslationY = (snapshot != null) ? snapshot.translationY : view.getTranslationY();
            }
            change.toTransform = transform;
        }
    }

    /**
     * The transform given to the view in the block being recorded, else identity.
     */
    public static CGAffineTransform getTransform(View view) {
        Change change = (sChanges != null) ? sChanges.get(view) : null;
        if (change != null && change.toTransform != null) {
            return change.toTransform;
        }
        return CGAffineTransform.identity();
    }

    private static void markFrameChanged(View view) {
        Change change = getChange(view);
        if (change != null && change.fromFrame != null) {
            change.frameChanged = true;
        }
    }

    private static Change getChange(View view) {
        if (sChanges == null) {
            return null;
        }
        Change change = sChanges.get(view);
        if (change == null) {
            change = new Change();
            Snapshot snapshot = sSnapshots.get(view);
            change.fromFrame = (snapshot != null) ? snapshot.frame : null;
            change.fromAlpha = (snapshot != null) ? snapshot.alpha : view.getAlpha();
            sChanges.put(view, change);
        }
        return change;
    }

    private static void applyChange(View view, Change change, Rect toFrame, float fraction) {
        if (change.frameChanged) {
            Rect from = change.fromFrame;
            // Each step's frame is in whole pixels, as a view's layout params keep it, so its
            // autoresized subviews follow it to the pixel and lose nothing on the way back.
            Rect frame = (fraction >= 1f) ? toFrame : new Rect(
                    Math.round(from.x + (toFrame.x - from.x) * fraction),
                    Math.round(from.y + (toFrame.y - from.y) * fraction),
                    Math.round(from.width + (toFrame.width - from.width) * fraction),
                    Math.round(from.height + (toFrame.height - from.height) * fraction));
            UIView.setFrame(view, frame);
        }
        if (change.alphaChanged) {
            UIView.setAlpha(view, change.fromAlpha + (change.toAlpha - change.fromAlpha) * fraction);
        }
        if (change.toTransform != null) {
            CGAffineTransform t = change.toTransform;
            float scaleX = (float) Math.hypot(t.a, t.b);
            float scaleY = (float) Math.hypot(t.c, t.d);
            float rotation = (float) Math.toDegrees(Math.atan2(t.b, t.a));
            view.setScaleX(change.fromScaleX + (scaleX - change.fromScaleX) * fraction);
            view.setScaleY(change.fromScaleY + (scaleY - change.fromScaleY) * fraction);
            view.setRotation(change.fromRotation + (rotation - change.fromRotation) * fraction);
            view.setTranslationX(change.fromTranslationX + ((float) t.tx - change.fromTranslationX) * fraction);
            view.setTranslationY(change.fromTranslationY + ((float) t.ty - change.fromTranslationY) * fraction);
        }
    }

    private static HashMap<View, Snapshot> takeSnapshots() {
        HashMap<View, Snapshot> snapshots = new HashMap<View, Snapshot>();
        Activity activity = BaseKit.getTopmostActivity();
        if (activity != null && activity.getWindow() != null) {
            addSnapshots(activity.getWindow().getDecorView(), snapshots);
        }
        return snapshots;
    }

    private static void addSnapshots(View view, HashMap<View, Snapshot> snapshots) {
        Snapshot snapshot = new Snapshot();
        // Plain views are read as laid out; UIView.getFrame would measure those of zero size.
        snapshot.frame = (view instanceof UIViewBase) ? UIView.getFrame(view)
                : new Rect(view.getLeft(), view.getTop(), view.getWidth(), view.getHeight());
        snapshot.alpha = view.getAlpha();
        snapshot.scaleX = view.getScaleX();
        snapshot.scaleY = view.getScaleY();
        snapshot.rotation = view.getRotation();
        snapshot.translationX = view.getTranslationX();
        snapshot.translationY = view.getTranslationY();
        snapshots.put(view, snapshot);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                addSnapshots(group.getChildAt(i), snapshots);
            }
        }
    }
}

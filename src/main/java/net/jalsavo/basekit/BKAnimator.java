/*
 * Static shortcuts that forward to UIAnimation.animateWithDuration, the two-argument form passing
 * a null completion block.
 */
package net.jalsavo.basekit;

public class BKAnimator
{
    public static void animateWithDuration(long duration, Runnable animationBlock)
    {
        UIAnimation.animateWithDuration(duration, animationBlock, null);
    }

    public static void animateWithDuration(long duration, Runnable animationBlock, RunBlock completionBlock)
    {
        UIAnimation.animateWithDuration(duration, animationBlock, completionBlock);
    }
}

/*
 * ValueAnimator subclass that adds no behavior of its own.
 */
package net.jalsavo.basekit;

import android.animation.ValueAnimator;

public class FrameAnimator extends ValueAnimator
{
}

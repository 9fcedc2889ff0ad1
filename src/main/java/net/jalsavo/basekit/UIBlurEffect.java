/*
 * A blur effect that holds only its style; UIVisualEffectView reads the style to pick the tint it
 * draws over the blurred capture.
 */
package net.jalsavo.basekit;

public class UIBlurEffect extends UIVisualEffect {

    public enum Style {
        Dark, Light, Regular
    }

    private final Style mStyle;

    private UIBlurEffect(Style style) {
        mStyle = style;
    }

    public static UIBlurEffect getEffectWithStyle(Style style) {
        return new UIBlurEffect(style);
    }

    public Style getStyle() {
        return mStyle;
    }
}

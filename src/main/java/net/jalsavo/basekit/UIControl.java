/*
 * Holds only the content alignment enums for controls, with no state.
 */
package net.jalsavo.basekit;

public class UIControl {

    public enum UIControlContentHorizontalAlignment {
        Center, Left, Right, Fill
    }

    public enum UIControlContentVerticalAlignment {
        Center, Top, Bottom, Fill
    }
}

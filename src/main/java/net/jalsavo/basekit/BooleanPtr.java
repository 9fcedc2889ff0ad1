/*
 * Mutable boolean box, false until set, used to pass a flag out through a parameter.
 */
package net.jalsavo.basekit;

public class BooleanPtr {
    private boolean mValue;

    public boolean get() {
        return mValue;
    }

    public void set(boolean value) {
        mValue = value;
    }
}

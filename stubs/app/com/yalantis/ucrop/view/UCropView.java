/*
 * Stand-in for uCrop's com.yalantis.ucrop.view.UCropView (the crop view; the project's uCrop build
 * is not served). The project only holds references to it, so it is a plain frame.
 */
package com.yalantis.ucrop.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class UCropView extends FrameLayout {

    public UCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

/*
 * Subclasses the library's contents view without changes. Every constructor passes its arguments
 * straight to the parent, so the view can be built in code or from layout XML.
 */
package net.jalsavo.superapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusContentsView;

public class ContentsView extends PapyrusContentsView {

  public ContentsView(Context context) {
      super(context);
  }

  public ContentsView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
  }

  public ContentsView(Context context, AttributeSet attributeSet, int defStyleAttr) {
    super(context, attributeSet, defStyleAttr);
  }

  /**
   * Unlike the three Android view constructors, this one takes a basekit Rect, which is handed
   * unchanged to the parent.
   */
  public ContentsView(Context context, Rect rect) {
    super(context, rect);
  }

}

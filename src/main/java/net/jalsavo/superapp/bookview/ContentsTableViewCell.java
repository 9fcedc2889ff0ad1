/*
 * Subclasses the library's contents table cell without changes. It forwards the three standard
 * Android view constructors, so the cell can be built in code or inflated from layout XML.
 */
package net.jalsavo.superapp.bookview;

import android.content.Context;
import android.util.AttributeSet;

import net.jalsavo.papyrus.PapyrusContentsTableViewCell;

public class ContentsTableViewCell extends PapyrusContentsTableViewCell {

  public ContentsTableViewCell(Context context) {
    super(context);
  }

  public ContentsTableViewCell(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
  }

  public ContentsTableViewCell(Context context, AttributeSet attributeSet, int defStyleAttr) {
    super(context, attributeSet, defStyleAttr);
  }

}

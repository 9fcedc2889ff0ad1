/*
 * Makes initial layout final here, delegating all work to the parent.
 */
package kr.co.fennenia.jjang.bookview;

public class BookViewController extends net.jalsavo.superapp.bookview.BookViewController {
    @Override
    public final void onInitialLayout() {
        super.onInitialLayout();
    }
}

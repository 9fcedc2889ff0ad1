/*
 * Seals the inherited initial-layout hook as final and defers entirely to the parent.
 */
package kr.co.fennenia.jjang.bookview;

public class WebtoonViewController extends net.jalsavo.superapp.bookview.WebtoonViewController {

    @Override
    public final void onInitialLayout() {
        super.onInitialLayout();
    }
}

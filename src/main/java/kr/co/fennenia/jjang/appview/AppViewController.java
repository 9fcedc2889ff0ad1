/*
 * Seals the inherited initial-layout hook as final, still running the parent's version.
 */
package kr.co.fennenia.jjang.appview;

public class AppViewController extends net.jalsavo.superapp.appview.AppViewController {

    @Override
    public final void onInitialLayout() {
        super.onInitialLayout();
    }
}

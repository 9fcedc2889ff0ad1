/*
 * Shows an article through the book view controller. It picks a tablet or phone layout name and
 * holds the main ArticleStore from initAttributes until release. It implements the store observer
 * interface, but every observer callback and the like, recommend, and share handlers are empty, so
 * store events and button presses change nothing here unless a subclass overrides them.
 */
package net.jalsavo.papyrus;

import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.papyrus.article.ArticleStore;

public class PapyrusArticleViewController extends PapyrusBookViewController
    implements ArticleStore.StoreObserver
{
    //------------------------------------------------------------------------------------------------
    // Attributes.
    //------------------------------------------------------------------------------------------------
    private ArticleStore mArticleStore;

    //------------------------------------------------------------------------------------------------
    // ArticleStore.StoreObserver interface.
    //------------------------------------------------------------------------------------------------
    public void articleStoreDidFailToDownloadArticleWithError(ArticleStore store, String identifier, int error) {
    }

    /**
     * Like the download-failure callback above, these observer methods ignore like,
     * recommend-list, and status results from the store.
     */
    public void articleStoreDidFailToLikeArticleWithError(ArticleStore store, String identifier, int error) {
    }

    public void articleStoreDidFailToReceiveRecommendListForArticleWithError(ArticleStore store, String identifier, int error) {
    }

    public void articleStoreDidFailToReceiveStatusForArticleWithError(ArticleStore store, String identifier, int error) {
    }

    public void articleStoreDidFinishDownloadArticle(ArticleStore store, String identifier) {
    }

    /**
     * The layout name depends only on whether BaseKit reports a tablet.
     */
    public String getXmlName() {
        if(BaseKit.isTablet()) {
            return "articleview_controller_tablet";
        }
        else {
            return "articleview_controller_phone";
        }
    }

    public void articleStoreDidLikeArticle(ArticleStore store, String identifier) {
    }

    public void articleStoreDidReceivePortionOfArticle(ArticleStore store, String identifier, long length) {
    }

    public void articleStoreDidReceiveRecommendListForArticle(ArticleStore store, ArrayList<Object> list, String identifier) {
    }

    public void articleStoreDidReceiveStatusForArticle(ArticleStore store, HashMap<String, Object> status, String identifier) {
    }

    public void articleStoreWillStartDownloadArticle(ArticleStore store, String identifier, long length) {
    }

    //------------------------------------------------------------------------------------------------
    // Initialization.
    //------------------------------------------------------------------------------------------------
    @Override
    public void initAttributes() {
        super.initAttributes();

        // Obtained after the base attributes are set, and paired with releaseMainStore in release.
        mArticleStore = ArticleStore.getMainStore();
    }

    //------------------------------------------------------------------------------------------------
    // Event handling.
    //------------------------------------------------------------------------------------------------
    public void likeButtonPressed(View sender) {
    }

    /**
     * Like likeButtonPressed, these handlers are empty, so the recommend and share presses do
     * nothing here.
     */
    public void recommendButtonPressed(View sender) {
    }

    public void shareButtonPressed(View sender) {
    }

    //------------------------------------------------------------------------------------------------
    // Cleanup.
    //------------------------------------------------------------------------------------------------
    @Override
    public void release() {
        super.release();

        // Runs after the base release and hands back the store obtained in initAttributes. For
        // that reason release must follow initAttributes on the same controller.
        ArticleStore.releaseMainStore(mArticleStore);
    }
}

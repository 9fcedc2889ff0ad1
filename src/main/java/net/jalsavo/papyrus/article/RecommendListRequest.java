/*
 * Sets the request command to recommend, overriding the inherited getCommand.
 */
package net.jalsavo.papyrus.article;

public class RecommendListRequest extends ArticleDataRequest {

    public RecommendListRequest(String article) {
        super(article);
    }

    public String getCommand() {
        return "recommend";
    }
}

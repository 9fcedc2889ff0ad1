/*
 * Sets the request command to status, overriding the inherited getCommand.
 */
package net.jalsavo.papyrus.article;

public class ArticleStatusRequest extends ArticleDataRequest {

    public ArticleStatusRequest(String article) {
        super(article);
    }

    public String getCommand() {
        return "status";
    }
}

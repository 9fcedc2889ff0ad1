/*
 * Data request sent with the "like" command; it succeeds only on a JSON object or array reply.
 */
package net.jalsavo.papyrus.article;

public class ArticleLikeRequest extends ArticleDataRequest
{
	public ArticleLikeRequest(String article)
	{
		super(article);
	}

	@Override
	public String getCommand()
	{
		return "like";
	}
}

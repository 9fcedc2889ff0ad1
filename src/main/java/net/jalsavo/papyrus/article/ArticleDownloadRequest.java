/*
 * File request that fetches an article using the "article" command.
 */
package net.jalsavo.papyrus.article;

public class ArticleDownloadRequest extends ArticleFileRequest
{
	public ArticleDownloadRequest(String article)
	{
		super(article);
	}

	@Override
	public String getCommand()
	{
		return "article";
	}
}

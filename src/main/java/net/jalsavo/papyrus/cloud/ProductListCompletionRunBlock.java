/*
 * Final step of the chain: it ignores the series query result and runs the caller's handler with
 * the product list captured at the start.
 */
package net.jalsavo.papyrus.cloud;

import net.jalsavo.basekit.RunBlock;

class ProductListCompletionRunBlock implements RunBlock
{
	final MissingItemsRunBlock missingItemsBlock;

	public ProductListCompletionRunBlock(MissingItemsRunBlock missingItemsBlock)
	{
		this.missingItemsBlock = missingItemsBlock;
	}

	public void run(Object obj)
	{
		missingItemsBlock.itemListBlock.productListBlock.handler.run(missingItemsBlock.itemListBlock.productList);
	}
}

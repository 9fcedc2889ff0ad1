package net.jalsavo.papyrus.cloud;

import net.jalsavo.basekit.RunBlock;

class ProductListCompletionRunBlock implements RunBlock
{
	final MissingItemsRunBlock outer;

	public ProductListCompletionRunBlock(MissingItemsRunBlock outer)
	{
		this.outer = outer;
	}

	public void run(Object obj)
	{
		// The series result is ignored. The original product list goes to the first step's
		// handler.
		outer.outer.outer.handler.run(outer.outer.productList);
	}
}

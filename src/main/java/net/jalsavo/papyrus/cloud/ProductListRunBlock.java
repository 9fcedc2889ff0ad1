package net.jalsavo.papyrus.cloud;

import java.util.ArrayList;

import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.store.StoreProduct;

/**
 * First step of the product-list chain. It asks the store for the items of the given products and
 * passes them to ItemListRunBlock.
 */
class ProductListRunBlock implements RunBlock
{
	final MainCloud cloud;
	final RunBlock handler;

	public ProductListRunBlock(MainCloud cloud, RunBlock handler)
	{
		this.cloud = cloud;
		this.handler = handler;
	}

	public void run(Object obj)
	{
		// obj must be the list of StoreProducts. It is passed to the next step and later
		// returned to the handler unchanged.
		ArrayList<StoreProduct> products = (ArrayList<StoreProduct>)obj;

		cloud.mMainStore.queryItemListForProducts(products, new ItemListRunBlock(this, products));
	}
}

/*
 * Continues the product-list lookup once the missing identifiers have been queried again. It
 * passes the refreshed items to the main store's series query, whose completion block then hands
 * the original product list to the caller's handler.
 */
package net.jalsavo.papyrus.cloud;

import java.util.ArrayList;

import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.store.StoreItem;

class MissingItemsRunBlock implements RunBlock
{
	final ItemListRunBlock itemListBlock;

	public MissingItemsRunBlock(ItemListRunBlock itemListBlock)
	{
		this.itemListBlock = itemListBlock;
	}

	public void run(Object obj)
	{
		ArrayList<StoreItem> items = (ArrayList<StoreItem>)obj;

		// 갱신된 정보를 기준으로 대상 패키지 목록을 갱신
		itemListBlock.productListBlock.cloud.mMainStore.querySeriesListForItems(items, new ProductListCompletionRunBlock(this));
	}
}

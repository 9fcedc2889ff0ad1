package net.jalsavo.papyrus.cloud;

import java.util.ArrayList;

import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.store.StoreItem;

/**
 * Finds known identifiers that the store did not return, refreshes them, and only then reports the
 * product list.
 */
class ItemListRunBlock implements RunBlock
{
	final ProductListRunBlock productListBlock;
	final ArrayList productList;

	public ItemListRunBlock(ProductListRunBlock productListBlock, ArrayList productList)
	{
		this.productListBlock = productListBlock;
		this.productList = productList;
	}

	public void run(Object obj)
	{
		ArrayList<StoreItem> itemList = (ArrayList<StoreItem>)obj;

		synchronized (this) {
			// 저장소에 등록된 식별자 목록을 조회
			ArrayList<String> missingIdentifiers = new ArrayList<String>(productListBlock.cloud.mItemList.keySet());
			missingIdentifiers.addAll(productListBlock.cloud.mItemCache.keySet());
			// 조회된 아이템과 비교하여 일치하지 않는 항목 목록을 획득
			for (StoreItem item : itemList) {
				missingIdentifiers.remove(item.getIdentifier());
			}
			// 저장소에 등록되지 않은 패키지가 목록에서 제외되었을 경우 해당 패키지를 재조회
			if (missingIdentifiers.size() > 0) {
				// 조회된 정보로 메타데이터를 갱신
				productListBlock.cloud.mMainStore.queryItemListForIdentifiers(missingIdentifiers, false, new MissingItemsRunBlock(this));
				// The handler is called later through the missing-items chain, not here.
				return;
			}
		}
		// The handler receives the original product list, not the store items.
		productListBlock.handler.run(productList);
	}
}

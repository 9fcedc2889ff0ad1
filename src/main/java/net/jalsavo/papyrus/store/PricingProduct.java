package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.R;

/**
 * 스토어별 가격 표시용 프로덕트다.
 */

public class PricingProduct
{
	/**
	 * Wraps a product for one store, with an optional list of points stepped through by
	 * mPointsIndex.
	 */
	private StoreProduct mProduct;
	private String mStore;
	private HashMap<String, Object> mAdditional;
	private ArrayList<StorePoints> mPointsList;
	private int mPointsIndex;

	public PricingProduct(StoreProduct product, String store) {
		mProduct = product;
		mStore = store;
	}
	
	public boolean canPurchase() {
		return mProduct.canPurchaseInStore(mStore);
	}
	
	/**
	 * @return 개별 아이템에 대한 추가 속성.
	 */
	public HashMap<String, Object> getAdditional() {
		return mAdditional;
	}
	
	/**
	 * @return 포인트 리스트의 마지막 스토어 포인트이다. 리스트가 없거나 비어 있으면 null이다.
	 */
	public StorePoints getDefaultPoints() {
		if (mPointsList != null && mPointsList.size() > 0) {
			return mPointsList.get(mPointsList.size() - 1);
		} else {
			return null;
		}
	}
	
	/**
	 * @return 기본 스토어 포인트를 적용한 가격이다.
	 */
	public String getDefaultPrice() {
		// Free products skip points entirely and use the localized label.
		if (mProduct.isFreeOfCharge()) {
			return BKResources.getLocalizedString(R.string.label_free_of_charge, "무료");
		} else {
			return mProduct.getPriceForStore(mStore, getDefaultPoints());
		}
	}
	
	/**
	 * @return 기본 스토어 포인트를 적용한 가격 값이다.
	 */
	public float getDefaultRawPrice() {
		if (mProduct.isFreeOfCharge()) {
			return 0.0f;
		} else {
			return mProduct.getRawPriceForStore(mStore, getDefaultPoints());
		}
	}
	
	/**
	 * @return 현재 사용 중인 스토어 포인트이다.
	 */
	public StorePoints getPoints() {
		// Once useNextPoints() moves past the end, this returns null and prices are asked for with
		// null points.
		if (mPointsList != null && mPointsList.size() > mPointsIndex) {
			return mPointsList.get(mPointsIndex);
		} else {
			return null;
		}
	}
	
	/**
	 * @return 현재 스토어 포인트를 적용한 가격이다.
	 */
	public String getPrice() {
		if (mProduct.isFreeOfCharge()) {
			return BKResources.getLocalizedString(R.string.label_free_of_charge, "무료");
		} else {
			return mProduct.getPriceForStore(mStore, getPoints());
		}
	}
	
	/**
	 * @return 원래의 스토어 프로덕트이다.
	 */
	public StoreProduct getProduct() {
		return mProduct;
	}
	
	/**
	 * @return 현재 스토어 포인트를 적용한 가격 값이다.
	 */
	public float getRawPrice() {
		if (mProduct.isFreeOfCharge()) {
			return 0.0f;
		} else {
			return mProduct.getRawPriceForStore(mStore, getPoints());
		}
	}
	
	public String getStore() {
		return mStore;
	}
	
	/**
	 * @return 포인트 리스트에서 현재 포인트가 아닌, 그 다음 포인트가 존재하면 true를 리턴한다.
	 */
	public boolean hasNextPoints() {
		// E.g. with 3 points, true at index 0 and 1, false at index 2.
		return (mPointsList != null && mPointsList.size() > (mPointsIndex + 1));
	}
	
	/**
	 * Both the product and the current points must allow the prompt; having no current points does
	 * not block it.
	 */
	public boolean promptsPurchase() {
		if (!mProduct.promptsPurchase()) {
			return false;
		}
		
		if (getPoints() != null && !getPoints().promptsPurchase()) {
			return false;
		}
		
		return true;
	}

	/**
	 * 개별 아이템에 대한 추가 속성을 설정한다.
	 */
	public void setAdditional(HashMap<String, Object> additional) {
		mAdditional = additional;
	}
	
	/**
	 * 포인트 리스트를 설정하고 첫 번째 포인트부터 사용한다.
	 */
	public void setPointsList(ArrayList<StorePoints> pointsList) {
		mPointsList = pointsList;
		mPointsIndex = 0;
	}
	
	/**
	 * 포인트 리스트에서 다음 포인트를 사용한다.
	 */
	public void useNextPoints() {
		mPointsIndex++;
	}
}

package net.jalsavo.baseapp;
import android.net.Uri;
import android.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import net.jalsavo.basekit.BKGridView;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKTileView;
import net.jalsavo.basekit.IndexSet;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIScrollView;
import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusDataActionParams;
import net.jalsavo.papyrus.mybooks.MyBooksGroup;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.MainStore;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreProduct;

/**
 * Shows a collection of display units and serves as data source and delegate for both the tile and
 * the grid view. Named actions from scripts and cells are routed through performAction; actions it
 * does not handle go to ContainerObjectView.
 */
public class ShowcaseObjectView extends ContainerObjectView implements
		BKTileView.DataSource, BKTileView.Delegate,
		BKGridView.DataSource, BKGridView.Delegate
{
	/**
	 * Receives selection and long-press events, with the cell index as the showcase reports it.
	 */
	public interface Delegate extends UIScrollView.Delegate {
		public void showcaseViewDidSelectCellAtIndex(ShowcaseObjectView objectView, int index);
		public void showcaseViewDidLongPressCellAtIndex(ShowcaseObjectView objectView, int index);
	}

	/**
	 * Supplies the views built for each display unit: header, footer, cells, toolbar, empty view
	 * and search intro.
	 */
	public interface DataSource {
		public ShowcaseHeaderView showcaseViewGetHeaderViewForDisplayUnit(ShowcaseObjectView objectView, DisplayUnit displayUnit);
		public ShowcaseFooterView showcaseViewGetFooterViewForDisplayUnit(ShowcaseObjectView objectView, DisplayUnit displayUnit);

		public ShowcaseViewCell showcaseViewGetCellForDisplayUnit(ShowcaseObjectView objectView, DisplayUnit displayUnit, int index);

		public ShowcaseToolbarView showcaseViewGetToolbarViewForDisplayUnit(ShowcaseObjectView objectView, DisplayUnit displayUnit);
		public ShowcaseEmptyView showcaseViewGetEmptyViewForDisplayUnit(ShowcaseObjectView objectView, DisplayUnit displayUnit);
		public ShowcaseSearchIntroView showcaseViewGetSearchIntroViewForDisplayUnit(ShowcaseObjectView objectView, DisplayUnit displayUnit);
	}

	protected MainStore mMainStore;
	private ShowcasePurchasesHelper mPurchasesHelper;

	private Uri mDataURL;
	private String mDataScript;
	private boolean mDataDownloadable;
	private boolean mHasPageControl;
	private boolean mClearsWhenReload;

	private ShowcaseToolbarView mToolbarView;
	private ShowcaseEmptyView mEmptyView;
	private ShowcaseSearchIntroView mSearchIntroView;

	private ShowcaseObjectViewImpl mShowcaseView;

	@Override
	public boolean needsInquiringPoints() {
		// Header and footer are tested with instanceof because they may be other view types; a
		// null view fails the test and is skipped.
		if (mShowcaseView.getHeaderView() instanceof ShowcaseHeaderView) {
			if (((ShowcaseHeaderView)mShowcaseView.getHeaderView()).needsInquiringPoints()) return true;
		}
		if (mShowcaseView.getFooterView() instanceof ShowcaseFooterView) {
			if (((ShowcaseFooterView)mShowcaseView.getFooterView()).needsInquiringPoints()) return true;
		}
		if (mToolbarView != null) {
			if (mToolbarView.needsInquiringPoints()) return true;
		}
		if (mEmptyView != null) {
			if (mEmptyView.needsInquiringPoints()) return true;
		}
		if (mSearchIntroView != null) {
			if (mSearchIntroView.needsInquiringPoints()) return true;
		}

		for (View cell : mShowcaseView.getVisibleCells()) {
			// Every visible cell is cast to ShowcaseViewCell without a check, so the impl must
			// hold only such cells.
			if (((ShowcaseViewCell)cell).needsInquiringPoints()) return true;
		}
		return false;
	}

	@Override
	public void performAction(final String actionName, final PapyrusActionParams params) {
		if (actionName.equals("reload")) {
			// Cells are reloaded in place only when skips-clear is true and some data source
			// exists (downloadable data, a URL or a script). skips-clear defaults to the opposite
			// of mClearsWhenReload. Otherwise the superclass reload runs.
			if (params.boolValueForProperty("skips-clear", !mClearsWhenReload) && (mDataDownloadable || mDataURL != null || mDataScript != null)) {
				this.reloadCells();
			} else super.performAction(actionName, params);
		} else if (actionName.equals("category")) {
			String subcatalog = this.getSubcatalogForParams(params);
			this.setCategory(this.getCategoryForParams(params), subcatalog);
			if (this.savesState()) this.saveState();
		} else if (actionName.equals("search")) {
			String keyword = params.valueForProperty("keyword");
			ArrayList<String> searchKeys = params.valuesForProperty("search-keys");

			String validFormat = params.valueForProperty("valid-format", null);
			// A keyword that does not match valid-format fires both the invalid action and the
			// invalid script with reason "invalid", and search mode is not entered.
			if (validFormat != null && !NSString.matchesStringWithPattern(keyword, validFormat)) {
				String message = params.valueForProperty("message-when-invalid", null);
				this.performActionWhenInvalidForReason("invalid", message);
				this.performScriptWhenInvalidForReason("invalid", message);
				return;
			}

			// Search mode is entered even when no keyword is given; only the search itself is
			// skipped.
			this.setSearchMode(true);
			if (keyword != null) this.searchKeywordForSearchKey(keyword, searchKeys);
		} else if (actionName.equals("search-cancel")) {
			this.setSearchMode(false);
			this.cancelSearching();
		} else if (actionName.equals("sort")) {
			this.sortBySortKey(params.valueForProperty("sortkey"), this.getSortOrderForParams(params));
			if (this.savesState()) this.saveState();
		} else if (actionName.equals("layout")) {
			this.setLayout(params.valueForProperty("layout"));
			if (this.savesState()) this.saveState();
		} else if (actionName.equals("appearance")) {
			this.setAppearance(params.valueForProperty("appearance"));
			this.updateCatalogView();
			if (this.savesState()) this.saveState();
		} else if (actionName.equals("reload-header")) {
			this.reloadHeaderView();
		} else if (actionName.equals("reload-footer")) {
			this.reloadFooterView();
		} else if (actionName.equals("reload-cells")) {
			this.reloadCells();
		} else if (actionName.equals("next-page")) {
			this.moveToNextPage();
		} else if (actionName.equals("prev-page")) {
			this.moveToPrevPage();
		} else if (actionName.equals("top")) {
			mShowcaseView.scrollToTop();
		} else if (actionName.equals("bottom")) {
			mShowcaseView.scrollToBottom();
		} else if (actionName.equals("edit")) {
			this.setEditing(true);
			this.updateCatalogView();
		} else if (actionName.equals("edit-done")) {
			this.setEditing(false);
			this.updateCatalogView();

		} else if (actionName.equals("select")) {
			String unitIdentifier = params.valueForProperty("display-unit");
			if (unitIdentifier != null) {
				int index = this.getIndexOfCellForIdentifier(unitIdentifier);
				// 2147483646 marks an index that was not found
				if (index != 2147483646) {
					this.selectCellAtIndex(index);
					this.updateStatus();
				}
			} else {
				// number is 1-based, and 0 (also the default when absent) means no number was
				// given, so number 5 selects index 4.
				int number = params.intValueForProperty("number", 0);
				if (number != 0) {
					this.selectCellAtIndex(number - 1);
					this.updateStatus();
				}
			}

		} else if (actionName.equals("deselect")) {
			String unitIdentifier = params.valueForProperty("display-unit");
			if (unitIdentifier != null) {
				int index = this.getIndexOfCellForIdentifier(unitIdentifier);
				if (index != 2147483646) {
					this.deselectCellAtIndex(index);
					this.updateStatus();
				}
			} else {
				int number = params.intValueForProperty("number", 0);
				if (number != 0) {
					this.deselectCellAtIndex(number - 1);
					this.updateStatus();
				}
			}
		} else if (actionName.equals("select-all")) {
			this.selectAllCells();
			this.updateStatus();
		} else if (actionName.equals("deselect-all")) {
			this.deselectAllCells();
			this.updateStatus();

		} else if (actionName.equals("remove")) {
			String unitIdentifier = params.valueForProperty("display-unit");
			if (unitIdentifier != null) {
				this.removeCellForIdentifier(unitIdentifier);
				this.updateSubviews();
				this.updateEmptyView();
				if (mHasPageControl) this.updatePageControl();
			} else {
				// When neither display-unit nor number is given, every selected cell is removed.
				int number = params.intValueForProperty("number", 0);
				if (number != 0) {
					this.removeCellAtIndex(number - 1);
					this.updateSubviews();
					this.updateEmptyView();
					if (mHasPageControl) this.updatePageControl();
				} else {
					this.removeSelectedCells();
					this.updateSubviews();
					this.updateEmptyView();
					if (mHasPageControl) this.updatePageControl();
				}
			}

		} else if (actionName.equals("focus")) {
			String unitIdentifier = params.valueForProperty("display-unit");
			if (unitIdentifier != null) {
				if (this.focusCellForIdentifier(unitIdentifier)) this.scrollToFocusedCell();
				this.updateStatus();
			} else {
				int number = params.intValueForProperty("number", 0);
				if (number != 0) {
					if (this.focusCellAtIndex(number - 1)) this.scrollToFocusedCell();
					this.updateStatus();
				} else {
					this.scrollToFocusedCell();
				}
			}
		} else if (actionName.equals("unfocus")) {
			this.unfocusCell();
			this.updateStatus();

		} else if (actionName.equals("show-expiry")) {
			this.setExpiryLabelsHidden(false);
		} else if (actionName.equals("hide-expiry")) {
			this.setExpiryLabelsHidden(true);
		} else if (actionName.equals("purchase")) {
			String productKey = params.valueForProperty("product-key", "product");
			// The action fires only from the query handler, once the product list is in hand.
			// Products are passed as identifiers joined by commas, e.g. "a,b".
			mPurchasesHelper.queryProductListForProductKeyWithHandler(productKey, false, new RunBlock() {
				public void run(Object result) {
					ArrayList<String> productIds = new ArrayList<String>();
					for (StoreProduct product : (ArrayList<StoreProduct>)result) {
						productIds.add(product.getIdentifier());
					}
					params.setValueForProperty("products", NSString.joinValues(productIds, ","));
					ShowcaseObjectView.this.didFireAction(actionName, params);
				}
			});

		} else if (actionName.equals("open")) {
			String unitIdentifier = params.valueForProperty("display-unit");
			// A missing display-unit means the same as "current". Nothing fires when there is no
			// current item.
			if (unitIdentifier == null || unitIdentifier.equals("current")) {
				String itemIdentifier = this.getIdentifierForCurrentItem();
				if (itemIdentifier != null) {
					params.setValueForProperty("item", itemIdentifier);
					this.didFireAction(actionName, params);
				}
			} else if (unitIdentifier.equals("next")) {
				String itemIdentifier = this.getIdentifierForCurrentItem();
				if (itemIdentifier != null) {
					mMainStore.queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
						public void run(Object result) {
							StoreItem item = (StoreItem)result;
							// Nothing fires when the item has no next item; the prev branch below
							// does the same.
							if (item.getNextItem() != null) {
								params.setValueForProperty("item", item.getNextItem());
								ShowcaseObjectView.this.didFireAction(actionName, params);
							}
						}
					});
				}
			} else if (unitIdentifier.equals("prev")) {
				String itemIdentifier = this.getIdentifierForCurrentItem();
				if (itemIdentifier != null) {
					mMainStore.queryItemForIdentifier(itemIdentifier, false, new RunBlock() {
						public void run(Object result) {
							StoreItem item = (StoreItem)result;
							if (item.getPrevItem() != null) {
								params.setValueForProperty("item", item.getPrevItem());
								ShowcaseObjectView.this.didFireAction(actionName, params);
							}
						}
					});
				}
			} else {
				DisplayUnit displayUnit = this.getDisplayUnitForIdentifier(unitIdentifier);
				MyBooksItem item = (displayUnit != null ? this.getItemForDisplayUnit(displayUnit) : null);
				// Opening a group opens its last item.
				if (item instanceof MyBooksGroup) item = ((MyBooksGroup)item).getLastItem();

				if (item != null) {
					// The recent location is written before the action fires. It uses the location
					// param, or else keeps the stored location, and stamps the current time.
					item.setRecentLocationForEpisode(
							params.intValueForProperty("location", (int)item.getRecentLocationForEpisode(null)),
							item.getVolume(), null, new Date());
					params.setValueForProperty("item", item.getIdentifier());
					// Preview items fire "preview" instead of the requested action name.
					if (item.getType().equals("preview")) {
						this.didFireAction("preview", params);
					} else {
						this.didFireAction(actionName, params);
					}
				}
			}

		} else if (actionName.equals("discard-book")) {
			IndexSet indexes = this.getIndexesForActionWithParams(params);
			// An empty selection only shows the localized msg_mybooks_022 alert; no when-done
			// action or script is scheduled.
			if (indexes.size() == 0) {
				this.alertMessage(BKResources.getLocalizedString(R.string.msg_mybooks_022, "선택된 도서가 없습니다."));
			} else {
				// With a prompt (the default), the when-done action and script are only scheduled.
				// Without a prompt, the books are discarded at once and both are scheduled and
				// then performed with a null result.
				if (params.boolValueForProperty("prompts", true)) {
					this.promptToDiscardBooksAtIndexes(indexes);
					this.scheduleActionWhenDoneWithParams(params);
					this.scheduleScriptWhenDoneWithParams(params);
				} else {
					this.discardBookForItemsInBookcase(this.getItemsInBookcaseAtIndexes(indexes));
					this.deselectAllCells();
					this.updateCatalogView();
					this.scheduleActionWhenDoneWithParams(params);
					this.performActionWhenDoneWithResult(null);
					this.scheduleScriptWhenDoneWithParams(params);
					this.performScriptWhenDoneWithResult(null);
				}
			}
		} else if (actionName.equals("download")) {
			IndexSet indexes = this.getIndexesForActionWithParams(params);
			if (indexes.size() == 0) {
				this.alertMessage(BKResources.getLocalizedString(R.string.msg_mybooks_022, "선택된 도서가 없습니다."));
			} else {
				this.downloadItemsInBookcase(this.getItemsInBookcaseAtIndexes(indexes));
				this.updateCatalogView();
				this.scheduleActionWhenDoneWithParams(params);
				this.performActionWhenDoneWithResult(null);
				this.scheduleScriptWhenDoneWithParams(params);
				this.performScriptWhenDoneWithResult(null);
			}

		} else {
			super.performAction(actionName, params);
		}
	}

	/**
	 * Owner-targeted params are handled by this view; all others are passed on as a fired action.
	 */
	public void performActionForCell(String actionName, ShowcaseViewCell cell, PapyrusActionParams params) {
		if (this.isOwnerTargetedForParams(params)) {
			this.performAction(actionName, params);
		} else {
			this.didFireAction(actionName, params);
		}
	}

	/**
	 * The dragging actions go straight to the delegate rather than through didFireAction.
	 */
	public void performActionWhenBeginDragging() {
		String actionName = this.valueForProperty("action-when-begin-dragging", null);
		if (actionName != null) {
			PapyrusDataActionParams params = new PapyrusDataActionParams(this.paramsForProperty("params-when-begin-dragging"));
			this.getDelegate().objectViewDidFireAction(this, actionName, params);
		}
	}

	public void performActionWhenEndDragging() {
		String actionName = this.valueForProperty("action-when-end-dragging", null);
		if (actionName != null) {
			PapyrusDataActionParams params = new PapyrusDataActionParams(this.paramsForProperty("params-when-end-dragging"));
			this.getDelegate().objectViewDidFireAction(this, actionName, params);
		}
	}

	@Override
	public void performActionWhenLoaded() {
		// When there are no display units and an @empty action is set, that action replaces the
		// regular loaded action. Otherwise the superclass runs.
		if (this.getNumberOfDisplayUnitsForImpl() == 0) {
			String actionName = this.valueForProperty("action-when-loaded@empty", null);
			if (actionName != null) {
				PapyrusDataActionParams params = new PapyrusDataActionParams(this.paramsForProperty("params-when-loaded@empty"));
				this.didFireAction(actionName, params);
				return;
			}
		}
		super.performActionWhenLoaded();
	}

	public void performActionWhenLongPressedForCell(ShowcaseViewCell cell) {
		String actionName = this.getActionWhenLongPressedForDisplayUnit(cell.getDisplayUnit());
		// An empty action name means no action is configured for the unit.
		if (actionName.length() > 0) {
			HashMap<String, Object> paramsData = this.getDataDictForActionParams(
					this.getParamsWhenLongPressedForDisplayUnit(cell.getDisplayUnit()), cell.getDisplayUnit());
			PapyrusActionParams params = new PapyrusDataActionParams(paramsData);
			params.setDisplayUnit(cell.getDisplayUnit());

			if (this.isOwnerTargetedForParams(params)) {
				this.performActionForCell(actionName, cell, params);
			} else {
				// Marks the forwarded params so their receiver can tell this is a cell-driven
				// action. The post action and post script below still run either way.
				params.setValueForProperty("ignores-post-action", "yes");
				this.didFireAction(actionName, params);
			}

			this.performPostActionForCell(cell, params);
			this.performPostScriptForCell(cell, params);
		}
	}

	public void performActionWhenPagingDoneWithUserAction(boolean userAction) {
		String actionName = this.valueForProperty("action-when-paging-done", null);
		if (actionName != null) {
			PapyrusDataActionParams params = new PapyrusDataActionParams(this.paramsForProperty("params-when-paging-done"));
			// Pages are reported 1-based: current page 0 is sent as "1".
			params.setValueForProperty("page", NSString.getStringWithInteger(mShowcaseView.getCurrentPage() + 1));
			params.setValueForProperty("user-action", (userAction ? "yes" : "no"));
			this.getDelegate().objectViewDidFireAction(this, actionName, params);
		}
	}

	public void performActionWhenPagingStartedWithUserAction(boolean userAction) {
		String actionName = this.valueForProperty("action-when-paging-started", null);
		if (actionName != null) {
			PapyrusDataActionParams params = new PapyrusDataActionParams(this.paramsForProperty("params-when-paging-started"));
			params.setValueForProperty("page", NSString.getStringWithInteger(mShowcaseView.getCurrentPage() + 1));
			params.setValueForProperty("user-action", (userAction ? "yes" : "no"));
			this.getDelegate().objectViewDidFireAction(this, actionName, params);
		}
	}

	@Override
	public void performActionWhenReload() {
		if (this.getNumberOfDisplayUnitsForImpl() == 0) {
			String actionName = this.valueForProperty("action-when-reload@empty", null);
			if (actionName != null) {
				PapyrusDataActionParams params = new PapyrusDataActionParams(this.paramsForProperty("params-when-reload@empty"));
				this.didFireAction(actionName, params);
				return;
			}
		}
		super.performActionWhenReload();
	}

	public void performActionWhenReloading() {
		String actionName = this.valueForProperty("action-when-reloading", null);
		if (actionName != null) {
			PapyrusDataActionParams params = new PapyrusDataActionParams(this.paramsForProperty("params-when-reloading"));
			this.getDelegate().objectViewDidFireAction(this, actionName, params);
		}
	}

	public void performActionWhenSelectedForCell(ShowcaseViewCell cell) {
		String actionName = this.getActionWhenSelectedForDisplayUnit(cell.getDisplayUnit());
		if (actionName.length() > 0) {
			HashMap<String, Object> paramsData = this.getDataDictForActionParams(
					this.getParamsWhenSelectedForDisplayUnit(cell.getDisplayUnit()), cell.getDisplayUnit());
			PapyrusActionParams params = new PapyrusDataActionParams(paramsData);
			params.setDisplayUnit(cell.getDisplayUnit());

			if (this.isOwnerTargetedForParams(params)) {
				this.performActionForCell(actionName, cell, params);
			} else {
				params.setValueForProperty("ignores-post-action", "yes");
				this.didFireAction(actionName, params);
			}

			this.performPostActionForCell(cell, params);
			this.performPostScriptForCell(cell, params);
		}
	}

	public void performPostActionForCell(ShowcaseViewCell cell, PapyrusActionParams params) {
		String actionName = params.valueForProperty("post-action");
		if (actionName != null) {
			HashMap<String, Object> actionParamsData = this.getDataDictForActionParams(params.paramsForProperty("post-params"), cell.getDisplayUnit());
			PapyrusActionParams actionParams = new PapyrusDataActionParams(actionParamsData);
			actionParams.setDisplayUnit(cell.getDisplayUnit());

			if (this.isOwnerTargetedForParams(actionParams)) {
				this.performActionForCell(actionName, cell, actionParams);
			} else {
				params.setValueForProperty("ignores-post-action", "yes");
				this.didFireAction(actionName, actionParams);
			}
		}
	}

	public void performPostScriptForCell(ShowcaseViewCell cell, PapyrusActionParams params) {
		String script = params.valueForProperty("post-script");
		if (script != null) {
			String formId = params.valueForProperty("post-form");
			// The post script runs only when no form is named or the named form validates.
			if (formId == null || this.validateFormDataForIdentifier(formId)) {
				HashMap<String, Object> formData = (formId != null ? this.getFormDataForIdentifier(formId) : null);
				this.performScriptForDisplayUnit(script, cell.getDisplayUnit(), formData);
			}
		}
	}

	public void performScriptWhenBeginDragging() {
		String script = this.valueForProperty("script-when-begin-dragging", null);
		if (script != null) {
			this.performScript(script, this.valueForProperty("form-when-begin-dragging", null), new HashMap<String, Object>());
		}
	}

	public void performScriptWhenEndDragging() {
		String script = this.valueForProperty("script-when-end-dragging", null);
		if (script != null) {
			this.performScript(script, this.valueForProperty("form-when-end-dragging", null), new HashMap<String, Object>());
		}
	}

	@Override
	public void performScriptWhenLoaded() {
		// With no display units and an @empty script set, the regular loaded script never runs.
		// This holds even when the form fails validation and nothing runs at all.
		if (this.getNumberOfDisplayUnitsForImpl() == 0) {
			String script = this.valueForProperty("script-when-loaded@empty", null);
			if (script != null) {
				String formId = this.valueForProperty("form-when-loaded@empty", null);
				if (formId == null || this.validateFormDataForIdentifier(formId)) {
					this.performScript(script, this.getFormDataForIdentifier(formId));
				}
				return;
			}
		}
		super.performScriptWhenLoaded();
	}

}

/*
 * A search panel with a title bar, a search bar, a close button, a four-tab menu and, below it, a
 * result list and a web view that take turns being visible. It stands between its result list and
 * its owner: as the list's delegate and data source it forwards counts, cells, row heights and
 * selections to its own DataSource and Delegate, and close requests and tab changes go to the
 * Delegate too. The mCategory string decides which tab is selected and whether the list or the web
 * view shows, through updateTabViews. Its views come either from onCreateView in code or from
 * onInflateView by tag, and configureSubviews then titles the four tabs and syncs the tab state.
 */
package net.jalsavo.papyrus;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKSearchBarView;
import net.jalsavo.basekit.BKSearchResultListView;
import net.jalsavo.basekit.BKTabMenuView;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.BKWebView;
import net.jalsavo.basekit.BKWebViewConfiguration;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.DisplayUtils;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.UIButton;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIScrollViewBase;
import net.jalsavo.basekit.UITextField;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Point;
import net.jalsavo.basekit.graphics.Rect;

@SuppressWarnings("unused")
public class PapyrusSearchView extends BKView
		implements BKTabMenuView.Delegate,
		BKSearchResultListView.DataSource,
		BKSearchResultListView.Delegate,
		BKWebView.Delegate
{
	public interface Delegate
	{
		void searchViewDidRequestToClose(PapyrusSearchView searchView);
		void searchViewDidSelectSearchResultAtIndex(PapyrusSearchView searchView, int index);
		float searchViewGetSearchResultHeightForRowAtIndex(PapyrusSearchView searchView, int index);
		void searchViewDidTabForCategory(PapyrusSearchView searchView, String category);
	}

	public interface DataSource
	{
		UIView searchViewGetCellForSearchResultAtIndex(PapyrusSearchView searchView, int index);
		int getNumberOfSearchResultsInSearchView(PapyrusSearchView searchView);
	}

	/**
	 * Every forwarding method below uses these without a null check, so both need to be set before
	 * the list loads or the user taps.
	 */
	private Delegate mDelegate;
	private DataSource mDataSource;

	private UIView mContentView;
	private UIView mTitleBar;
	private BKSearchBarView mSearchBar;
	private UIButton mCloseButton;
	private BKTabMenuView mTabMenu;
	private BKSearchResultListView mResultList;
	private BKWebView mWebView;

	private String mCategory;

	@Override
	public void configureSubviews()
	{
		super.configureSubviews();

		UIButton menuButton;

		// Expects at least four tab buttons; indices 0 to 3 follow the same order as the category
		// array in tabMenuViewDidSelectMenuAtIndex.
		menuButton = mTabMenu.getButtons().get(0);
		menuButton.setTitleForState(BaseKit.getLocalizedString(R.string.label_search, "본문"), 0);
		menuButton.getTitleLabel().setFont(BKResources.getLocalizedFont("SearchView", "MenuButton", menuButton.getTitleLabel().getFont()));

		menuButton = mTabMenu.getButtons().get(1);
		menuButton.setTitleForState(BaseKit.getLocalizedString(R.string.label_define, "사전"), 0);
		menuButton.getTitleLabel().setFont(BKResources.getLocalizedFont("SearchView", "MenuButton", menuButton.getTitleLabel().getFont()));

		menuButton = mTabMenu.getButtons().get(2);
		menuButton.setTitleForState(BaseKit.getLocalizedString(R.string.label_google, "구글"), 0);
		menuButton.getTitleLabel().setFont(BKResources.getLocalizedFont("SearchView", "MenuButton", menuButton.getTitleLabel().getFont()));

		menuButton = mTabMenu.getButtons().get(3);
		menuButton.setTitleForState(BaseKit.getLocalizedString(R.string.label_youtube, "유튜브"), 0);
		menuButton.getTitleLabel().setFont(BKResources.getLocalizedFont("SearchView", "MenuButton", menuButton.getTitleLabel().getFont()));

		mCloseButton.setTitleForState(BaseKit.getLocalizedString(R.string.label_close, "닫기"), 0);
		mCloseButton.getTitleLabel().setFont(BKResources.getLocalizedFont("SearchView", "CloseButton", mCloseButton.getTitleLabel().getFont()));

		mSearchBar.getKeywordField().setHint(BaseKit.getLocalizedString(R.string.msg_search_002, "검색어를 입력해 주세요."));

		// Runs after either creation path has filled the fields; with the default category "Book"
		// this shows the list, hides the web view and selects tab 0.
		mWebView.setDelegate(this);
		updateTabViews();
	}

	public PapyrusSearchView(Context context)
	{
		super(context);
	}

	public PapyrusSearchView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public PapyrusSearchView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void applyTheme(String theme, PapyrusBook.Orientation orientation)
	{
		PapyrusThemeData data = PapyrusThemeData.getSharedData();

		mContentView.setBackgroundColor(data.getMenuColorForTheme(0, theme));
		mTitleBar.setBackgroundColor(data.getMenuColorForTheme(1, theme));
		mTabMenu.setBackgroundColor(data.getMenuColorForTheme(1, theme));
		mSearchBar.getKeywordField().setTextColor(data.getLabelColorForTheme(2, theme));

		UIImage icon = data.getImageNamed("bookview_titlebar_btn_search.png", theme, "BookView");
		mSearchBar.getQueryIcon().setImage(icon);

		UIImage clearImage = data.getImageNamed("bookview_searchbar_btn_clear.png", theme, "BookView");
		mSearchBar.getClearButton().setImageForState(clearImage, 0);

		// Each tab gets label color 2 for state 0 and label color 1 for state 4, plus a state-4
		// background image built for that button's own height.
		for (UIButton button : mTabMenu.getButtons())
		{
			button.setTitleColorForState(data.getLabelColorForTheme(2, theme), 0);
			button.setTitleColorForState(data.getLabelColorForTheme(1, theme), 4);
			UIImage buttonBackgroundSelected = getSelectedImageForModeButton(button);
			button.setBackgroundImageForState(buttonBackgroundSelected, 4);
		}

		mCloseButton.setTitleColorForState(data.getLabelColorForTheme(2, theme), 0);
		// Reloading makes the list ask the data source for its cells again.
		mResultList.reloadData();
	}

	@Override
	public boolean becomeFirstResponder()
	{
		return mSearchBar.becomeFirstResponder();
	}

	public void closeButtonPressed(View view)
	{
		// The view does not hide itself; closing is left to the delegate.
		mDelegate.searchViewDidRequestToClose(this);
	}

	public String getCategory()
	{
		return mCategory;
	}

	public UIButton getCloseButton()
	{
		return mCloseButton;
	}

	public UIView getContentView()
	{
		return mContentView;
	}

	public DataSource getDataSource()
	{
		return mDataSource;
	}

	public Delegate getDelegate()
	{
		return mDelegate;
	}

	@Override
	public int getNumberOfResultsInSearchResultListView(BKSearchResultListView listView)
	{
		return mDataSource.getNumberOfSearchResultsInSearchView(this);
	}

	public BKSearchResultListView getResultList()
	{
		return mResultList;
	}

	public BKSearchBarView getSearchBar()
	{
		return mSearchBar;
	}

	public BKTabMenuView getTabMenu()
	{
		return mTabMenu;
	}

	public UIView getTitleBar()
	{
		return mTitleBar;
	}

	public UIImage getSelectedImageForModeButton(UIButton button)
	{
		float lineWidth = DisplayUtils.DP2PX(1);

		BKView line2 = new BKView(getContext(), new Rect(0, 0, 0, 0));
		line2.setFrame(new Rect(0, button.getBounds().height - DisplayUtils.DP2PX(2), DisplayUtils.DP2PX(1), DisplayUtils.DP2PX(2)));
		line2.setBackgroundColor(Color.argb(255, 115, 115, 115));

		BKView buttonContentView = new BKView(getContext(), new Rect(0, 0, 0, 0));
		buttonContentView.setFrame(new Rect(0, 0, lineWidth, button.getBounds().height));
		buttonContentView.setBackgroundColor(Color.TRANSPARENT);
		buttonContentView.addView(line2);

		return UIImage.getImageWithView(buttonContentView);
	}

	@Override
	public View getViewForZoomingInScrollView(UIScrollViewBase scrollView)
	{
		// Returning null offers no subview for zooming.
		return null;
	}

	public BKWebView getWebView()
	{
		return mWebView;
	}

	@Override
	public void initAttributes()
	{
		super.initAttributes();

		mCategory = "Book";
	}

	@Override
	public void onCreateView(AttributeSet attrs)
	{
		super.onCreateView(attrs);
		// In the code path the four tab buttons are plain new buttons, and the tab menu reports
		// taps back to this view.
		if (attrs == null)
		{
			mContentView = new UIView(getContext());
			mTitleBar = new UIView(getContext());
			mSearchBar = new BKSearchBarView(getContext());
			mCloseButton = new UIButton(getContext());
			mResultList = new BKSearchResultListView(getContext());
			// The list reports to this view, as the readers join a list from a layout.
			mResultList.setDelegate(this);
			mResultList.setDataSource(this);
			mWebView = new BKWebView(getContext(), new BKWebViewConfiguration());
			mTabMenu = new BKTabMenuView(getContext());
			mTabMenu.setButtons(NSArray.getArrayWithObjects(new UIButton(getContext()), new UIButton(getContext()),
					new UIButton(getContext()), new UIButton(getContext())));
			mTabMenu.setDelegate(this);
		}
	}

	/**
	 * An inflated view finds the parts its configureSubviews sets up, as it may be inflated
	 * without the reader that hands it its parts.
	 */
	@Override
	public void onInflateView()
	{
		super.onInflateView();
		// Each part is looked up by its tag and cast; the tab buttons are gathered in the order
		// book, dictionary, google, youtube so their indices match the category array.
		mSearchBar = (BKSearchBarView) findViewWithTag("searchBar", BKSearchBarView.class);
		mSearchBar.setKeywordField((UITextField) mSearchBar.findViewWithTag("keywordField", UITextField.class));
		mResultList = (BKSearchResultListView) findViewWithTag("resultList", BKSearchResultListView.class);
		mWebView = (BKWebView) findViewWithTag("webView", BKWebView.class);
		mCloseButton = (UIButton) findViewWithTag("closeButton", UIButton.class);
		mTabMenu = (BKTabMenuView) findViewWithTag("tabMenu", BKTabMenuView.class);
		mTabMenu.setButtons(NSArray.getArrayWithObjects((UIButton) mTabMenu.findViewWithTag("bookButton", UIButton.class),
				(UIButton) mTabMenu.findViewWithTag("dictionaryButton", UIButton.class),
				(UIButton) mTabMenu.findViewWithTag("googleButton", UIButton.class),
				(UIButton) mTabMenu.findViewWithTag("youtubeButton", UIButton.class)));
	}

	@Override
	public boolean resignFirstResponder()
	{
		return mSearchBar.resignFirstResponder();
	}

	/**
	 * These scroll and zoom callbacks, declared by an implemented interface or base class, are
	 * left empty, so scrolling triggers nothing here.
	 */
	@Override
	public void scrollViewDidEndDecelerating(final UIScrollViewBase scrollView)
	{

	}

	@Override
	public void scrollViewDidEndDragging(final UIScrollViewBase scrollView, boolean willDecelerate)
	{

	}

	@Override
	public void scrollViewDidEndPulling(UIScrollViewBase scrollView, boolean refreshing)
	{

	}

	@Override
	public void scrollViewDidEndScrollingAnimation(UIScrollViewBase scrollView)
	{

	}

	@Override
	public void scrollViewDidEndZooming(UIScrollViewBase scrollView, View view, float scale)
	{

	}

	@Override
	public void scrollViewDidRequestToRefresh(UIScrollViewBase scrollView)
	{

	}

	@Override
	public void scrollViewDidScroll(UIScrollViewBase scrollView)
	{

	}

	@Override
	public void scrollViewDidZoom(UIScrollViewBase scrollView)
	{

	}

	@Override
	public void scrollViewWillBeginDeceleration(UIScrollViewBase scrollView)
	{

	}

	@Override
	public void scrollViewWillBeginDragging(UIScrollViewBase scrollView)
	{

	}

	@Override
	public void scrollViewWillBeginPulling(UIScrollViewBase scrollView)
	{

	}

	@Override
	public void scrollViewWillBeginZooming(UIScrollViewBase scrollView, View view)
	{

	}

	/**
	 * The list's cell, height and selection requests are passed on with this search view in place
	 * of the list, so the owner never sees the list itself.
	 */
	@Override
	public UIView searchResultListViewGetCellForResultAtIndex(BKSearchResultListView searchResultListView, int index)
	{
		return mDataSource.searchViewGetCellForSearchResultAtIndex(this, index);
	}

	/**
	 * Row heights come from the Delegate, not the DataSource.
	 */
	@Override
	public float searchViewGetSearchResultHeightForRowAtIndex(BKSearchResultListView searchResultListView, int index)
	{
		return mDelegate.searchViewGetSearchResultHeightForRowAtIndex(this, index);
	}

	@Override
	public void searchViewDidSelectSearchResultAtIndex(BKSearchResultListView searchResultListView, int index)
	{
		mDelegate.searchViewDidSelectSearchResultAtIndex(this, index);
	}

	public void setCategory(String category)
	{
		mCategory = category;
		// Setting a category refreshes the tabs but, unlike a tap, does not notify the delegate.
		updateTabViews();
	}

	public void setCloseButton(UIButton closeButton)
	{
		mCloseButton = closeButton;
	}

	public void setContentView(UIView contentView)
	{
		mContentView = contentView;
	}

	public void setDataSource(DataSource dataSource)
	{
		mDataSource = dataSource;
	}

	public void setDelegate(Delegate delegate)
	{
		mDelegate = delegate;
	}

	private PapyrusBook.Orientation mOrientation;
	private String mTheme;

	public void setOrientation(PapyrusBook.Orientation orientation)
	{
		mOrientation = orientation;
		// Colors are reapplied with the last stored theme, null until setTheme runs, and the
		// layout is redone for the new orientation.
		applyTheme(mTheme, orientation);
		layoutWithOrientation(mOrientation);
	}

	public void setResultList(BKSearchResultListView resultList)
	{
		mResultList = resultList;
	}

	public void setSearchBar(BKSearchBarView searchBar)
	{
		mSearchBar = searchBar;
	}

	public void setTabMenu(BKTabMenuView tabMenu)
	{
		mTabMenu = tabMenu;
	}

	public void setTheme(String theme)
	{
		mTheme = theme;
		applyTheme(mTheme, mOrientation);
		mResultList.reloadData();
	}

	public void setTitleBar(UIView titleBar)
	{
		mTitleBar = titleBar;
	}

	public void setWebView(BKWebView webView)
	{
		mWebView = webView;
	}

	@Override
	public void tabMenuViewDidSelectMenuAtIndex(BKTabMenuView tabMenu, int index)
	{
		String[] categories = {
				"Book", "Dictionary", "Google", "YouTube"
		};

		// An index outside 0 to 3 throws ArrayIndexOutOfBoundsException. For index 2 the category
		// becomes "Google", the web view shows, tab 2 is selected and the delegate receives
		// "Google".
		String category = categories[index];
		mCategory = new String(category);
		updateTabViews();

		mDelegate.searchViewDidTabForCategory(this, category);
	}

	@Override
	public void touchesEnded(MotionEvent event)
	{
		int numTouches = event.getPointerCount();
		if (numTouches > 0)
		{
			// The touch point is taken in mContentView's coordinates and checked against its
			// bounds, so a touch that ends outside the content view asks the delegate to close.
			Point point = UIView.getLocationInView(event, mContentView);
			Rect bounds = getContentView().getBounds();
			if (!bounds.contains(point))
				mDelegate.searchViewDidRequestToClose(this);
		}
	}

	public void updateTabViews()
	{
		// mCategory must not be null; a string matching none of the four branches changes nothing,
		// keeping the previous visibility and tab selection. "Book" alone shows the list, and the
		// three other categories share the web view.
		if (mCategory.equals("Book"))
		{
			mResultList.setHidden(false);
			mWebView.setHidden(true);
			mTabMenu.selectMenuAtIndex(0);
		}
		else if (mCategory.equals("Dictionary"))
		{
			mResultList.setHidden(true);
			mWebView.setHidden(false);
			mTabMenu.selectMenuAtIndex(1);
		}
		else if (mCategory.equals("Google"))
		{
			mResultList.setHidden(true);
			mWebView.setHidden(false);
			mTabMenu.selectMenuAtIndex(2);
		}
		else if (mCategory.equals("YouTube"))
		{
			mResultList.setHidden(true);
			mWebView.setHidden(false);
			mTabMenu.selectMenuAtIndex(3);
		}
	}

	@Override
	public boolean webViewShouldStartLoadingWithURL(BKWebView webView, Uri uri, boolean isMainFrame)
	{
		// Every URL is allowed to load; the other web callbacks below are left empty.
		return true;
	}

	@Override
	public void webViewDidStartLoadingURL(BKWebView webView, Uri uri, boolean isMainFrame)
	{

	}

	@Override
	public void webViewDidFinishLoadingURL(BKWebView webView, Uri uri, boolean isMainFrame)
	{

	}

	@Override
	public void webViewDidFailToLoadURLWithError(BKWebView webView, Uri uri, boolean isMainFrame, int errorCode)
	{

	}

	@Override
	public void webViewDidBeginFullscreen(BKWebView webView)
	{

	}

	@Override
	public void webViewDidEndFullscreen(BKWebView webView)
	{

	}

	@Override
	public void webViewDidReceiveMessageForName(BKWebView webView, String messageName, String messageContents)
	{

	}

	public void layoutWithOrientation(PapyrusBook.Orientation orientation)
	{
		// Any orientation other than LANDSCAPE, null included, counts as portrait; only phones are
		// laid out here, so on tablets this method changes nothing.
		boolean portrait = (orientation != PapyrusBook.Orientation.LANDSCAPE);

		if (BaseKit.isPhone())
		{
			// The status bar height is capped at 36dp and the bottom inset at 16dp.
			float statusBarHeight = Math.min(BaseKit.getStatusBarHeight(), DisplayUtils.DP2PX(36));
			float bottomHeight = Math.min(BaseKit.getScreenEdgeBottom(), DisplayUtils.DP2PX(16));

			// The title bar keeps its origin and width and gets 44dp in portrait or 34dp in
			// landscape plus the status bar; where 1dp is 1px and the status bar is 24px, a
			// portrait title bar is 68px tall.
			UIView.setViewFrame(
					mTitleBar.getOrigin().x,
					mTitleBar.getOrigin().y,
					mTitleBar.getBounds().width,
					DisplayUtils.DP2PX(portrait ? 44 : 34) + statusBarHeight,
					mTitleBar);

			// Each frame is stacked on the one set just before it, so this order must hold: the
			// tab menu sits right under the resized title bar, and the list and web view start
			// under the tab menu.
			mTabMenu.setFrame(new Rect(
			   mTabMenu.getOrigin().x,
			   mTitleBar.getOrigin().y + mTitleBar.getBounds().height,
			   mTabMenu.getBounds().width,
			   mTabMenu.getBounds().height));

			// The list and web view get the same frame, stretching to the view's bottom less the
			// capped bottom inset; with the tab menu ending at 108px in an 800px view and no
			// inset, both are 692px tall.
			mResultList.setFrame(new Rect(
			   mResultList.getOrigin().x,
			   mTabMenu.getOrigin().y + mTabMenu.getBounds().height,
			   mResultList.getBounds().width,
			   getBounds().height - (mTabMenu.getOrigin().y + mTabMenu.getBounds().height + bottomHeight)));

			mWebView.setFrame(new Rect(
			   mWebView.getOrigin().x,
			   mTabMenu.getOrigin().y + mTabMenu.getBounds().height,
			   mWebView.getBounds().width,
			   getBounds().height - (mTabMenu.getOrigin().y + mTabMenu.getBounds().height + bottomHeight)));
		}
	}
}

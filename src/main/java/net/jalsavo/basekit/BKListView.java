/*
 * A ListView that gets its row count and row views from a DataSource and passes taps and long
 * presses to a Delegate. reloadData builds a fresh inner adapter, and that adapter asks
 * mDataSource for every count and view. So the data source must be set before reloadData is
 * called. Every constructor runs initListView and then the initAttributes and initSubviews hooks,
 * in that order. The view registers itself as its own item click and long click listener. It
 * forwards both kinds of event to mDelegate when one is set.
 */
package net.jalsavo.basekit;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class BKListView extends ListView implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private DataSource mDataSource;
    private Delegate mDelegate;

    private BKListViewAdapter mAdapter;

    public interface DataSource {
        int getNumberOfItemsInListView(BKListView listView);
        View getViewForListView(BKListView listView, int posision, View convertView);
    }

    public interface Delegate {
        void listViewDidClickItem(BKListView listView, View view, int position, long id);
        void listViewDidLongClickItem(BKListView listView, View view, int position, long id);
    }

    public BKListView(Context context) {
        super(context);
        initListView();
        initAttributes();
        initSubviews();
    }

    public BKListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListView();
        initAttributes();
        initSubviews();
    }

    public BKListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initListView();
        initAttributes();
        initSubviews();
    }

    /**
     * A transparent cache hint and zero divider height leave row drawing and spacing to the cells.
     * Registering this as the listener routes item events into onItemClick and onItemLongClick.
     */
    private void initListView() {
        setCacheColorHint(Color.TRANSPARENT);
        setDividerHeight(0);
        setOnItemClickListener(this);
        setOnItemLongClickListener(this);
    }

    /**
     * Empty hook for subclasses, run by each constructor after initListView and before
     * initSubviews.
     */
    public void initAttributes() {

    }

    /**
     * Empty hook for subclasses, run last by each constructor.
     */
    public void initSubviews() {

    }

    /**
     * Maps an adapter position to its on-screen child by subtracting the first visible position,
     * and returns null for rows that are off screen. For example, with the first visible position
     * at 10, position 12 gives child 2.
     */
    public View getCellForListViewAtPosition(int position) {
        View view;
        int firstPosition = getFirstVisiblePosition();
        int lastPosition = getLastVisiblePosition();
        if (position < firstPosition || position > lastPosition) {
            view = null;
        } else {
            view = getChildAt(position - firstPosition);
        }
        return view;
    }

    public DataSource getDataSource() {
        return mDataSource;
    }

    public Delegate getDelegate() {
        return mDelegate;
    }

    /**
     * Returns a new list of the current children from top to bottom. Later scrolling does not
     * change a list already returned.
     */
    public ArrayList<View> getVisibleCells() {
        ArrayList<View> list = new ArrayList<View>();
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            list.add(view);
        }
        return list;
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (mDelegate != null) {
            mDelegate.listViewDidClickItem(this, view, position, id);
        }
    }

    /**
     * Always returns true, so the long press counts as handled whether or not a delegate is set.
     */
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (mDelegate != null) {
            mDelegate.listViewDidLongClickItem(this, view, position, id);
        }
        return true;
    }

    public void release() {
        setAdapter(null);
    }

    /**
     * Replaces the adapter on every call, so the list rereads its count and views from
     * mDataSource.
     */
    public void reloadData() {
        mAdapter = new BKListViewAdapter(this);
        setAdapter(mAdapter);
    }

    public void setDataSource(DataSource dataSource) {
        mDataSource = dataSource;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Builds square layout params: sizeOfItemView 48 sets both width and height to 48.
     */
    public void setLayoutParams(int sizeOfItemView) {
        super.setLayoutParams(new AbsListView.LayoutParams(sizeOfItemView, sizeOfItemView));
    }

    public void setLayoutParams(int width, int height) {
        super.setLayoutParams(new AbsListView.LayoutParams(width, height));
    }

    /**
     * mAdapter is set only by reloadData, so reloadData must have run before this. This refreshes
     * the rows without building a new adapter.
     */
    public void updateStatus() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the outer view's mDataSource on every call rather than keeping a copy, so swapping the
     * data source takes effect the next time the list queries its adapter.
     */
    public class BKListViewAdapter extends BaseAdapter {

        private BKListView mListView;

        public BKListViewAdapter(BKListView listView) {
            super();
            mListView = listView;
        }

        @Override
        public int getCount() {
            return mDataSource.getNumberOfItemsInListView(mListView);
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        /**
         * Row ids are the positions themselves, so the id passed to the Delegate equals the
         * position.
         */
        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            return mDataSource.getViewForListView(mListView, i, view);
        }

    }

}

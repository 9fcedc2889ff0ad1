package net.jalsavo.papyrus.mybooks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSString;
import net.jalsavo.papyrus.store.MainStore;

/**
 * A group is an item made of child items. Its dates and size come from the children.
 */
public class MyBooksGroup extends MyBooksItem {
    protected ArrayList<MyBooksItem> mItemList;
    /**
     * Built lazily by getItemIdentifiers. Once built, the add and remove methods keep it in step
     * with mItemList, index for index.
     */
    protected ArrayList<String> mItemIdentifiers;
    /**
     * Holds the child with the greatest identifier by NSString.compare, not the child added most
     * recently. Only addItem sets it.
     */
    protected MyBooksItem mLastItem;
    private MyBooksSortOrder mSortOrder;
    private MyBooksSortType mSortType;

    //////////////////////////
    // MyBooksGroup constructor
    //////
    public MyBooksGroup(String identifier, MainStore mainStore) {
        // A group has no values of its own for the two null arguments.
        super(identifier, null, null, mainStore);
        mItemList = new ArrayList<MyBooksItem>();
    } // MyBooksGroup

    //////////////////////////
    // getType
    //////
    @Override
    public String getType() {
        return "group";
    } // getType

    //////////////////////////
    // addItem
    //////
    public void addItem(MyBooksItem anItem) {
        // Without a comparator for the current sort type, the item is appended at the end.
        int itemIndex = mItemList.size();

        // Inserting at the sorted position keeps the list ordered, as long as it was already
        // sorted by the same type and order.
        Comparator<MyBooksItem> comparator = MyBooksItemList.getComparatorForSortType(mSortType, mSortOrder);
        if (comparator != null)
            itemIndex = NSArray.getIndexOfObjectInSortedArrayUsingComparator(mItemList, anItem, comparator);
        mItemList.add(itemIndex, anItem);

        // Same index as in mItemList, so the two lists stay aligned.
        if (mItemIdentifiers != null)
            mItemIdentifiers.add(itemIndex, anItem.getIdentifier());

        // If the last identifier is "b", adding "c" replaces it, while adding "a" does not.
        if (mLastItem == null || NSString.compare(mLastItem.getIdentifier(), anItem.getIdentifier()) < 0)
            mLastItem = anItem;
    } // addItem

    //////////////////////////
    // containsItem
    //////
    public boolean containsItem(MyBooksItem anItem) {
        return (mItemList.contains(anItem));
    } // containsItem

    //////////////////////////
    // getDownloadDate
    //////
    @Override
    public Date getDownloadDate() {
        // Returns the earliest download date among the children, or null when the group is empty
        // or no child has one.
        Date minDate = null;

        for (MyBooksItem item : mItemList) {
            if (item.getDownloadDate() != null) {
                if (minDate == null || (item.getDownloadDate().before(minDate) == true)) {
                    minDate = item.getDownloadDate();
                }
            }
        }
        return minDate;
    } // getDownloadDate

    //////////////////////////
    // getExpiredDate
    //////
    @Override
    public Date getExpiredDate() {
        // Returns the soonest expiry among the children, or null if none expire.
        Date nearestExpiredDate = null;

        for (MyBooksItem item : mItemList) {
            if (item.getExpiredDate() != null) {
                if (nearestExpiredDate == null || (item.getExpiredDate().before(nearestExpiredDate) == true)) {
                    nearestExpiredDate = item.getExpiredDate();
                }
            }
        }

        return nearestExpiredDate;
    } // getExpiredDate

    //////////////////////////
    // hasExpiryItems
    //////
    public boolean hasExpiryItems() {
        for (MyBooksItem item : mItemList) {
            // True if at least one child has an expiry date and has not yet expired.
            if (item.getExpiredDate() != null && item.isExpired() == false) {
                return true;
            }
        }

        return false;
    } // hasExpiryItems

    //////////////////////////
    // getIndexOfItem
    //////
    public int getIndexOfItem(MyBooksItem anItem) {
        return mItemList.indexOf(anItem);
    } // getIndexOfItem

    //////////////////////////
    // getItemAtIndex
    //////
    public MyBooksItem getItemAtIndex(int itemIndex) {
        return mItemList.get(itemIndex);
    } // getItemAtIndex

    //////////////////////////
    // getItemForIdentifier
    //////
    public MyBooksItem getItemForIdentifier(String identifier) {
        for (MyBooksItem item : mItemList) {
            if (item.getIdentifier().equals(identifier)) {
                return item;
            }
        }
        return null;
    } // getItemForIdentifier

    //////////////////////////
    // getItemIdentifiers
    //////
    public ArrayList<String> getItemIdentifiers() {
        if (mItemIdentifiers == null) {
            mItemIdentifiers = new ArrayList<String>(mItemList.size());
            for (MyBooksItem item : mItemList) {
                mItemIdentifiers.add(item.getIdentifier());
            }
        }

        // Returns a copy, so callers cannot change the cache.
        return new ArrayList<String>(mItemIdentifiers);
    } // getItemIdentifiers

    //////////////////////////
    // getItems
    //////
    public ArrayList<MyBooksItem> getItems() {
        return new ArrayList<MyBooksItem>(mItemList);
    } // getItems

    //////////////////////////
    // getLastItem
    //////
    public MyBooksItem getLastItem() {
        return mLastItem;
    } // getLastItem

    //////////////////////////
    // getLastReadingDate
    //////
    @Override
    public Date getLastReadingDate() {
        // Returns the earliest non-null reading date among the children, or null if there is none.
        Date minDate = null;
        for (MyBooksItem item : mItemList) {
            if (item.getLastReadingDate() != null) {
                if (minDate == null || (item.getLastReadingDate().before(minDate) == true)) {
                    minDate = item.getLastReadingDate();
                }
            }
        }
        return minDate;
    } // getLastReadingDate

    //////////////////////////
    // getNumberOfItems
    //////
    public int getNumberOfItems() {
        return mItemList.size();
    } // getNumberOfItems

    //////////////////////////
    // getNumberOfValidBooks
    //////
    public int getNumberOfValidBooks() {
        int nCount = 0;

        for (MyBooksItem item : mItemList) {
            if (item.hasValidBook() == true) {
                nCount++;
            }
        }
        return nCount;
    } // getNumberOfValidBooks

    //////////////////////////
    // getSortOrder
    //////
    public MyBooksSortOrder getSortOrder() {
        return mSortOrder;
    } // getSortOrder

    //////////////////////////
    // getSortType
    //////
    public MyBooksSortType getSortType() {
        return mSortType;
    } // getSortType

    //////////////////////////
    // getStorageSize
    //////
    @Override
    public long getStorageSize() {
        long result = 0;
        for (MyBooksItem item : mItemList) {
            // Total of the children, for example 100 + 250 = 350.
            result += item.getStorageSize();
        }
        return result;
    } // getStorageSize

    //////////////////////////
    // hasUnreadItems
    //////
    public boolean hasUnreadItems() {
        for (MyBooksItem item : mItemList) {
            if (item.isUnread() == true) {
                return true;
            }
        }
        return false;
    } // hasUnreadItems

    //////////////////////////
    // removeAllItems
    //////
    public void removeAllItems() {
        mItemList.clear();
        if (mItemIdentifiers != null) {
            mItemIdentifiers.clear();
        }
    } // removeAllItems

    //////////////////////////
    // removeItem
    //////
    public void removeItem(MyBooksItem anItem) {
        mItemList.remove(anItem);
        if (mItemIdentifiers != null) {
            // Removes the first identifier equal by value.
            mItemIdentifiers.remove(anItem.getIdentifier());
        }
    } // removeItem

    //////////////////////////
    // removeItemAtIndex
    //////
    public void removeItemAtIndex(int itemIndex) {
        mItemList.remove(itemIndex);
        if (mItemIdentifiers != null) {
            // Removing by index keeps the cache aligned with mItemList.
            mItemIdentifiers.remove(itemIndex);
        }
    } // removeItemAtIndex

    //////////////////////////
    // setSortType
    //////
    public void setSortType(MyBooksSortType sortType, MyBooksSortOrder sortOrder) {
        // Stored so that later calls to addItem insert in this order.
        mSortType = sortType;
        mSortOrder = sortOrder;

        sortItemsBySortType(sortType, sortOrder);
    } // setSortType

    //////////////////////////
    // sortItemsBySortType
    //////
    public void sortItemsBySortType(MyBooksSortType sortType, MyBooksSortOrder sortOrder) {
        Comparator<MyBooksItem> comparator = MyBooksItemList.getComparatorForSortType(sortType, sortOrder);
        // A null comparator leaves the current order unchanged.
        if (comparator != null) {
            Collections.sort(mItemList, comparator);
        }
    } // sortItemsBySortType
}

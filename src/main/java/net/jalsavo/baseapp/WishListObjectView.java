/*
 * Feeds a showcase with one display unit per wish-list item. buildDisplayUnits takes a snapshot of
 * the wish list's items, and the count and index lookups all read that snapshot until the next
 * build. Each unit is created once and then reused from the cache by its identifier.
 */
package net.jalsavo.baseapp;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BooleanPtr;
import net.jalsavo.basekit.IndexSet;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreItem;

/**
 * Showcase view listing the store items saved to the wish list, most recently saved first.
 */
public class WishListObjectView extends ShowcaseObjectView {

    private ArrayList<StoreItem> mItems;

    public WishListObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void initAttributes() {
        super.initAttributes();

        // Created here so the unit count is 0 before the first build.
        mItems = new ArrayList<>();
    }

    @Override
    public void buildDisplayUnits() {
        super.buildDisplayUnits();
        // Replaced after the superclass build, so items added or removed later stay invisible
        // until buildDisplayUnits runs again.
        mItems = getWishList().getItems();
    }

    @Override
    public DisplayUnit getDisplayUnitAtIndex(int index) {
        return getDisplayUnitForItem(mItems.get(index));
    }

    /**
     * Identity and cache key come from the item, so item "item-1" maps to "WISHLIST:item-1".
     */
    public DisplayUnit getDisplayUnitForItem(StoreItem item) {
        String identifier = String.format("WISHLIST:%s", item.getIdentifier());
        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(identifier);

        // A cached unit is returned as it is, so later changes to the item's title or author don't
        // reach it.
        if (displayUnit != null) {
            return displayUnit;
        }

        HashMap<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("id", identifier);
        attributes.put("item", item.getIdentifier());
        attributes.put("type", item.getType());
        // The item type serves as both type and template. Title and author are added only when
        // present, so missing values become absent keys rather than null entries.
        attributes.put("template", item.getType());

        if (item.getTitle() != null) {
            attributes.put("title", item.getTitle());
        }
        if (item.getAuthor() != null) {
            attributes.put("author", item.getAuthor());
        }

        displayUnit = new DisplayUnit(identifier, "showcase", "wishlist", attributes);
        cacheDisplayUnit(displayUnit);

        return displayUnit;
    }

    @Override
    public ArrayList<DisplayUnit> getDisplayUnitsAtRange(NSRange range) {
        final ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

        // Every index in the range must lie within the snapshot, because each one reads mItems
        // directly.
        IndexSet.getIndexSetWithIndexesInRange(range).enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {
                displayUnits.add(getDisplayUnitForItem(mItems.get(index)));
            }
        });

        return displayUnits;
    }

    @Override
    public int getNumberOfDisplayUnits() {
        return mItems.size();
    }
}

/*
 * Feeds a showcase with the device's images from the media store. buildDisplayUnits queries every
 * external image row, ordered by date taken when the sort rule asks for date, and keeps the id,
 * file URL, date, width and height of each. The display unit methods then turn the items at given
 * indexes into cached DisplayUnits whose properties include a thumbnail URL, which is looked up,
 * and generated once when missing, only when a unit is first built. buildDisplayUnits must run
 * before any unit or count is requested, since mItems is filled only there.
 */
package net.jalsavo.baseapp;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.BooleanPtr;
import net.jalsavo.basekit.IndexSet;
import net.jalsavo.basekit.NSDateFormatter;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.store.CatalogSortRule;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.StoreCatalog;

public class PhotosObjectView extends ShowcaseObjectView
{
    /**
     * One media store row as read; the private constructor means only this view creates them.
     */
    public class ImageAsset {
        public String identifier;
        public String url;
        public long date;
        public int width;
        public int height;

        private ImageAsset() {}
    };
    /**
     * Replaced as a whole by each buildDisplayUnits; positions in this list are the display unit
     * indexes.
     */
    private ArrayList<ImageAsset> mItems;

    public PhotosObjectView(Context context, Rect frame) {
        super(context, frame);
    }

    //-------------------------------------------------------------------------
    // Populate Display Units

    private String getThumbnailForIdentifier(String identifier) {
        return getThumbnailForIdentifier(identifier, true);
    }

    private String getThumbnailForIdentifier(String identifier, boolean generates) {
        ContentResolver cr = BaseKit.getContentResolver();
        String[] projection = {MediaStore.Images.Media.DATA};
        // Looks for an existing thumbnail row. If there is none, getThumbnail generates one and
        // the lookup repeats once; if there is still no row, an empty string is returned. A null
        // cursor yields an empty string.
        Cursor cursor = cr.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection, "image_id=?", new String[] {identifier}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int col = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                String pathname = cursor.getString(col);
                cursor.close();
                return "file://" + pathname;
            }
            else if (generates) {
                // The identifier is the image _ID as text, so parseLong throws on a non-numeric
                // value; the retry passes false so the lookup recurses at most once.
                MediaStore.Images.Thumbnails.getThumbnail(cr, Long.parseLong(identifier), MediaStore.Images.Thumbnails.MINI_KIND, null);
                cursor.close();
                return getThumbnailForIdentifier(identifier, false);
            }
            cursor.close();
        }
        return "";
    }

    private String getOrderForSortRule(CatalogSortRule sortRule) {
        // A null sort key counts as empty, and any key other than date returns null, so the query
        // passes no sort order.
        String sortKey = (sortRule.sortKey != null ? sortRule.sortKey : "");
        if (sortKey.equals("date")) {
            return (sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.ASCENDING ? MediaStore.Images.Media.DATE_TAKEN + " ASC" : MediaStore.Images.Media.DATE_TAKEN + " DESC");
        }
        else {
            return null;
        }
    }

    private String getStringFromDate(Date date) {
        NSDateFormatter dateFormatter = new NSDateFormatter();
        // Gives a 24-hour, zero-padded text form such as yyyy-MM-dd HH:mm:ss.
        dateFormatter.setDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormatter.getStringFromDate(date);
    }

    @Override
    public void buildDisplayUnits() {
        super.buildDisplayUnits();

        ArrayList<ImageAsset> items = new ArrayList<>();
        String[] projections = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT,
        };

        ContentResolver cr = BaseKit.getContentResolver();
        // No selection is passed, so every external image row is read; a null cursor leaves mItems
        // as an empty list rather than null.
        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projections, null, null, getOrderForSortRule(getSortRule()));
        if (cursor != null) {
            int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            int dateTakenColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
            int widthColumn = cursor.getColumnIndex(MediaStore.Images.Media.WIDTH);
            int heightColumn = cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT);

            // Column indexes are resolved once before the loop; when moveToFirst finds no rows the
            // list stays empty.
            if (cursor.moveToFirst()) {
                do {
                    ImageAsset imageAsset = new ImageAsset();
                    imageAsset.identifier = cursor.getString(idColumn);
                    imageAsset.url = "file://" + cursor.getString(dataColumn);
                    imageAsset.date = cursor.getLong(dateTakenColumn);
                    imageAsset.width = cursor.getInt(widthColumn);
                    imageAsset.height = cursor.getInt(heightColumn);
                    items.add(imageAsset);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        mItems = items;
    }

    //-------------------------------------------------------------------------
    // Presenting Display Units

    public DisplayUnit getDisplayUnitAtIndex(int index) {
        ImageAsset item = mItems.get(index);
        return getDisplayUnitForItem(item);
    }

    public DisplayUnit getDisplayUnitForItem(ImageAsset item) {
        HashMap<String,Object> so = new HashMap<>();

        // Units are keyed PHOTOS: plus the image id, so image 42 becomes PHOTOS:42, and a cached
        // unit skips the thumbnail query and formatting below.
        String id = String.format("PHOTOS:%s", item.identifier);
        DisplayUnit displayUnit = getCachedDisplayUnitForIdentifier(id);
        if (displayUnit != null) {
            return displayUnit;
        }

        so.put("id", id);
        so.put("url", item.url);
        so.put("thumbnail", getThumbnailForIdentifier(item.identifier));
        // new Date reads item.date as milliseconds since the epoch.
        so.put("date", getStringFromDate(new Date(item.date)));
        so.put("width", NSString.getStringWithInteger(item.width));
        so.put("height", NSString.getStringWithInteger(item.height));

        displayUnit = new DisplayUnit(id, "showcase", "photos", so);
        cacheDisplayUnit(displayUnit);
        return displayUnit;
    }

    @Override
    public ArrayList<DisplayUnit> getDisplayUnitsAtRange(NSRange range) {
        // Each index is used directly on mItems, so the range must lie within
        // getNumberOfDisplayUnits.
        IndexSet indexSet = IndexSet.getIndexSetWithIndexesInRange(range);
        final ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
        indexSet.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler() {
            @Override
            public void run(int index, BooleanPtr stop) {
                ImageAsset item = mItems.get(index);
                displayUnits.add(getDisplayUnitForItem(item));
            }
        });
        return displayUnits;
    }

    @Override
    public int getNumberOfDisplayUnits() {
        return mItems.size();
    }
}

/*
 * Wraps one store item: the identifier, title and series list are held directly, and every other
 * attribute is looked up on demand in the data dictionary by a hyphenated key. Several getters
 * supply defaults when a key is missing, such as the cover file name and the type. updateWithItem
 * refreshes an existing object in place from a newer one while keeping its identifier.
 */
package net.jalsavo.papyrus.store;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.basekit.NSDate;
import net.jalsavo.basekit.NSDictionary;

public class StoreItem {
    private String mIdentifier;
    private String mTitle;
    private ArrayList<String> mSeries;
    private HashMap<String,Object> mDataDict;

    public StoreItem(String identifier, String title, ArrayList<String> series, HashMap<String,Object> dataDict) {
        mIdentifier = identifier;
        mTitle = title;
        mSeries = series;
        mDataDict = dataDict;
    }

    /**
     * Splits on underscores and needs at least two parts, the first exactly two characters that
     * upper-casing leaves unchanged. Example: "AB_123" gives true, "ab_123" false and "ABC_1"
     * false. "AB_" is false because split drops trailing empty strings. Digits pass, so "12_x" is
     * true. A null identifier throws.
     */
    public static boolean isItemIdentifier(String identifier) {
        String[] strings = identifier.split("_");
        if (strings.length > 1) {
            String atom = strings[0];
            String uppercaseAtom = atom.toUpperCase();
            if (atom.length() == 2 && atom.equals(uppercaseAtom)) {
                // 識別子の最初の要素が大文字化しても変わらない 2文字ならば、成功とする
                return true;
            }
        }
        return false;
    }

    public String getAuthor() {
        return NSDictionary.getStringForKey(mDataDict, "author");
    }

    public String getCover() {
        String cover = NSDictionary.getStringForKey(mDataDict, "cover");
        if (cover == null) {
            // Example: identifier "AB_123" with no cover entry gives "AB_123_cover.jpg".
            cover = String.format("%s_cover.jpg", getIdentifier());
        }
        return cover;
    }

    public HashMap<String,Object> getDataDict() {
        return mDataDict;
    }

    public Uri getDownloadURL() {
        return NSDictionary.getURLForKey(mDataDict, "download-url");
    }

    public String getPublisher() {
        return NSDictionary.getStringForKey(mDataDict, "publisher");
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getNextItem() {
        return NSDictionary.getStringForKey(mDataDict, "next-item");
    }

    public String getPrevItem() {
        return NSDictionary.getStringForKey(mDataDict, "prev-item");
    }

    public Date getPublicationDate() {
        String dateString = NSDictionary.getStringForKey(mDataDict, "published-at");
        if (dateString != null) {
            return NSDate.getDateWithString(dateString, "yyyy-MM-dd");
        }
        return null;
    }

    public ArrayList<String> getSeries() {
        return mSeries;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getShortTitle() {
        return NSDictionary.getStringForKey(mDataDict, "short-title");
    }

    public String getType() {
        return NSDictionary.getStringForKey(mDataDict, "type", "normal");
    }

    public String getVersion() {
        return NSDictionary.getStringForKey(mDataDict, "version");
    }

    public boolean isAdultOnly() {
        String adultOnly = NSDictionary.getStringForKey(mDataDict, "adult-only");
        return adultOnly != null && adultOnly.equals("yes");
    }

    public boolean isDownloadable() {
        String type = NSDictionary.getStringForKey(mDataDict, "type");
        if (type == null || !type.equals("external")) {
            // 外部アイテムでない、またはアイテムタイプが未指定ならば、ダウンロードを許す
            return true;
        }
        // 外部アイテムならば、ダウンロード URLが指定されている場合にのみ、ダウンロードを許す
        return NSDictionary.getURLForKey(mDataDict, "download-url") != null;
    }

    public boolean isReverseDirection() {
        String pageDirection = NSDictionary.getStringForKey(mDataDict, "page-direction");
        // Both spellings count, compared case-sensitively, so "RTL" is not treated as reversed.
        return pageDirection != null && (pageDirection.equals("rtl") || pageDirection.equals("r2l"));
    }

    /**
     * The identifier is kept. The series list and data dictionary become the very objects held by
     * item, so later changes to either are shared between the two.
     */
    public void updateWithItem(StoreItem item) {
        mTitle = item.getTitle();
        mSeries = item.getSeries();
        mDataDict = item.getDataDict();
    }
}

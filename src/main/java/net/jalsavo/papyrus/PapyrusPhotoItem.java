/*
 * Holds a photo's filename, caption and subcaption, and builds a list of them from numbered
 * "photo-N" properties. Each property holds three fields separated by semicolons.
 */
package net.jalsavo.papyrus;

import java.util.ArrayList;

import net.jalsavo.basekit.NSString;

public class PapyrusPhotoItem {

    private String mFilename;
    private String mCaption;
    private String mSubcaption;

    /**
     * Reads photo-1, photo-2 and so on until a property comes back empty. "a.jpg; Sunset ; Beach"
     * gives filename "a.jpg", caption "Sunset" and subcaption "Beach". An entry that does not
     * split into exactly three parts is skipped, but the scan goes on to the next index. A gap in
     * the numbering ends the list early.
     */
    public static ArrayList<PapyrusPhotoItem> getPhotoItemsWithHelper(PapyrusObjectHelper helper) {
        ArrayList<PapyrusPhotoItem> results = new ArrayList<>();
        int index = 1;
        while (true) {
            String key = String.format("photo-%d", index);
            String photoPair = helper.valueForProperty(key);
            // The loop ends only on an empty string, so the helper must return "" rather than null
            // for a missing key.
            if (photoPair.length() == 0) {
                break;
            }
            ArrayList<String> items = NSString.getComponentsSeparatedByString(photoPair, ";");
            if (items.size() == 3) {
                PapyrusPhotoItem photo = new PapyrusPhotoItem();
                photo.setFilename(items.get(0).trim());
                photo.setCaption(items.get(1).trim());
                photo.setSubcaption(items.get(2).trim());
                results.add(photo);
            }
            index += 1;
        }
        return results;
    }

    public PapyrusPhotoItem() {
    }

    public String getCaption() {
        return mCaption;
    }

    public String getFilename() {
        return mFilename;
    }

    public String getSubcaption() {
        return mSubcaption;
    }

    public void setCaption(String caption) {
        mCaption = caption;
    }

    public void setFilename(String filename) {
        mFilename = filename;
    }

    public void setSubcaption(String subcaption) {
        mSubcaption = subcaption;
    }
}

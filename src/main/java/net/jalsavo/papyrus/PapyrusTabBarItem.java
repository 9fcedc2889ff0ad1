/*
 * Plain holder for one tab bar entry: an identifier, a title, and the names of its normal and
 * selected images. All are strings that are set and read with no checks, so any of them may be
 * null.
 */
package net.jalsavo.papyrus;

/**
 * PapyrusのTabBarItem
 *
 */

public class PapyrusTabBarItem {
    private String mIdentifier;
    private String mTitle;
    private String mImage;
    private String mSelectedImage;

    public String getIdentifier() {
        return mIdentifier;
    }

    public String getImage() {
        return mImage;
    }

    public String getSelectedImage() {
        return mSelectedImage;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    public void setImage(String image) {
        mImage = image;
    }

    public void setSelectedImage(String selectedImage) {
        mSelectedImage = selectedImage;
    }

    public void setTitle(String title) {
        mTitle = title;
    }
}

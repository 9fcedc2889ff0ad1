/*
 * Holds the UIImage that a now-playing info map carries under its artwork key.
 */
package net.jalsavo.basekit;

public class MPMediaItemArtwork {

    private UIImage mImage;

    public MPMediaItemArtwork(UIImage image) {
        mImage = image;
    }

    public UIImage getImage() {
        return mImage;
    }
}

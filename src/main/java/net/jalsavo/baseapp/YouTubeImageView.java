/*
 * Resolves a YouTube thumbnail for a store-driven image view and shows it. didLoadObject reads the
 * object's properties and routes to one of three loaders by kind. Each loader first checks the
 * image cache under a name built from id and quality. On a miss it queries the shared YouTubeStore
 * for one item, digs the thumbnail URL out of its nested dictionaries, downloads the image and
 * hands it to didLoadImageWithName. The store is fetched in setOwner, so setOwner has to run
 * before any loader is called.
 */
package net.jalsavo.baseapp;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSRange;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.UIView;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.vendors.youtube.YouTubeStore;

public class YouTubeImageView extends StoreImageView {
    /**
     * Assigned only in setOwner from YouTubeStore.getMainStore(); the three loaders use it without
     * a null check.
     */
    private YouTubeStore mYouTubeStore;
    
    public YouTubeImageView(Context context, Rect frame) {
        super(context, frame);
    }

    @Override
    public void didLoadObject(PapyrusObject object, PapyrusObjectHelper objectHelper) {
        super.didLoadObject(object, objectHelper);

        // Properties are tried in a fixed order, video-id, then channel, then playlist, and the
        // first one present wins, so with both video-id and channel set only the video thumbnail
        // is loaded. The early returns keep a second loader from starting.
        String videoId = valueForProperty("video-id", null);
        if (videoId != null) {
            // quality selects the key inside the thumbnails dictionary and falls back to "default"
            // when the property is absent.
            String quality = valueForProperty("quality", "default");
            loadImageForVideoID(videoId, quality);
            return;
        }

        String channelId = valueForProperty("channel", null);
        if (channelId != null) {
            String quality = valueForProperty("quality", "default");
            loadImageForChannel(channelId, quality);
            return;
        }

        String playlistId = valueForProperty("playlist", null);
        if (playlistId != null) {
            String quality = valueForProperty("quality", "default");
            loadImageForPlaylist(playlistId, quality);
        }
    }

    public void loadImageForChannel(String channelId, String quality) {
        // Serves as both the cache key and the download name; for id "abc" with quality "default"
        // it is "youtube-thumbnail-abc@default", so each quality of one id is cached separately.
        final String imageName = String.format("youtube-thumbnail-%s@%s", channelId, quality);
        UIImage image = getCachedImageNamed(imageName);
        if (image == null) {
            // The one-element identifier list together with NSRange(0, 1) asks the store for a
            // single result, which is why only index 0 is read below.
            ArrayList identifiers = NSArray.getArrayWithObjects(new String[]{ channelId });
            mYouTubeStore.queryChannelsForIdentifiers(identifiers, new NSRange(0, 1), new RunBlock() {
                @Override
                public void run(Object result) {
                    ArrayList results = (ArrayList) result;
                    // Walks result[0].snippet.thumbnails[quality].url, with each step yielding
                    // null when the level before it is missing, so an empty result or an absent
                    // quality key ends with imageUrl null and nothing loaded or reported.
                    HashMap resultItem = (results.size() > 0 ? NSArray.getDictionaryAtIndex(results, 0) : null);
                    HashMap snippetObject = (resultItem != null ? NSDictionary.getDictionaryForKey(resultItem, "snippet") : null);
                    HashMap thumbnailsObject = (snippetObject != null ? NSDictionary.getDictionaryForKey(snippetObject, "thumbnails") : null);
                    HashMap thumbObject = (thumbnailsObject != null ? NSDictionary.getDictionaryForKey(thumbnailsObject, quality) : null);
                    Uri imageUrl = (thumbObject != null ? NSDictionary.getURLForKey(thumbObject, "url") : null); 
                    if (imageUrl != null) {
                        // The view can be destroyed while the query is in flight; checking here
                        // avoids starting a download, and checking again in the inner block avoids
                        // delivering an image to a destroyed view.
                        if (!isDestroyed()) {
                            loadImageAtURL(imageUrl, imageName, new RunBlock() {
                                @Override
                                public void run(Object image) {
                                    if (!isDestroyed()) {
                                        didLoadImageWithName((UIImage) image, imageName);
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
        else {
            // On a cache hit the image is delivered synchronously, before the method returns,
            // while a miss delivers it later from the callbacks.
            didLoadImageWithName(image, imageName);
        }
    }

    /**
     * Same flow as loadImageForChannel, with queryPlaylistsForIdentifiers as the lookup and the
     * playlist id in the image name.
     */
    public void loadImageForPlaylist(String playlistId, String quality) {
        final String imageName = String.format("youtube-thumbnail-%s@%s", playlistId, quality);
        UIImage image = getCachedImageNamed(imageName);
        if (image == null) {
            ArrayList identifiers = NSArray.getArrayWithObjects(new String[]{ playlistId });
            mYouTubeStore.queryPlaylistsForIdentifiers(identifiers, new NSRange(0, 1), new RunBlock() {
                @Override
                public void run(Object result) {
                    ArrayList results = (ArrayList) result;
                    HashMap resultItem = (results.size() > 0 ? NSArray.getDictionaryAtIndex(results, 0) : null);
                    HashMap snippetObject = (resultItem != null ? NSDictionary.getDictionaryForKey(resultItem, "snippet") : null);
                    HashMap thumbnailsObject = (snippetObject != null ? NSDictionary.getDictionaryForKey(snippetObject, "thumbnails") : null);
                    HashMap thumbObject = (thumbnailsObject != null ? NSDictionary.getDictionaryForKey(thumbnailsObject, quality) : null);
                    Uri imageUrl = (thumbObject != null ? NSDictionary.getURLForKey(thumbObject, "url") : null); 
                    if (imageUrl != null) {
                        if (!isDestroyed()) {
                            loadImageAtURL(imageUrl, imageName, new RunBlock() {
                                @Override
                                public void run(Object image) {
                                    if (!isDestroyed()) {
                                        didLoadImageWithName((UIImage) image, imageName);
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
        else {
            didLoadImageWithName(image, imageName);
        }
    }

    /**
     * Same flow as loadImageForChannel, with queryVideosForIdentifiers as the lookup and the video
     * id in the image name.
     */
    public void loadImageForVideoID(String videoId, String quality) {
        final String imageName = String.format("youtube-thumbnail-%s@%s", videoId, quality);
        UIImage image = getCachedImageNamed(imageName);
        if (image == null) {
            ArrayList identifiers = NSArray.getArrayWithObjects(new String[]{ videoId });
            mYouTubeStore.queryVideosForIdentifiers(identifiers, new NSRange(0, 1), new RunBlock() {
                @Override
                public void run(Object result) {
                    ArrayList results = (ArrayList) result;
                    HashMap resultItem = (results.size() > 0 ? NSArray.getDictionaryAtIndex(results, 0) : null);
                    HashMap snippetObject = (resultItem != null ? NSDictionary.getDictionaryForKey(resultItem, "snippet") : null);
                    HashMap thumbnailsObject = (snippetObject != null ? NSDictionary.getDictionaryForKey(snippetObject, "thumbnails") : null);
                    HashMap thumbObject = (thumbnailsObject != null ? NSDictionary.getDictionaryForKey(thumbnailsObject, quality) : null);
                    Uri imageUrl = (thumbObject != null ? NSDictionary.getURLForKey(thumbObject, "url") : null); 
                    if (imageUrl != null) {
                        if (!isDestroyed()) {
                            loadImageAtURL(imageUrl, imageName, new RunBlock() {
                                @Override
                                public void run(Object image) {
                                    if (!isDestroyed()) {
                                        didLoadImageWithName((UIImage) image, imageName);
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
        else {
            didLoadImageWithName(image, imageName);
        }
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void setOwner(UIView owner) {
        super.setOwner(owner);
        // The store is looked up after super.setOwner, and again each time an owner is set.
        mYouTubeStore = YouTubeStore.getMainStore();
    }
}

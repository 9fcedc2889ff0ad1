/*
 * Shows an image chosen by the properties of a loaded record: an app's icon or other subtype
 * image, or its screenshot, or the same images for the first package of a channel. For channels,
 * that first package is picked under a sort rule built from the "sortkey" and "sortorder"
 * properties. didLoadObject picks the path. App loads first query package storage with the final
 * flag true, and only when that yields null repeat the query with false on a background block,
 * then set the result on the main thread. Channel loads count and fetch the first package in the
 * background, then hand its identifier to the app loaders on the main thread.
 */
package net.jalsavo.baseapp;

import android.content.Context;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.basekit.graphics.Rect;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusPackage;
import net.jalsavo.papyrus.app.PackageSortRule;

public class AppImageView extends StoreImageView {

    public AppImageView(Context context, Rect frame) {
        super(context, frame);
    }

    // ----------------------------------------------------------------
    // MARK: - Configuring the View
    // ----------------------------------------------------------------

    @Override
    public void didLoadObject(PapyrusObject record, PapyrusObjectHelper helper) {
        super.didLoadObject(record, helper);

        // The "app" property takes precedence: "channel" is read only when "app" is absent, and
        // when neither is set no image is loaded. The subtype defaults to "icon". Only the exact
        // string "screenshot" switches to screenshot loading, where "thumbnail" defaults to true.
        String appid = valueForProperty("app", null);
        if (appid != null) {
            String subtype = valueForProperty("subtype", "icon");
            if (subtype.equals("screenshot")) {
                loadScreenshotForAppIdentifier(appid, boolValueForProperty("thumbnail", true));
            }
            else {
                // Any other subtype, the default "icon" included, is passed through unchanged as
                // the image subtype.
                loadImageForAppIdentifier(appid, subtype);
            }
        }
        else {
            String channelid = valueForProperty("channel", null);
            if (channelid != null) {
                String subtype = valueForProperty("subtype", "icon");
                if (subtype.equals("screenshot")) {
                    loadScreenshotForChannelIdentifier(channelid, boolValueForProperty("thumbnail", true));
                }
                else {
                    loadImageForChannelIdentifier(channelid, subtype);
                }
            }
        }
    }

    public PackageSortRule getSortRuleForChannel(String channelid) {
        PackageSortRule sortRule = new PackageSortRule();

        // The channelid argument is not consulted; both fields come from this view's own
        // properties, mapped by sortTypeForValue and sortOrderForValue.
        sortRule.sortType = sortTypeForValue(valueForProperty("sortkey"));
        sortRule.sortOrder = sortOrderForValue(valueForProperty("sortorder"));

        return sortRule;
    }

    /**
     * A non-null result from the first storage call with flag true is set synchronously. Otherwise
     * the query is repeated with false off the main thread. The view is updated only on the main
     * thread and only while not destroyed, so a view torn down in the meantime is left alone. A
     * null from the second query leaves the current image unchanged.
     */
    public void loadImageForAppIdentifier(final String identifier, final String subtype) {
        UIImage image = getPackageStorage().getImageForIdentifier(identifier, subtype, true);
        if (image == null) {
            BaseKit.performBlockInBackground(new Runnable() {
                @Override
                public void run() {
                    UIImage image = getPackageStorage().getImageForIdentifier(identifier, subtype, false);
                    if (image != null) {
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isDestroyed()) {
                                    setImage(image);
                                }
                            }
                        });
                    }
                }
            });
        }
        else {
            setImage(image);
        }
    }

    /**
     * All storage work runs in the background. When the channel has at least one package, index 0
     * under the view's sort rule is taken, so the image shown depends on sortkey and sortorder. An
     * empty channel or a null package shows nothing. The identifier then goes to
     * loadImageForAppIdentifier on the main thread, which may start its own background load.
     */
    public void loadImageForChannelIdentifier(final String channelid, final String subtype) {
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                int numberOfPackages = getPackageStorage().getNumberOfPackagesForChannel(channelid);
                if (numberOfPackages > 0) {
                    PackageSortRule sortRule = getSortRuleForChannel(channelid);
                    final PapyrusPackage firstPackage = getPackageStorage().getPackageAtIndexForChannelWithSortRule(0, channelid, sortRule);
                    if (firstPackage != null) {
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isDestroyed()) {
                                    loadImageForAppIdentifier(firstPackage.getIdentifier(), subtype);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Same two-step lookup as loadImageForAppIdentifier, applied to screenshots, with thumbnail
     * selecting which stored variant is read.
     */
    public void loadScreenshotForAppIdentifier(final String identifier, final boolean thumbnail) {
        UIImage image = getPackageStorage().getScreenshotForIdentifier(identifier, thumbnail, true);
        if (image == null) {
            BaseKit.performBlockInBackground(new Runnable() {
                @Override
                public void run() {
                    UIImage image = getPackageStorage().getScreenshotForIdentifier(identifier, thumbnail, false);
                    if (image != null) {
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isDestroyed()) {
                                    setImage(image);
                                }
                            }
                        });
                    }
                }
            });
        }
        else {
            setImage(image);
        }
    }

    public void loadScreenshotForChannelIdentifier(final String channelid, final boolean thumbnail) {
        BaseKit.performBlockInBackground(new Runnable() {
            @Override
            public void run() {
                int numberOfPackages = getPackageStorage().getNumberOfPackagesForChannel(channelid);
                if (numberOfPackages > 0) {
                    PackageSortRule sortRule = getSortRuleForChannel(channelid);
                    final PapyrusPackage firstPackage = getPackageStorage().getPackageAtIndexForChannelWithSortRule(0, channelid, sortRule);
                    if (firstPackage != null) {
                        // This hop uses the view's own performBlockOnMainThread and calls the
                        // loader without an isDestroyed check; the loader's background result
                        // still checks isDestroyed before setting the image.
                        performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                loadScreenshotForAppIdentifier(firstPackage.getIdentifier(), thumbnail);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Matches are exact and case-sensitive: "install" and "running" select their types, and any
     * other string, such as "Install" or an empty one, yields TITLE.
     */
    public PackageSortRule.PackageSortType sortTypeForValue(String string) {
        if (string.equals("install")) {
            return PackageSortRule.PackageSortType.INSTALL;
        }
        if (string.equals("running")) {
            return PackageSortRule.PackageSortType.RUNNING;
        }
        return PackageSortRule.PackageSortType.TITLE;
    }

    /**
     * Only "ascending", "descending" and "random" select an order; every other string falls
     * through to NOORDER.
     */
    public PackageSortRule.PackageSortOrder sortOrderForValue(String string) {
        if (string.equals("ascending")) {
            return PackageSortRule.PackageSortOrder.ASCENDING;
        }
        if (string.equals("descending")) {
            return PackageSortRule.PackageSortOrder.DESCENDING;
        }
        if (string.equals("random")) {
            return PackageSortRule.PackageSortOrder.RANDOM;
        }
        return PackageSortRule.PackageSortOrder.NOORDER;
    }
}

package net.jalsavo.baseapp;
import android.net.Uri;
import java.util.ArrayList;
import java.util.Date;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSLocale;
import net.jalsavo.basekit.NSString;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusCheckBox;
import net.jalsavo.papyrus.PapyrusImageView;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusPhotoView;
import net.jalsavo.papyrus.PapyrusProgressView;
import net.jalsavo.papyrus.PapyrusResourceLoader;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreFile;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StoreProduct;

public class StoreBaseView extends BKView implements PapyrusSbmlView.Delegate,
        PanesObjectView.DataSource, PanesObjectView.Delegate,
        BannerObjectView.DataSource, BannerObjectView.Delegate,
        ShowcaseObjectView.DataSource, ShowcaseObjectView.Delegate,
        CardObjectView.DataSource, CardObjectView.Delegate,
        CellObjectView.DataSource, CellObjectView.Delegate,
        WidgetObjectView.DataSource, StoreBaseViewExportImpl {

    /**
     * The catalog this view shows. It is the default target for notice marks, file lookups and
     * checkbox state.
     */
    private StoreCatalog mCatalog;
    /**
     * Buttons whose state follows app-wide actions; bgm buttons are added here when created.
     */
    private ArrayList<PapyrusButton> mActionButtons;
    /**
     * Every container view created through this view is appended here.
     */
    private ArrayList<ContainerObjectView> mContainerViews;
    /**
     * Set when a product-points label is created.
     */
    private boolean mNeedsInquiringPoints;
    /**
     * Optional. It is consulted only when no cached view exists for an object.
     */
    private Delegate mDelegate;

    @Override
    public PapyrusObjectView sbmlViewCreateViewForObject(final PapyrusSbmlView sbml,
                                                         final PapyrusObject obj, final PapyrusObjectHelper helper) {
        // The delegate is asked only when the cache has no view for this object, and the stock
        // factory only when both give null.
        PapyrusObjectView ovs = getCachedViewForObject(obj, sbml, helper);
        if (ovs == null && mDelegate != null) {
            ovs = mDelegate.storeViewCreateViewForObject(this, obj, sbml, helper);
        }
        if (ovs == null) {
            ovs = sbml.createViewForStockObject(obj, this, helper);
        }
        // Container views are remembered in mContainerViews and returned before any type handling,
        // so a container never gets store bindings here.
        if (ovs instanceof ContainerObjectView) {
            ContainerObjectView con = (ContainerObjectView) ovs;
            mContainerViews.add(con);
            return con;
        }
        if (ovs instanceof PapyrusImageView) {
            final PapyrusImageView imageView = (PapyrusImageView) ovs;
            String type = imageView.valueForProperty("type");
            if (type.equals("icon")) {
                String identifier = imageView.valueForProperty("app", null);
                if (identifier != null) {
                    updateIconViewWithAppIdentifier(imageView, identifier);
                }
                return imageView;
            }
            if (type.equals("cover")) {
                String identifier = imageView.valueForProperty("cover", null);
                if (identifier != null) {
                    updateCoverViewWithCoverIdentifier(imageView, identifier);
                }
                // The default cover is applied whether or not a "cover" identifier was given, so a
                // cover view without one still shows something.
                setDefaultCoverView(imageView);
                return imageView;
            }
            if (type.equals("expired")) {
                // A "product" attribute takes precedence. When it is present the branch returns
                // early and any "membership" attribute on the same tag is ignored.
                final String identifier = imageView.valueForProperty("product", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // productIdentifier に対応する商品を問い合わせてビューを更新（＝期限切れアイコンの反映）する
                    // -----------------------------------------------------------------------

                    boolean ignoresCache = imageView.boolValueForProperty("ignores-cache", false);

                    // 商品を問い合わせる
                    getMainStore().queryProductForIdentifier(identifier, ignoresCache, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreProduct product = (StoreProduct) obj;
                            // The query callback may run off the main thread, so the view update
                            // is posted to the main thread. The view may have been destroyed while
                            // the query was pending, so it is checked before anything is touched.
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 必要であれば期限切れアイコンを設定する
                                    if (!imageView.isDestroyed()) {
                                        // The view is bound to the product identifier before the
                                        // product is applied. This order holds in every
                                        // asynchronous branch below: bind first, then update.
                                        setExpiredViewForProductIdentifier(imageView, identifier);
                                        updateExpiredViewForProduct(imageView, product);
                                    }
                                }
                            });
                        }
                    });
                    return imageView;
                }
                final String membershipIdentifier = imageView.valueForProperty("membership", null);
                if (membershipIdentifier != null) {

                    // -----------------------------------------------------------------------
                    // membershipIdentifier に対応する定期購読情報を問い合わせてビューを更新（＝期限切れアイコンの反映）する
                    // -----------------------------------------------------------------------

                    // 定期購読情報を問い合わせる
                    getMainStore().queryMembershipForIdentifier(membershipIdentifier, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreMembership membership = (StoreMembership) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 必要であれば期限切れアイコンを設定する
                                    if (!imageView.isDestroyed()) {
                                        setExpiredViewForMembershipIdentifier(imageView, membershipIdentifier);
                                        // While the store is still inquiring memberships, the view
                                        // is only bound to the identifier. Its expired state is
                                        // not applied from this possibly incomplete result.
                                        if (!getMainStore().isInquiringMemberships()) {
                                            updateExpiredViewForMembership(imageView, membership);
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
                return imageView;
            }
            if (type.equals("reading-done")) {
                final String identifier = imageView.valueForProperty("item", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // 指定されたアイテム（書籍）を問い合わせて、該当のビューを更新する
                    // -----------------------------------------------------------------------

                    // アイテムを問い合わせる
                    getMainStore().queryItemForIdentifier(identifier, false, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreItem item = (StoreItem) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 読了ビューを設定する
                                    if (!imageView.isDestroyed()) {
                                        setReadingDoneViewForItemIdentifier(imageView, identifier);
                                        updateReadingDoneViewForItem(imageView, item);
                                    }
                                }
                            });
                        }
                    });
                }
                return imageView;
            }
            if (type.equals("notice")) {
                // 既定では現在の「カタログ」に作用する
                String identifier = imageView.valueForProperty("catalog", mCatalog.getIdentifier());
                if (identifier != null) {
                    StoreCatalog catalog = getMainStore().getCatalogForIdentifier(identifier);
                    setNoticeMarkForCatalogIdentifier(imageView, identifier);
                    updateNoticeMarkForCatalog(imageView, catalog);
                }
                return imageView;
            }
            if (type.equals("profile")) {
                if (getMainCloud().getProfileImage() != null) {
                    imageView.setImage(getMainCloud().getProfileImage());
                }
                return imageView;
            }
            return imageView;
        }
        if (ovs instanceof PapyrusPhotoView) {
            final PapyrusPhotoView photoView = (PapyrusPhotoView) ovs;
            // For photo views, "type" and "cover" are read from the model object rather than from
            // the view; the other attributes come from the view as in the image view branch.
            String type = obj.valueForProperty("type");
            if (type.equals("icon")) {
                String identifier = photoView.valueForProperty("app", null);
                if (identifier != null) {
                    updateIconViewWithAppIdentifier(photoView, identifier);
                }
                return photoView;
            }
            if (type.equals("cover")) {
                String identifier = obj.valueForProperty("cover");
                if (identifier != null) {
                    updateCoverViewWithCoverIdentifier(photoView, identifier);
                }
                setDefaultCoverView(photoView);
                return photoView;
            }
            if (type.equals("expired")) {
                final String identifier = photoView.valueForProperty("product", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // productIdentifier に対応する商品を問い合わせてビューを更新（＝期限切れアイコンの反映）する
                    // -----------------------------------------------------------------------

                    boolean ignoresCache = photoView.boolValueForProperty("ignores-cache", false);

                    // 商品を問い合わせる
                    getMainStore().queryProductForIdentifier(identifier, ignoresCache, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreProduct product = (StoreProduct) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 必要であれば期限切れアイコンを設定する
                                    if (!photoView.isDestroyed()) {
                                        setExpiredViewForProductIdentifier(photoView, identifier);
                                        updateExpiredViewForProduct(photoView, product);
                                    }
                                }
                            });
                        }
                    });
                    return photoView;
                }
                final String membershipIdentifier = photoView.valueForProperty("membership", null);
                if (membershipIdentifier != null) {

                    // -----------------------------------------------------------------------
                    // membershipIdentifier に対応する定期購読情報を問い合わせてビューを更新（＝期限切れアイコンの反映）する
                    // -----------------------------------------------------------------------

                    // 定期購読情報を問い合わせる
                    getMainStore().queryMembershipForIdentifier(membershipIdentifier, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreMembership membership = (StoreMembership) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 必要であれば期限切れアイコンを設定する
                                    if (!photoView.isDestroyed()) {
                                        setExpiredViewForMembershipIdentifier(photoView, membershipIdentifier);
                                        if (!getMainStore().isInquiringMemberships()) {
                                            updateExpiredViewForMembership(photoView, membership);
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
                return photoView;
            }
            if (type.equals("reading-done")) {
                final String identifier = photoView.valueForProperty("item", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // 指定されたアイテム（書籍）を問い合わせて、該当のビューを更新する
                    // -----------------------------------------------------------------------

                    // アイテムを問い合わせる
                    getMainStore().queryItemForIdentifier(identifier, false, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreItem item = (StoreItem) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 読了ビューを設定する
                                    if (!photoView.isDestroyed()) {
                                        setReadingDoneViewForItemIdentifier(photoView, identifier);
                                        updateReadingDoneViewForItem(photoView, item);
                                    }
                                }
                            });
                        }
                    });
                }
                return photoView;
            }
            if (type.equals("profile")) {
                if (getMainCloud().getProfileImage() != null) {
                    photoView.setImage(getMainCloud().getProfileImage());
                }
                return photoView;
            }
            return photoView;
        }
        if (ovs instanceof PapyrusButton) {
            final PapyrusButton button = (PapyrusButton) ovs;
            String type = button.valueForProperty("type");
            if (type.equals("icon")) {
                String identifier = button.valueForProperty("app", null);
                if (identifier != null) {
                    updateIconViewWithAppIdentifier(button, identifier);
                }
                return button;
            }
            if (type.equals("cover")) {
                String identifier = button.valueForProperty("cover", null);
                if (identifier != null) {
                    updateCoverViewWithCoverIdentifier(button, identifier);
                }
                setDefaultCoverView(button);
                return button;
            }
            if (type.equals("purchase")) {
                final String identifier = button.valueForProperty("product", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // productIdentifier に対応する商品を問い合わせて purchase ボタンを構成する
                    // -----------------------------------------------------------------------

                    // 対象タグから、商品識別子を含むすべての属性の値を取得する
                    ArrayList<String> allIdentifiers = button.valuesForProperties(NSArray.getArrayWithObjects(new String[]{
                            "product", "pricing-product", "reward-product"}));
                    boolean ignoresCache = button.boolValueForProperty("ignores-cache", false);
                    getMainStore().queryProductListForIdentifiers(allIdentifiers, ignoresCache, new RunBlock() {
                        @Override
                        public void run(Object obj) {
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!button.isDestroyed()) {
                                        setPurchaseButtonForProductIdentifier(button, identifier);
                                        // The list query's result object is not used. The bound
                                        // product is read back from the store after the list has
                                        // loaded. With ignores-cache true, the query is asked to
                                        // skip cached product data.
                                        StoreProduct product = getMainStore().getProductForIdentifier(identifier);
                                        updatePurchaseButtonForProduct(button, product);
                                    }
                                }
                            });
                        }
                    });

                    // "label" 属性が指定されていない場合はアクティビティインジケータを表示する
                    if (button.valueForProperty("label", null) == null) {
                        button.startActivityIndicator();
                    }
                }
                return button;
            }
            if (type.equals("preview")) {
                final String identifier = button.valueForProperty("product", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // productIdentifier に対応する商品を問い合わせて preview ボタンを構成する
                    // -----------------------------------------------------------------------

                    boolean ignoresCache = button.boolValueForProperty("ignores-cache", false);
                    getMainStore().queryProductForIdentifier(identifier, ignoresCache, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreProduct product = (StoreProduct) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!button.isDestroyed()) {
                                        setPreviewButtonForProductIdentifier(button, identifier);
                                        updatePreviewButtonForProduct(button, product);
                                    }
                                }
                            });
                        }
                    });
                }
                return button;
            }
            if (type.equals("open")) {
                final String identifier = button.valueForProperty("item", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // itemIdentifier で指定されたアイテム（書籍）を問い合わせて open ボタンを構成する
                    // -----------------------------------------------------------------------

                    getMainStore().queryItemForIdentifier(identifier, false, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreItem item = (StoreItem) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!button.isDestroyed()) {
                                        setOpenButtonForItemIdentifier(button, identifier);
                                        updateOpenButtonForItem(button, item);
                                    }
                                }
                            });
                        }
                    });
                }
                return button;
            }
            if (type.equals("update")) {
                final String identifier = button.valueForProperty("item", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // itemIdentifier で指定されたアイテム（書籍）を問い合わせて update ボタンを構成する
                    // -----------------------------------------------------------------------

                    // 第2引数が true であることに注意
                    getMainStore().queryItemForIdentifier(identifier, true, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreItem item = (StoreItem) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!button.isDestroyed()) {
                                        setUpdateButtonForItemIdentifier(button, identifier);
                                        updateUpdateButtonForItem(button, item);
                                    }
                                }
                            });
                        }
                    });
                }
                return button;
            }
            if (type.equals("download")) {
                final String identifier = button.valueForProperty("item", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // itemIdentifier で指定されたアイテム（書籍）を問い合わせて download ボタンを構成する
                    // -----------------------------------------------------------------------

                    getMainStore().queryItemForIdentifier(identifier, false, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreItem item = (StoreItem) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!button.isDestroyed()) {
                                        setDownloadButtonForItemIdentifier(button, identifier);
                                        updateDownloadButtonForItem(button, item);
                                    }
                                }
                            });
                        }
                    });
                } else {
                    // Without an "item" attribute the download button falls back to a file
                    // download. The file is resolved synchronously from the filename, relative to
                    // the object view's base path and the current catalog.
                    String filename = button.valueForProperty("filename", null);
                    if (filename != null) {
                        String basePath = getBasePathForObjectView(button);
                        StoreFile file = getFileStorage().getFileForFilename(filename, basePath, mCatalog);
                        setDownloadButtonForFilename(button, filename, basePath);
                        updateDownloadButtonForFile(button, file);
                    }
                }
                return button;
            }
            if (type.equals("reading-progress")) {
                final String identifier = button.valueForProperty("item", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // itemIdentifier で指定されたアイテム（書籍）を問い合わせて reading-progress ボタンを構成する
                    // -----------------------------------------------------------------------

                    getMainStore().queryItemForIdentifier(identifier, false, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreItem item = (StoreItem) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!button.isDestroyed()) {
                                        setReadingProgressButtonForItemIdentifier(button, identifier);
                                        updateReadingProgressButtonForItem(button, item);
                                    }
                                }
                            });
                        }
                    });
                }
                return button;
            }
            if (type.equals("reading-done")) {
                final String identifier = button.valueForProperty("item", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // itemIdentifier で指定されたアイテム（書籍）を問い合わせて reading-done ボタンを構成する
                    // -----------------------------------------------------------------------

                    getMainStore().queryItemForIdentifier(identifier, false, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreItem item = (StoreItem) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!button.isDestroyed()) {
                                        setReadingDoneButtonForItemIdentifier(button, identifier);
                                        updateReadingDoneButtonForItem(button, item);
                                    }
                                }
                            });
                        }
                    });
                }
                return button;
            }
            if (type.equals("points")) {
                final String identifier = button.valueForProperty("points", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // identifier で指定されたポイントを問い合わせてポイントボタンを構成する
                    // -----------------------------------------------------------------------

                    boolean ignoresCache = button.boolValueForProperty("ignores-cache", false);
                    getMainStore().queryPointsForIdentifier(identifier, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!button.isDestroyed()) {
                                        setPointsButtonForPointsIdentifier(button, identifier);
                                        // The callback ignores the query result and reads the
                                        // points the store now holds for this identifier.
                                        updatePointsButtonForPoints(button,
                                                getMainStore().getPointsForIdentifier(identifier));
                                    }
                                }
                            });
                        }
                    });
                }
                return button;
            }
            if (type.equals("subscribe")) {
                final String identifier = button.valueForProperty("membership", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // membershipIdentifier で指定された定期購読情報を問い合わせて subscribe ボタンを構成する
                    // -----------------------------------------------------------------------

                    getMainStore().queryMembershipForIdentifier(identifier, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreMembership membership = (StoreMembership) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!button.isDestroyed()) {
                                        setSubscribeButtonForMembershipIdentifier(button, identifier);
                                        updateSubscribeButtonForMembership(button, membership);
                                    }
                                }
                            });
                        }
                    });

                    // "label" 属性が指定されていない場合はアクティビティインジケータを表示する
                    if (button.valueForProperty("label", null) == null) {
                        button.startActivityIndicator();
                    }
                }
                return button;
            }
            if (type.equals("wishlist")) {
                final String identifier = button.valueForProperty("item", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // itemIdentifier で指定されたアイテム（書籍）を問い合わせて wishlist ボタンを構成する
                    // -----------------------------------------------------------------------

                    getMainStore().queryItemForIdentifier(identifier, false, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreItem item = (StoreItem) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!button.isDestroyed()) {
                                        setWishlistButtonForItemIdentifier(button, identifier);
                                        updateWishlistButtonForItem(button, item);
                                    }
                                }
                            });
                        }
                    });
                }
                return button;
            }
            if (type.equals("play") || type.equals("pause")) {
                String identifier = button.valueForProperty("filename", null);
                if (identifier != null) {

                    // メディアファイルを再生／一時停止するボタンを構成する
                    PapyrusResourceLoader loader = getResourceLoader();
                    // "media" defaults to "audio". Any value other than "audio" or "video" leaves
                    // the button unconfigured, but it is still returned.
                    String media = button.valueForProperty("media", "audio");
                    if (media.equals("audio")) {
                        // Playback first looks for a bundled resource. If there is none, it uses
                        // the Records path with the extension forced to m4a; for example, a path
                        // ending "take1.wav" becomes "take1.m4a".
                        String path = loader.getResourcePathWithName(identifier, "Audios");
                        if (path == null) {
                            path = loader.getResourcePathWithName(identifier, "Records");
                            path = NSString.getStringByAppendingPathExtension(NSString.getStringByDeletingPathExtension(path), "m4a");
                        }
                        Uri uri = loader.getFileURLWithPath(path);
                        setMediaButtonForURL(button, uri);
                    } else if (media.equals("video")) {
                        // Same lookup order as audio, but the Records fallback is forced to mp4.
                        String path = loader.getResourcePathWithName(identifier, "Videos");
                        if (path == null) {
                            path = loader.getResourcePathWithName(identifier, "Records");
                            path = NSString.getStringByAppendingPathExtension(NSString.getStringByDeletingPathExtension(path), "mp4");
                        }
                        Uri uri = loader.getFileURLWithPath(path);
                        setMediaButtonForURL(button, uri);
                    }
                    return button;
                } else {
                    // With no "filename", the button plays the "url" attribute instead. If neither
                    // is set, the button is left unconfigured.
                    Uri uri = button.URLForProperty("url");
                    if (uri != null) {
                        setMediaButtonForURL(button, uri);
                    }
                    return button;
                }
            }
            if (type.equals("record")) {
                String identifier = button.valueForProperty("filename", null);
                if (identifier != null) {

                    // メディアファイルを録音するボタンを構成する
                    PapyrusResourceLoader loader = getResourceLoader();
                    String media = button.valueForProperty("media", "audio");
                    if (media.equals("audio")) {
                        // Recording always targets the data path under Records and never the
                        // bundled Audios or Videos resources. The extension is forced to m4a for
                        // audio and to mp4 for video.
                        String path = loader.getDataPathWithName(identifier, "Records");
                        path = NSString.getStringByAppendingPathExtension(NSString.getStringByDeletingPathExtension(path), "m4a");
                        Uri uri = loader.getFileURLWithPath(path);
                        setMediaButtonForURL(button, uri);
                    } else if (media.equals("video")) {
                        String path = loader.getDataPathWithName(identifier, "Records");
                        path = NSString.getStringByAppendingPathExtension(NSString.getStringByDeletingPathExtension(path), "mp4");
                        Uri uri = loader.getFileURLWithPath(path);
                        setMediaButtonForURL(button, uri);
                    }
                    return button;
                } else {
                    Uri uri = button.URLForProperty("url");
                    if (uri != null) {
                        setMediaButtonForURL(button, uri);
                    }
                    return button;
                }
            }
            if (type.equals("work")) {
                button.valueForProperty("subview", null);
                return button;
            }
            if (type.equals("bgm")) {
                // The selected state mirrors whether BGM is playing when the button is created.
                // The button is kept in mActionButtons with the other action buttons.
                button.setSelected(isPlayingBGM());
                mActionButtons.add(button);
                return button;
            }
            if (type.equals("profile")) {
                if (getMainCloud().getProfileImage() != null) {
                    button.setImage(getMainCloud().getProfileImage());
                }
                return button;
            }
            return button;
        }
        if (ovs instanceof PapyrusLabel) {
            final PapyrusLabel label = (PapyrusLabel) ovs;
            String type = label.valueForProperty("type");
            // Price labels load only the product and pricing-product identifiers. Unlike the
            // purchase button, they do not load reward-product.
            if (type.equals("price")) {
                final String identifier = label.valueForProperty("product", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // productIdentifier に対応する商品を問い合わせて（価格）ラベルを構成する
                    // -----------------------------------------------------------------------

                    // 対象タグから、商品識別子を含むすべての属性の値を取得する
                    ArrayList<String> allIdentifiers = label.valuesForProperties(NSArray.getArrayWithObjects(new String[]{
                            "product", "pricing-product"}));
                    boolean ignoresCache = label.boolValueForProperty("ignores-cache", false);
                    getMainStore().queryProductListForIdentifiers(allIdentifiers, ignoresCache, new RunBlock() {
                        @Override
                        public void run(Object obj) {
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.isDestroyed()) {
                                        setPriceLabelForProductIdentifier(label, identifier);
                                        StoreProduct product = getMainStore().getProductForIdentifier(identifier);
                                        updatePriceLabelForProduct(label, product);
                                    }
                                }
                            });
                        }
                    });

                    // "text" 属性が指定されていない場合はアクティビティインジケータを表示する
                    if (label.valueForProperty("text", null) == null) {
                        label.startActivityIndicator();
                    }
                }
                return label;
            }
            if (type.equals("download")) {
                final String identifier = label.valueForProperty("item", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // itemIdentifier で指定されたアイテム（書籍）を問い合わせて download ラベルを構成する
                    // -----------------------------------------------------------------------

                    getMainStore().queryItemForIdentifier(identifier, false, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreItem item = (StoreItem) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.isDestroyed()) {
                                        setDownloadLabelForItemIdentifier(label, identifier);
                                        updateDownloadLabelForItem(label, item);
                                    }
                                }
                            });
                        }
                    });
                } else {
                    String filename = label.valueForProperty("filename", null);
                    if (filename != null) {
                        String basePath = getBasePathForObjectView(label);
                        StoreFile file = getFileStorage().getFileForFilename(filename, basePath, mCatalog);
                        setDownloadLabelForFilename(label, filename, basePath);
                        // Without an "item" attribute the download label falls back to a
                        // synchronously resolved file, as the download button does.
                        updateDownloadingLabelForFile(label, file);
                    }
                }
                return label;
            }
            if (type.equals("reading-progress")) {
                final String identifier = label.valueForProperty("item", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // itemIdentifier で指定されたアイテム（書籍）を問い合わせて reading-progress ラベルを構成する
                    // -----------------------------------------------------------------------

                    getMainStore().queryItemForIdentifier(identifier, false, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreItem item = (StoreItem) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.isDestroyed()) {
                                        setReadingProgressLabelForItemIdentifier(label, identifier);
                                        updateReadingProgressLabelForItem(label, item);
                                    }
                                }
                            });
                        }
                    });
                }
                return label;
            }
            if (type.equals("reading-done")) {
                final String identifier = label.valueForProperty("item", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // itemIdentifier で指定されたアイテム（書籍）を問い合わせて reading-done ラベルを構成する
                    // -----------------------------------------------------------------------

                    getMainStore().queryItemForIdentifier(identifier, false, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreItem item = (StoreItem) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.isDestroyed()) {
                                        // The reading-done label uses the same view-level binding
                                        // and update as the reading-done image and photo views,
                                        // not a label-specific pair.
                                        setReadingDoneViewForItemIdentifier(label, identifier);
                                        updateReadingDoneViewForItem(label, item);
                                    }
                                }
                            });
                        }
                    });
                }
                return label;
            }
            if (type.equals("purchased-date")) {
                final String identifier = label.valueForProperty("product", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // productIdentifier に対応する商品を問い合わせて購入日ラベルを構成する
                    // -----------------------------------------------------------------------

                    boolean ignoresCache = label.boolValueForProperty("ignores-cache", false);
                    getMainStore().queryProductForIdentifier(identifier, ignoresCache, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreProduct product = (StoreProduct) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.isDestroyed()) {
                                        setPurchaseDateLabelForProductIdentifier(label, identifier);
                                        updatePurchaseDateLabelForProduct(label, product);
                                    }
                                }
                            });
                        }
                    });
                }
                return label;
            }
            if (type.equals("subscribe-date")) {
                final String identifier = label.valueForProperty("membership", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // membershipIdentifier に対応する定期購読情報を問い合わせて購読日ラベルを構成する
                    // -----------------------------------------------------------------------

                    getMainStore().queryMembershipForIdentifier(identifier, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreMembership membership = (StoreMembership) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.isDestroyed()) {
                                        setSubscribeDateLabelForMembershipIdentifier(label, identifier);
                                        // As with the expired views, the subscribe date is applied
                                        // only once the store is no longer inquiring memberships;
                                        // until then the label is only bound.
                                        if (!getMainStore().isInquiringMemberships()) {
                                            updateSubscribeDateLabelForMembership(label, membership);
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
                return label;
            }
            // Product precedence applies here too. A "product" attribute returns early, and
            // "membership" is consulted only when it is absent.
            if (type.equals("expired-date")) {
                final String identifier = label.valueForProperty("product", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // productIdentifier に対応するコンテンツの有効期限の日付を問い合わせてラベルを構成する
                    // -----------------------------------------------------------------------

                    boolean ignoresCache = label.boolValueForProperty("ignores-cache", false);
                    getMainStore().queryProductForIdentifier(identifier, ignoresCache, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreProduct product = (StoreProduct) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.isDestroyed()) {
                                        setExpiredDateLabelForProductIdentifier(label, identifier);
                                        updateExpiredDateLabelForProduct(label, product);
                                    }
                                }
                            });
                        }
                    });
                    return label;
                }
                final String membershipIdentifier = label.valueForProperty("membership", null);
                if (membershipIdentifier != null) {

                    // -----------------------------------------------------------------------
                    // membershipIdentifier に対応するコンテンツの有効期限の日付を問い合わせてラベルを構成する
                    // -----------------------------------------------------------------------

                    getMainStore().queryMembershipForIdentifier(membershipIdentifier, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreMembership membership = (StoreMembership) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.isDestroyed()) {
                                        setExpiredDateLabelForMembershipIdentifier(label, membershipIdentifier);
                                        if (!getMainStore().isInquiringMemberships()) {
                                            updateExpiredDateLabelForMembership(label, membership);
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
                return label;
            }
            // Expiry follows the same product-then-membership precedence as expired-date, with the
            // same membership gate on the update.
            if (type.equals("expiry")) {
                final String identifier = label.valueForProperty("product", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // productIdentifier に対応する有効期限を問い合わせてラベルを構成する
                    // -----------------------------------------------------------------------

                    boolean ignoresCache = label.boolValueForProperty("ignores-cache", false);
                    getMainStore().queryProductForIdentifier(identifier, ignoresCache, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreProduct product = (StoreProduct) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.isDestroyed()) {
                                        setExpiryLabelForProductIdentifier(label, identifier);
                                        updateExpiryLabelForProduct(label, product);
                                    }
                                }
                            });
                        }
                    });
                    return label;
                }
                final String membershipIdentifier = label.valueForProperty("membership", null);
                if (membershipIdentifier != null) {

                    // -----------------------------------------------------------------------
                    // membershipIdentifier に対応する定期購読の有効期限を問い合わせてラベルを構成する
                    // -----------------------------------------------------------------------

                    getMainStore().queryMembershipForIdentifier(membershipIdentifier, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreMembership membership = (StoreMembership) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.isDestroyed()) {
                                        setExpiryLabelForMembershipIdentifier(label, membershipIdentifier);
                                        if (!getMainStore().isInquiringMemberships()) {
                                            updateExpiryLabelForMembership(label, membership);
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
                return label;
            }
            if (type.equals("membership-number")) {
                final String identifier = label.valueForProperty("membership", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // membershipIdentifier に対応する会員番号を問い合わせてラベルを構成する
                    // -----------------------------------------------------------------------

                    getMainStore().queryMembershipForIdentifier(identifier, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreMembership membership = (StoreMembership) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.isDestroyed()) {
                                        setMembershipNumberLabelForMembershipIdentifier(label, identifier);
                                        // The membership number is applied only once the store has
                                        // finished inquiring memberships.
                                        if (!getMainStore().isInquiringMemberships()) {
                                            updateMembershipNumberLabelForMembership(label, membership);
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
                return label;
            }
            // A "points" attribute shows a points balance directly. Otherwise a "product"
            // attribute shows that product's points. With neither, control falls through to the
            // final return.
            if (type.equals("points")) {
                final String identifier = label.valueForProperty("points", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // identifier で指定されたポイント数を問い合わせてラベルを構成する
                    // -----------------------------------------------------------------------

                    boolean ignoresCache = label.boolValueForProperty("ignores-cache", false);
                    getMainStore().queryPointsForIdentifier(identifier, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.isDestroyed()) {
                                        setPointsLabelForPointsIdentifier(label, identifier);
                                        updatePointsLabelForPoints(label,
                                                getMainStore().getPointsForIdentifier(identifier));
                                    }
                                }
                            });
                        }
                    });
                    // The spinner appears only when the label has no "text" of its own to show
                    // meanwhile.
                    if (label.valueForProperty("text", null) == null) {
                        label.startActivityIndicator();
                    }
                    return label;
                }
                final String productIdentifier = label.valueForProperty("product", null);
                if (productIdentifier != null) {

                    // -----------------------------------------------------------------------
                    // productIdentifier で指定された商品のポイント数を問い合わせてラベルを構成する
                    // -----------------------------------------------------------------------

                    boolean ignoresCache = label.boolValueForProperty("ignores-cache", false);
                    getMainStore().queryProductForIdentifier(productIdentifier, ignoresCache, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            final StoreProduct product = (StoreProduct) obj;
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.isDestroyed()) {
                                        setPointsLabelForProductIdentifier(label, productIdentifier);
                                        // ポイント問い合わせ中は更新しない
                                        if (!getMainStore().isInquiringPoints()) {
                                            updatePointsLabelForProduct(label, product);
                                        }
                                    }
                                }
                            });
                        }
                    });
                    if (label.valueForProperty("text", null) == null) {
                        label.startActivityIndicator();
                    }

                    // Only the product-points label sets this flag, marking that this view holds
                    // product labels whose points still need to be inquired. The flag is never
                    // cleared here.
                    mNeedsInquiringPoints = true;
                    return label;
                }
            } else if (type.equals("refill")) {
                final String identifier = label.valueForProperty("points", null);
                if (identifier != null) {

                    // -----------------------------------------------------------------------
                    // identifier で指定されたポイント数を問い合わせて「入金」ラベルを構成する
                    // -----------------------------------------------------------------------

                    boolean ignoresCache = label.boolValueForProperty("ignores-cache", false);
                    // A refill label binds to a points identifier only. Without "points" it falls
                    // through to the final return unconfigured.
                    getMainStore().queryPointsForIdentifier(identifier, new RunBlock() {
                        @Override
                        public void run(final Object obj) {
                            BaseKit.performBlockOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!label.isDestroyed()) {
                                        setRefillLabelForPointsIdentifier(label, identifier);
                                        updateRefillLabelForPoints(label,
                                                getMainStore().getPointsForIdentifier(identifier));
                                    }
                                }
                            });
                        }
                    });
                    if (label.valueForProperty("text", null) == null) {
                        label.startActivityIndicator();
                    }
                    return label;
                }
            } else if (type.equals("play")) {

                // For labels, an explicit "url" wins over "filename". This is the reverse of the
                // play button, which checks "filename" first.
                Uri uri = label.URLForProperty("url");
                if (uri == null) {
                    PapyrusResourceLoader loader = getResourceLoader();
                    String identifier = label.valueForProperty("filename", null);
                    if (identifier != null) {
                        String path;
                        // Any "media" value other than "video", including a missing one, is
                        // treated as audio. The play button instead ignores unknown values.
                        if (label.valueForProperty("media", "audio").equals("video")) {

                            // まず Videos から探す
                            path = loader.getResourcePathWithName(identifier, "Videos");
                            if (path == null) {

                                // なければ Records の mp4 を使う
                                String video = loader.getResourcePathWithName(identifier, "Records");
                                path = NSString.getStringByAppendingPathExtension(NSString.getStringByDeletingPathExtension(video), "mp4");
                            }
                        } else {

                            // まず Audios から探す
                            path = loader.getResourcePathWithName(identifier, "Audios");
                            if (path == null) {

                                // なければ Records の m4a を使う
                                String audio = loader.getResourcePathWithName(identifier, "Records");
                                path = NSString.getStringByAppendingPathExtension(NSString.getStringByDeletingPathExtension(audio), "m4a");
                            }
                        }
                        uri = loader.getFileURLWithPath(path);
                    }
                }
                if (uri != null) {

                    // メディアラベルを設定する
                    setMediaLabelForURL(label, uri);
                }
                return label;
            } else if (type.equals("record")) {

                // Record labels also prefer "url". Otherwise they build a Records data path whose
                // extension is forced to mp4 for video and to m4a for anything else.
                Uri uri = label.URLForProperty("url");
                if (uri == null) {
                    PapyrusResourceLoader loader = getResourceLoader();
                    String identifier = label.valueForProperty("filename", null);
                    if (identifier != null) {
                        String path;
                        String media = label.valueForProperty("media", "audio");
                        if (media.equals("video")) {
                            String mp4 = loader.getDataPathWithName(identifier, "Records");
                            path = NSString.getStringByAppendingPathExtension(NSString.getStringByDeletingPathExtension(mp4), "mp4");
                        } else {
                            String audio = loader.getDataPathWithName(identifier, "Records");
                            path = NSString.getStringByAppendingPathExtension(NSString.getStringByDeletingPathExtension(audio), "m4a");
                        }
                        uri = loader.getFileURLWithPath(path);
                    }
                }
                if (uri != null) {

                    // メディアラベルを設定する
                    setMediaLabelForURL(label, uri);
                }
                return label;
            } else if (type.equals("info")) {
                // "subtype" is the preferred attribute name. "info-type" is read only when
                // "subtype" is absent. With neither, the label is left untouched.
                String infoType = label.valueForProperty("subtype", null);
                if (infoType == null) {

                    // subtype 属性がないときは info-type 属性を使う
                    infoType = label.valueForProperty("info-type", null);
                }
                if (infoType != null) {
                    setInfoLabelForType(label, infoType);
                    updateInfoLabelForType(label, infoType);
                }
                return label;
            } else if (type.equals("date")) {
                String dateText = label.valueForProperty("text", null);
                if (dateText != null) {
                    // Without "source-format", the text is parsed as year-month-day and 24-hour
                    // time separated by a space. Source locale and time zone come from their own
                    // attributes.
                    String sourceFormat = label.valueForProperty("source-format", "yyyy-MM-dd HH:mm:ss");
                    NSLocale sourceLocale = label.localeForProperty("source-locale");
                    Date date = getDateFromString(dateText, sourceFormat, sourceLocale,
                            label.timeZoneForProperty("source-timezone"));
                    setDateLabelForDate(label, date);
                    // The label gets the parsed date plus the current time as the reference for
                    // its first rendering.
                    Date now = new Date();
                    updateDateLabel(label, now);
                } else {
                    // A date label without "text" is still set up, with a null date, so it goes
                    // through the same update path as a dated one.
                    setDateLabelForDate(label, null);
                    Date now = new Date();
                    updateDateLabel(label, now);
                }
                return label;
            } else if (type.equals("time")) {
                String timeSource = label.valueForProperty("source", null);
                if (timeSource != null) {
                    // The time source is resolved to an expiry time once here; the label is then
                    // bound to the source name.
                    double time = getExpireTimeForTimeSource(timeSource);
                    setTimeLabelForSource(label, timeSource);
                    updateTimeLabel(label, time);
                }
                return label;
            } else if (type.equals("number")) {
                String text = label.valueForProperty("text", null);
                // The default format "%f" prints six fraction digits; for example, text "3.5" is
                // shown as "3.500000".
                String format = label.formatForProperty("format", "%f");
                if (text != null) {
                    // The text is parsed as a float before formatting, so only float precision
                    // survives into the displayed number.
                    label.setText(String.format(format, NSString.floatValue(text)));
                }
                return label;
            } else if (type.equals("percent")) {
                String text = label.valueForProperty("text", null);
                if (text != null) {
                    // This default is passed through unchanged when the tag has no
                    // "min-fraction-digits" attribute.
                    int minFractionDigits = label.intValueForProperty("min-fraction-digits", Integer.MAX_VALUE - 1);
                    String percent = getPercentStringFromNumber(NSString.floatValue(text), minFractionDigits);
                    // "#_" is the placeholder for the formatted value. Every occurrence is
                    // replaced; for example, format "(#_)" with a formatted value "12%" shows
                    // "(12%)". The default format shows the value alone.
                    String format = label.formatForProperty("format", "#_");
                    label.setText(format.replace("#_", percent));
                }
                return label;
            } else if (type.equals("decimal")) {
                String text = label.valueForProperty("text", null);
                if (text != null) {
                    int minFractionDigits = label.intValueForProperty("min-fraction-digits", Integer.MAX_VALUE - 1);
                    // Decimal labels use the same placeholder scheme as percent labels, with the
                    // number formatted as a decimal.
                    String decimal = getDecimalFromNumber(NSString.floatValue(text), minFractionDigits);
                    String format = label.formatForProperty("format", "#_");
                    label.setText(format.replace("#_", decimal));
                }
                return label;
            } else if (type.equals("currency")) {
                String text = label.valueForProperty("text", null);
                if (text != null) {
                    // The currency is formatted for the locale named by the "locale" attribute,
                    // then substituted into the "#_" placeholder like the percent and decimal
                    // labels.
                    NSLocale locale = label.localeForProperty("locale");
                    int minFractionDigits = label.intValueForProperty("min-fraction-digits", Integer.MAX_VALUE - 1);
                    String currency = getCurrencyStringFromNumber(NSString.floatValue(text), locale, minFractionDigits);
                    String format = label.formatForProperty("format", "#_");
                    label.setText(format.replace("#_", currency));
                }
                return label;
            }
            return label;
        }
        if (ovs instanceof PapyrusCheckBox) {
            PapyrusCheckBox checkBox = (PapyrusCheckBox) ovs;
            String type = checkBox.valueForProperty("type");
            // A categorize checkbox is checked only when the catalog already has all of the listed
            // categories in the given display unit. Both attributes must be present, or the
            // checkbox's state is left as is.
            if (type.equals("categorize")) {
                String unitIdentifier = checkBox.valueForProperty("display-unit", null);
                ArrayList<String> categoryIdentifiers = checkBox.valuesForProperty("categories-to-add");
                if (unitIdentifier != null && categoryIdentifiers != null) {
                    boolean on = mCatalog.hasCategoriesForIdentifier(categoryIdentifiers, unitIdentifier);
                    checkBox.setSelected(on);
                }
            } else if (type.equals("display-unit")) {
                String unitIdentifier = checkBox.valueForProperty("display-unit", null);
                if (unitIdentifier != null) {
                    // A display-unit checkbox is checked when the current catalog has that display
                    // unit.
                    boolean on = mCatalog.hasDisplayUnitForIdentifier(unitIdentifier);
                    checkBox.setSelected(on);
                }
            }
            return checkBox;
        }
        if (ovs instanceof PapyrusProgressView) {
            PapyrusProgressView progressView = (PapyrusProgressView) ovs;
            String type = progressView.valueForProperty("type");
            if (type.equals("play")) {
                String identifier = progressView.valueForProperty("filename", null);
                if (identifier != null) {

                    // The progress view resolves media like the play button, with one difference:
                    // its Records fallback uses the data path rather than the resource path.
                    PapyrusResourceLoader loader = getResourceLoader();
                    String media = progressView.valueForProperty("media", "audio");
                    if (media.equals("audio")) {

                        // まず Audios から探す
                        String path = loader.getResourcePathWithName(identifier, "Audios");
                        if (path == null) {

                            // なければ Records の m4a を使う
                            String audio = loader.getDataPathWithName(identifier, "Records");
                            path = NSString.getStringByAppendingPathExtension(NSString.getStringByDeletingPathExtension(audio), "m4a");
                        }
                        Uri uri = Uri.parse(String.format("file://%s", path));
                        setMediaProgressViewForURL(progressView, uri);
                    } else if (media.equals("video")) {

                        // まず Videos から探す
                        String path = loader.getResourcePathWithName(identifier, "Videos");
                        if (path == null) {

                            // なければ Records の mp4 を使う
                            String video = loader.getDataPathWithName(identifier, "Records");
                            path = NSString.getStringByAppendingPathExtension(NSString.getStringByDeletingPathExtension(video), "mp4");
                        }
                        Uri uri = Uri.parse(String.format("file://%s", path));
                        setMediaProgressViewForURL(progressView, uri);
                    }
                } else {
                    // Without "filename" the progress view follows the "url" attribute; with
                    // neither it is left unconfigured.
                    Uri uri = progressView.URLForProperty("url");
                    if (uri != null) {

                        // メディアのプログレスビューを設定する
                        setMediaProgressViewForURL(progressView, uri);
                    }
                }
            } else if (type.equals("record")) {
                // 録音
            } else if (type.equals("time")) {
                // 時間
            }
            // Record and time progress views get no configuration here and are returned as
            // created.
            return progressView;
        }
        // Views of any other class are returned exactly as resolved, with no type handling.
        return ovs;
    }

}

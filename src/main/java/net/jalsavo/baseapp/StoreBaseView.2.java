package net.jalsavo.baseapp;
import android.net.Uri;
import java.util.ArrayList;
import java.util.Date;
import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BKView;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSArray;
import net.jalsavo.basekit.NSLocale;
import net.jalsavo.basekit.R;
import net.jalsavo.basekit.RunBlock;
import net.jalsavo.basekit.UIDevice;
import net.jalsavo.basekit.UIView;
import net.jalsavo.papyrus.PapyrusAppInfo;
import net.jalsavo.papyrus.PapyrusButton;
import net.jalsavo.papyrus.PapyrusLabel;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.PapyrusProgressView;
import net.jalsavo.papyrus.PapyrusSbmlView;
import net.jalsavo.papyrus.PapyrusSlider;
import net.jalsavo.papyrus.PapyrusTopSection;
import net.jalsavo.papyrus.cloud.CloudSession;
import net.jalsavo.papyrus.cloud.MainCloud;
import net.jalsavo.papyrus.cloud.UserInfo;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.store.DisplayUnit;
import net.jalsavo.papyrus.store.PointsInfo;
import net.jalsavo.papyrus.store.PricingProduct;
import net.jalsavo.papyrus.store.PurchaseInfo;
import net.jalsavo.papyrus.store.StoreCatalog;
import net.jalsavo.papyrus.store.StoreItem;
import net.jalsavo.papyrus.store.StoreMembership;
import net.jalsavo.papyrus.store.StorePoints;
import net.jalsavo.papyrus.store.StoreProduct;
import net.jalsavo.papyrus.store.SubscriptionInfo;

public class StoreBaseView extends BKView implements PapyrusSbmlView.Delegate, PanesObjectView.DataSource, PanesObjectView.Delegate, BannerObjectView.DataSource, BannerObjectView.Delegate, ShowcaseObjectView.DataSource, ShowcaseObjectView.Delegate, CardObjectView.DataSource, CardObjectView.Delegate, CellObjectView.DataSource, CellObjectView.Delegate, WidgetObjectView.DataSource, StoreBaseViewExportImpl {
    private StoreCatalog mCatalog;
    private Delegate mDelegate;
    private StoreItem mDownloadingItem;
    private boolean mExpiryLabelsHidden;
    private String mLayout;

    /**
     * Expired products show the localized expired text and are hidden only when
     * "hides-when-expired" is set. Unexpired products show the expiry string. Products with no
     * expiry date are hidden.
     */
    private void updateExpiryLabelForProduct(PapyrusLabel expiryLabel, StoreProduct product) {
        Date expiredDate = getExpiredDateForProduct(product);
        boolean isExpiring = expiryLabel.boolValueForProperty("hides-when-expired", false);
        if (expiredDate != null) {
            if (new Date().after(expiredDate)) {
                expiryLabel.setText(BKResources.getLocalizedString(R.string.label_expired, "기간 만료"));
                expiryLabel.setHidden(isExpiring);
            } else {
                expiryLabel.setText(getExpiryStringFromDate(expiredDate));
                expiryLabel.setHidden(false);
            }
        } else {
            expiryLabel.setHidden(true);
        }
        // Applied last so that it overrides every visibility decision above.
        if (mExpiryLabelsHidden) {
            expiryLabel.setHidden(true);
        }
    }

    /**
     * Replaces the "#_" placeholder in the label's format with the requested value. For "user-id"
     * and "user-email" with no session or user info, and for unknown types, the existing text is
     * left untouched.
     */
    private void updateInfoLabelForType(PapyrusLabel label, String type) {
        String format = label.formatForProperty("format", "#_");
        if (type.equals("user-id")) {
            CloudSession session = MainCloud.getMainCloud().getSession();
            if (session != null) {
                label.setText(format.replace("#_", session.getUserID()));
                return;
            }
            return;
        }
        if (type.equals("user-email")) {
            UserInfo userInfo = MainCloud.getMainCloud().getUserInfo();
            if (userInfo != null) {
                label.setText(format.replace("#_", userInfo.getEmail()));
                return;
            }
            return;
        }
        String info;
        if (type.equals("device-id")) {
            info = UIDevice.getCurrentDevice().getUniqueIdentifier();
        } else if (type.equals("os-version")) {
            info = UIDevice.getCurrentDevice().getSystemVersion();
        } else if (type.equals("app-version")) {
            info = PapyrusAppInfo.getSharedInfo().getAppVersion();
        } else {
            if (!type.equals("catalog-version")) {
                return;
            }
            // Requires mCatalog to be set, since it is dereferenced directly.
            info = mCatalog.getVersion();
        }
        label.setText(format.replace("#_", info));
    }

    /**
     * Play is enabled when playable and selected while playing. Pause is enabled only while
     * playing and selected otherwise. Record only tracks selection. Any other type changes
     * nothing. The "type" property must be present because equals is called on it.
     */
    private void updateMediaButtonForURL(PapyrusButton button, Uri contentURI) {
        String action = button.valueForProperty("type");
        String media = button.valueForProperty("media", "audio");
        if (action.equals("play")) {
            button.setEnabled(canPlayWithURLForMedia(contentURI, media));
            button.setSelected(isPlayingURLForMedia(contentURI, media));
        } else if (action.equals("pause")) {
            button.setEnabled(isPlayingURLForMedia(contentURI, media));
            button.setSelected(!isPlayingURLForMedia(contentURI, media));
        } else if (action.equals("record")) {
            button.setSelected(isRecordingURLForMedia(contentURI, media));
        }
    }

    private void updateMediaLabelForURL(PapyrusLabel label, Uri contentURI) {
        String action = label.valueForProperty("type");
        String media = label.valueForProperty("media", "audio");
        if (action.equals("play")) {

        } else if (action.equals("record")) {

        }
    }

    private void updateMediaProgressViewForURL(PapyrusProgressView progressView, Uri contentURI) {
        String action = progressView.valueForProperty("type");
        String media = progressView.valueForProperty("media", "audio");
        if (action.equals("play")) {

        } else if (action.equals("record")) {

        }
    }

    private void updateMediaSliderForURL(PapyrusSlider slider, Uri contentURI) {
        String action = slider.valueForProperty("type");
        String media = slider.valueForProperty("media", "audio");
        if (action.equals("play")) {

        } else if (action.equals("record")) {

        }
    }

    /**
     * The optional barcode guard wraps both ends of the number. A guard "*" around "1234" gives
     * "*1234*". Without subscription info the text is cleared.
     */
    private void updateMembershipNumberLabelForMembership(PapyrusLabel membershipNumberLabel, StoreMembership membership) {
        SubscriptionInfo subscriptionInfo = getMainStore().getSubscriptionInfoForMembership(membership);
        if (subscriptionInfo != null) {
            String membershipNumber = subscriptionInfo.getNumber();
            String barcodeGuard = membershipNumberLabel.valueForProperty("barcode-guard", (String)null);
            if (barcodeGuard != null) {
                membershipNumber = String.format("%s%s%s", barcodeGuard, membershipNumber, barcodeGuard);
            }
            membershipNumberLabel.setText(membershipNumber);
        } else {
            membershipNumberLabel.setText(null);
        }
    }

    /**
     * The mark is shown only while the catalog has unseen notices.
     */
    private void updateNoticeMarkForCatalog(PapyrusObjectView markView, StoreCatalog catalog) {
        boolean containsNewNotices = getMainStore().hasNewNoticesForCatalog(catalog);
        markView.setHidden(!containsNewNotices);
    }

    /**
     * Enabled only when some purchased product contains the item.
     */
    private void updateOpenButtonForItem(PapyrusButton button, StoreItem item) {
        StoreProduct product = getPurchasedProductContainsItem(item);
        button.setEnabled(product != null);
    }

    /**
     * Enabled only when the price can be purchased and the point balance covers the raw price. The
     * comparison is inclusive: a balance of 500 against a price of 500 enables the button.
     */
    final void updatePointsButtonForPoints(PapyrusButton pointsButton, StorePoints points) {
        PricingProduct pricingProduct = getPricingProductForObjectView(pointsButton);
        if (pricingProduct != null && pricingProduct.canPurchase()) {
            PointsInfo pointsInfo = getMainStore().getPointsInfoForPoints(points);
            if (pointsInfo != null && pointsInfo.getTotalAmount() >= pricingProduct.getRawPrice()) {
                pointsButton.setEnabled(true);
                return;
            }
        }
        pointsButton.setEnabled(false);
    }

    /**
     * Point amounts of type "time" are formatted as a duration. Other types use a decimal string
     * inserted at "#_". A PointsInfo must exist for these points because it is used without a null
     * check.
     */
    final void updatePointsLabelForPoints(PapyrusLabel pointsLabel, StorePoints points) {
        PointsInfo pointsInfo = getMainStore().getPointsInfoForPoints(points);
        String labelText;
        if (points.getType().equals("time")) {
            String format = pointsLabel.valueForProperty("format", "HH:mm:ss");
            labelText = getStringFromTime(pointsInfo.getTotalAmount(), format);
        } else {
            int minFractionDigits = pointsLabel.intValueForProperty("min-fraction-digits", 2147483646);
            String value = getDecimalFromNumber(pointsInfo.getTotalAmount(), minFractionDigits);
            String format = pointsLabel.formatForProperty("format", "#_");
            labelText = format.replace("#_", value);
        }
        pointsLabel.setText(labelText);
        pointsLabel.stopActivityIndicator();
    }

    private void updatePointsLabelForProduct(PapyrusLabel pointsLabel, StoreProduct product) {
        MainStore mainStore = getMainStore();
        long pointsAmount = mainStore.getAmountOfPointsForProduct(product);
        String pointsType = product.getPointsType();
        String labelText;
        // A null points type falls through to decimal formatting.
        if (pointsType != null && pointsType.equals("time")) {
            String format = pointsLabel.valueForProperty("format", "HH:mm:ss");
            labelText = getStringFromTime(pointsAmount, format);
        } else {
            int minFractionDigits = pointsLabel.intValueForProperty("min-fraction-digits", 2147483646);
            String value = getDecimalFromNumber(pointsAmount, minFractionDigits);
            String format = pointsLabel.formatForProperty("format", "#_");
            labelText = format.replace("#_", value);
        }
        pointsLabel.setText(labelText);
        pointsLabel.stopActivityIndicator();
    }

    /**
     * Expired rewards still count as owned here, so a product whose items were ever granted
     * disables preview.
     */
    private void updatePreviewButtonForProduct(PapyrusButton previewButton, StoreProduct product) {
        boolean allowsExpiredRewards = true;
        if (containsItemsForProductInPurchasedProducts(product, allowsExpiredRewards)) {
            previewButton.setEnabled(false);
        } else {
            previewButton.setEnabled(true);
        }
    }

    /**
     * Without a purchasable price the label is not changed, and its activity indicator keeps
     * running.
     */
    private void updatePriceLabelForProduct(PapyrusLabel priceLabel, StoreProduct product) {
        PricingProduct pricingProduct = getPricingProductForObjectView(priceLabel);
        if (pricingProduct != null && pricingProduct.canPurchase()) {
            priceLabel.setText(pricingProduct.getDefaultPrice());
            priceLabel.stopActivityIndicator();
        }
    }

    /**
     * Decides between an owned state (open, download, restore and similar) and a for-sale state
     * showing the price. The reward product comes from the button's object view and falls back to
     * the product itself. When a main item is known, its labels are set later from an asynchronous
     * query. In that case the activity indicator below is stopped before those labels appear.
     */
    private void updatePurchaseButtonForProduct(final PapyrusButton purchaseButton, StoreProduct product) {
        StoreProduct rewardProduct = getRewardProductForObjectView(purchaseButton);
        if (rewardProduct == null) {
            rewardProduct = product;
        }
        boolean allowsExpiredRewards = purchaseButton.boolValueForProperty("allows-expiry", true);
        // Becomes false when the reward product is already owned.
        boolean needsReconciliation = true;
        if (rewardProduct.isConsumable() == false) {
            boolean containsRewardProduct = containsItemsForProductInPurchasedProducts(rewardProduct, allowsExpiredRewards);
            if (containsRewardProduct) {
                needsReconciliation = false;
            }
        }
        // A consumable product can grant a non-consumable reward. In that case ownership is also
        // checked on the reward product's own purchase record, not only on its items.
        if (rewardProduct.isConsumable() == false && product.isConsumable()) {
            boolean containsRewardProduct = isProductPurchased(rewardProduct);
            if (containsRewardProduct) {
                needsReconciliation = false;
            }
        }
        if (needsReconciliation == false) {
            String mainItem = purchaseButton.valueForProperty("item", (String)null);
            // The reward product's main item takes precedence over the button's "item" property.
            if (rewardProduct.hasMainItem()) {
                mainItem = rewardProduct.getMainItem();
            }
            if (mainItem != null) {
                MainStore mainStore = getMainStore();
                // The query callback may arrive on any thread, so the button is updated only
                // inside a block posted to the main thread.
                mainStore.queryItemForIdentifier(mainItem, false, new RunBlock() {
                    @Override
                    public void run(final Object object) {
                        final StoreItem mainItem = (StoreItem)object;
                        BaseKit.performBlockOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                int titleResource;
                                String defaultTitle;
                                // This result is dereferenced without a null check. The item is
                                // expected to belong to a purchased product, which holds in this
                                // owned branch.
                                StoreProduct purchasedProduct = getPurchasedProductContainsItem(mainItem);
                                // The checks run in a fixed order: openable, then downloading,
                                // then queued, then not yet downloaded. Only the downloading case
                                // records mDownloadingItem.
                                if (purchasedProduct.instantItem() || canOpenItem(mainItem)) {
                                    titleResource = R.string.label_open;
                                    defaultTitle = "열기";
                                    purchaseButton.setLabel(BKResources.getLocalizedString(titleResource, defaultTitle));
                                    purchaseButton.setSelected(false);
                                } else if (isDownloadingItem(mainItem)) {
                                    titleResource = R.string.label_downloading;
                                    defaultTitle = "다운로드 중";
                                    purchaseButton.setLabel(BKResources.getLocalizedString(titleResource, defaultTitle));
                                    purchaseButton.setSelected(true);
                                    setDownloadingViewForItem(purchaseButton, mainItem);
                                    updateDownloadingButtonForItem(purchaseButton, mainItem);
                                    mDownloadingItem = mainItem;
                                } else if (containsItemInDownloadQueue(mainItem)) {
                                    titleResource = R.string.label_waiting;
                                    defaultTitle = "대기 중";
                                    purchaseButton.setLabel(BKResources.getLocalizedString(titleResource, defaultTitle));
                                    purchaseButton.setSelected(true);
                                } else {
                                    titleResource = R.string.label_download;
                                    defaultTitle = "다운로드";
                                    purchaseButton.setLabel(BKResources.getLocalizedString(titleResource, defaultTitle));
                                    purchaseButton.setSelected(false);
                                }
                            }
                        });
                    }
                });
            } else {
                // With no main item, owned content in the bookcase shows a disabled status label.
                // Otherwise the button offers restore.
                if (rewardProduct.instantItem() || containsItemsForProductInBookcase(rewardProduct, "normal")) {
                    int titleResource;
                    String defaultTitle;
                    // Expired rewards are excluded here, so content held only through an expired
                    // or time-limited reward shows the rental label instead.
                    if (containsItemsForProductInPurchasedProducts(rewardProduct, false)) {
                        titleResource = R.string.label_purchase_done;
                        defaultTitle = "구매 완료";
                    } else {
                        titleResource = R.string.label_rentaling;
                        defaultTitle = "대여 중";
                    }
                    purchaseButton.setLabel(BKResources.getLocalizedString(titleResource, defaultTitle));
                    purchaseButton.setSelected(false);
                    purchaseButton.setEnabled(false);
                } else {
                    int titleResource = R.string.label_restore;
                    String defaultTitle = "복원";
                    purchaseButton.setLabel(BKResources.getLocalizedString(titleResource, defaultTitle));
                    purchaseButton.setSelected(false);
                    purchaseButton.setEnabled(true);
                }
            }
        } else {
            PricingProduct pricingProduct = getPricingProductForObjectView(purchaseButton);
            if (pricingProduct != null && pricingProduct.canPurchase()) {
                String label = purchaseButton.valueForProperty("label", null);
                if (label == null) {
                    label = pricingProduct.getDefaultPrice();
                }
                purchaseButton.setLabel(label);
                purchaseButton.setSelected(false);
                purchaseButton.setEnabled(true);
            } else {
                // If the price is unavailable, the method returns early. The label and the running
                // activity indicator are left as they were.
                return;
            }
        }
        purchaseButton.stopActivityIndicator();
    }

    /**
     * Clears the text when there is no purchase info or no purchase date.
     */
    private void updatePurchaseDateLabelForProduct(PapyrusLabel purchaseDateLabel, StoreProduct product) {
        PurchaseInfo purchaseInfo = getMainStore().getPurchaseInfoForProduct(product);
        String format = purchaseDateLabel.valueForProperty("format", "yyyy-MM-dd");
        NSLocale locale = purchaseDateLabel.localeForProperty("locale");
        boolean usesBestFormat = purchaseDateLabel.boolValueForProperty("uses-best-format", false);
        String text;
        if (purchaseInfo != null && purchaseInfo.getPurchaseDate() != null) {
            text = getStringFromDate(purchaseInfo.getPurchaseDate(), format, locale, usesBestFormat);
        } else {
            text = null;
        }
        purchaseDateLabel.setText(text);
    }

    /**
     * "inverts-value" flips the selection. The bookcase entry for the item must exist, since it is
     * used without a null check.
     */
    private void updateReadingDoneButtonForItem(PapyrusButton readingDoneButton, StoreItem item) {
        MyBooksStorage booksStorage = getBooksStorage();
        MyBooksItem myBooksItem = booksStorage.getItemForIdentifier(item.getIdentifier());
        boolean invertsValue = readingDoneButton.boolValueForProperty("inverts-value", false);
        if (myBooksItem.isReadingDone()) {
            readingDoneButton.setSelected(!invertsValue);
        } else {
            readingDoneButton.setSelected(invertsValue);
        }
    }

    /**
     * Visible when reading is done, or the reverse when "inverts-value" is set.
     */
    private void updateReadingDoneViewForItem(PapyrusObjectView readingDoneView, StoreItem item) {
        MyBooksStorage booksStorage = getBooksStorage();
        MyBooksItem myBooksItem = booksStorage.getItemForIdentifier(item.getIdentifier());
        boolean invertsValue = readingDoneView.boolValueForProperty("inverts-value", false);
        if (myBooksItem.isReadingDone()) {
            readingDoneView.setHidden(invertsValue);
        } else {
            readingDoneView.setHidden(!invertsValue);
        }
    }

    /**
     * The default format rounds to a whole percent, so 42.6 becomes "43%". The progress value must
     * be a floating type for %f.
     */
    private void updateReadingProgressButtonForItem(PapyrusButton readingProgressButton, StoreItem item) {
        MyBooksStorage booksStorage = getBooksStorage();
        MyBooksItem myBooksItem = booksStorage.getItemForIdentifier(item.getIdentifier());
        String format = readingProgressButton.valueForProperty("format", "%.0f%%");
        String progressText = String.format(format, myBooksItem.getReadingProgress());
        readingProgressButton.setLabel(progressText);
    }

    private void updateReadingProgressLabelForItem(PapyrusLabel readingProgressLabel, StoreItem item) {
        MyBooksStorage booksStorage = getBooksStorage();
        MyBooksItem myBooksItem = booksStorage.getItemForIdentifier(item.getIdentifier());
        String format = readingProgressLabel.valueForProperty("format", "%.0f%%");
        String progressText = String.format(format, myBooksItem.getReadingProgress());
        readingProgressLabel.setText(progressText);
    }

    /**
     * Once the refill date has passed, the label is hidden but its old text stays. With no refill
     * date, the static "text" property is shown.
     */
    final void updateRefillLabelForPoints(PapyrusLabel refillLabel, StorePoints points) {
        PointsInfo pointsInfo = getMainStore().getPointsInfoForPoints(points);
        String labelText;
        if (pointsInfo.getRefillDate() != null) {
            if (new Date().after(pointsInfo.getRefillDate())) {
                refillLabel.setHidden(true);
            } else {
                labelText = getExpiryStringFromDate(pointsInfo.getRefillDate());
                refillLabel.setText(labelText);
                refillLabel.setHidden(false);
            }
        } else {
            labelText = refillLabel.valueForProperty("text");
            refillLabel.setText(labelText);
            refillLabel.setHidden(false);
        }
        refillLabel.stopActivityIndicator();
    }

    /**
     * A valid membership shows a disabled "done" label. Otherwise the price or the "label"
     * property is shown. Without a purchasable price the method returns before stopping the
     * indicator.
     */
    final void updateSubscribeButtonForMembership(PapyrusButton subscribeButton, StoreMembership membership) {
        boolean isMembershipValid = getMainStore().isMembershipValid(membership);
        if (isMembershipValid) {
            int titleResource = R.string.label_membership_done;
            String defaultTitle = "가입 완료";
            subscribeButton.setLabel(BKResources.getLocalizedString(titleResource, defaultTitle));
            subscribeButton.setEnabled(false);
        } else {
            PricingProduct pricingProduct = getPricingProductForObjectView(subscribeButton);
            if (pricingProduct != null && pricingProduct.canPurchase()) {
                String label = subscribeButton.valueForProperty("label", null);
                if (label == null) {
                    label = pricingProduct.getDefaultPrice();
                }
                subscribeButton.setLabel(label);
                subscribeButton.setEnabled(true);
            } else {
                return;
            }
        }
        subscribeButton.stopActivityIndicator();
    }

    /**
     * Clears the text when there is no subscription info or no creation date.
     */
    private void updateSubscribeDateLabelForMembership(PapyrusLabel subscribeDateLabel, StoreMembership membership) {
        SubscriptionInfo subscriptionInfo = getMainStore().getSubscriptionInfoForMembership(membership);
        String format = subscribeDateLabel.valueForProperty("format", "yyyy-MM-dd");
        NSLocale locale = subscribeDateLabel.localeForProperty("locale");
        boolean usesBestFormat = subscribeDateLabel.boolValueForProperty("uses-best-format", false);
        String text;
        if (subscriptionInfo != null && subscriptionInfo.getCreatedDate() != null) {
            text = getStringFromDate(subscriptionInfo.getCreatedDate(), format, locale, usesBestFormat);
        } else {
            text = null;
        }
        subscribeDateLabel.setText(text);
    }

    /**
     * currentTime is scaled by 1000 before formatting, so 75.5 becomes 75500. The long cast drops
     * any fraction below that.
     */
    private void updateTimeLabel(PapyrusLabel timeLabel, double currentTime) {
        String format = timeLabel.valueForProperty("format", "HH:mm:ss");
        String labelText = getStringFromTime((long) (currentTime * 1000.0), format);
        timeLabel.setText(labelText);
    }

    /**
     * The range is always 0 to duration. Inverted views show the remaining time clamped at zero:
     * with a duration of 300 and a current time of 320, progress is 0. Visibility changes only
     * when "hides-when-expired" is set.
     */
    private void updateTimeProgressView(PapyrusProgressView progressView, double currentTime, double duration) {
        boolean usesReverseProgress = progressView.boolValueForProperty("inverts-value", false);
        double progress = currentTime;
        if (usesReverseProgress) {
            progress = Math.max(duration - currentTime, 0.0);
        }
        boolean hidesWhenExpired = progressView.boolValueForProperty("hides-when-expired", false);
        if (hidesWhenExpired) {
            progressView.setHidden(currentTime >= duration);
        }
        progressView.setMinValue(0.0f);
        progressView.setMaxValue((float) duration);
        progressView.setProgress((float) progress);
    }

    /**
     * Downloading takes precedence over queued. Only when neither applies does the button show its
     * configured label, and it is hidden when no update is available.
     */
    private void updateUpdateButtonForItem(PapyrusButton updateButton, StoreItem item) {
        int titleResource;
        String defaultTitle;
        if (isDownloadingItem(item)) {
            titleResource = R.string.label_downloading;
            defaultTitle = "다운로드 중";
            updateButton.setLabel(BKResources.getLocalizedString(titleResource, defaultTitle));
            updateButton.setHidden(false);
            updateButton.setSelected(true);
            setDownloadingViewForItem(updateButton, item);
            updateDownloadingButtonForItem(updateButton, item);
            mDownloadingItem = item;
        } else if (containsItemInDownloadQueue(item)) {
            titleResource = R.string.label_waiting;
            defaultTitle = "대기 중";
            updateButton.setLabel(BKResources.getLocalizedString(titleResource, defaultTitle));
            updateButton.setHidden(false);
            updateButton.setSelected(true);
        } else {
            String title = updateButton.valueForProperty("label", null);
            updateButton.setLabel(title);
            updateButton.setHidden(canUpdateItem(item) == false);
            updateButton.setSelected(false);
        }
    }

    /**
     * Disabled once the item is already on the wish list.
     */
    private void updateWishlistButtonForItem(PapyrusButton wishlistButton, StoreItem item) {
        WishList wishList = getWishList();
        boolean hasWishlist = wishList.containsItem(item);
        wishlistButton.setEnabled(hasWishlist == false);
    }


    /**
     * Operations are dropped when no delegate is set.
     */
    public void addOperation(Runnable operation) {
        if (mDelegate != null) {
            mDelegate.storeViewAddOperation(this, operation);
        }
    }

    /**
     * Does nothing without a top section, a "data-binding" property or a delegate.
     */
    public void attachDataBinding() {
        PapyrusTopSection topSection = getTopSection();
        ArrayList<String> dataBinding = topSection != null ? topSection.valuesForProperty("data-binding") : null;
        if (dataBinding != null && getDelegate() != null) {
            getDelegate().storeViewDidRequestToAttachDataBinding(this, dataBinding);
        }
    }

    /**
     * Owners are resolved through the topmost store view, so an owner may sit in an enclosing
     * view. Objects without a view or with an empty owner are skipped. getOwner must not return
     * null.
     */
    public void attachSlaveViews() {
        StoreBaseView topmostStoreView = getTopmostStoreView();
        for (PapyrusObject object : NSArray.safeArray(getObjects())) {
            PapyrusObjectView objectView = (PapyrusObjectView)object.getView();
            if (objectView != null && object.getOwner().length() > 0) {
                PapyrusObjectView ownerView = topmostStoreView.getObjectViewForIdentifier(object.getOwner());
                if (ownerView != null) {
                    ownerView.attachSlaveView(objectView);
                }
            }
        }
    }

    @Override
    public void bannerViewDidAppearPageAtIndex(BannerObjectView bannerView, int index) {
        final BannerPageView pageView = bannerView.getViewForPageAtIndex(index);
        if (pageView != null) {
            pageView.didAppearOnOwner();
        }
    }

    /**
     * A new page is built on each call, sized to the banner's bounds.
     */
    @Override
    public BannerPageView bannerViewGetPageViewForDisplayUnit(final BannerObjectView bannerView, final DisplayUnit displayUnit, final int index) {
        final BannerPageView pageView = new BannerPageView(getContext(), bannerView.getBounds());
        pageView.setDelegate(mDelegate);
        pageView.setOwner(bannerView);
        pageView.setLayout(mLayout);
        pageView.setIndex(index);
        pageView.setAutoresizingMask(18);
        // Only units not yet extended are extended, and only for banners that extend data. The
        // page receives its display unit after the extension completes. A null unit is set
        // directly.
        if (displayUnit != null && bannerView.extendsData() && displayUnit.isExtended() == false) {
            pageView.extendDisplayUnit(displayUnit, bannerView.getCatalog(), new RunBlock() {
                @Override
                public void run(Object parameter) {
                    pageView.setDisplayUnit(displayUnit, bannerView.getCatalog());
                    bannerView.didExtendDisplayUnitForPageViewAtIndex(pageView, index);
                }
            });
        } else {
            pageView.setDisplayUnit(displayUnit, bannerView.getCatalog());
        }
        return pageView;
    }

    /**
     * Nothing happens if the top section, the property or the named view is absent.
     */
    public void becomeFirstResponderWhenLoaded() {
        PapyrusTopSection topSection = getTopSection();
        String identifier = topSection != null ? topSection.valueForProperty("first-responder") : null;
        if (identifier != null) {
            UIView firstResponder = getObjectViewForIdentifier(identifier);
            if (firstResponder != null) {
                firstResponder.becomeFirstResponder();
            }
        }
    }


}

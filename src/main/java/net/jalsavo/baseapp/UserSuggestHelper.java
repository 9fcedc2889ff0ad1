/*
 * Decides when to show rating, login and update prompts, and schedules the delayed delegate
 * callbacks that show them. Each check first reads an on/off switch from the main AppSettings. It
 * then reads a per-prompt ignore flag and a date-to-prompt timestamp from the standard user
 * defaults; the ignore methods set that flag, and the snooze methods push the timestamp forward by
 * a configured number of days. Event handlers such as purchases, coupons, reading and marks run
 * these checks, then post a Runnable through BaseKit.performBlockAfterDelay that rechecks the
 * freeze flag and the login state when it runs. A delegate must be set first, because the login
 * checks and every posted block call it without a null test.
 */
package net.jalsavo.baseapp;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Date;

import net.jalsavo.basekit.BKResources;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.NSDate;
import net.jalsavo.basekit.NSUserDefaults;
import net.jalsavo.basekit.R;
import net.jalsavo.papyrus.PapyrusBook;
import net.jalsavo.papyrus.PapyrusMark;
import net.jalsavo.papyrus.app.AppSettings;
import net.jalsavo.papyrus.mybooks.MyBooksItem;
import net.jalsavo.papyrus.payment.PaymentInvoice;
import net.jalsavo.papyrus.payment.ProductInvoice;
import net.jalsavo.papyrus.store.StoreEvent;
import net.jalsavo.papyrus.store.StoreProduct;

public class UserSuggestHelper {
    /**
     * Supplied by the host: it answers the cloud and login questions, resolves product identifiers
     * for hasItemForInvoices and receives the prompt requests, with the helper passed as the first
     * argument of each call.
     */
    public interface Delegate {
        boolean isCloudEnabledForUserSuggestHelper(UserSuggestHelper helper);
        boolean isLoggedInForUserSuggestHelper(UserSuggestHelper helper);

        StoreProduct userSuggestHelperGetProductForIdentifier(UserSuggestHelper helper, String identifier);
        void userSuggestHelperDidSuggestToLoginWithMessage(UserSuggestHelper helper, String message);
        void userSuggestHelperDidSuggestToRateApp(UserSuggestHelper helper);
    }

    /**
     * Set by didFreeze and cleared by didUnfreeze. It is read only inside posted blocks when they
     * run, so a freeze between scheduling and firing drops the prompt, while any preference write
     * the handler already made stays.
     */
    private boolean mFreezed;
    private Delegate mDelegate;
    /**
     * Start time of the current reading session; didEndReadingBook consumes and clears it, so an
     * end without a matching start counts as zero reading time.
     */
    private Date mReadingDate;

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public boolean isCloudEnabled() {
        return mDelegate.isCloudEnabledForUserSuggestHelper(this);
    }

    public boolean isLoggedIn() {
        return mDelegate.isLoggedInForUserSuggestHelper(this);
    }

    /**
     * Returns true as soon as one ProductInvoice resolves, through the delegate, to a product with
     * a non-empty item list. Other invoice types, unknown identifiers and empty item lists are
     * skipped, and an empty invoices list gives false.
     */
    public boolean hasItemForInvoices(ArrayList<PaymentInvoice> invoices) {
        for (PaymentInvoice invoice : invoices) {
            if (invoice instanceof ProductInvoice) {
                StoreProduct product = mDelegate.userSuggestHelperGetProductForIdentifier(this, invoice.getIdentifier());
                ArrayList<String> items = (product != null ? product.getItems() : null);
                if (items != null && items.size() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    //--------------------------------------------------------------------------------
    // Rating Prompt
    //--------------------------------------------------------------------------------

    public boolean needsRatingApp() {
        // Rate/AutoPrompt defaults to false, so the rating prompt stays off unless the settings
        // turn it on; the settings object is released right after this single read.
        AppSettings settings = AppSettings.getMainSettings();
        boolean promptsUserToRate = settings.getBoolValueAtPath("Rate/AutoPrompt", false);
        AppSettings.releaseMainSettings(settings);
        if (!promptsUserToRate) {
            return false;
        }

        SharedPreferences sharedPrefs = NSUserDefaults.getStandardUserDefaults();
        // Once ignoreRatingApp has stored true, nothing in this class clears it, so the rating
        // prompt does not come back.
        boolean ignoreRatingApp = sharedPrefs.getBoolean("UserSuggest:IgnoreRatingApp", false);
        if (ignoreRatingApp) {
            return false;
        }

        // A missing timestamp reads as 0, the epoch, so the prompt is due on the first check.
        // After that it is due unless NSDate.isEarlierThanDate reports the current time as earlier
        // than the stored date.
        long millis = sharedPrefs.getLong("UserSuggest:DateToRateApp", 0);
        Date dateToPrompt = new Date(millis);
        boolean earlier = NSDate.isEarlierThanDate(new Date(), dateToPrompt);
        return !earlier;
    }

    public void ignoreRatingApp() {
        SharedPreferences sharedPrefs = NSUserDefaults.getStandardUserDefaults();
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("UserSuggest:IgnoreRatingApp", true);
        editor.apply();
    }

    public void snoozeRatingApp() {
        AppSettings settings = AppSettings.getMainSettings();
        float snoozeDays = settings.getFloatValueAtPath("Rate/SnoozeDays", 7.0F);
        AppSettings.releaseMainSettings(settings);
        // The cast truncates before the multiplication, so 7.0 gives 7 × 86,400,000 = 604,800,000
        // ms and 1.5 gives one day, not a day and a half.
        long snoozeMillis = (long)snoozeDays * 24 * 60 * 60 * 1000;

        SharedPreferences sharedPrefs = NSUserDefaults.getStandardUserDefaults();
        SharedPreferences.Editor editor = sharedPrefs.edit();
        // Stores now plus the snooze as epoch milliseconds, the same form that needsRatingApp
        // reads back.
        editor.putLong("UserSuggest:DateToRateApp", NSDate.getDateWithTimeIntervalSinceNow(snoozeMillis).getTime());
        editor.apply();
    }

    //--------------------------------------------------------------------------------
    // Login Prompt
    //--------------------------------------------------------------------------------

    public boolean needsToLoginForReason(String reason) {
        AppSettings settings = AppSettings.getMainSettings();
        // Cloud/PromoteEnabled defaults to true, unlike the rating switch, so login prompts are on
        // unless the settings turn them off.
        boolean promptsUserToLogin = settings.getBoolValueAtPath("Cloud/PromoteEnabled", true);
        AppSettings.releaseMainSettings(settings);
        if (!promptsUserToLogin) {
            return false;
        }

        // When the delegate reports cloud disabled, no reason prompts, whatever its stored flags
        // say.
        if (!isCloudEnabled()) {
            return false;
        }

        SharedPreferences sharedPrefs = NSUserDefaults.getStandardUserDefaults();
        // Flags and dates are kept per reason, for example "UserSuggest:IgnoreToLogin:Mark", so
        // ignoring or snoozing "Mark" leaves "Reading" and the other reasons untouched.
        boolean ignoreToLogin = sharedPrefs.getBoolean(String.format("UserSuggest:IgnoreToLogin:%s", reason), false);
        if (ignoreToLogin) {
            return false;
        }

        long millis = sharedPrefs.getLong(String.format("UserSuggest:DateToLogin:%s", reason), 0);
        Date dateToPrompt = new Date(millis);
        boolean earlier = NSDate.isEarlierThanDate(new Date(), dateToPrompt);
        return !earlier;
    }

    public void ignoreReasonToLogin(String reason) {
        SharedPreferences sharedPrefs = NSUserDefaults.getStandardUserDefaults();
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(String.format("UserSuggest:IgnoreToLogin:%s", reason), true);
        editor.apply();
    }

    public void snoozeReasonToLogin(String reason) {
        AppSettings settings = AppSettings.getMainSettings();
        // The login snooze length comes from Suggest/SnoozeDays, a different key from the rating
        // and update snoozes. It has the same 7-day default and the same truncation to whole days.
        float snoozeDays = settings.getFloatValueAtPath("Suggest/SnoozeDays", 7.0F);
        AppSettings.releaseMainSettings(settings);
        long snoozeMillis = (long)snoozeDays * 24 * 60 * 60 * 1000;

        SharedPreferences sharedPrefs = NSUserDefaults.getStandardUserDefaults();
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putLong(String.format("UserSuggest:DateToLogin:%s", reason), NSDate.getDateWithTimeIntervalSinceNow(snoozeMillis).getTime());
        editor.apply();
    }

    //--------------------------------------------------------------------------------
    // Update Prompt
    //--------------------------------------------------------------------------------

    public boolean needsUpdatingApp(String version) {
        AppSettings settings = AppSettings.getMainSettings();
        boolean promptsUserToUpdate = settings.getBoolValueAtPath("Update/AutoPrompt", true);
        AppSettings.releaseMainSettings(settings);
        if (!promptsUserToUpdate) {
            return false;
        }

        SharedPreferences sharedPrefs = NSUserDefaults.getStandardUserDefaults();
        // The keys include the version string, so a different version starts with no ignore flag
        // and no snooze date and is prompted again, even if an earlier version was ignored.
        boolean ignoreUpdatingApp = sharedPrefs.getBoolean(String.format("UserSuggest:IgnoreUpdatingApp:%s", version), false);
        if (ignoreUpdatingApp) {
            return false;
        }

        long millis = sharedPrefs.getLong(String.format("UserSuggest:DateToUpdateApp:%s", version), 0);
        Date dateToPrompt = new Date(millis);
        boolean earlier = NSDate.isEarlierThanDate(new Date(), dateToPrompt);
        return !earlier;
    }

    public void ignoreUpdatingApp(String version) {
        SharedPreferences sharedPrefs = NSUserDefaults.getStandardUserDefaults();
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean(String.format("UserSuggest:IgnoreUpdatingApp:%s", version), true);
        editor.apply();
    }

    public void snoozeUpdatingApp(String version) {
        AppSettings settings = AppSettings.getMainSettings();
        float snoozeDays = settings.getFloatValueAtPath("Update/SnoozeDays", 7.0F);
        AppSettings.releaseMainSettings(settings);
        long snoozeMillis = (long)snoozeDays * 24 * 60 * 60 * 1000;

        SharedPreferences sharedPrefs = NSUserDefaults.getStandardUserDefaults();
        SharedPreferences.Editor editor = sharedPrefs.edit();
        Date dateToDisplay = NSDate.getDateWithTimeIntervalSinceNow(snoozeMillis);
        editor.putLong(String.format("UserSuggest:DateToUpdateApp:%s", version), dateToDisplay.getTime());
        editor.apply();
    }

    public void DidRestorePurchasesWithInvoices(ArrayList<PaymentInvoice> invoices) {
        // The "Restoring" ignore flag is written right after scheduling, before the block runs.
        // The suggestion is therefore scheduled at most once, even if the user is already logged
        // in or the helper is frozen when the 3000 ms delay ends.
        if (needsToLoginForReason("Restoring") && hasItemForInvoices(invoices)) {
            long delay = 3000;
            BaseKit.performBlockAfterDelay(delay, new Runnable() {
                @Override
                public void run() {
                    // Login state is read again here, so logging in during the 3 s delay
                    // suppresses the message.
                    if (!mFreezed && !isLoggedIn()) {
                        String message = BKResources.getLocalizedString(R.string.msg_cloud_020, "구매복원한 도서를 다른 기기에서 다운로드할 수 있습니다.");
                        mDelegate.userSuggestHelperDidSuggestToLoginWithMessage(UserSuggestHelper.this, message);
                    }
                }
            });

            ignoreReasonToLogin("Restoring");
        }
    }

    public void didEndReadingBook(PapyrusBook book, long location) {
        // Elapsed milliseconds since didStartReadingBook. Because the start date is cleared, a
        // second end call without a new start yields 0.
        long readingTime = (mReadingDate != null ? System.currentTimeMillis() - mReadingDate.getTime() : 0);
        mReadingDate = null;

        // Only sessions longer than 20 minutes (1,200,000 ms) count: a 25-minute session gives
        // 1,500,000 ms and proceeds, while a 15-minute one does nothing.
        if (readingTime > 20 * 60 * 1000) {
            Runnable block;
            // The rating prompt wins over the login prompt; when neither is due, the method
            // returns before anything is posted.
            if (needsRatingApp()) {
                block = new Runnable() {
                    @Override
                    public void run() {
                        // This block writes no preference, so needsRatingApp keeps reporting the
                        // prompt as due until ignoreRatingApp or snoozeRatingApp is called.
                        if (!mFreezed) {
                            mDelegate.userSuggestHelperDidSuggestToRateApp(UserSuggestHelper.this);
                        }
                    }
                };
            } else if (needsToLoginForReason("Reading")) {
                block = new Runnable() {
                    @Override
                    public void run() {
                        if (!mFreezed && !isLoggedIn()) {
                            String message = BKResources.getLocalizedString(R.string.msg_cloud_024, "방금 읽었던 부분을 다른 기기에서 이어서 읽을 수 있습니다.");
                            mDelegate.userSuggestHelperDidSuggestToLoginWithMessage(UserSuggestHelper.this, message);
                            // Unlike the restore and purchase handlers, "Reading" is marked
                            // ignored only after the message reaches the delegate. A frozen or
                            // logged-in state at run time leaves it eligible for a later session.
                            ignoreReasonToLogin("Reading");
                        }
                    }
                };
            } else {
                return;
            }

            long delay = 500;
            BaseKit.performBlockAfterDelay(delay, block);
        }
    }

    public void didExchangeCouponWithInvoices(ArrayList<PaymentInvoice> invoices) {
        // Shares the "Coupon" reason with didRegisterCouponWithInvoices, so ignoring it through
        // either handler silences both.
        if (needsToLoginForReason("Coupon") && hasItemForInvoices(invoices)) {
            long delay = 3000;
            BaseKit.performBlockAfterDelay(delay, new Runnable() {
                @Override
                public void run() {
                    if (!mFreezed && !isLoggedIn()) {
                        String message = BKResources.getLocalizedString(R.string.msg_cloud_022, "쿠폰으로 등록한 도서를 다른 기기에서 다운로드할 수 있습니다.");
                        mDelegate.userSuggestHelperDidSuggestToLoginWithMessage(UserSuggestHelper.this, message);
                        ignoreReasonToLogin("Coupon");
                    }
                }
            });
        }
    }

    public void didFailToDownloadItem(MyBooksItem item) {
    }

    public void didFinishDownloadItem(MyBooksItem item) {
    }

    public void didFreeze() {
        mFreezed = true;
    }

    public void didMoveToLocation(PapyrusBook book, long location) {
    }

    public void didPurchaseProductsWithInvoices(ArrayList<PaymentInvoice> invoices) {
        if (needsToLoginForReason("Purchases") && hasItemForInvoices(invoices)) {
            long delay = 3000;
            BaseKit.performBlockAfterDelay(delay, new Runnable() {
                @Override
                public void run() {
                    if (!mFreezed && !isLoggedIn()) {
                        String message = BKResources.getLocalizedString(R.string.msg_cloud_019, "구매한 도서를 다른 기기에서 다운로드할 수 있습니다.");
                        mDelegate.userSuggestHelperDidSuggestToLoginWithMessage(UserSuggestHelper.this, message);
                    }
                }
            });

            ignoreReasonToLogin("Purchases");
        }
    }

    public void didReceiveRewardForAdWithInvoices(ArrayList<PaymentInvoice> invoices) {
        // As with exchanged coupons, "Ad" is marked ignored only inside the block, once the
        // message has been delivered.
        if (needsToLoginForReason("Ad") && hasItemForInvoices(invoices)) {
            long delay = 3000;
            BaseKit.performBlockAfterDelay(delay, new Runnable() {
                @Override
                public void run() {
                    if (!mFreezed && !isLoggedIn()) {
                        String message = BKResources.getLocalizedString(R.string.msg_cloud_023, "리워드로 지급받은 도서를 다른 기기에서 다운로드할 수 있습니다.");
                        mDelegate.userSuggestHelperDidSuggestToLoginWithMessage(UserSuggestHelper.this, message);
                        ignoreReasonToLogin("Ad");
                    }
                }
            });
        }
    }

    public void didRegisterCouponWithInvoices(ArrayList<PaymentInvoice> invoices) {
        if (needsToLoginForReason("Coupon") && hasItemForInvoices(invoices)) {
            long delay = 3000;
            BaseKit.performBlockAfterDelay(delay, new Runnable() {
                @Override
                public void run() {
                    if (!mFreezed && !isLoggedIn()) {
                        String message = BKResources.getLocalizedString(R.string.msg_cloud_022, "쿠폰으로 등록한 도서를 다른 기기에서 다운로드할 수 있습니다.");
                        mDelegate.userSuggestHelperDidSuggestToLoginWithMessage(UserSuggestHelper.this, message);
                    }
                }
            });

            // Here the shared "Coupon" flag is written at scheduling time, whereas
            // didExchangeCouponWithInvoices writes it only after delivery.
            ignoreReasonToLogin("Coupon");
        }
    }

    public void didSaveMark(PapyrusBook book, PapyrusMark mark) {
        // Saving a mark needs no invoice check and uses the shorter 500 ms delay.
        if (needsToLoginForReason("Mark")) {
            long delay = 500;
            BaseKit.performBlockAfterDelay(delay, new Runnable() {
                @Override
                public void run() {
                    if (!mFreezed && !isLoggedIn()) {
                        String message = BKResources.getLocalizedString(R.string.msg_cloud_025, "기기를 변경하거나 앱을 삭제해도 독서노트가 보관됩니다.");
                        mDelegate.userSuggestHelperDidSuggestToLoginWithMessage(UserSuggestHelper.this, message);
                        ignoreReasonToLogin("Mark");
                    }
                }
            });
        }
    }

    public void didStartReadingBook(PapyrusBook book, long location) {
        // Overwrites any earlier start, so only the latest start counts toward the 20-minute
        // threshold.
        mReadingDate = new Date();
    }

    public void didSubmitEventWithInvoices(StoreEvent event, ArrayList<PaymentInvoice> invoices) {
        if (needsToLoginForReason("Event") && hasItemForInvoices(invoices)) {
            long delay = 3000;
            BaseKit.performBlockAfterDelay(delay, new Runnable() {
                @Override
                public void run() {
                    if (!mFreezed && !isLoggedIn()) {
                        String message = BKResources.getLocalizedString(R.string.msg_cloud_021, "이벤트로 받은 도서를 다른 기기에서 다운로드할 수 있습니다.");
                        mDelegate.userSuggestHelperDidSuggestToLoginWithMessage(UserSuggestHelper.this, message);
                    }
                }
            });

            ignoreReasonToLogin("Event");
        }
    }

    public void didUnfreeze() {
        mFreezed = false;
    }

    public void didEnterForeground() {
        // NOTE: Nothing to do.
    }

    public void didEnterBackground() {
        // NOTE: Nothing to do.
    }

    public void willStartDownloadItem(MyBooksItem item) {
        // NOTE: Nothing to do.
    }
}

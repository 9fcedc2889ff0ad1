package net.jalsavo.baseapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.papyrus.store.StoreProduct;

/**
 * The ignore and snooze keys of the login and update prompts are written and read through the one
 * default preferences store.
 */
@RunWith(RobolectricTestRunner.class)
public class UserSuggestHelperTest {
    private UserSuggestHelper mHelper;

    @Before
    public void setUp() {
        BaseKit.initialize(RuntimeEnvironment.getApplication());
        mHelper = new UserSuggestHelper();
        mHelper.setDelegate(new UserSuggestHelper.Delegate() {
            @Override public boolean isCloudEnabledForUserSuggestHelper(UserSuggestHelper helper) { return true; }
            @Override public boolean isLoggedInForUserSuggestHelper(UserSuggestHelper helper) { return false; }
            @Override public StoreProduct userSuggestHelperGetProductForIdentifier(UserSuggestHelper helper, String identifier) { return null; }
            @Override public void userSuggestHelperDidSuggestToLoginWithMessage(UserSuggestHelper helper, String message) { }
            @Override public void userSuggestHelperDidSuggestToRateApp(UserSuggestHelper helper) { }
        });
    }

    @Test
    public void loginPromptStopsForIgnoredOrSnoozedReasonOnly() {
        assertTrue(mHelper.needsToLoginForReason("Coupon"));
        assertTrue(mHelper.needsToLoginForReason("Review"));

        mHelper.ignoreReasonToLogin("Coupon");
        mHelper.snoozeReasonToLogin("Review");

        assertFalse(mHelper.needsToLoginForReason("Coupon"));
        assertFalse(mHelper.needsToLoginForReason("Review"));
        assertTrue(mHelper.needsToLoginForReason("Purchase"));
    }

    @Test
    public void updatePromptStopsForIgnoredVersionOnly() {
        assertTrue(mHelper.needsUpdatingApp("2.0"));

        mHelper.ignoreUpdatingApp("2.0");

        assertFalse(mHelper.needsUpdatingApp("2.0"));
        assertTrue(mHelper.needsUpdatingApp("2.1"));
    }
}

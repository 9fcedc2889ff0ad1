package net.jalsavo.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static net.jalsavo.baseapp.AppStart.find;
import static net.jalsavo.baseapp.AppStart.settle;
import static net.jalsavo.baseapp.AppStart.settleUntil;
import static net.jalsavo.baseapp.AppStart.tap;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import net.jalsavo.papyrus.PapyrusTextField;
import net.jalsavo.papyrus.cloud.MainCloud;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import browser.ShadowWebView;
import stubserver.StubServer;

/**
 * The sign-in job through the screens: the main screen opens the cloud sub-view, whose login form
 * (catalog_cloud.sbml) is filled in and sent to the stand-in server. A wrong password is refused
 * with the app's message; the right one leaves the cloud logged in as the seeded member. The
 * third-party sign-in page (the server's signin unit) authorizes in the app's web view; the
 * sign-in service denies it, and the app says so and takes its spinner down. The pages' links are
 * tapped, and a new member registers on the Create an account page.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudViewBaseControllerTest {

    @After
    public void tearDown() {
        AppStart.endApp();
        StubServer.stop();
    }

    private static PapyrusTextField findField(View view, String identifier) {
        if (view instanceof PapyrusTextField && ((PapyrusTextField) view).getIdentifier().equals(identifier)) {
            return (PapyrusTextField) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                PapyrusTextField found = findField(((ViewGroup) view).getChildAt(i), identifier);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void logIn(CloudViewBaseController cloud, String password) throws InterruptedException {
        logIn(cloud, "reader@example.com", password);
    }

    private static void logIn(CloudViewBaseController cloud, String email, String password) throws InterruptedException {
        StoreBaseView page = cloud.getTopmostContentView();
        findField(page, "email").setText(email);
        findField(page, "password").setText(password);
        Dialog before = ShadowDialog.getLatestDialog();
        assertTrue(tap(page, "Log in"));
        // the server's answer, on another thread: logged in, or an alert
        settleUntil(() -> cloud.getMainCloud().isLoggedIn() || ShadowDialog.getLatestDialog() != before);
    }

    @Test
    public void signInFromTheCloudScreen() throws Exception {
        MainViewBaseController main = AppStart.startApp().get();

        main.presentCloudView();
        settle(1500);
        CloudViewBaseController cloud = (CloudViewBaseController) main.getTopmostPopupController();
        MainCloud mainCloud = main.getMainCloud();

        logIn(cloud, "wrong");
        assertFalse(mainCloud.isLoggedIn());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(RuntimeEnvironment.getApplication().getString(net.jalsavo.basekit.R.string.msg_cloud_011), message.getText().toString());

        logIn(cloud, "password");
        assertTrue(mainCloud.isLoggedIn());
        assertEquals("u1", mainCloud.getSession().getUserID());
    }

    /**
     * The cloud's Create an account page refuses an empty name and a malformed e-mail (register_page.sbml);
     * a new member logging in before activation is told so, and the alert's 인증메일 재전송 mails the
     * activation link again.
     */
    @Test
    public void registrationChecksItsFormAndTheNotActivatedAlertResendsTheMail() throws Exception {
        MainViewBaseController main = AppStart.startApp().get();
        main.presentCloudView();
        settle(1500);
        CloudViewBaseController cloud = (CloudViewBaseController) main.getTopmostPopupController();
        assertTrue(tap(cloud.getTopmostContentView(), "Create an account"));
        StoreBaseView page = cloud.getTopmostContentView();
        findField(page, "email").setText("mina@example.com");
        findField(page, "password").setText("secret77");
        assertTrue(tap(page, "Create the account"));
        findField(page, "name").setText("Mina Park");
        findField(page, "email").setText("mina-at-example");
        assertTrue(tap(page, "Create the account"));
        assertNull(StubServer.getLastMail());

        findField(page, "email").setText("mina@example.com");
        Dialog before = ShadowDialog.getLatestDialog();
        assertTrue(tap(page, "Create the account"));
        // the server's answer, on another thread
        settleUntil(() -> ShadowDialog.getLatestDialog() != before);
        String activation = StubServer.getLastMail();
        assertNotNull(activation);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        settle(1000);

        logIn(cloud, "mina@example.com", "secret77");
        Button resend = ShadowDialog.getLatestDialog().findViewById(android.R.id.button1);
        assertEquals(RuntimeEnvironment.getApplication().getString(net.jalsavo.basekit.R.string.label_resend_activation_mail), resend.getText().toString());
        resend.performClick();
        settleUntil(() -> !activation.equals(StubServer.getLastMail()));
        assertNotEquals(activation, StubServer.getLastMail());
    }

    @Test
    public void deniedThirdPartySignInIsReported() throws Exception {
        MainViewBaseController main = AppStart.startApp().get();
        main.presentCloudView();
        settle(1500);
        CloudViewBaseController cloud = (CloudViewBaseController) main.getTopmostPopupController();

        // The cloud page's "Sign in with Example ID", then its page's Continue (signin_page.sbml),
        // to the address the server's unit names.
        View window = main.getWindow().getDecorView();
        assertTrue(tap(window, "Sign in with Example ID"));
        // its page's unit, as the server gives it
        settleUntil(() -> cloud.getTopmostContentView().getDisplayUnit().getDataDict().get("authorize-url") != null);
        assertEquals(StubServer.getBaseURL() + "/web/signin.html", cloud.getTopmostContentView().getDisplayUnit().getDataDict().get("authorize-url"));
        assertTrue(tap(window, "Continue to Example ID"));

        // The sign-in service knows no one: its Sign in sends the web view back with access_denied.
        CloudAuthBaseView authView = find(main.getWindow().getDecorView(), CloudAuthBaseView.class);
        ShadowWebView signIn = Shadow.extract(authView.getWebView());
        // its page, fetched and shown from another thread, then its Sign in tapped
        assertTrue(settleUntil(() -> signIn.click("Sign in")));
        settle(3000);
        settleUntil(() -> ShadowDialog.getLatestDialog() != null);

        assertFalse(main.getMainCloud().isLoggedIn());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(RuntimeEnvironment.getApplication().getString(net.jalsavo.basekit.R.string.msg_cloud_011), message.getText().toString());
        assertNull(find(main.getWindow().getDecorView(), SubViewThrobberView.class));
        assertNull(find(main.getWindow().getDecorView(), CloudAuthBaseView.class));
    }

    /** My account's new name shows at once, there and on the Sign in page under it. */
    @Test
    public void changedNameShowsOnMyAccountAndTheSignInPage() throws Exception {
        MainViewBaseController main = AppStart.startApp().get();
        main.presentCloudView();
        settle(1500);
        CloudViewBaseController cloud = (CloudViewBaseController) main.getTopmostPopupController();
        logIn(cloud, "password");
        View window = main.getWindow().getDecorView();
        assertTrue(tap(window, "My account"));
        findField(cloud.getTopmostContentView(), "name").setText("Reader Two");

        assertTrue(tap(window, "Change my name"));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // the server's answer, on another thread
        settleUntil(() -> AppStart.pageWithText(cloud.getTopmostContentView(), "Reader Two reader@example.com") != null);

        assertNotNull(AppStart.pageWithText(cloud.getTopmostContentView(), "Reader Two reader@example.com"));
        assertTrue(tap(window, "Back"));
        assertNotNull(AppStart.pageWithText(cloud.getTopmostContentView(), "Reader Two reader@example.com"));
    }
}

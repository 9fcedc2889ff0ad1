package net.jalsavo.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static net.jalsavo.baseapp.AppStart.find;
import static net.jalsavo.baseapp.AppStart.settle;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusDataActionParams;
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
 * sign-in service denies it, and the app says so and takes its spinner down.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudViewBaseControllerTest {

    @After
    public void tearDown() {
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
        StoreBaseView page = cloud.getTopmostContentView();
        findField(page, "email").setText("reader@example.com");
        findField(page, "password").setText(password);
        // The page's login link: { action: login; form: login; channel: jalsavo; }
        HashMap<String, Object> link = new HashMap<>();
        link.put("form", "login");
        link.put("channel", "jalsavo");
        cloud.didFireAction("login", null, new PapyrusDataActionParams(link));
        settle(3000);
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

    @Test
    public void deniedThirdPartySignInIsReported() throws Exception {
        MainViewBaseController main = AppStart.startApp().get();
        main.presentCloudView();
        settle(1500);
        CloudViewBaseController cloud = (CloudViewBaseController) main.getTopmostPopupController();

        // The cloud page's "Sign in with Example ID": { action: page; display-unit: signin; data-downloadable: yes; }
        HashMap<String, Object> link = new HashMap<>();
        link.put("display-unit", "signin");
        link.put("data-downloadable", "yes");
        cloud.didFireAction("page", null, new PapyrusDataActionParams(link));
        settle(2000);
        // Its page's Continue (signin_page.sbml), at the address the server's unit names.
        String authorizeURL = (String) cloud.getTopmostContentView().getDisplayUnit().getDataDict().get("authorize-url");
        assertEquals(StubServer.getBaseURL() + "/web/signin.html", authorizeURL);
        HashMap<String, Object> authorize = new HashMap<>();
        authorize.put("form", "signin");
        authorize.put("channel", "example");
        authorize.put("authorize-url", authorizeURL);
        authorize.put("authorize-params", "redirect_uri=jjang://signin, state=1");
        authorize.put("authorize-script", "didAuthorize");
        cloud.didFireAction("authorize", null, new PapyrusDataActionParams(authorize));
        settle(1500);

        // The sign-in service knows no one: its Sign in sends the web view back with access_denied.
        CloudAuthBaseView authView = find(main.getWindow().getDecorView(), CloudAuthBaseView.class);
        assertTrue(((ShadowWebView) Shadow.extract(authView.getWebView())).click("Sign in"));
        settle(3000);

        assertFalse(main.getMainCloud().isLoggedIn());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(RuntimeEnvironment.getApplication().getString(net.jalsavo.basekit.R.string.msg_cloud_011), message.getText().toString());
        assertNull(find(main.getWindow().getDecorView(), SubViewThrobberView.class));
        assertNull(find(main.getWindow().getDecorView(), CloudAuthBaseView.class));
    }
}

package kr.co.fennenia.jjang.mainview;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessaging;

import messaging.TokenCompleteListener;

import net.jalsavo.baseapp.MainViewBaseController;
import net.jalsavo.basekit.BKVpnService;
import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.UIImage;
import net.jalsavo.papyrus.PapyrusPackage;

public class MainViewController extends net.jalsavo.superapp.mainview.MainViewController {
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The token arrives asynchronously, and the listener receives the finished task whether
        // the fetch succeeded or failed.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new TokenCompleteListener());
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // An intent without an NFC tag extra yields null and gets only the parent's handling.
        Tag tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null)
            handleOpenTag(tag);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void presentAppViewController(String url, String urlQueryString, PapyrusPackage pack) {
        if (isAppViewControllerPresented()) {
            MainViewBaseController presentedController = getPresentedAppViewController();
            // Asking again for the identifier already shown reloads its catalog instead of
            // presenting a second view. Any other identifier dismisses the current view before the
            // parent presents the new one.
            if (presentedController.getIdentifier().equals(url)) {
                presentedController.reloadCatalogView();
                return;
            }
            dismissViewController(false);
        }

        super.presentAppViewController(url, urlQueryString, pack);
    }

    @Override
    public final void createShortcutForPackage(PapyrusPackage pack, UIImage image)
    {
        // A package with no short title falls back to its full title.
        String label = (pack.getShortTitle() != null ? pack.getShortTitle() : pack.getTitle());
        String uri = String.format("jjang://app?app=%s", pack.getIdentifier());
        Drawable icon = (image != null ? image.getDrawable() : null);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));

        // The package identifier keys the shortcut, and the enable and disable methods below use
        // that same key.
        BaseKit.createShortcut(pack.getIdentifier(), label, icon, intent);
    }

    @Override
    public final void enableShortcutForPackage(PapyrusPackage pack) {
        BaseKit.enableShortcut(pack.getIdentifier());
    }

    @Override
    public final void disableShortcutForPackage(PapyrusPackage pack) {
        BaseKit.disableShortcut(pack.getIdentifier());
    }

    @Override
    public final void startVpnServiceForName(final String name) {
        startService(new Intent(this, BKVpnService.class));
        // Told on the main looper, after the action that started it has registered for the answer.
        BaseKit.performBlockAfterDelay(0, new Runnable() {
            @Override
            public void run() {
                didStartVpnServiceForName(name);
            }
        });
    }

    @Override
    public final void stopVpnServiceForName(final String name) {
        stopService(new Intent(this, BKVpnService.class));
        // The stop notice is deferred the same way as the start notice.
        BaseKit.performBlockAfterDelay(0, new Runnable() {
            @Override
            public void run() {
                didStopVpnServiceForName(name);
            }
        });
    }
}

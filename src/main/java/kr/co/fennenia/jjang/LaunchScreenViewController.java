/*
 * Shows a full-screen launch layout, picked for tablet or phone, then after a short delay starts
 * MainViewController with the launch intent's data and extras and closes itself.
 */
package kr.co.fennenia.jjang;

import android.content.Intent;
import android.os.Bundle;

import kr.co.fennenia.jjang.mainview.MainViewController;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.UIViewController;

public class LaunchScreenViewController extends UIViewController {

    @Override
    public String getXmlName() {
        return BaseKit.isTablet() ?
                "launchscreenview_controller_tablet" :
                "launchscreenview_controller_phone";

    }

    @Override
    public boolean prefersStatusBarHidden() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Copying the URI and extras carries whatever opened this screen through to the main
        // screen; the null check covers a missing intent.
        final Intent launchIntent = new Intent(this, MainViewController.class);
        if (this.getIntent() != null) {
            launchIntent.setData(this.getIntent().getData());
            launchIntent.putExtras(this.getIntent());
        }

        BaseKit.performBlockAfterDelay(300l, new Runnable() {
            @Override
            public void run() {
                startActivity(launchIntent);
                finish();
            }
        });
    }
}

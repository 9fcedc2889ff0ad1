/*
 * Trampoline activity: copies its launch intent's extras and data onto an intent for
 * MainViewController, starts it, then finishes at once, leaving no screen of its own.
 */
package kr.co.fennenia.jjang;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import kr.co.fennenia.jjang.mainview.MainViewController;

public class NotificationResponseHandler extends Activity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent dstIntent = new Intent(this, MainViewController.class);

        if (getIntent() != null) {
            dstIntent.putExtras(getIntent());
            dstIntent.setData(getIntent().getData());
        }

        startActivity(dstIntent);

        finish();
    }
}

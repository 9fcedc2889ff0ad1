/*
 * On any broadcast received, ignoring the intent's contents, it fetches the shared application and
 * calls its delegate's applicationDidCompleteBooting with that application.
 */
package kr.co.fennenia.jjang;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.jalsavo.basekit.UIApplication;

public class BootCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        UIApplication application = UIApplication.getSharedApplication();
        application.getDelegate().applicationDidCompleteBooting(application);
    }
}

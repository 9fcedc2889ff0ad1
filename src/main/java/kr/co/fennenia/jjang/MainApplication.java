/*
 * At startup, after base setup, installs an AppDelegate as the application delegate, then creates
 * the remote, local, media playback and background work notification channels.
 */
package kr.co.fennenia.jjang;

import app.delegate.AppDelegate;

import net.jalsavo.basekit.UIApplication;

public class MainApplication extends UIApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        this.setDelegate(new AppDelegate());
        RemoteNotificationReceiver.createGeneralChannel(this);
        LocalNotificationReceiver.createChannel(this);
        MediaService.createPlaybackChannel(this);
        WorkerService.createBackgroundWorkChannel(this);
    }
}

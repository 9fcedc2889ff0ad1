package app.delegate;

import android.util.Log;

import net.jalsavo.superapp.SuperAppDelegate;

public class AppDelegate extends SuperAppDelegate
{
    /** The events the pages send to analytics (MainAnalytics) go to the app's log, tag Analytics. */
    @Override
    public void sendEventLogForCategory(String category, String action, String label, Number value)
    {
        Log.i("Analytics", String.format("event %s/%s/%s %s", category, action, label, value));
    }
}

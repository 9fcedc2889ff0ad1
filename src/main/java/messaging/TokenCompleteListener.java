package messaging;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import net.jalsavo.basekit.UIApplication;

/**
 * Receives the messaging token that FirebaseMessaging.getToken() fetched and passes it on to the
 * application, as MessagingService does for a new token.
 */
public class TokenCompleteListener implements OnCompleteListener<String>
{
    @Override
    public void onComplete(Task<String> task)
    {
        if (task.isSuccessful())
            UIApplication.getSharedApplication().didReceiveDeviceToken(task.getResult());
    }
}

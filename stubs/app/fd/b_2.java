/*
 * Stand-in for ONE store's in-app purchase SDK (IapPlugin; not served), under the names this build
 * gives its classes, with only the members the project uses. It answers unpaid: product and
 * purchase queries succeed with empty lists, and every payment request fails.
 */
package fd;

import android.content.Context;


import java.util.ArrayList;
import java.util.UUID;

/** The plugin: sends command and payment requests and answers through a callback. */
public class b_2 {

    /** Set when the plugin is being shut down. */
    public boolean e;

    /** The billing service binding. */
    public final Connection d;

    public b_2(Context context, boolean developmentMode) {
        d = new Connection(context);
    }

    /** Product information request for appId. */
    public String c(b_3 callback, String appId) {
        return answer(callback, emptyResult());
    }

    /** Purchase history request for appId, optionally limited to productIds. */
    public String d(b_3 callback, String appId, String... productIds) {
        return answer(callback, emptyResult());
    }

    /** Payment request: always refused. */
    public String f(b_3 callback, gd.b_2 request) {
        String requestId = UUID.randomUUID().toString();
        callback.onError(requestId, "1", "Payment is not available.");
        return requestId;
    }

    private static hd.b_2.b_3 emptyResult() {
        hd.b_2.b_3 result = new hd.b_2.b_3();
        result.b = "0000";
        result.f = new ArrayList<>();
        return result;
    }

    private static String answer(b_3 callback, hd.b_2.b_3 result) {
        hd.b_2 response = new hd.b_2();
        response.d = result;
        callback.onResponse(response);
        return UUID.randomUUID().toString();
    }

    /** Answers one request. */
    public interface b_3 {
        void onError(String requestId, String errorCode, String errorMessage);

        void onResponse(hd.b_2 response);
    }

    /** Holds the service binding helper. */
    public static final class Connection {
        public final yc.a_2 c;

        Connection(Context context) {
            c = new yc.a_2(context);
        }
    }
}

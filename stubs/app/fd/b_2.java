/*
 * Stand-in for ONE store's in-app purchase SDK (IapPlugin; not served), under the names this build
 * gives its classes, with only the members the project uses. It answers unpaid: it knows the
 * app's products as ONE store's console holds them (stubs/consoles/onestore.json), finds no
 * purchase, and every payment request fails.
 */
package fd;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/** The plugin: sends command and payment requests and answers through a callback. */
public class b_2 {

    /** Set when the plugin is being shut down. */
    public boolean e;

    /** The billing service binding. */
    public final Connection d;

    public b_2(Context context, boolean developmentMode) {
        d = new Connection(context);
    }

    /** Product information request for appId: the products of ONE store's console, id (b), name (c) and price (g). */
    public String c(b_3 callback, String appId) {
        hd.b_2.b_3 result = emptyResult();
        try {
            JSONArray console = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/consoles/onestore.json")), StandardCharsets.UTF_8));
            for (int i = 0; i < console.length(); i++) {
                hd.b_2.a_2 product = new hd.b_2.a_2();
                product.b = console.getJSONObject(i).getString("id");
                product.c = console.getJSONObject(i).getString("title");
                product.g = console.getJSONObject(i).getDouble("price");
                result.f.add(product);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("ONE store's console (stubs/consoles/onestore.json) can't be read", e);
        }
        return answer(callback, result);
    }

    /** Purchase history request for appId, optionally limited to productIds. */
    public String d(b_3 callback, String appId, String... productIds) {
        return answer(callback, emptyResult());
    }

    /** Payment request: always refused. */
    public String f(b_3 callback, gd.b_2 request) {
        String requestId = UUID.randomUUID().toString();
        Log.w("IapPlugin", "Payment refused: " + request.a.b + " not bought");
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

/*
 * Stand-in for ONE store's in-app purchase SDK (IapPlugin; not served), under the names this build
 * gives its classes, with only the members the project uses. It answers unpaid: it knows the
 * app's products as ONE store's console holds them (stubs/consoles/onestore.json), finds no
 * purchase, and every payment request fails.
 */
package gd;

/** A payment request. */
public class b_2 {

    public final a_2 a;

    public b_2(a_2 body) {
        a = body;
    }

    /** The request body: app id, product id, transaction id (c) and product name (d). */
    public static class a_2 {
        public final String a;
        public final String b;
        public String c;
        public String d;

        public a_2(String appId, String productId) {
            a = appId;
            b = productId;
        }
    }
}

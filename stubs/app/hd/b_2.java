/*
 * Stand-in for ONE store's in-app purchase SDK (IapPlugin; not served), under the names this build
 * gives its classes, with only the members the project uses. It answers unpaid: it knows the
 * app's products as ONE store's console holds them (stubs/consoles/onestore.json), finds no
 * purchase, and every payment request fails.
 */
package hd;

import java.util.List;

/** A response; d is its result. */
public class b_2 {

    public b_3 d;

    /** A result: message (a), code (b, "0000" on success), transaction id (c), receipt (d) and products (f). */
    public static class b_3 {
        public String a;
        public String b;
        public String c;
        public String d;
        public List<a_2> f;
    }

    /** A product: id (b), name (c), type (e), price (g), date (h) and status (k). */
    public static class a_2 {
        public String b;
        public String c;
        public String e;
        public Double g;
        public String h;
        public Status k;
    }

    /** A product's status; a is its code. */
    public static class Status {
        public String a;
    }
}

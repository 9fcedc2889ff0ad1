/*
 * Stand-in for ONE store's in-app purchase SDK (IapPlugin; not served), under the names this build
 * gives its classes, with only the members the project uses. It answers unpaid: it knows the
 * app's products as ONE store's console holds them (stubs/consoles/onestore.json), finds no
 * purchase, and every payment request fails.
 */
package zc;

/** Thrown when the manifest does not declare the supported IAP API version. */
@SuppressWarnings("serial")
public class a_2 extends RuntimeException {
    public a_2() {
        super("IAP API version in the manifest is not supported.");
    }
}

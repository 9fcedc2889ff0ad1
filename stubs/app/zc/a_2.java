/*
 * Stand-in for ONE store's in-app purchase SDK (IapPlugin; not served), under the names this build
 * gives its classes, with only the members the project uses. It answers unpaid: product and
 * purchase queries succeed with empty lists, and every payment request fails.
 */
package zc;

/** Thrown when the manifest does not declare the supported IAP API version. */
@SuppressWarnings("serial")
public class a_2 extends RuntimeException {
    public a_2() {
        super("IAP API version in the manifest is not supported.");
    }
}

/*
 * Provides a static shared-session accessor whose body returns null.
 */
package net.jalsavo.basekit;

public class NSURLSession {

    public static NSURLSession getSharedSession() {
        return null;
    }
}

/*
 * Declares an empty class with no fields or behaviour.
 */
package net.jalsavo.basekit;

public class WKProcessPool {

}

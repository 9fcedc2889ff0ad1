/*
 * One-argument callback; receivers cast the untyped argument as needed.
 */
package net.jalsavo.basekit;

public interface RunBlock {

    void run(Object arg);
}

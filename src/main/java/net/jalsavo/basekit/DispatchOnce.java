/*
 * Runs a block on the first dispatchOnce call and passes it null; the atomic counter makes sure
 * that of several concurrent first callers, just one sees zero.
 */
package net.jalsavo.basekit;

import java.util.concurrent.atomic.AtomicInteger;

public class DispatchOnce
{
    private AtomicInteger mAtomicInteger = new AtomicInteger();

    public void dispatchOnce(RunBlock block)
    {
        if (mAtomicInteger.getAndIncrement() == 0) {
            block.run(null);
        }
    }
}

/*
 * An ArrayList of integer indexes with factories for one index or a contiguous range. Its
 * enumeration calls a handler for each index in list order and stops after the call that sets the
 * stop flag.
 */
package net.jalsavo.basekit;

import java.util.ArrayList;
import java.util.Iterator;

public class IndexSet extends ArrayList<Integer> {

    public static IndexSet getIndexSetWithIndex(int index)
    {
        IndexSet indexSet = new IndexSet();
        indexSet.add(index);

        return indexSet;
    }

    public static IndexSet getIndexSetWithIndexesInRange(NSRange range)
    {
        IndexSet indexSet = new IndexSet();
        // The upper bound is exclusive: location 3 with length 2 gives 3 and 4, and length 0 gives
        // an empty set.
        for (int i = (int)range.location; i < (range.location+range.length); i++) {
            indexSet.add(i);
        }

        return indexSet;
    }

    public void enumerateIndexesUsingBlock(final EnumerateHandler handler)
    {
        BooleanPtr stopRef = new BooleanPtr();
        Iterator<Integer> iter = this.iterator();
        while (iter.hasNext()) {
            handler.run(iter.next(), stopRef);
            if (stopRef.get()) {
                break;
            }
        }
    }

    public interface EnumerateHandler {
        void run(int index, BooleanPtr stop);
    }
}

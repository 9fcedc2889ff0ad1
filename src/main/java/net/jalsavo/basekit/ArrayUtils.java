package net.jalsavo.basekit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class ArrayUtils
{
    /**
     * Compares by identity (==), not equals, and returns the first match, or 2147483646 when none
     * matches.
     */
    public static <T> int getIndexOfObject(T[] array, T object)
    {
        int index = BaseKit.NotFound;
        for (int i = 0; i < array.length; i++) {
            if (array[i] == object) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * The input array is left untouched; the list view writes through to the copy.
     */
    public static <T> T[] getReverseArray(T[] array)
    {
        T[] newArray = Arrays.copyOf(array, array.length);
        Collections.reverse(Arrays.asList(newArray));
        return newArray;
    }

    /**
     * A null comparator returns an unsorted shallow copy.
     */
    public static <T> T[] getSortedArray(T[] array, Comparator<T> comparator)
    {
        T[] newArray = Arrays.copyOf(array, array.length);
        if (comparator != null) {
            Arrays.sort(newArray, comparator);
        }
        return newArray;
    }

    public static <T> T[] safeArray(T[] array, T[] defaultArray)
    {
        return array != null ? array : defaultArray;
    }

    /**
     * Called as toArray(list): the empty type array the compiler passes carries the element type
     * the caller assigns to, so the result is a String[] for a String[] variable.
     */
    @SafeVarargs
    public static <T> T[] toArray(ArrayList<T> list, T... type)
    {
        T[] array = Arrays.copyOf(type, list.size());
        for (int i = 0; i < list.size(); i++) {
            array[i] = list.get(i);
        }
        return array;
    }
}

/*
 * Static helpers for plain ArrayList and Collection values: building, copying, sorting, filtering,
 * typed lookup by index, in-place removal, and saving to or loading from disk through Java
 * serialization. The sorting, shuffling, reversing and filtering helpers copy their input into a
 * new list, while the add..., remove..., set... and replace... helpers change the list passed in.
 * Every typed getter goes through getObjectAtIndex and turns a wrong type or an unparsable string
 * into null, false or 0, but an index out of range still throws.
 */
package net.jalsavo.basekit;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

public class NSArray {
    /**
     * Shared instance that safeArray returns for a null argument, so every such caller gets the
     * same list object.
     */
    public static final Collection<?> EMPTY = new ArrayList<Object>();

    /**
     * Appends the same reference count times after any existing items; a count of zero or less
     * adds nothing.
     */
    public static <T> void addObjectForCount(ArrayList<T> array, T object, int count) {
        for (int i = 0; i < count; i++) {
            array.add(object);
        }
    }

    public static <T> ArrayList<T> getArrayAtIndex(ArrayList<?> array, int index) {
        Object obj = getObjectAtIndex(array, index);
        return (obj instanceof ArrayList<?>) ? (ArrayList<T>) obj : null;
    }

    /**
     * Removes every element equal to any element of another, not just one per match: [a, b, a, c]
     * minus [a] gives [b, c].
     */
    public static <T> ArrayList<T> getArrayByRemovingObjectsInArray(Collection<T> array, Collection<T> another) {
        ArrayList<T> result = new ArrayList<T>(array);
        result.removeAll(another);
        return result;
    }

    public static <T> ArrayList<T> getArrayBySortingRandomly(Collection<T> array) {
        ArrayList<T> result = new ArrayList<T>(array);
        Collections.shuffle(result, new Random(System.nanoTime()));
        return result;
    }

    /**
     * Keeps elements whose runtime class is clazz or a subtype of it, in their original order; a
     * null element makes getClass throw.
     */
    public static <T> ArrayList<T> getArrayKindOfClass(ArrayList<?> array, Class clazz) {
        ArrayList<T> result = new ArrayList<T>();

        for (Object object : array) {
            if (clazz.isAssignableFrom(object.getClass())) {
                result.add((T) object);
            }
        }

        return result;
    }

    /**
     * Reads one serialized object from the file and returns it as the list; a missing file, a read
     * error, a non-list object or a null result all yield a new empty list instead.
     */
    public static <T> ArrayList<T> getArrayWithContentsOfFile(String filePath) {
        try {
            ArrayList<T> result = null;

            FileInputStream in = new FileInputStream(filePath);
            try {
                ObjectInputStream ois = new ObjectInputStream(in);
                result = (ArrayList<T>) ois.readObject();
                ois.close();
            } finally {
                in.close();
            }

            if (result != null) {
                return result;
            }
        } catch (Exception ex) {}

        return new ArrayList<T>();
    }

    /**
     * A negative count makes the ArrayList constructor throw IllegalArgumentException.
     */
    public static <T> ArrayList<T> getArrayWithObjectForCount(T object, int count) {
        ArrayList<T> result = new ArrayList<T>(count);
        setObjectForCount(result, object, count);
        return result;
    }

    public static <T> ArrayList<T> getArrayWithObjects(T... array) {
        return new ArrayList<T>(Arrays.asList(array));
    }

    /**
     * True for a Boolean true or for the exact, case-sensitive string "yes"; anything else,
     * including "true" or "YES", gives false.
     */
    public static boolean getBoolAtIndex(ArrayList<?> array, int index) {
        Object obj = getObjectAtIndex(array, index);

        if (obj instanceof Boolean) {
            return (Boolean) obj;
        }
        else if (obj instanceof String) {
            return (obj.equals("yes"));
        }

        return false;
    }

    /**
     * Numbers and numeric strings are read as whole seconds since the epoch and multiplied by
     * 1000, so 60 becomes 60,000 ms; a string like "1.5" fails Long parsing and gives null.
     */
    public static Date getDateAtIndex(ArrayList<?> array, int index) {
        Object obj = getObjectAtIndex(array, index);

        if (obj instanceof Date) {
            return (Date)obj;
        }
        else if (obj instanceof Number) {
            return new Date(((Number)obj).longValue() * 1000);
        }
        else if (obj instanceof String) {
            try {
                return new Date(Long.valueOf((String)obj) * 1000);
            } catch (Exception ex) {}
        }

        return null;
    }

    public static <T> HashMap<String, T> getDictionaryAtIndex(ArrayList<?> array, int index) {
        Object obj = getObjectAtIndex(array, index);
        return (obj instanceof HashMap<?, ?>) ? (HashMap<String, T>) obj : null;
    }

    public static <T> T getFirstObject(ArrayList<?> array) {
        return (array.size() > 0) ? (T)array.get(0) : null;
    }

    public static <T> T getFirstObject(ArrayList<?> array, T defaultValue) {
        return (array.size() > 0) ? (T)array.get(0) : defaultValue;
    }

    /**
     * A string that Float cannot parse gives 0, the same as a stored zero, so 0 alone can't tell
     * the two apart.
     */
    public static float getFloatAtIndex(ArrayList<?> array, int index) {
        Object obj = getObjectAtIndex(array, index);

        if (obj instanceof Number) {
            return ((Number)obj).floatValue();
        }
        else if (obj instanceof String) {
            try {
                return Float.valueOf((String) obj);
            } catch (Exception ex) {}
        }

        return 0;
    }

    /**
     * First position by equals; a null list or no match gives BaseKit.NotFound.
     */
    public static <T> int getIndexOfObject(ArrayList<?> array, T object) {
        if (array != null) {
            int index = array.indexOf(object);
            if (index >= 0) {
                return index;
            }
        }
        return BaseKit.NotFound;
    }

    /**
     * The list must already be sorted by the same comparator. A hit returns its index; a miss
     * turns binarySearch's -(insertion point) - 1 back into the insertion point, e.g. searching 4
     * in [1, 3, 5] gets -3 and returns 2.
     */
    public static <T> int getIndexOfObjectInSortedArrayUsingComparator(ArrayList<T> array, T object, Comparator<T> comparator) {
        int index = Collections.binarySearch(array, object, comparator);
        return (index >= 0) ? index : -(index + 1);
    }

    /**
     * Numbers are truncated by intValue, so 3.9 gives 3, but the string "3.9" fails Integer
     * parsing and gives 0.
     */
    public static int getIntegerAtIndex(ArrayList<?> array, int index) {
        Object obj = getObjectAtIndex(array, index);

        if (obj instanceof Number) {
            return ((Number) obj).intValue();
        }
        else if (obj instanceof String) {
            try {
                return Integer.valueOf((String) obj);
            } catch (Exception ex) {}
        }
        return 0;
    }

    public static <T> T getLastObject(ArrayList<?> array) {
        return (array.size() > 0) ? (T)array.get(array.size() - 1) : null;
    }

    public static <T> T getLastObject(ArrayList<?> array, T defaultValue) {
        return (array.size() > 0) ? (T)array.get(array.size() - 1) : defaultValue;
    }

    /**
     * Strings parse as Double, so "7" comes back as 7.0 rather than an Integer; a Number is
     * returned unchanged.
     */
    public static Number getNumberAtIndex(ArrayList<?> array, int index) {
        Object obj = getObjectAtIndex(array, index);

        if (obj instanceof Number) {
            return (Number)obj;
        }
        else if (obj instanceof String) {
            try {
                return Double.valueOf((String)obj);
            } catch (Exception ex) {}
        }

        return null;
    }

    /**
     * A null list gives null, but an index out of range still throws IndexOutOfBoundsException;
     * every typed getter here inherits both behaviours.
     */
    public static <T> Object getObjectAtIndex(ArrayList<?> array, int index) {
        return (array != null) ? array.get(index) : null;
    }

    /**
     * Results follow the iteration order of indexes, and each index must be valid in array.
     */
    public static <T> ArrayList<T> getObjectsAtIndexes(ArrayList<?> array, IndexSet indexes) {
        ArrayList<T> result = new ArrayList<T>();

        for (Integer index : indexes) {
            result.add((T) array.get(index));
        }

        return result;
    }

    public static <T> ArrayList<T> getReverseSortedArray(Collection<T> array) {
        return getReversedArray(getSortedArray(array));
    }

    public static <T> ArrayList<T> getReversedArray(Collection<T> array) {
        ArrayList<T> result = new ArrayList<T>(array);
        Collections.reverse(result);
        return result;
    }

    public static <T> ArrayList<T> getSortedArray(Collection<T> array) {
        return getSortedArrayUsingSelector(array, "compareTo");
    }

    public static <T> ArrayList<T> getSortedArrayUsingComparator(Collection<T> array, Comparator<T> c) {
        ArrayList<T> result = new ArrayList<T>(array);
        Collections.sort(result, c);
        return result;
    }

    /**
     * Collections.sort is stable, so pairs the comparator scores as 0 keep the order they had in
     * the input.
     */
    public static <T> ArrayList<T> getSortedArrayUsingSelector(Collection<T> array, final String selector) {
        ArrayList<T> result = new ArrayList<T>(array);

        Collections.sort(result, new Comparator<T>() {
            @Override
            public int compare(T lhs, T rhs) {
                try {
                    // Looks up the public method of that name whose one parameter takes rhs, so a
                    // compareTo declared for a supertype is found, and opens it to the call even
                    // in a class that is not public. A pair where that lookup or the call fails
                    // compares as equal.
                    for (Method m : lhs.getClass().getMethods()) {
                        if (m.getName().equals(selector) && m.getParameterTypes().length == 1 && m.getParameterTypes()[0].isInstance(rhs)) {
                            m.setAccessible(true);
                            return (Integer) m.invoke(lhs, rhs);
                        }
                    }
                    return 0;
                } catch (Exception ex) {
                    return 0;
                }
            }
        });

        return result;
    }

    public static String getStringAtIndex(ArrayList<?> array, int index) {
        Object obj = getObjectAtIndex(array, index);
        return (obj instanceof String) ? (String)obj : null;
    }

    public static boolean hasKindOfClass(ArrayList<?> array, Class clazz) {
        for (Object object : array) {
            if (clazz.isAssignableFrom(object.getClass())) {
                return true;
            }
        }
        return false;
    }

    public static void removeAllObjects(ArrayList<?> array) {
        array.clear();
    }

    public static void removeLastObject(ArrayList<?> array) {
        if (array.size() > 0) {
            array.remove(array.size() - 1);
        }
    }

    public static void removeObjectsAtIndexes(ArrayList<?> array, IndexSet indexes) {
        // Remove from the highest index down so earlier removals don't shift later ones
        ArrayList<Integer> sortedIndexes = NSArray.getReverseSortedArray(indexes);
        // For indexes {1, 3} this removes 3 first, so index 1 still points at the element it
        // named.
        for (Integer idx : sortedIndexes) {
            // The int cast picks remove(int index); passing the Integer would call remove(Object)
            // and delete by value.
            array.remove((int)idx);
        }
    }

    public static void removeObjectsInArray(ArrayList<?> array, ArrayList<?> another) {
        array.removeAll(another);
    }

    /**
     * Walks from getMax() - 1 down to location inclusive, back to front so indices stay valid:
     * location 2 with getMax() of 5 removes 4, 3, then 2.
     */
    public static void removeObjectsInRange(ArrayList<?> array, NSRange range) {
        for (int i = (int)range.getMax() - 1; i >= range.location; i--) {
            array.remove(i);
        }
    }

    /**
     * An index out of range throws at remove before the list changes; otherwise the new element
     * takes the old one's position.
     */
    public static <T> void replaceObjectAtIndex(ArrayList<T> array, int index, Object object) {
        array.remove(index);
        array.add(index, (T)object);
    }

    public static <T> Collection<T> safeArray(Collection<T> array) {
        return (array == null) ? (Collection<T>) EMPTY : array;
    }

    public static <T> void setArray(ArrayList<T> array, ArrayList<T> another) {
        array.clear();
        array.addAll(another);
    }

    /**
     * Unlike addObjectForCount, clears the list first, so it ends with exactly count copies of the
     * reference.
     */
    public static <T> void setObjectForCount(ArrayList<T> array, T object, int count) {
        array.clear();
        for (int i = 0; i < count; i++) {
            array.add(object);
        }
    }

    /**
     * With useAuxiliaryFile the list is serialized to filePath plus ".tmp" and then moved to
     * filePath. If filePath doesn't exist yet, its parent directory is created first. Any
     * exception, from the directory step through the move, returns false.
     */
    public static boolean writeToFile(ArrayList<?> array, String filePath, boolean useAuxiliaryFile) {

        try {
            String writePath = (useAuxiliaryFile) ? String.format("%s.tmp", filePath) : filePath;

            if (!BKFileManager.fileExistsAtPath(filePath)) {
                BKFileManager.createDirectoryAtPath(NSString.getStringByDeletingLastPathComponent(filePath), true);
            }

            FileOutputStream out = new FileOutputStream(writePath);
            try {
                ObjectOutputStream oos = new ObjectOutputStream(out);
                oos.writeObject(array);
                oos.flush();
                oos.close();
            } finally {
                out.close();
            }

            if (useAuxiliaryFile) {
                BKFileManager.moveItemAtPath(writePath, filePath);
            }
        } catch (Exception ex) {
            return false;
        }

        return true;
    }
}

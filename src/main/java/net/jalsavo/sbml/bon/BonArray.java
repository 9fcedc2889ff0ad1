/*
 * Holds an ordered list of BonValue elements and offers typed reads by index. Those reads go
 * through BonValue's toArray, toMap and toString, so they return null when the element is of
 * another kind.
 */
package net.jalsavo.sbml.bon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class BonArray {

    private final ArrayList<BonValue> mValues = new ArrayList<BonValue>();

    public BonArray() {}

    /**
     * Null values are dropped, so size() counts only the non-null elements that were added.
     */
    public void add(BonValue value) {
        if (value != null) {
            mValues.add(value);
        }
    }

    /**
     * Shares the element objects with the source array, and a null array throws
     * NullPointerException.
     */
    public void addAll(BonArray array){
        mValues.addAll(array.mValues);
    }

    public void clear() {
        mValues.clear();
    }

    public BonValue get(int index) {
        return mValues.get(index);
    }

    public BonArray getArray(int index) {
        BonValue value = mValues.get(index);
        return value != null ? value.toArray() : null;
    }

    public BonMap getMap(int index) {
        BonValue value = mValues.get(index);
        return value != null ? value.toMap() : null;
    }

    public String getString(int index) {
        BonValue value = mValues.get(index);
        return value != null ? value.toString() : null;
    }

    /**
     * Appends to the current contents rather than replacing them, and a null list is ignored.
     */
    public void setValues(ArrayList<BonValue> values) {
        if (values == null) {
            return;
        }

        mValues.addAll(values);
    }

    public int size() {
        return mValues.size();
    }

    public void sort(Comparator<BonValue> comparator) {
        Collections.sort(mValues, comparator);
    }

    /**
     * Skips any element that is not a string, so the result can be shorter than size().
     */
    public ArrayList<String> stringValues() {
        ArrayList<String> result = new ArrayList<String>();
        for (BonValue value : mValues) {
            if (value.isString()) {
                result.add(value.toString());
            }
        }

        return result;
    }

    /**
     * Returns the backing list itself, so changes made through it change this array.
     */
    public ArrayList<BonValue> values() {
        return mValues;
    }

}

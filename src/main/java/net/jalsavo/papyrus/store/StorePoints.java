/*
 * Wraps one points entry: the identifier and title are held directly, and every other attribute,
 * including the products list and percentage, is read from the data dictionary on demand. getType
 * and promptsPurchase fall back to defaults when their keys are missing. updateWithPoints
 * refreshes the title and dictionary from a newer entry while keeping the identifier.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.NSDictionary;

public class StorePoints {
    private String mIdentifier;
    private String mTitle;
    private HashMap<String,Object> mDataDict;

    public StorePoints(String identifier, String title, HashMap<String,Object> dataDict) {
        mIdentifier = identifier;
        mTitle = title;
        mDataDict = dataDict;
    }

    public HashMap<String,Object> getDataDict() {
        return mDataDict;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * The product the points are collected for ("product"), or null.
     */
    public String getProduct() {
        return NSDictionary.getStringForKey(mDataDict, "product");
    }

    /**
     * The share of the product price a token adds to these points ("percentage"), 0 when absent.
     */
    public float getPercentage() {
        return NSDictionary.getFloatForKey(mDataDict, "percentage");
    }

    public ArrayList<String> getProducts() {
        return NSDictionary.getArrayForKey(mDataDict, "products");
    }

    public String getTitle() {
        return mTitle;
    }

    public String getType() {
        // Any value found is returned unchanged; only a null lookup result falls through to
        // "normal".
        String type = NSDictionary.getStringForKey(mDataDict, "type");
        if (type != null) {
            return type;
        }
        return "normal";
    }

    public boolean promptsPurchase() {
        String promptsPurchase = NSDictionary.getStringForKey(mDataDict, "prompts-purchase");
        // Defaults to true: only the exact string "no" turns prompting off, so a missing key or
        // "No" still prompts.
        return promptsPurchase == null || !promptsPurchase.equals("no");
    }

    public void updateWithPoints(StorePoints points) {
        mTitle = points.getTitle();
        mDataDict = points.getDataDict();
    }
}

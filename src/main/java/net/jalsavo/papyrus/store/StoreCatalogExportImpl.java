/*
 * Declares script-facing versions of the catalog operations in StoreCatalogExport. Each method
 * takes a BKScriptContext first and then the same key and collection arguments. Where
 * StoreCatalogExport uses Object for a category or identifier, these methods take String.
 */
package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKScriptContext;

public interface StoreCatalogExportImpl
{
    ArrayList<String> scriptCategoriesForKey(BKScriptContext context, String key, String collection, String identifier);
    void scriptCategorizeForKey(BKScriptContext context, String key, String collection, String identifier, ArrayList<Object> categories, ArrayList<Object> removedCategories);
    boolean scriptContainsForKey(BKScriptContext context, String key, String collection, String identifier);
    int scriptCountForKey(BKScriptContext context, String key, String collection, String category, String identifier);
    String scriptLocalizedStringForKey(BKScriptContext context, String key);
    void scriptRemoveForKey(BKScriptContext context, String key, String collection, String identifier);
    void scriptSubmitForKey(BKScriptContext context, String key, String collection, String identifier, HashMap<String,Object> dict);
    void scriptUpdateForKey(BKScriptContext context, String key, String collection, Object fields);
    /**
     * Unlike value in StoreCatalogExport, which takes an Object key and returns Object, this takes
     * a String key and returns a HashMap.
     */
    HashMap<String,Object> scriptValueForKey(BKScriptContext context, String key, String collection, String identifier);
    ArrayList<Object> scriptValuesForKey(BKScriptContext context, String key, String collection, String category, String identifier, ArrayList<Object> rangeValues, ArrayList<Object> sortRuleValues);
}

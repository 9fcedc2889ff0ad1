package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BKScriptContext;

/**
 * Script-facing counterpart of StoreCatalogExport. Every method takes the BKScriptContext first
 * and narrows several Object parameters to String. The value lookup returns a dictionary instead
 * of an Object.
 */
public interface StoreCatalogExportImpl
{
    ArrayList<String> scriptCategoriesForKey(BKScriptContext context, String group, String key, String category);
    void scriptCategorizeForKey(BKScriptContext context, String group, String key, String value, ArrayList<Object> objects, ArrayList<Object> categories);
    boolean scriptContainsForKey(BKScriptContext context, String group, String key, String value);
    int scriptCountForKey(BKScriptContext context, String group, String key, String value, String category);
    String scriptLocalizedStringForKey(BKScriptContext context, String key);
    void scriptRemoveForKey(BKScriptContext context, String group, String key, String fields);
    void scriptSubmitForKey(BKScriptContext context, String group, String key, String value, HashMap<String,Object> dict);
    void scriptUpdateForKey(BKScriptContext context, String group, String key, Object fields);
    HashMap<String,Object> scriptValueForKey(BKScriptContext context, String group, String key, String value);
    ArrayList<Object> scriptValuesForKey(BKScriptContext context, String group, String key, String value, String category, ArrayList<Object> includes, ArrayList<Object> excludes);
}

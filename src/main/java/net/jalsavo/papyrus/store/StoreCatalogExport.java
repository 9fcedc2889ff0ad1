package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Catalog operations addressed by key (the kind: showcase, collection, panes, banner, ...) and
 * collection name. Every method takes the key before the collection, except string, which takes
 * only a key.
 */
public interface StoreCatalogExport
{
    ArrayList<String> categories(String key, String collection, String identifier);
    void categorize(String key, String collection, Object identifier, ArrayList<Object> categories, ArrayList<Object> removedCategories);
    boolean contains(String key, String collection, String identifier);
    int count(String key, String collection, Object category, Object identifier);
    void remove(String key, String collection, Object identifier);
    String string(String key);
    void submit(String key, String collection, String identifier, HashMap<String,Object> dict);
    void update(String key, String collection, Object fields);
    Object value(Object key, String collection, String identifier);
    ArrayList<Object> values(String key, String collection, Object category, Object identifier, ArrayList<Object> rangeValues, ArrayList<Object> sortRuleValues);
}

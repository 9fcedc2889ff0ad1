package net.jalsavo.papyrus.store;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Catalog operations addressed by group and key. Every method takes group before key, except
 * string, which takes only a key, and value, which puts the value first.
 */
public interface StoreCatalogExport
{
    ArrayList<String> categories(String group, String key, String category);
    void categorize(String group, String key, Object value, ArrayList<Object> objects, ArrayList<Object> categories);
    boolean contains(String group, String key, String value);
    int count(String group, String key, Object value, Object category);
    void remove(String group, String key, Object fields);
    String string(String key);
    void submit(String group, String key, String value, HashMap<String,Object> dict);
    void update(String group, String key, Object fields);
    Object value(Object value, String group, String key);
    ArrayList<Object> values(String group, String key, Object value, Object category, ArrayList<Object> includes, ArrayList<Object> excludes);
}

/*
 * Declares the named calls a store view controller offers. Each returns a script bridge, a plain
 * Object or nothing, and takes string identifiers, keys or loosely typed parameters. Implementing
 * classes decide how each name is resolved.
 */
package net.jalsavo.baseapp;

import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.store.StoreCatalog;

public interface StoreViewBaseControllerExport {

    void action(String action, HashMap<String,Object> parameters);
    MyBooksItemList.Bridge bookcase(Object param);
    StoreCatalog.Bridge catalog(Object param);
    Object data(String key, String identifier);
    Object group(String param);
    void membership(String productId, Object param);
    Object module(String moduleId, Object param);
    PapyrusObjectView.Bridge object(String name);
    void points(String amount, Object description);
    void product(String productId, Object param);
    Object settings(String key);
    Object status(String status);
    void update(String componentId, HashMap<String,Object> attributes, HashMap<String,Object> style);
    Object value(String key);
    StoreBaseView.Bridge view(String viewId);

}

/*
 * Declares the calls a script running in a BKScriptContext makes to reach a store view controller.
 * Lookups by identifier or key return a view, object, catalog or bookcase bridge, or a plain
 * Object value. The void methods pass an identifier or value together with options or user data.
 * None of them report a result back to the script.
 */
package net.jalsavo.baseapp;

import java.util.HashMap;

import net.jalsavo.basekit.BKScriptContext;
import net.jalsavo.papyrus.PapyrusObjectView;
import net.jalsavo.papyrus.mybooks.MyBooksItemList;
import net.jalsavo.papyrus.store.StoreCatalog;

public interface StoreViewBaseControllerExportImpl {
    StoreBaseView.Bridge scriptViewForIdentifier(BKScriptContext context, String identifier);

    PapyrusObjectView.Bridge scriptObjectForIdentifier(BKScriptContext context, String identifier);

    Object scriptModuleForKey(BKScriptContext context, String key, String userData);

    Object scriptDataForKeyWithIdentifier(BKScriptContext context, String key, String identifier);

    void scriptMembershipForIdentifier(BKScriptContext context, String value, Object userData);

    void scriptProductForIdentifier(BKScriptContext context, String identifier, Object options);

    void scriptPointsForIdentifier(BKScriptContext context, String identifier, Object options);

    /**
     * Carries two separate maps, data and options, for the binding named by the identifier.
     */
    void scriptUpdateDataBindingForIdentifier(BKScriptContext context, String identifier, HashMap<String, Object> data, HashMap<String, Object> options);

    Object scriptSettingsForKey(BKScriptContext context, String key);

    Object scriptValueForKey(BKScriptContext context, String key);

    /**
     * Receives the action name and its parameter map when a script fires an action.
     */
    void scriptDidFireAction(BKScriptContext context, String name, HashMap<String, Object> params);

    StoreCatalog.Bridge scriptCatalogForIdentifier(BKScriptContext context, String value);

    MyBooksItemList.Bridge scriptBookcaseForIdentifier(BKScriptContext context, String value);

    Object scriptStatusForKey(BKScriptContext context, String value);

    Object scriptGroupForIdentifier(BKScriptContext context, String value);
}

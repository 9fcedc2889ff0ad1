/*
 * Context-taking counterparts of the script operations, implemented by MyBooksItemList; the Bridge
 * forwards each call along with its current script context.
 */
package net.jalsavo.papyrus.mybooks;

import net.jalsavo.basekit.BKScriptContext;

public interface MyBooksItemListExportImpl {
    Object scriptItemAtIndex(BKScriptContext context, int index);
    int scriptNumberOfItems(BKScriptContext context);
    void scriptSortItemsBySortKey(BKScriptContext context, String sortKey, boolean ascending);
    void scriptSynchronize(BKScriptContext context);
    Object scriptValueForKey(BKScriptContext context, String keyName, Object value);
}

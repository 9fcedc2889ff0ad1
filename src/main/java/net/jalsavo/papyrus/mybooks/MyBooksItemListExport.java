/*
 * Script-visible operations on a bookcase list, implemented by MyBooksItemList.Bridge.
 */
package net.jalsavo.papyrus.mybooks;

public interface MyBooksItemListExport {
    int count();
    Object item(int index);
    void sort(String sortKey, boolean ascending);
    void synchronize();
    Object value(String keyName, Object value);
}

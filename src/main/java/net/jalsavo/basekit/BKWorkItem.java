/*
 * Holds the string keys used for the description, owner and title properties of a work item.
 */
package net.jalsavo.basekit;

public class BKWorkItem {
    public static String BKWorkItemPropertyDescription = "Description";
    public static String BKWorkItemPropertyOwner = "Owner";
    public static String BKWorkItemPropertyTitle = "Title";
}

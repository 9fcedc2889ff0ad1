package net.jalsavo.papyrus.store;

/**
 * One date at which a store notification is to be scheduled. The callers only build and pass
 * lists of it; scheduling itself is left to the app.
 */
public class NotificationDate {
}

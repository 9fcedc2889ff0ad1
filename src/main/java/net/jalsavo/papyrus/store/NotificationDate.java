package net.jalsavo.papyrus.store;

import java.util.Date;

/**
 * One date at which a store notification is to be scheduled: the next time one of the given
 * weekdays reaches one of the given times of day.
 */
public class NotificationDate {
    private Date mDate;

    public NotificationDate(Date date) {
        mDate = date;
    }

    public Date getDate() {
        return mDate;
    }
}

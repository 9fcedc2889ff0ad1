/*
 * Wraps a contacts cursor so that script code can step through rows and read each contact as a map
 * of id, name and phone numbers. Moving and closing pass straight to the cursor. getContactInfo
 * reads the current row and runs a second query against the phone table for that contact's
 * numbers. The Bridge is the script object, and it forwards each call with its script context to
 * the script-prefixed methods.
 */
package net.jalsavo.basekit;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.HashMap;

public class BKContactsIterator implements BKContactsIteratorExportImpl {
    static public class Bridge extends JSObject implements BKContactsIteratorExport {
        private BKContactsIterator mContactsIterator;

        public Bridge(BKScriptContext scriptContext, BKContactsIterator iterator) {
            super(scriptContext, BKContactsIteratorExport.class);
            mContactsIterator = iterator;
        }

        @Override
        public void first() {
            BKScriptContext context = (BKScriptContext) this.getContext();
            mContactsIterator.scriptMoveToFirst(context);
        }

        @Override
        public boolean next() {
            BKScriptContext context = (BKScriptContext) this.getContext();
            return mContactsIterator.scriptMoveToNext(context);
        }

        @Override
        public void close() {
            BKScriptContext context = (BKScriptContext) this.getContext();
            mContactsIterator.scriptClose(context);
        }

        @Override
        public Object info() {
            BKScriptContext context = (BKScriptContext) this.getContext();
            return mContactsIterator.scriptGetContactInfo(context);
        }
    }

    /**
     * Owned here: scriptClose closes it, and every read uses whatever row it is currently on.
     */
    private Cursor mIterator;

    public BKContactsIterator(Cursor iterator) {
        mIterator = iterator;
    }

    /**
     * Returns an empty string when the column does not exist. When the column exists, the cursor's
     * value is returned as is, null included.
     */
    private String getColumnString(Cursor cursor, String column) {
        String string = "";
        int columnIndex = cursor.getColumnIndex(column);
        if (columnIndex != -1) {
            string = cursor.getString(columnIndex);
        }
        return string;
    }

    private HashMap<String, Object> getPhoneNumbers(String contactId) {
        ContentResolver resolver = BaseKit.getContentResolver();
        String where = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId;
        Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, where, null, null);
        // Keyed by type name, so a later number of the same type replaces an earlier one: two
        // mobile numbers leave only the second in the map.
        HashMap<String, Object> values = new HashMap<>();
        while (cursor.moveToNext()) {
            String number = getColumnString(cursor, ContactsContract.CommonDataKinds.Phone.NUMBER);
            String type = getPhoneType(cursor);
            values.put(type, number);
        }
        // The phone cursor is closed here; only the contacts cursor outlives this call.
        cursor.close();
        return values;
    }

    private String getPhoneType(Cursor cursor) {
        // Defaults to other when the TYPE column is absent; any type besides mobile, home and work
        // also maps to other.
        int type = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
        int columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
        if (columnIndex != -1) {
            type = cursor.getInt(columnIndex);
        }
        if (type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
            return "mobile";
        }
        if (type == ContactsContract.CommonDataKinds.Phone.TYPE_HOME) {
            return "home";
        }
        if (type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK) {
            return "work";
        }
        return "other";
    }

    /**
     * Reads the row the cursor is on, so moveToFirst or a moveToNext that returned true must come
     * first; a fresh cursor sits before the first row. The result map has the keys id, name and
     * numbers, the last holding the type-to-number map.
     */
    public HashMap<String, Object> getContactInfo() {
        final String contactId = getColumnString(mIterator, ContactsContract.Contacts._ID);
        final String name = getColumnString(mIterator, ContactsContract.Contacts.DISPLAY_NAME);
        final HashMap<String, Object> numbers = getPhoneNumbers(contactId);

        return new HashMap<String, Object>() {{
            put("id", contactId);
            put("name", name);
            put("numbers", numbers);
        }};
    }

    public void moveToFirst() {
        mIterator.moveToFirst();
    }

    /**
     * Returns false once past the last row, which is what ends a script loop of next() calls.
     */
    public boolean moveToNext() {
        return mIterator.moveToNext();
    }

    @Override
    public void scriptClose(BKScriptContext context) {
        mIterator.close();
    }

    @Override
    public HashMap<String, Object> scriptGetContactInfo(BKScriptContext context) {
        return getContactInfo();
    }

    @Override
    public void scriptMoveToFirst(BKScriptContext context) {
        moveToFirst();
    }

    @Override
    public boolean scriptMoveToNext(BKScriptContext context) {
        return moveToNext();
    }
}

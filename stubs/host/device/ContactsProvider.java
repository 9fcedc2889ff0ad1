package device;

/*
 * Stands in for the phone's contacts provider (android.provider.ContactsContract, authority com.android.contacts), which
 * Robolectric lacks: the people the phone's owner saved (the host's "contact NAME NUMBER"), answered as the provider
 * answers apps: the contacts (_id, display_name, sort_key; by name when asked by sort_key) and, for a contact_id, its phone
 * numbers (number, type: mobile).
 */
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;

public class ContactsProvider extends ContentProvider {
    /** Name and mobile number of each contact; a contact's _id is its place here, from 1. */
    private static final List<String[]> sContacts = new ArrayList<>();

    /** The phone's contacts provider, with an empty address book. */
    public static void install() {
        synchronized (sContacts) {
            sContacts.clear();
        }
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
    }

    /** The owner saves a contact. */
    public static void add(String name, String mobile) {
        synchronized (sContacts) {
            sContacts.add(new String[]{name, mobile});
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        synchronized (sContacts) {
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, "sort_key"});
                List<Integer> ids = new ArrayList<>();
                for (int i = 1; i <= sContacts.size(); i++) {
                    ids.add(i);
                }
                if (sortOrder != null && sortOrder.startsWith("sort_key")) {
                    ids.sort((a, b) -> sContacts.get(a - 1)[0].compareToIgnoreCase(sContacts.get(b - 1)[0]));
                }
                for (int id : ids) {
                    cursor.addRow(new Object[]{id, sContacts.get(id - 1)[0], sContacts.get(id - 1)[0]});
                }
                return cursor;
            }
            if (uri.equals(Phone.CONTENT_URI)) {
                MatrixCursor cursor = new MatrixCursor(new String[]{Phone.CONTACT_ID, Phone.NUMBER, Phone.TYPE});
                Matcher id = Pattern.compile(Phone.CONTACT_ID + "\\s*=\\s*(\\d+)").matcher(selection != null ? selection : "");
                for (int i = 1; i <= sContacts.size(); i++) {
                    if (selection == null || (id.find(0) && Integer.parseInt(id.group(1)) == i)) {
                        cursor.addRow(new Object[]{i, sContacts.get(i - 1)[1], Phone.TYPE_MOBILE});
                    }
                }
                return cursor;
            }
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

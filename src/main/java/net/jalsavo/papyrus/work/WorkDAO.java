/*
 * Reads and writes rows of a SQLite table named works, where each row pairs an app identifier and
 * a subview with a paused flag and a JSON-encoded attribute map. A WorkDAO can only be built
 * through initWithResourcePath, which opens an existing database file. Every other method runs one
 * SQL statement on that shared connection and, on the normal path, closes its cursor before
 * returning. Reads turn a row back into a WorkItem, decoding the attr column into a map. Each
 * public method catches its own exceptions and falls back to null, false, BaseKit.NotFound or
 * nothing instead of throwing.
 */
package net.jalsavo.papyrus.work;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.BKJsonParser;
import net.jalsavo.basekit.BKJsonWriter;

public class WorkDAO {
    /**
     * The one connection used by every query; nothing in this class closes it.
     */
    private SQLiteDatabase mDatabase;

    private WorkDAO(SQLiteDatabase database) {
        mDatabase = database;
    }

    /**
     * Decodes the attr column: SQL NULL gives a fresh empty map, and anything else is parsed as
     * JSON and cast to HashMap. If the parsed value is not a HashMap, the cast throws
     * ClassCastException, which the calling reader catches and turns into a null result.
     */
    private HashMap<String, Object> getDictionaryWithUTF8String(String attr) {
        if (attr != null) {
            return (HashMap<String, Object>)BKJsonParser.parseText(attr);
        } else {
            return new HashMap<String, Object>();
        }
    }

    public static WorkDAO initWithResourcePath(String resourcePath) {
        try {
            // NO_LOCALIZED_COLLATORS without CREATE_IF_NECESSARY opens the file read-write and
            // fails if it is missing, so the file must already exist. On any failure the stack
            // trace is printed and null is returned.
            SQLiteDatabase db = SQLiteDatabase.openDatabase(resourcePath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            return new WorkDAO(db);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void addWorkForAppIdentifier(String appIdentifier, String subview, HashMap<String, Object> attr) {
        try {
            SQLiteDatabase db = mDatabase;
            // The new row always gets paused 0. Whether an existing row for the same app and
            // subview is replaced depends on a unique constraint in the table schema, which OR
            // REPLACE relies on.
            String sql = "INSERT OR REPLACE INTO works (app, subview, paused, attr) VALUES (?, ?, 0, ?)";

            ArrayList<String> args = new ArrayList<>();
            args.add(appIdentifier);
            args.add(subview);
            args.add(BKJsonWriter.stringWithValue(attr));

            Cursor cursor = db.rawQuery(sql, args.toArray(new String[0]));
            // rawQuery does not step the statement until the cursor is moved, so moveToLast is
            // what actually runs the INSERT. The delete and update methods below rely on the same
            // step.
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public boolean containsWorkForAppIdentifier(String appIdentifier, String subview) {
        try {
            SQLiteDatabase db = mDatabase;
            String sql = "SELECT COUNT(*) FROM works WHERE app = ? AND subview = ?";

            ArrayList<String> args = new ArrayList<>();
            args.add(appIdentifier);
            args.add(subview);

            Cursor cursor = db.rawQuery(sql, args.toArray(new String[0]));
            // COUNT(*) yields a row even when nothing matches, so the answer comes from the value:
            // a count of 0 gives false, and any exception also gives false.
            if (cursor.getCount() == 0) {
                cursor.close();
                return false;
            }
            cursor.moveToFirst();
            int result = cursor.getInt(0) ;
            cursor.close();
            return result > 0;
        } catch (Exception e) {
            return false;
        }
    }

    public int getNumberOfWorks() {
        try {
            SQLiteDatabase db = mDatabase;
            String sql = "SELECT COUNT(*) FROM works";

            ArrayList<String> args = new ArrayList<>();

            Cursor cursor = db.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                // BaseKit.NotFound comes back both here and when the query throws, so callers must
                // check for it before treating the result as a count.
                return BaseKit.NotFound;
            }
            cursor.moveToFirst();
            int result = cursor.getInt(0) ;
            cursor.close();
            return result;
        } catch (Exception e) {
            return BaseKit.NotFound;
        }
    }

    public int getNumberOfWorksForAppIdentifier(String appIdentifier) {
        try {
            SQLiteDatabase db = mDatabase;
            String sql = "SELECT COUNT(*) FROM works WHERE app = ?";

            ArrayList<String> args = new ArrayList<>();
            args.add(appIdentifier);

            Cursor cursor = db.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return BaseKit.NotFound;
            }
            cursor.moveToFirst();
            int result = cursor.getInt(0) ;
            cursor.close();
            return result;
        } catch (Exception e) {
            return BaseKit.NotFound;
        }
    }

    public WorkItem getWorkAtIndex(int index) {
        try {
            SQLiteDatabase db = mDatabase;
            // LIMIT ?, 1 is SQLite's offset form, so index is a zero-based offset: index 2 skips
            // two rows and returns the third. With no ORDER BY, the row order is left to SQLite.
            // An index at or past the row count yields no row and null.
            String sql = "SELECT app, subview, paused, attr FROM works LIMIT ?, 1";

            ArrayList<String> args = new ArrayList<>();
            args.add(String.valueOf(index));

            Cursor cursor = db.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String app = cursor.getString(0);
            String subview = cursor.getString(1);
            // Only a stored 1 counts as paused; 0, NULL or any other value reads as not paused.
            boolean paused = cursor.getInt(2) == 1;
            HashMap<String, Object> attr = getDictionaryWithUTF8String(cursor.getString(3));
            // The DAO never calls setMetaData, so the title and description of the returned item
            // stay null until a caller attaches metadata.
            WorkItem workItem = new WorkItem(app, subview, attr);
            workItem.setPaused(paused);
            cursor.close();
            return workItem;
        } catch (Exception e) {
            return null;
        }
    }

    public WorkItem getWorkAtIndexForAppIdentifier(int index, String appIdentifier) {
        try {
            SQLiteDatabase db = mDatabase;
            // Same offset paging as getWorkAtIndex, but counted only among rows whose app matches,
            // so index 0 is that app's first row.
            String sql = "SELECT subview, paused, attr FROM works WHERE app = ? LIMIT ?, 1";

            ArrayList<String> args = new ArrayList<>();
            args.add(appIdentifier);
            args.add(String.valueOf(index));

            Cursor cursor = db.rawQuery(sql, args.toArray(new String[0]));
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            String subview = cursor.getString(0);
            boolean paused = cursor.getInt(1) == 1;
            HashMap<String, Object> attr = getDictionaryWithUTF8String(cursor.getString(2));
            // The app column is not selected; the item takes appIdentifier from the argument,
            // which the WHERE clause guarantees equals the stored value.
            WorkItem workItem = new WorkItem(appIdentifier, subview, attr);
            workItem.setPaused(paused);
            cursor.close();
            return workItem;
        } catch (Exception e) {
            return null;
        }
    }

    public WorkItem getWorkForAppIdentifier(String appIdentifier, String subview) {
        try {
            SQLiteDatabase db = mDatabase;
            String sql = "SELECT paused, attr FROM works WHERE app = ? AND subview = ?";

            ArrayList<String> args = new ArrayList<>();
            args.add(appIdentifier);
            args.add(subview);

            Cursor cursor = db.rawQuery(sql, args.toArray(new String[0]));
            // No matching row gives null; if several rows share app and subview, only the first
            // returned is used.
            if (cursor.getCount() == 0) {
                cursor.close();
                return null;
            }
            cursor.moveToFirst();
            boolean paused = cursor.getInt(0) == 1;
            HashMap<String, Object> attr = getDictionaryWithUTF8String(cursor.getString(1));
            WorkItem workItem = new WorkItem(appIdentifier, subview, attr);
            workItem.setPaused(paused);
            cursor.close();
            return workItem;
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isPausedForAppIdentifier(String appIdentifier, String subview) {
        try {
            SQLiteDatabase db = mDatabase;
            String sql = "SELECT paused FROM works WHERE app = ? AND subview = ?";

            ArrayList<String> args = new ArrayList<>();
            args.add(appIdentifier);
            args.add(subview);

            Cursor cursor = db.rawQuery(sql, args.toArray(new String[0]));
            // A missing row also reads as not paused, so false does not tell "not paused" apart
            // from "not stored".
            if (cursor.getCount() == 0) {
                cursor.close();
                return false;
            }
            cursor.moveToFirst();
            boolean paused = cursor.getInt(0) == 1;
            cursor.close();
            return paused;
        } catch (Exception e) {
            return false;
        }
    }

    public void removeAllWorksForAppIdentifier(String appIdentifier) {
        try {
            SQLiteDatabase db = mDatabase;
            String sql = "DELETE FROM works WHERE app = ?";

            ArrayList<String> args = new ArrayList<>();
            args.add(appIdentifier);

            Cursor cursor = db.rawQuery(sql, args.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public void removeWorkForAppIdentifier(String appIdentifier, String subview) {
        try {
            SQLiteDatabase db = mDatabase;
            String sql = "DELETE FROM works WHERE app = ? AND subview = ?";

            ArrayList<String> args = new ArrayList<>();
            args.add(appIdentifier);
            args.add(subview);

            Cursor cursor = db.rawQuery(sql, args.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }

    public void setPausedForAppIdentifier(String appIdentifier, String subview, boolean paused) {
        try {
            SQLiteDatabase db = mDatabase;
            String sql = "UPDATE works SET paused = ? WHERE app = ? AND subview = ?";

            ArrayList<String> args = new ArrayList<>();
            // The flag is bound as the text "1" or "0" to match the readers' getInt(..) == 1 test.
            // An update that matches no row changes nothing and reports nothing.
            args.add(String.valueOf(paused ? 1 : 0));
            args.add(appIdentifier);
            args.add(subview);

            Cursor cursor = db.rawQuery(sql, args.toArray(new String[0]));
            cursor.moveToLast();
            cursor.close();
        } catch (Exception e) {
        }
    }
}

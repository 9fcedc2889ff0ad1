/*
 * Serves catalog lookups and edits straight from SQLite rather than from in-memory dictionaries.
 * initWithResourcePath opens both database files and creates any missing table; release closes
 * them, and the object is unusable afterwards. Entity getters read one JSON row and wrap it in a
 * Store object built the same way as from catalog sections, and entity setters write the object's
 * data dictionary back. Display-unit methods fix a container and pass their arguments to one
 * private query builder, which filters by name, categories, items or series and then orders by
 * position or a sort rule. Nothing is cached, so each public call runs its query anew.
 */
package net.jalsavo.papyrus.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import net.jalsavo.basekit.BKJsonParser;
import net.jalsavo.basekit.BKJsonWriter;
import net.jalsavo.basekit.NSDictionary;
import net.jalsavo.basekit.NSRange;

/**
 * SQLite store of a catalog whose catalog.bon sets "uses-database". The catalog database
 * (catalog.sqlite, delivered with the catalog) holds:
 *
 * - entities(kind, id, data): items, products, series, memberships, points, events, apps, ads and
 *   notifications, data being the entity's data dictionary as JSON;
 * - display_units(container, name, category, id, item, series, position, data): the units of the
 *   banners, collections, panes and showcases of a name (category '' when uncategorized), the
 *   categories of a subcatalog (container "categories", name = subcatalog), the subviews and
 *   subcatalogs (name "catalog") and the promos, purchases and readings (name = entity kind);
 * - unit_categories(container, unit, category): the categories a display unit is filed under;
 * - strings(tbl, key, value): localized strings; state_params(id, data).
 *
 * The auxiliary database holds auxiliary(kind, id, data). Missing tables are created on open.
 */
public class CatalogDAO {
    /**
     * The catalog database handle. Entities, display units, their category filings, localized
     * strings and state parameters are all read from and written to this handle.
     */
    private SQLiteDatabase mDatabase;
    /**
     * The auxiliary database handle. Apart from creating its table at open, this class only reads
     * it, through getAuxiliaryDataDict, for the auxiliary data of items, products and series.
     */
    private SQLiteDatabase mAuxiliary;
    /**
     * Store name that newProduct puts in a product's store list when the product's data names no
     * store and the product is not free of charge; free products get "jalsavo" instead.
     */
    private String mDefaultStore;

    /**
     * Private, so instances come only from initWithResourcePath, which makes sure each table this
     * class queries exists before any other method can run.
     */
    private CatalogDAO(SQLiteDatabase database, SQLiteDatabase auxiliary, String defaultStore) {
        mDatabase = database;
        mAuxiliary = auxiliary;
        mDefaultStore = defaultStore;
    }

    /**
     * Opens both files, creating them if absent, and then creates the tables. Because each CREATE
     * uses IF NOT EXISTS, a delivered database keeps its rows, while a new or empty file becomes a
     * catalog in which lookups return null, zero or an empty list. A file that cannot be opened
     * surfaces as the SQLiteException thrown by openOrCreateDatabase. The caller owns the returned
     * object and must call release when done with it.
     */
    public static CatalogDAO initWithResourcePath(String databasePath, String auxiliaryPath, String defaultStore) {
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(databasePath, null);
        SQLiteDatabase auxiliary = SQLiteDatabase.openOrCreateDatabase(auxiliaryPath, null);

        // The (kind, id) primary key is what lets setEntityDataDict replace a row with
        // CONFLICT_REPLACE. Without it, a second write of the same entity would add a second row,
        // and getDataDict would read whichever of them SQLite returned first.
        database.execSQL("CREATE TABLE IF NOT EXISTS entities (kind TEXT, id TEXT, data TEXT, PRIMARY KEY (kind, id))");
        // This table has no key. There is one row per container, name and id only because
        // setDisplayUnit deletes before it inserts. The same id may sit under several names of a
        // container, which is why lookups with a null name can match more than one row. category
        // defaults to '' so uncategorized rows still compare as text.
        database.execSQL("CREATE TABLE IF NOT EXISTS display_units (container TEXT, name TEXT, category TEXT DEFAULT '', id TEXT, item TEXT, series TEXT, position INTEGER, data TEXT)");
        // Filings are keyed by container and unit id, not by name. A unit filed under a category
        // therefore counts as filed in each name of that container that holds the same id.
        // addCategoriesForDisplayUnit checks the existing rows before it inserts.
        database.execSQL("CREATE TABLE IF NOT EXISTS unit_categories (container TEXT, unit TEXT, category TEXT)");
        // Read by table and key in getLocalizedString. When several rows share both, the first row
        // SQLite returns wins.
        database.execSQL("CREATE TABLE IF NOT EXISTS strings (tbl TEXT, key TEXT, value TEXT)");
        // The id primary key turns setStateParams into an upsert: writing parameters for an
        // identifier replaces the earlier ones instead of adding a second row.
        database.execSQL("CREATE TABLE IF NOT EXISTS state_params (id TEXT PRIMARY KEY, data TEXT)");
        // Same (kind, id) layout as entities, but in the second file opened above. This class
        // reads it only through getAuxiliaryDataDict.
        auxiliary.execSQL("CREATE TABLE IF NOT EXISTS auxiliary (kind TEXT, id TEXT, data TEXT, PRIMARY KEY (kind, id))");

        return new CatalogDAO(database, auxiliary, defaultStore);
    }

    /**
     * Closes both handles. Any later call on this object fails inside SQLite, because each method
     * works on these handles directly.
     */
    public void release() {
        mDatabase.close();
        mAuxiliary.close();
    }

    // Entities

    private static HashMap<String, Object> getDictionaryWithJSON(String json) {
        // Returns the parser's result only when it is a HashMap. Null text, or any other parse
        // result, gives null, so callers treat a row whose data is not a JSON object like a
        // missing row.
        Object value = (json != null) ? BKJsonParser.parseText(json) : null;
        return (value instanceof HashMap) ? (HashMap<String, Object>) value : null;
    }

    private HashMap<String, Object> getEntityDataDict(String kind, String identifier) {
        // A null identifier returns null before any query runs, so entity getters and contains
        // checks called with a null identifier simply report that nothing was found.
        return (identifier != null) ? getDataDict(mDatabase, "SELECT data FROM entities WHERE kind = ? AND id = ?", kind, identifier) : null;
    }

    private HashMap<String, Object> getAuxiliaryDataDict(String kind, String identifier) {
        // Reads from the auxiliary handle with the same kind and id scheme as entities. Returns
        // null when no row matches or when its data is not a JSON object.
        return getDataDict(mAuxiliary, "SELECT data FROM auxiliary WHERE kind = ? AND id = ?", kind, identifier);
    }

    /**
     * Shared single-row reader. It binds args in order to the placeholders of sql and parses
     * column 0 of the first row; later rows, if any, are ignored.
     */
    private static HashMap<String, Object> getDataDict(SQLiteDatabase database, String sql, String... args) {
        Cursor cursor = database.rawQuery(sql, args);
        // The finally closes the cursor on each path, including an exception from the JSON parser,
        // so no cursor outlives this call.
        try {
            return cursor.moveToFirst() ? getDictionaryWithJSON(cursor.getString(0)) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Writes an entity as one row whose data column holds the dictionary as JSON. CONFLICT_REPLACE
     * on the (kind, id) key replaces an existing row, so setting the same item twice leaves one
     * row holding the newer data.
     */
    private void setEntityDataDict(String kind, String identifier, HashMap<String, Object> dataDict) {
        ContentValues values = new ContentValues();
        values.put("kind", kind);
        values.put("id", identifier);
        values.put("data", BKJsonWriter.stringWithValue(dataDict));
        mDatabase.insertWithOnConflict("entities", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // Built the same way StoreCatalog builds them from its catalog sections.

    private StoreAd newAd(String identifier, HashMap<String, Object> info) {
        // Each of these factories takes the title from the "title" key of info and hands the whole
        // dictionary to the entity as its data.
        return new StoreAd(identifier, NSDictionary.getStringForKey(info, "title"), info);
    }

    private StoreApp newApp(String identifier, HashMap<String, Object> info) {
        return new StoreApp(identifier, NSDictionary.getStringForKey(info, "title"), info);
    }

    private StoreEvent newEvent(String identifier, HashMap<String, Object> info) {
        return new StoreEvent(identifier, NSDictionary.getStringForKey(info, "title"), info);
    }

    private StoreItem newItem(String identifier, HashMap<String, Object> info) {
        // Items also get the "series" array from the same dictionary.
        return new StoreItem(identifier, NSDictionary.getStringForKey(info, "title"), NSDictionary.getArrayForKey(info, "series"), info);
    }

    private StoreMembership newMembership(String identifier, HashMap<String, Object> info) {
        return new StoreMembership(identifier, NSDictionary.getStringForKey(info, "title"), info);
    }

    private StoreNotification newNotification(String identifier, HashMap<String, Object> info) {
        return new StoreNotification(identifier, NSDictionary.getStringForKey(info, "title"), info);
    }

    private StorePoints newPoints(String identifier, HashMap<String, Object> info) {
        return new StorePoints(identifier, NSDictionary.getStringForKey(info, "title"), info);
    }

    private StoreSeries newSeries(String identifier, HashMap<String, Object> info) {
        return new StoreSeries(identifier, NSDictionary.getStringForKey(info, "title"), info);
    }

    private StoreProduct newProduct(String identifier, HashMap<String, Object> info) {
        // A missing or empty "stores" list is replaced by a single store: "jalsavo" for free
        // products, mDefaultStore otherwise. For example, info {"free-of-charge": true} gives
        // ["jalsavo"]; info {"stores": []} with the flag false gives [mDefaultStore]; and info
        // {"stores": ["x"]} keeps ["x"] whatever the flag says.
        ArrayList<String> stores = NSDictionary.getArrayForKey(info, "stores");
        boolean freeOfCharge = NSDictionary.getBoolForKey(info, "free-of-charge");
        if (stores == null || stores.size() == 0) {
            stores = new ArrayList<>();
            stores.add(freeOfCharge ? "jalsavo" : mDefaultStore);
        }
        return new StoreProduct(identifier, stores, freeOfCharge, NSDictionary.getArrayForKey(info, "items"), info);
    }

    // Display units

    private static ArrayList<String> NSArrayOf(String... strings) {
        // Builds a list from the non-null arguments only. The public overloads rely on this.
        // NSArrayOf(category, subcategory) with a null subcategory yields just [category], so the
        // two-category query falls back to the one-category query. NSArrayOf(category) with a null
        // category yields an empty list, which adds no category clause at all.
        ArrayList<String> array = new ArrayList<>();
        for (String string : strings) {
            if (string != null) array.add(string);
        }
        return array;
    }

    /**
     * Returns count comma-separated placeholders: 3 gives "?, ?, ?", 1 gives "?", and 0 gives an
     * empty string, so an empty list is written as "IN ()".
     */
    private static String getPlaceholders(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(i == 0 ? "?" : ", ?");
        }
        return builder.toString();
    }

    /**
     * The units of a container name in their stored order. Each of categories must match (the
     * unit's category or one it is filed under), anyCategories needs one match, and the item and
     * series lists restrict the units to those items or series. A sort rule orders by a data key.
     */
    private ArrayList<DisplayUnit> getDisplayUnits(String container, String name, ArrayList<String> categories, ArrayList<String> anyCategories,
                                                   ArrayList<String> itemIdentifiers, ArrayList<String> seriesIdentifiers, final CatalogSortRule sortRule) {
        // Container and name are bound first. After them, args must grow in exactly the order in
        // which the clauses below add their placeholders.
        StringBuilder sql = new StringBuilder("SELECT id, data FROM display_units WHERE container = ? AND name = ?");
        ArrayList<String> args = NSArrayOf(container, name);
        // One copy of this clause is appended for each required category, binding category,
        // container and category. A unit passes when its own category column equals the value, or
        // when its id is filed under that value in unit_categories for this container. The clauses
        // are joined with AND, so ["a", "b"] needs both: a unit stored with category "a" and filed
        // under "b" passes, while one with only "a" fails.
        String categoryClause = " AND (category = ? OR id IN (SELECT unit FROM unit_categories WHERE container = ? AND category = ?))";

        if (categories != null) {
            for (String category : categories) {
                sql.append(categoryClause);
                args.add(category); args.add(container); args.add(category);
            }
        }
        if (anyCategories != null) {
            // %1$s puts the same placeholder list into both IN lists, so args take anyCategories,
            // then container, then anyCategories again. For ["a", "b"] that is five values bound
            // after container and name: a, b, container, a, b. One matching category, direct or
            // filed, is enough.
            sql.append(String.format(" AND (category IN (%1$s) OR id IN (SELECT unit FROM unit_categories WHERE container = ? AND category IN (%1$s)))", getPlaceholders(anyCategories.size())));
            args.addAll(anyCategories); args.add(container); args.addAll(anyCategories);
        }
        if (itemIdentifiers != null) {
            // Matches the item column, which setDisplayUnit copies from the "item" key of the
            // unit's data. Units without that key have a NULL item and are left out whenever an
            // item list is given.
            sql.append(String.format(" AND item IN (%s)", getPlaceholders(itemIdentifiers.size())));
            args.addAll(itemIdentifiers);
        }
        if (seriesIdentifiers != null) {
            // Works like the item filter, but on the column copied from the "series" key.
            sql.append(String.format(" AND series IN (%s)", getPlaceholders(seriesIdentifiers.size())));
            args.addAll(seriesIdentifiers);
        }
        // Position gives the stored order. Units that share a position come back in an order SQL
        // leaves unspecified.
        sql.append(" ORDER BY position");

        ArrayList<DisplayUnit> displayUnits = new ArrayList<>();
        Cursor cursor = mDatabase.rawQuery(sql.toString(), args.toArray(new String[0]));
        try {
            while (cursor.moveToNext()) {
                // Each unit is typed from the container, not from its data, and named after the
                // queried name. Data that is not a JSON object reaches DisplayUnit as null.
                displayUnits.add(new DisplayUnit(cursor.getString(0), getTypeForContainer(container), name, getDictionaryWithJSON(cursor.getString(1))));
            }
        } finally {
            cursor.close();
        }

        // RANDOM shuffles after the query, so each call returns a new order. The index, range and
        // count wrappers each run this method again, so two index reads under a RANDOM rule come
        // from two separate shuffles. Counts are not affected by the shuffle.
        if (sortRule != null && sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.RANDOM) {
            Collections.shuffle(displayUnits);
        } else if (sortRule != null && sortRule.sortKey != null && sortRule.sortOrder != StoreCatalog.ShowcaseSortOrder.NOORDER) {
            final boolean descending = sortRule.sortOrder == StoreCatalog.ShowcaseSortOrder.DESCENDING;
            Collections.sort(displayUnits, new Comparator<DisplayUnit>() {
                @Override
                public int compare(DisplayUnit a, DisplayUnit b) {
                    // Values are read as strings, with a missing key counting as "", and compared
                    // with String.compareTo, which is lexicographic: "10" sorts before "9", and
                    // units lacking the key come first when ascending and last when descending.
                    // Collections.sort is stable, so units with equal values keep their position
                    // order.
                    String valueA = NSDictionary.getStringForKey(a.getDataDict(), sortRule.sortKey, "");
                    String valueB = NSDictionary.getStringForKey(b.getDataDict(), sortRule.sortKey, "");
                    return descending ? valueB.compareTo(valueA) : valueA.compareTo(valueB);
                }
            });
        }
        return displayUnits;
    }

    /**
     * Turns a plural container name into the singular type given to its DisplayUnits, for example
     * "showcases" into "showcase". Containers not listed here, "panes" among them, pass through
     * unchanged, so pane units get the type "panes".
     */
    private static String getTypeForContainer(String container) {
        switch (container) {
            case "banners": return "banner";
            case "collections": return "collection";
            case "showcases": return "showcase";
            case "subviews": return "subview";
            case "subcatalogs": return "subcatalog";
            case "categories": return "category";
            case "promos": return "promo";
            case "purchases": return "purchase";
            case "readings": return "reading";
            default: return container;
        }
    }

    /**
     * Bounds-checked access. A negative index, or one at or past the size, returns null instead of
     * throwing; for example, index 3 of a list of 3 units gives null.
     */
    private static DisplayUnit getDisplayUnitAtIndex(ArrayList<DisplayUnit> displayUnits, int index) {
        return (index >= 0 && index < displayUnits.size()) ? displayUnits.get(index) : null;
    }

    /**
     * Clamps both ends to the list size, so an out-of-range request shrinks instead of throwing.
     * With 10 units, location 8 and length 5 give from 8 and to 10, which is two units; location
     * 12 gives from 10 and to 10, an empty list. The subList is copied, so the result does not
     * share storage with the full query list.
     */
    private static ArrayList<DisplayUnit> getDisplayUnitsAtRange(ArrayList<DisplayUnit> displayUnits, NSRange range) {
        int from = (int) Math.min(range.location, displayUnits.size());
        int to = (int) Math.min(range.location + range.length, displayUnits.size());
        return new ArrayList<>(displayUnits.subList(from, to));
    }

    /** A null name looks in every name of the container. */
    private DisplayUnit getDisplayUnitForIdentifier(String container, String name, String identifier) {
        // With a name, the match is unique because setDisplayUnit keeps one row per container,
        // name and id. Without a name, the id may occur under several names and the first row
        // returned wins; the query has no ORDER BY, so which row that is is not fixed. The name is
        // read back from the row, so the unit reports the name it was found under.
        String sql = "SELECT name, data FROM display_units WHERE container = ? AND id = ?" + (name != null ? " AND name = ?" : "");
        String[] args = (name != null) ? new String[] { container, identifier, name } : new String[] { container, identifier };
        Cursor cursor = mDatabase.rawQuery(sql, args);
        try {
            if (cursor.moveToFirst()) {
                return new DisplayUnit(identifier, getTypeForContainer(container), cursor.getString(0), getDictionaryWithJSON(cursor.getString(1)));
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the name of the first row in the container that holds this id, or null.
     * getSubcatalogContainsCategory uses it to find the subcatalog a category belongs to.
     */
    private String getNameOfDisplayUnit(String container, String identifier) {
        Cursor cursor = mDatabase.rawQuery("SELECT name FROM display_units WHERE container = ? AND id = ?", new String[] { container, identifier });
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** The unit is appended to the name, replacing an earlier unit of the same identifier (whose categories it keeps). */
    private void setDisplayUnit(String container, String name, String identifier, DisplayUnit displayUnit) {
        // Deleting before reading MAX(position) means the replaced unit's old position does not
        // count. With units at 0, 1 and 2, replacing the one at 2 gives it 2 again, while
        // replacing the one at 0 moves it to 3, after the others.
        mDatabase.delete("display_units", "container = ? AND name = ? AND id = ?", new String[] { container, name, identifier });

        HashMap<String, Object> dataDict = displayUnit.getDataDict();
        ContentValues values = new ContentValues();
        values.put("container", container);
        values.put("name", name);
        // Units written here are uncategorized, so a category filter can reach them only through
        // filings in unit_categories.
        values.put("category", "");
        values.put("id", identifier);
        // item and series are copied out of the data into their own columns so that the item and
        // series filters of getDisplayUnits can match them in SQL.
        values.put("item", NSDictionary.getStringForKey(dataDict, "item"));
        values.put("series", NSDictionary.getStringForKey(dataDict, "series"));
        // COALESCE turns the NULL MAX of an empty name into 0, so the first unit gets position 0
        // and each later one gets MAX + 1.
        values.put("position", DatabaseUtils.longForQuery(mDatabase, "SELECT COALESCE(MAX(position) + 1, 0) FROM display_units WHERE container = ? AND name = ?", new String[] { container, name }));
        values.put("data", BKJsonWriter.stringWithValue(dataDict));
        // A plain insert: the table has no key, so there is no conflict to resolve, and the delete
        // above keeps duplicates out.
        mDatabase.insert("display_units", null, values);
    }

    /** Removes the units of a name: all of them, the one of an identifier, or those of a category. */
    private void removeDisplayUnits(String container, String name, String identifier, String category) {
        // identifier takes precedence over category. With both null, all units of the name are
        // removed.
        if (identifier != null) {
            mDatabase.delete("display_units", "container = ? AND name = ? AND id = ?", new String[] { container, name, identifier });
            // Its categories go with it once no name of the container holds it: a unit added later under the same identifier starts unfiled.
            mDatabase.delete("unit_categories", "container = ? AND unit = ? AND NOT EXISTS (SELECT 1 FROM display_units WHERE container = unit_categories.container AND id = unit_categories.unit)", new String[] { container, identifier });
        } else if (category != null) {
            // Removes the units of this name whose category column equals the value or that are
            // filed under it in this container. Their unit_categories rows are left in place, so a
            // unit later set again under the same id comes back still filed.
            mDatabase.delete("display_units", "container = ? AND name = ? AND (category = ? OR id IN (SELECT unit FROM unit_categories WHERE container = ? AND category = ?))", new String[] { container, name, category, container, category });
        } else {
            // Clears the whole name. Filings in unit_categories stay, keyed by id, and apply again
            // to any unit later set under one of those ids.
            mDatabase.delete("display_units", "container = ? AND name = ?", new String[] { container, name });
        }
    }

    /**
     * Returns only filings from unit_categories, not the unit's own category column. Because
     * filings are keyed by container and id, they are shared by each name in the container that
     * holds that id.
     */
    private ArrayList<String> getCategoriesForDisplayUnit(String container, DisplayUnit displayUnit) {
        ArrayList<String> categories = new ArrayList<>();
        Cursor cursor = mDatabase.rawQuery("SELECT category FROM unit_categories WHERE container = ? AND unit = ?", new String[] { container, displayUnit.getIdentifier() });
        try {
            while (cursor.moveToNext()) {
                categories.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return categories;
    }

    /**
     * Inserts only the categories the unit is not yet filed under in this container, so repeating
     * the same call adds no rows.
     */
    private void addCategoriesForDisplayUnit(String container, ArrayList<String> categories, DisplayUnit displayUnit) {
        ArrayList<String> existing = getCategoriesForDisplayUnit(container, displayUnit);
        for (String category : categories) {
            if (!existing.contains(category)) {
                ContentValues values = new ContentValues();
                values.put("container", container);
                values.put("unit", displayUnit.getIdentifier());
                values.put("category", category);
                mDatabase.insert("unit_categories", null, values);
            }
        }
    }

    /** True when the unit is filed under every one of the categories. */
    private boolean hasCategoriesForDisplayUnit(String container, ArrayList<String> categories, DisplayUnit displayUnit) {
        // Checks unit_categories filings only. An empty list is contained in any list, so it gives
        // true, for example for an unfiled unit. ["a"] gives false for a unit whose category
        // column is "a" but that has no filing under "a".
        return getCategoriesForDisplayUnit(container, displayUnit).containsAll(categories);
    }

    private void removeCategoriesForDisplayUnit(String container, ArrayList<String> categories, DisplayUnit displayUnit) {
        for (String category : categories) {
            // Runs one delete per category. A category the unit is not filed under deletes
            // nothing, and the unit's own category column is left untouched.
            mDatabase.delete("unit_categories", "container = ? AND unit = ? AND category = ?", new String[] { container, displayUnit.getIdentifier(), category });
        }
    }

    /** The identifier of the first subview whose data has this "type". */
    private String getSubViewForTypeInTable(String type) {
        // Walks the subviews in position order and returns the first whose "type" matches. type
        // must be non-null because type.equals is called on it; units without a "type" key never
        // match.
        for (DisplayUnit displayUnit : getDisplayUnits("subviews", "catalog", null, null, null, null, null)) {
            if (type.equals(NSDictionary.getStringForKey(displayUnit.getDataDict(), "type"))) {
                return displayUnit.getIdentifier();
            }
        }
        return null;
    }

    private String getLocalizedString(String key, String tableName) {
        // Returns null when the table has no such key; no other table, and not the key itself, is
        // used as a fallback.
        Cursor cursor = mDatabase.rawQuery("SELECT value FROM strings WHERE tbl = ? AND key = ?", new String[] { tableName, key });
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private HashMap<String, Object> getStateParams(String identifier) {
        // Returns null when no entry exists or when its stored data is not a JSON object.
        return getDataDict(mDatabase, "SELECT data FROM state_params WHERE id = ?", identifier);
    }

    /** Null params remove the entry. */
    private void setStateParams(HashMap<String, Object> params, String identifier) {
        // A null params deletes the entry instead of storing null JSON;
        // resetStateParamsForIdentifier works through this branch.
        if (params == null) {
            mDatabase.delete("state_params", "id = ?", new String[] { identifier });
            return;
        }
        ContentValues values = new ContentValues();
        values.put("id", identifier);
        values.put("data", BKJsonWriter.stringWithValue(params));
        mDatabase.insertWithOnConflict("state_params", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // Called by StoreCatalog

    public void addCategoriesInBannersForDisplayUnit(ArrayList<String> identifiers, DisplayUnit displayUnit) {
        // These four add wrappers differ only in the container string. The identifiers here are
        // the category names to file the unit under.
        addCategoriesForDisplayUnit("banners", identifiers, displayUnit);
    }

    public void addCategoriesInCollectionsForDisplayUnit(ArrayList<String> identifiers, DisplayUnit displayUnit) {
        addCategoriesForDisplayUnit("collections", identifiers, displayUnit);
    }

    public void addCategoriesInPanesForDisplayUnit(ArrayList<String> identifiers, DisplayUnit displayUnit) {
        addCategoriesForDisplayUnit("panes", identifiers, displayUnit);
    }

    public void addCategoriesInShowcasesForDisplayUnit(ArrayList<String> identifiers, DisplayUnit displayUnit) {
        addCategoriesForDisplayUnit("showcases", identifiers, displayUnit);
    }

    public boolean containsItem(StoreItem item) {
        // True when the item's row exists and its data parses to a JSON object; a row holding
        // other data counts as absent. A null identifier gives false without a query.
        return getEntityDataDict("items", item.getIdentifier()) != null;
    }

    public boolean containsProduct(StoreProduct product) {
        return getEntityDataDict("products", product.getIdentifier()) != null;
    }

    public StoreAd getAdForIdentifier(String identifier) {
        // The entity getters share one shape: read the row of that kind, return null when it is
        // missing or unusable, and otherwise build the object from its data.
        HashMap<String, Object> info = getEntityDataDict("ads", identifier);
        if (info == null) return null;
        return newAd(identifier, info);
    }

    public StoreApp getAppForIdentifier(String identifier) {
        HashMap<String, Object> info = getEntityDataDict("apps", identifier);
        if (info == null) return null;
        return newApp(identifier, info);
    }

    public ArrayList<String> getCategoriesInBannersForDisplayUnit(DisplayUnit displayUnit) {
        return getCategoriesForDisplayUnit("banners", displayUnit);
    }

    public ArrayList<String> getCategoriesInCollectionsForDisplayUnit(DisplayUnit displayUnit) {
        return getCategoriesForDisplayUnit("collections", displayUnit);
    }

    public ArrayList<String> getCategoriesInPanesForDisplayUnit(DisplayUnit displayUnit) {
        return getCategoriesForDisplayUnit("panes", displayUnit);
    }

    public ArrayList<String> getCategoriesInShowcasesForDisplayUnit(DisplayUnit displayUnit) {
        return getCategoriesForDisplayUnit("showcases", displayUnit);
    }

    public DisplayUnit getCategoryAtIndexInSubcatalog(int index, String name) {
        // Each call reads and builds the whole category list of the subcatalog before picking the
        // index, so looping over indexes repeats the query at each step.
        return getDisplayUnitAtIndex(getDisplayUnits("categories", name, null, null, null, null, null), index);
    }

    public DisplayUnit getCategoryForIdentifierInSubcatalog(String identifier, String name) {
        return getDisplayUnitForIdentifier("categories", name, identifier);
    }

    public HashMap<String, Object> getDataDictForAuxiliaryOfItem(StoreItem item) {
        // These three read the entity's row from the auxiliary database, not the catalog database,
        // and return null when it is absent.
        return getAuxiliaryDataDict("items", item.getIdentifier());
    }

    public HashMap<String, Object> getDataDictForAuxiliaryOfProduct(StoreProduct product) {
        return getAuxiliaryDataDict("products", product.getIdentifier());
    }

    public HashMap<String, Object> getDataDictForAuxiliaryOfSeries(StoreSeries series) {
        return getAuxiliaryDataDict("series", series.getIdentifier());
    }

    public DisplayUnit getDisplayUnitAtIndexInBannerOfName(int index, String name) {
        // A plain index read in stored position order. No category, item, series or sort clause is
        // added, so the query is just container, name and ORDER BY position.
        return getDisplayUnitAtIndex(getDisplayUnits("banners", name, null, null, null, null, null), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInBannerOfNameForCategory(int index, String name, String category) {
        // One required category, matched directly or through a filing. A null category is dropped
        // by NSArrayOf, which leaves the banner name unfiltered.
        return getDisplayUnitAtIndex(getDisplayUnits("banners", name, NSArrayOf(category), null, null, null, null), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfName(int index, String name) {
        // Each index call builds the full list of the collection name, so walking indexes 0 to n-1
        // runs the query n times.
        return getDisplayUnitAtIndex(getDisplayUnits("collections", name, null, null, null, null, null), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfName(int index, String name, String category) {
        // Runs the same query as the ForCategory overload that takes the same three arguments.
        return getDisplayUnitAtIndex(getDisplayUnits("collections", name, NSArrayOf(category), null, null, null, null), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategories(int index, String name, ArrayList<String> identifiers) {
        // Here the identifiers are categories passed as anyCategories: a unit matching one of them
        // is enough. The ForCategory variants instead require each category they are given.
        return getDisplayUnitAtIndex(getDisplayUnits("collections", name, null, identifiers, null, null, null), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoriesWithSortRule(int index, String name, ArrayList<String> identifiers, CatalogSortRule sortRule) {
        // The sort rule applies to the whole filtered list before the index is taken, so index 0
        // is the first unit after sorting, not the first by position.
        return getDisplayUnitAtIndex(getDisplayUnits("collections", name, null, identifiers, null, null, sortRule), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategory(int index, String name, String category) {
        return getDisplayUnitAtIndex(getDisplayUnits("collections", name, NSArrayOf(category), null, null, null, null), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategory(int index, String name, String category, String subcategory) {
        // Both category and subcategory must match. With a null subcategory this returns the same
        // unit as the one-category overload.
        return getDisplayUnitAtIndex(getDisplayUnits("collections", name, NSArrayOf(category, subcategory), null, null, null, null), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(int index, String name, String category, ArrayList<String> identifiers) {
        // The category clause and the item list combine with AND: a unit must match the category
        // and also have its item column in identifiers.
        return getDisplayUnitAtIndex(getDisplayUnits("collections", name, NSArrayOf(category), null, identifiers, null, null), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiers(int index, String name, String category, String subcategory, ArrayList<String> identifiers) {
        // All three filters apply. With category "a", subcategory "b" and items ["i1", "i2"], the
        // query gets two category clauses and "AND item IN (?, ?)", binding a, container, a, b,
        // container, b, i1, i2 after container and name.
        return getDisplayUnitAtIndex(getDisplayUnits("collections", name, NSArrayOf(category, subcategory), null, identifiers, null, null), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(int index, String name, String category, ArrayList<String> identifiers, CatalogSortRule sortRule) {
        // The sort runs after the category and item filtering, so the index counts only the units
        // that passed both, in sort-key order.
        return getDisplayUnitAtIndex(getDisplayUnits("collections", name, NSArrayOf(category), null, identifiers, null, sortRule), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(int index, String name, String category, String subcategory, ArrayList<String> identifiers, CatalogSortRule sortRule) {
        // A unit must be stored or filed under both categories and have a listed item. The
        // survivors are ordered by the rule before the index is taken.
        return getDisplayUnitAtIndex(getDisplayUnits("collections", name, NSArrayOf(category, subcategory), null, identifiers, null, sortRule), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(int index, String name, String category, ArrayList<String> identifiers) {
        return getDisplayUnitAtIndex(getDisplayUnits("collections", name, NSArrayOf(category), null, null, identifiers, null), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiers(int index, String name, String category, String subcategory, ArrayList<String> identifiers) {
        // The series form of the two-category query: the series column must be in identifiers, and
        // both categories must match.
        return getDisplayUnitAtIndex(getDisplayUnits("collections", name, NSArrayOf(category, subcategory), null, null, identifiers, null), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(int index, String name, String category, ArrayList<String> identifiers, CatalogSortRule sortRule) {
        return getDisplayUnitAtIndex(getDisplayUnits("collections", name, NSArrayOf(category), null, null, identifiers, sortRule), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(int index, String name, String category, String subcategory, ArrayList<String> identifiers, CatalogSortRule sortRule) {
        return getDisplayUnitAtIndex(getDisplayUnits("collections", name, NSArrayOf(category, subcategory), null, null, identifiers, sortRule), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(int index, String name, String category, CatalogSortRule sortRule) {
        return getDisplayUnitAtIndex(getDisplayUnits("collections", name, NSArrayOf(category), null, null, null, sortRule), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForCategoryWithSortRule(int index, String name, String category, String subcategory, CatalogSortRule sortRule) {
        return getDisplayUnitAtIndex(getDisplayUnits("collections", name, NSArrayOf(category, subcategory), null, null, null, sortRule), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(int index, String name, ArrayList<String> identifiers) {
        // Only the item column restricts the units here; no category clause is added.
        return getDisplayUnitAtIndex(getDisplayUnits("collections", name, null, null, identifiers, null, null), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiers(int index, String name, String category, ArrayList<String> identifiers) {
        return getDisplayUnitAtIndex(getDisplayUnits("collections", name, NSArrayOf(category), null, identifiers, null, null), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(int index, String name, ArrayList<String> identifiers, CatalogSortRule sortRule) {
        // No category clause: the item list alone filters, and then the sort rule orders the
        // result.
        return getDisplayUnitAtIndex(getDisplayUnits("collections", name, null, null, identifiers, null, sortRule), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForItemIdentifiersWithSortRule(int index, String name, String category, ArrayList<String> identifiers, CatalogSortRule sortRule) {
        return getDisplayUnitAtIndex(getDisplayUnits("collections", name, NSArrayOf(category), null, identifiers, null, sortRule), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(int index, String name, ArrayList<String> identifiers) {
        // Only the series column filters. Units whose data has no "series" key are excluded.
        return getDisplayUnitAtIndex(getDisplayUnits("collections", name, null, null, null, identifiers, null), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiers(int index, String name, String category, ArrayList<String> identifiers) {
        return getDisplayUnitAtIndex(getDisplayUnits("collections", name, NSArrayOf(category), null, null, identifiers, null), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(int index, String name, ArrayList<String> identifiers, CatalogSortRule sortRule) {
        return getDisplayUnitAtIndex(getDisplayUnits("collections", name, null, null, null, identifiers, sortRule), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameForSeriesIdentifiersWithSortRule(int index, String name, String category, ArrayList<String> identifiers, CatalogSortRule sortRule) {
        return getDisplayUnitAtIndex(getDisplayUnits("collections", name, NSArrayOf(category), null, null, identifiers, sortRule), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameWithSortRule(int index, String name, CatalogSortRule sortRule) {
        // A sort without any filter: all units of the collection name, reordered by the rule.
        return getDisplayUnitAtIndex(getDisplayUnits("collections", name, null, null, null, null, sortRule), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInCollectionOfNameWithSortRule(int index, String name, String category, CatalogSortRule sortRule) {
        return getDisplayUnitAtIndex(getDisplayUnits("collections", name, NSArrayOf(category), null, null, null, sortRule), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInPanesOfName(int index, String name) {
        // Pane units carry the type "panes", because getTypeForContainer has no singular form for
        // that container.
        return getDisplayUnitAtIndex(getDisplayUnits("panes", name, null, null, null, null, null), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInPanesOfNameForCategory(int index, String name, String category) {
        return getDisplayUnitAtIndex(getDisplayUnits("panes", name, NSArrayOf(category), null, null, null, null), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfName(int index, String name) {
        return getDisplayUnitAtIndex(getDisplayUnits("showcases", name, null, null, null, null, null), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfName(int index, String name, String category) {
        return getDisplayUnitAtIndex(getDisplayUnits("showcases", name, NSArrayOf(category), null, null, null, null), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategory(int index, String name, String category) {
        return getDisplayUnitAtIndex(getDisplayUnits("showcases", name, NSArrayOf(category), null, null, null, null), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategory(int index, String name, String category, String subcategory) {
        return getDisplayUnitAtIndex(getDisplayUnits("showcases", name, NSArrayOf(category, subcategory), null, null, null, null), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(int index, String name, String category, ArrayList<String> identifiers) {
        return getDisplayUnitAtIndex(getDisplayUnits("showcases", name, NSArrayOf(category), null, identifiers, null, null), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiers(int index, String name, String category, String subcategory, ArrayList<String> identifiers) {
        return getDisplayUnitAtIndex(getDisplayUnits("showcases", name, NSArrayOf(category, subcategory), null, identifiers, null, null), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(int index, String name, String category, ArrayList<String> identifiers, CatalogSortRule sortRule) {
        return getDisplayUnitAtIndex(getDisplayUnits("showcases", name, NSArrayOf(category), null, identifiers, null, sortRule), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(int index, String name, String category, String subcategory, ArrayList<String> identifiers, CatalogSortRule sortRule) {
        return getDisplayUnitAtIndex(getDisplayUnits("showcases", name, NSArrayOf(category, subcategory), null, identifiers, null, sortRule), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(int index, String name, String category, ArrayList<String> identifiers) {
        return getDisplayUnitAtIndex(getDisplayUnits("showcases", name, NSArrayOf(category), null, null, identifiers, null), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiers(int index, String name, String category, String subcategory, ArrayList<String> identifiers) {
        return getDisplayUnitAtIndex(getDisplayUnits("showcases", name, NSArrayOf(category, subcategory), null, null, identifiers, null), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(int index, String name, String category, ArrayList<String> identifiers, CatalogSortRule sortRule) {
        return getDisplayUnitAtIndex(getDisplayUnits("showcases", name, NSArrayOf(category), null, null, identifiers, sortRule), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(int index, String name, String category, String subcategory, ArrayList<String> identifiers, CatalogSortRule sortRule) {
        return getDisplayUnitAtIndex(getDisplayUnits("showcases", name, NSArrayOf(category, subcategory), null, null, identifiers, sortRule), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(int index, String name, String category, CatalogSortRule sortRule) {
        return getDisplayUnitAtIndex(getDisplayUnits("showcases", name, NSArrayOf(category), null, null, null, sortRule), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForCategoryWithSortRule(int index, String name, String category, String subcategory, CatalogSortRule sortRule) {
        return getDisplayUnitAtIndex(getDisplayUnits("showcases", name, NSArrayOf(category, subcategory), null, null, null, sortRule), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(int index, String name, ArrayList<String> identifiers) {
        return getDisplayUnitAtIndex(getDisplayUnits("showcases", name, null, null, identifiers, null, null), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiers(int index, String name, String category, ArrayList<String> identifiers) {
        return getDisplayUnitAtIndex(getDisplayUnits("showcases", name, NSArrayOf(category), null, identifiers, null, null), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(int index, String name, ArrayList<String> identifiers, CatalogSortRule sortRule) {
        return getDisplayUnitAtIndex(getDisplayUnits("showcases", name, null, null, identifiers, null, sortRule), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForItemIdentifiersWithSortRule(int index, String name, String category, ArrayList<String> identifiers, CatalogSortRule sortRule) {
        return getDisplayUnitAtIndex(getDisplayUnits("showcases", name, NSArrayOf(category), null, identifiers, null, sortRule), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(int index, String name, ArrayList<String> identifiers) {
        return getDisplayUnitAtIndex(getDisplayUnits("showcases", name, null, null, null, identifiers, null), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiers(int index, String name, String category, ArrayList<String> identifiers) {
        return getDisplayUnitAtIndex(getDisplayUnits("showcases", name, NSArrayOf(category), null, null, identifiers, null), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(int index, String name, ArrayList<String> identifiers, CatalogSortRule sortRule) {
        return getDisplayUnitAtIndex(getDisplayUnits("showcases", name, null, null, null, identifiers, sortRule), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameForSeriesIdentifiersWithSortRule(int index, String name, String category, ArrayList<String> identifiers, CatalogSortRule sortRule) {
        return getDisplayUnitAtIndex(getDisplayUnits("showcases", name, NSArrayOf(category), null, null, identifiers, sortRule), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(int index, String name, CatalogSortRule sortRule) {
        return getDisplayUnitAtIndex(getDisplayUnits("showcases", name, null, null, null, null, sortRule), index);
    }

    public DisplayUnit getDisplayUnitAtIndexInShowcaseOfNameWithSortRule(int index, String name, String category, CatalogSortRule sortRule) {
        return getDisplayUnitAtIndex(getDisplayUnits("showcases", name, NSArrayOf(category), null, null, null, sortRule), index);
    }

    public DisplayUnit getDisplayUnitForIdentifierInBannerOfName(String identifier, String name) {
        return getDisplayUnitForIdentifier("banners", name, identifier);
    }

    public DisplayUnit getDisplayUnitForIdentifierInCollectionOfName(String identifier, String name) {
        return getDisplayUnitForIdentifier("collections", name, identifier);
    }

    public DisplayUnit getDisplayUnitForIdentifierInPanesOfName(String identifier, String name) {
        return getDisplayUnitForIdentifier("panes", name, identifier);
    }

    public DisplayUnit getDisplayUnitForIdentifierInShowcaseOfName(String identifier, String name) {
        return getDisplayUnitForIdentifier("showcases", name, identifier);
    }

    public DisplayUnit getDisplayUnitForItem(StoreItem item) {
        // Finds the showcase unit whose id equals the item's identifier in any showcase name; the
        // item column is not consulted. When several names hold that id, which one is returned is
        // not fixed.
        return getDisplayUnitForIdentifier("showcases", null, item.getIdentifier());
    }

    public DisplayUnit getDisplayUnitForPromoOfItem(StoreItem item) {
        // Promos, purchases and readings are stored with the entity kind as their name, so the
        // promo of an item is looked up under "items" by the item's identifier.
        return getDisplayUnitForIdentifier("promos", "items", item.getIdentifier());
    }

    public DisplayUnit getDisplayUnitForPromoOfMembership(StoreMembership membership) {
        return getDisplayUnitForIdentifier("promos", "memberships", membership.getIdentifier());
    }

    public DisplayUnit getDisplayUnitForPromoOfPoints(StorePoints points) {
        return getDisplayUnitForIdentifier("promos", "points", points.getIdentifier());
    }

    public DisplayUnit getDisplayUnitForPromoOfSeries(StoreSeries series) {
        return getDisplayUnitForIdentifier("promos", "series", series.getIdentifier());
    }

    public DisplayUnit getDisplayUnitForPurchaseOfItem(StoreItem item) {
        return getDisplayUnitForIdentifier("purchases", "items", item.getIdentifier());
    }

    public DisplayUnit getDisplayUnitForPurchaseOfMembership(StoreMembership membership) {
        return getDisplayUnitForIdentifier("purchases", "memberships", membership.getIdentifier());
    }

    public DisplayUnit getDisplayUnitForPurchaseOfPoints(StorePoints points) {
        return getDisplayUnitForIdentifier("purchases", "points", points.getIdentifier());
    }

    public DisplayUnit getDisplayUnitForPurchaseOfSeries(StoreSeries series) {
        return getDisplayUnitForIdentifier("purchases", "series", series.getIdentifier());
    }

    public DisplayUnit getDisplayUnitForReadingOfItem(StoreItem item) {
        return getDisplayUnitForIdentifier("readings", "items", item.getIdentifier());
    }

    public DisplayUnit getDisplayUnitForReadingOfSeries(StoreSeries series) {
        return getDisplayUnitForIdentifier("readings", "series", series.getIdentifier());
    }

    public DisplayUnit getDisplayUnitForSubView(String identifier) {
        // Subviews are stored under the name "catalog" and found by identifier.
        return getDisplayUnitForIdentifier("subviews", "catalog", identifier);
    }

    public DisplayUnit getDisplayUnitForSubView_DEPRECATED(String identifier) {
        // Subviews of the earlier layout sat in the catalog table, which this database no longer has.
        return null;
    }

    public DisplayUnit getDisplayUnitForSubcatalog(String name) {
        // A subcatalog's own name serves as its id under the name "catalog", matching how
        // setDisplayUnitForSubcatalog stores it.
        return getDisplayUnitForIdentifier("subcatalogs", "catalog", name);
    }

    public DisplayUnit getDisplayUnitInBannersForIdentifier(String identifier) {
        // Searches all banner names for the id.
        return getDisplayUnitForIdentifier("banners", null, identifier);
    }

    public DisplayUnit getDisplayUnitInCategoriesForIdentifier(String identifier) {
        // Searches the categories of all subcatalogs. The unit returned is named after the
        // subcatalog it was found in.
        return getDisplayUnitForIdentifier("categories", null, identifier);
    }

    public DisplayUnit getDisplayUnitInCollectionsForIdentifier(String identifier) {
        return getDisplayUnitForIdentifier("collections", null, identifier);
    }

    public DisplayUnit getDisplayUnitInPanesForIdentifier(String identifier) {
        return getDisplayUnitForIdentifier("panes", null, identifier);
    }

    public DisplayUnit getDisplayUnitInShowcasesForIdentifier(String identifier) {
        return getDisplayUnitForIdentifier("showcases", null, identifier);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInBannerOfName(NSRange range, String name) {
        // The range variants query and order the full list and then slice it. A range past the end
        // yields fewer units, or an empty list, rather than an error.
        return getDisplayUnitsAtRange(getDisplayUnits("banners", name, null, null, null, null, null), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInBannerOfNameForCategory(NSRange range, String name, String category) {
        return getDisplayUnitsAtRange(getDisplayUnits("banners", name, NSArrayOf(category), null, null, null, null), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfName(NSRange range, String name) {
        return getDisplayUnitsAtRange(getDisplayUnits("collections", name, null, null, null, null, null), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfName(NSRange range, String name, String category) {
        return getDisplayUnitsAtRange(getDisplayUnits("collections", name, NSArrayOf(category), null, null, null, null), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategories(NSRange range, String name, ArrayList<String> identifiers) {
        // Applies anyCategories matching, then slices the result: with 6 matching units, location
        // 4 and length 4 return the last 2.
        return getDisplayUnitsAtRange(getDisplayUnits("collections", name, null, identifiers, null, null, null), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoriesWithSortRule(NSRange range, String name, ArrayList<String> identifiers, CatalogSortRule sortRule) {
        // The sort rule orders the full filtered list before the range is cut, so a range of a
        // sorted list is a consecutive run of sorted units.
        return getDisplayUnitsAtRange(getDisplayUnits("collections", name, null, identifiers, null, null, sortRule), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategory(NSRange range, String name, String category) {
        return getDisplayUnitsAtRange(getDisplayUnits("collections", name, NSArrayOf(category), null, null, null, null), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategory(NSRange range, String name, String category, String subcategory) {
        return getDisplayUnitsAtRange(getDisplayUnits("collections", name, NSArrayOf(category, subcategory), null, null, null, null), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(NSRange range, String name, String category, ArrayList<String> identifiers) {
        return getDisplayUnitsAtRange(getDisplayUnits("collections", name, NSArrayOf(category), null, identifiers, null, null), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiers(NSRange range, String name, String category, String subcategory, ArrayList<String> identifiers) {
        return getDisplayUnitsAtRange(getDisplayUnits("collections", name, NSArrayOf(category, subcategory), null, identifiers, null, null), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(NSRange range, String name, String category, ArrayList<String> identifiers, CatalogSortRule sortRule) {
        return getDisplayUnitsAtRange(getDisplayUnits("collections", name, NSArrayOf(category), null, identifiers, null, sortRule), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForItemIdentifiersWithSortRule(NSRange range, String name, String category, String subcategory, ArrayList<String> identifiers, CatalogSortRule sortRule) {
        return getDisplayUnitsAtRange(getDisplayUnits("collections", name, NSArrayOf(category, subcategory), null, identifiers, null, sortRule), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(NSRange range, String name, String category, ArrayList<String> identifiers) {
        return getDisplayUnitsAtRange(getDisplayUnits("collections", name, NSArrayOf(category), null, null, identifiers, null), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiers(NSRange range, String name, String category, String subcategory, ArrayList<String> identifiers) {
        return getDisplayUnitsAtRange(getDisplayUnits("collections", name, NSArrayOf(category, subcategory), null, null, identifiers, null), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(NSRange range, String name, String category, ArrayList<String> identifiers, CatalogSortRule sortRule) {
        return getDisplayUnitsAtRange(getDisplayUnits("collections", name, NSArrayOf(category), null, null, identifiers, sortRule), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForCategoryForSeriesIdentifiersWithSortRule(NSRange range, String name, String category, String subcategory, ArrayList<String> identifiers, CatalogSortRule sortRule) {
        return getDisplayUnitsAtRange(getDisplayUnits("collections", name, NSArrayOf(category, subcategory), null, null, identifiers, sortRule), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(NSRange range, String name, ArrayList<String> identifiers) {
        return getDisplayUnitsAtRange(getDisplayUnits("collections", name, null, null, identifiers, null, null), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiers(NSRange range, String name, String category, ArrayList<String> identifiers) {
        return getDisplayUnitsAtRange(getDisplayUnits("collections", name, NSArrayOf(category), null, identifiers, null, null), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(NSRange range, String name, ArrayList<String> identifiers, CatalogSortRule sortRule) {
        return getDisplayUnitsAtRange(getDisplayUnits("collections", name, null, null, identifiers, null, sortRule), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForItemIdentifiersWithSortRule(NSRange range, String name, String category, ArrayList<String> identifiers, CatalogSortRule sortRule) {
        return getDisplayUnitsAtRange(getDisplayUnits("collections", name, NSArrayOf(category), null, identifiers, null, sortRule), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(NSRange range, String name, ArrayList<String> identifiers) {
        return getDisplayUnitsAtRange(getDisplayUnits("collections", name, null, null, null, identifiers, null), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiers(NSRange range, String name, String category, ArrayList<String> identifiers) {
        return getDisplayUnitsAtRange(getDisplayUnits("collections", name, NSArrayOf(category), null, null, identifiers, null), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(NSRange range, String name, ArrayList<String> identifiers, CatalogSortRule sortRule) {
        return getDisplayUnitsAtRange(getDisplayUnits("collections", name, null, null, null, identifiers, sortRule), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameForSeriesIdentifiersWithSortRule(NSRange range, String name, String category, ArrayList<String> identifiers, CatalogSortRule sortRule) {
        return getDisplayUnitsAtRange(getDisplayUnits("collections", name, NSArrayOf(category), null, null, identifiers, sortRule), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(NSRange range, String name, CatalogSortRule sortRule) {
        return getDisplayUnitsAtRange(getDisplayUnits("collections", name, null, null, null, null, sortRule), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInCollectionOfNameWithSortRule(NSRange range, String name, String category, CatalogSortRule sortRule) {
        return getDisplayUnitsAtRange(getDisplayUnits("collections", name, NSArrayOf(category), null, null, null, sortRule), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInPanesOfName(NSRange range, String name) {
        return getDisplayUnitsAtRange(getDisplayUnits("panes", name, null, null, null, null, null), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInPanesOfNameForCategory(NSRange range, String name, String category) {
        return getDisplayUnitsAtRange(getDisplayUnits("panes", name, NSArrayOf(category), null, null, null, null), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfName(NSRange range, String name) {
        // A showcase range without filters: a slice of the name's units in position order.
        return getDisplayUnitsAtRange(getDisplayUnits("showcases", name, null, null, null, null, null), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfName(NSRange range, String name, String category) {
        return getDisplayUnitsAtRange(getDisplayUnits("showcases", name, NSArrayOf(category), null, null, null, null), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategory(NSRange range, String name, String category) {
        return getDisplayUnitsAtRange(getDisplayUnits("showcases", name, NSArrayOf(category), null, null, null, null), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategory(NSRange range, String name, String category, String subcategory) {
        return getDisplayUnitsAtRange(getDisplayUnits("showcases", name, NSArrayOf(category, subcategory), null, null, null, null), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(NSRange range, String name, String category, ArrayList<String> identifiers) {
        return getDisplayUnitsAtRange(getDisplayUnits("showcases", name, NSArrayOf(category), null, identifiers, null, null), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiers(NSRange range, String name, String category, String subcategory, ArrayList<String> identifiers) {
        return getDisplayUnitsAtRange(getDisplayUnits("showcases", name, NSArrayOf(category, subcategory), null, identifiers, null, null), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(NSRange range, String name, String category, ArrayList<String> identifiers, CatalogSortRule sortRule) {
        return getDisplayUnitsAtRange(getDisplayUnits("showcases", name, NSArrayOf(category), null, identifiers, null, sortRule), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForItemIdentifiersWithSortRule(NSRange range, String name, String category, String subcategory, ArrayList<String> identifiers, CatalogSortRule sortRule) {
        return getDisplayUnitsAtRange(getDisplayUnits("showcases", name, NSArrayOf(category, subcategory), null, identifiers, null, sortRule), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(NSRange range, String name, String category, ArrayList<String> identifiers) {
        return getDisplayUnitsAtRange(getDisplayUnits("showcases", name, NSArrayOf(category), null, null, identifiers, null), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiers(NSRange range, String name, String category, String subcategory, ArrayList<String> identifiers) {
        return getDisplayUnitsAtRange(getDisplayUnits("showcases", name, NSArrayOf(category, subcategory), null, null, identifiers, null), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(NSRange range, String name, String category, ArrayList<String> identifiers, CatalogSortRule sortRule) {
        return getDisplayUnitsAtRange(getDisplayUnits("showcases", name, NSArrayOf(category), null, null, identifiers, sortRule), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryForSeriesIdentifiersWithSortRule(NSRange range, String name, String category, String subcategory, ArrayList<String> identifiers, CatalogSortRule sortRule) {
        return getDisplayUnitsAtRange(getDisplayUnits("showcases", name, NSArrayOf(category, subcategory), null, null, identifiers, sortRule), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(NSRange range, String name, String category, CatalogSortRule sortRule) {
        return getDisplayUnitsAtRange(getDisplayUnits("showcases", name, NSArrayOf(category), null, null, null, sortRule), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForCategoryWithSortRule(NSRange range, String name, String category, String subcategory, CatalogSortRule sortRule) {
        return getDisplayUnitsAtRange(getDisplayUnits("showcases", name, NSArrayOf(category, subcategory), null, null, null, sortRule), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(NSRange range, String name, ArrayList<String> identifiers) {
        return getDisplayUnitsAtRange(getDisplayUnits("showcases", name, null, null, identifiers, null, null), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiers(NSRange range, String name, String category, ArrayList<String> identifiers) {
        return getDisplayUnitsAtRange(getDisplayUnits("showcases", name, NSArrayOf(category), null, identifiers, null, null), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(NSRange range, String name, ArrayList<String> identifiers, CatalogSortRule sortRule) {
        return getDisplayUnitsAtRange(getDisplayUnits("showcases", name, null, null, identifiers, null, sortRule), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForItemIdentifiersWithSortRule(NSRange range, String name, String category, ArrayList<String> identifiers, CatalogSortRule sortRule) {
        return getDisplayUnitsAtRange(getDisplayUnits("showcases", name, NSArrayOf(category), null, identifiers, null, sortRule), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(NSRange range, String name, ArrayList<String> identifiers) {
        return getDisplayUnitsAtRange(getDisplayUnits("showcases", name, null, null, null, identifiers, null), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiers(NSRange range, String name, String category, ArrayList<String> identifiers) {
        return getDisplayUnitsAtRange(getDisplayUnits("showcases", name, NSArrayOf(category), null, null, identifiers, null), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(NSRange range, String name, ArrayList<String> identifiers, CatalogSortRule sortRule) {
        return getDisplayUnitsAtRange(getDisplayUnits("showcases", name, null, null, null, identifiers, sortRule), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameForSeriesIdentifiersWithSortRule(NSRange range, String name, String category, ArrayList<String> identifiers, CatalogSortRule sortRule) {
        return getDisplayUnitsAtRange(getDisplayUnits("showcases", name, NSArrayOf(category), null, null, identifiers, sortRule), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(NSRange range, String name, CatalogSortRule sortRule) {
        return getDisplayUnitsAtRange(getDisplayUnits("showcases", name, null, null, null, null, sortRule), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsAtRangeInShowcaseOfNameWithSortRule(NSRange range, String name, String category, CatalogSortRule sortRule) {
        return getDisplayUnitsAtRange(getDisplayUnits("showcases", name, NSArrayOf(category), null, null, null, sortRule), range);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsForAllSubViews() {
        return getDisplayUnits("subviews", "catalog", null, null, null, null, null);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsForAllSubViews_DEPRECATED() {
        // Subviews of the earlier layout sat in the catalog table, which this database no longer has.
        return null;
    }

    public ArrayList<DisplayUnit> getDisplayUnitsInBannerOfName(String name) {
        return getDisplayUnits("banners", name, null, null, null, null, null);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsInBannerOfNameForCategory(String name, String category) {
        // Returns the whole filtered list without slicing. A null category leaves it unfiltered,
        // because NSArrayOf drops the null.
        return getDisplayUnits("banners", name, NSArrayOf(category), null, null, null, null);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsInPanesOfName(String name) {
        // Returns the whole pane list in position order.
        return getDisplayUnits("panes", name, null, null, null, null, null);
    }

    public ArrayList<DisplayUnit> getDisplayUnitsInPanesOfNameForCategory(String name, String category) {
        return getDisplayUnits("panes", name, NSArrayOf(category), null, null, null, null);
    }

    public StoreEvent getEventForIdentifier(String identifier) {
        HashMap<String, Object> info = getEntityDataDict("events", identifier);
        if (info == null) return null;
        return newEvent(identifier, info);
    }

    public StoreItem getItemForIdentifier(String identifier) {
        HashMap<String, Object> info = getEntityDataDict("items", identifier);
        if (info == null) return null;
        return newItem(identifier, info);
    }

    public String getLocalizedStringForKey(String key, String tableName) {
        return getLocalizedString(key, tableName);
    }

    public StoreMembership getMembershipForIdentifier(String identifier) {
        HashMap<String, Object> info = getEntityDataDict("memberships", identifier);
        if (info == null) return null;
        return newMembership(identifier, info);
    }

    public StoreNotification getNotificationForIdentifier(String identifier) {
        HashMap<String, Object> info = getEntityDataDict("notifications", identifier);
        if (info == null) return null;
        return newNotification(identifier, info);
    }

    public int getNumberOfCategoriesInSubcatalog(String name) {
        // Counts by building the full list and taking its size. A sort rule would not change the
        // count, so none is passed.
        return getDisplayUnits("categories", name, null, null, null, null, null).size();
    }

    public int getNumberOfDisplayUnitsInBannerOfName(String name) {
        return getDisplayUnits("banners", name, null, null, null, null, null).size();
    }

    public int getNumberOfDisplayUnitsInBannerOfNameForCategory(String name, String category) {
        return getDisplayUnits("banners", name, NSArrayOf(category), null, null, null, null).size();
    }

    public int getNumberOfDisplayUnitsInCollectionOfName(String name) {
        return getDisplayUnits("collections", name, null, null, null, null, null).size();
    }

    public int getNumberOfDisplayUnitsInCollectionOfName(String name, String category) {
        return getDisplayUnits("collections", name, NSArrayOf(category), null, null, null, null).size();
    }

    public int getNumberOfDisplayUnitsInCollectionOfNameForCategories(String name, ArrayList<String> identifiers) {
        // Counts the units matching one of the categories, which is the set the ForCategories
        // index and range variants read from.
        return getDisplayUnits("collections", name, null, identifiers, null, null, null).size();
    }

    public int getNumberOfDisplayUnitsInCollectionOfNameForCategory(String name, String category) {
        return getDisplayUnits("collections", name, NSArrayOf(category), null, null, null, null).size();
    }

    public int getNumberOfDisplayUnitsInCollectionOfNameForCategory(String name, String category, String subcategory) {
        // Counts the units matching both categories, so the result is at most the count for either
        // category alone.
        return getDisplayUnits("collections", name, NSArrayOf(category, subcategory), null, null, null, null).size();
    }

    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(String name, String category, ArrayList<String> identifiers) {
        // A combined count: both the category clause and the item list apply.
        return getDisplayUnits("collections", name, NSArrayOf(category), null, identifiers, null, null).size();
    }

    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForItemIdentifiers(String name, String category, String subcategory, ArrayList<String> identifiers) {
        return getDisplayUnits("collections", name, NSArrayOf(category, subcategory), null, identifiers, null, null).size();
    }

    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(String name, String category, ArrayList<String> identifiers) {
        return getDisplayUnits("collections", name, NSArrayOf(category), null, null, identifiers, null).size();
    }

    public int getNumberOfDisplayUnitsInCollectionOfNameForCategoryForSeriesIdentifiers(String name, String category, String subcategory, ArrayList<String> identifiers) {
        return getDisplayUnits("collections", name, NSArrayOf(category, subcategory), null, null, identifiers, null).size();
    }

    public int getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(String name, ArrayList<String> identifiers) {
        return getDisplayUnits("collections", name, null, null, identifiers, null, null).size();
    }

    public int getNumberOfDisplayUnitsInCollectionOfNameForItemIdentifiers(String name, String category, ArrayList<String> identifiers) {
        return getDisplayUnits("collections", name, NSArrayOf(category), null, identifiers, null, null).size();
    }

    public int getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(String name, ArrayList<String> identifiers) {
        return getDisplayUnits("collections", name, null, null, null, identifiers, null).size();
    }

    public int getNumberOfDisplayUnitsInCollectionOfNameForSeriesIdentifiers(String name, String category, ArrayList<String> identifiers) {
        return getDisplayUnits("collections", name, NSArrayOf(category), null, null, identifiers, null).size();
    }

    public int getNumberOfDisplayUnitsInPanesOfName(String name) {
        return getDisplayUnits("panes", name, null, null, null, null, null).size();
    }

    public int getNumberOfDisplayUnitsInPanesOfNameForCategory(String name, String category) {
        return getDisplayUnits("panes", name, NSArrayOf(category), null, null, null, null).size();
    }

    public int getNumberOfDisplayUnitsInShowcaseOfName(String name) {
        return getDisplayUnits("showcases", name, null, null, null, null, null).size();
    }

    public int getNumberOfDisplayUnitsInShowcaseOfName(String name, String category) {
        return getDisplayUnits("showcases", name, NSArrayOf(category), null, null, null, null).size();
    }

    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategory(String name, String category) {
        return getDisplayUnits("showcases", name, NSArrayOf(category), null, null, null, null).size();
    }

    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategory(String name, String category, String subcategory) {
        return getDisplayUnits("showcases", name, NSArrayOf(category, subcategory), null, null, null, null).size();
    }

    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(String name, String category, ArrayList<String> identifiers) {
        return getDisplayUnits("showcases", name, NSArrayOf(category), null, identifiers, null, null).size();
    }

    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForItemIdentifiers(String name, String category, String subcategory, ArrayList<String> identifiers) {
        return getDisplayUnits("showcases", name, NSArrayOf(category, subcategory), null, identifiers, null, null).size();
    }

    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(String name, String category, ArrayList<String> identifiers) {
        return getDisplayUnits("showcases", name, NSArrayOf(category), null, null, identifiers, null).size();
    }

    public int getNumberOfDisplayUnitsInShowcaseOfNameForCategoryForSeriesIdentifiers(String name, String category, String subcategory, ArrayList<String> identifiers) {
        return getDisplayUnits("showcases", name, NSArrayOf(category, subcategory), null, null, identifiers, null).size();
    }

    public int getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(String name, ArrayList<String> identifiers) {
        return getDisplayUnits("showcases", name, null, null, identifiers, null, null).size();
    }

    public int getNumberOfDisplayUnitsInShowcaseOfNameForItemIdentifiers(String name, String category, ArrayList<String> identifiers) {
        return getDisplayUnits("showcases", name, NSArrayOf(category), null, identifiers, null, null).size();
    }

    public int getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(String name, ArrayList<String> identifiers) {
        return getDisplayUnits("showcases", name, null, null, null, identifiers, null).size();
    }

    public int getNumberOfDisplayUnitsInShowcaseOfNameForSeriesIdentifiers(String name, String category, ArrayList<String> identifiers) {
        return getDisplayUnits("showcases", name, NSArrayOf(category), null, null, identifiers, null).size();
    }

    public StorePoints getPointsForIdentifier(String identifier) {
        HashMap<String, Object> info = getEntityDataDict("points", identifier);
        if (info == null) return null;
        return newPoints(identifier, info);
    }

    public StoreProduct getProductForIdentifier(String identifier) {
        // Products without a store list get a default one from newProduct, so whenever the row
        // exists the returned product has at least one store.
        HashMap<String, Object> info = getEntityDataDict("products", identifier);
        if (info == null) return null;
        return newProduct(identifier, info);
    }

    public StoreSeries getSeriesForIdentifier(String identifier) {
        HashMap<String, Object> info = getEntityDataDict("series", identifier);
        if (info == null) return null;
        return newSeries(identifier, info);
    }

    public HashMap<String, Object> getStateParamsForIdentifier(String identifier) {
        // Each call parses the stored JSON again, so the result is a separate dictionary. Changes
        // to it reach the database only through setStateParamsForIdentifier.
        return getStateParams(identifier);
    }

    public String getSubViewForType(String type) {
        return getSubViewForTypeInTable(type);
    }

    public String getSubViewForType_DEPRECATED(String type) {
        // Subviews of the earlier layout sat in the catalog table, which this database no longer has.
        return null;
    }

    public String getSubcatalogContainsCategory(DisplayUnit displayUnit) {
        // The subcatalog is the name under which the category's id is stored in the categories
        // container. Returns null when the id is stored under no name.
        return getNameOfDisplayUnit("categories", displayUnit.getIdentifier());
    }

    public boolean hasCategoriesInBannersForDisplayUnit(ArrayList<String> identifiers, DisplayUnit displayUnit) {
        return hasCategoriesForDisplayUnit("banners", identifiers, displayUnit);
    }

    public boolean hasCategoriesInCollectionsForDisplayUnit(ArrayList<String> identifiers, DisplayUnit displayUnit) {
        return hasCategoriesForDisplayUnit("collections", identifiers, displayUnit);
    }

    public boolean hasCategoriesInPanesForDisplayUnit(ArrayList<String> identifiers, DisplayUnit displayUnit) {
        return hasCategoriesForDisplayUnit("panes", identifiers, displayUnit);
    }

    public boolean hasCategoriesInShowcasesForDisplayUnit(ArrayList<String> identifiers, DisplayUnit displayUnit) {
        return hasCategoriesForDisplayUnit("showcases", identifiers, displayUnit);
    }

    public boolean hasDisplayUnitForIdentifierInBannerOfName(String identifier, String name) {
        // Existence checks build the full unit, JSON parsing included, and then test it for null.
        return getDisplayUnitForIdentifier("banners", name, identifier) != null;
    }

    public boolean hasDisplayUnitForIdentifierInBanners(String identifier) {
        return getDisplayUnitForIdentifier("banners", null, identifier) != null;
    }

    public boolean hasDisplayUnitForIdentifierInCollectionOfName(String identifier, String name) {
        return getDisplayUnitForIdentifier("collections", name, identifier) != null;
    }

    public boolean hasDisplayUnitForIdentifierInCollections(String identifier) {
        return getDisplayUnitForIdentifier("collections", null, identifier) != null;
    }

    public boolean hasDisplayUnitForIdentifierInPanes(String identifier) {
        return getDisplayUnitForIdentifier("panes", null, identifier) != null;
    }

    public boolean hasDisplayUnitForIdentifierInPanesOfName(String identifier, String name) {
        return getDisplayUnitForIdentifier("panes", name, identifier) != null;
    }

    public boolean hasDisplayUnitForIdentifierInShowcaseOfName(String identifier, String name) {
        return getDisplayUnitForIdentifier("showcases", name, identifier) != null;
    }

    public boolean hasDisplayUnitForIdentifierInShowcases(String identifier) {
        return getDisplayUnitForIdentifier("showcases", null, identifier) != null;
    }

    public void removeCategoriesInBannersForDisplayUnit(ArrayList<String> identifiers, DisplayUnit displayUnit) {
        // Removes the listed filings in banners; the unit's rows in display_units stay.
        removeCategoriesForDisplayUnit("banners", identifiers, displayUnit);
    }

    public void removeCategoriesInCollectionsForDisplayUnit(ArrayList<String> identifiers, DisplayUnit displayUnit) {
        removeCategoriesForDisplayUnit("collections", identifiers, displayUnit);
    }

    public void removeCategoriesInPanesForDisplayUnit(ArrayList<String> identifiers, DisplayUnit displayUnit) {
        removeCategoriesForDisplayUnit("panes", identifiers, displayUnit);
    }

    public void removeCategoriesInShowcasesForDisplayUnit(ArrayList<String> identifiers, DisplayUnit displayUnit) {
        removeCategoriesForDisplayUnit("showcases", identifiers, displayUnit);
    }

    public void removeDisplayUnitForIdentifierInBannerOfName(String identifier, String name) {
        // Removes the unit from this banner name. Its banner filings are dropped too once no
        // banner name holds the id any more.
        removeDisplayUnits("banners", name, identifier, null);
    }

    public void removeDisplayUnitForIdentifierInCollectionOfName(String identifier, String name) {
        removeDisplayUnits("collections", name, identifier, null);
    }

    public void removeDisplayUnitForIdentifierInPanesOfName(String identifier, String name) {
        removeDisplayUnits("panes", name, identifier, null);
    }

    public void removeDisplayUnitForIdentifierInShowcaseOfName(String identifier, String name) {
        removeDisplayUnits("showcases", name, identifier, null);
    }

    public void removeDisplayUnitForSubView(String identifier) {
        // The subview was stored with its identifier as id under the name "catalog", so it is
        // removed the same way.
        removeDisplayUnits("subviews", "catalog", identifier, null);
    }

    public void removeDisplayUnitForSubcatalog(String name) {
        // name is the subcatalog's id here, under the fixed name "catalog".
        removeDisplayUnits("subcatalogs", "catalog", name, null);
    }

    public void removeDisplayUnitsInBannerOfName(String name) {
        removeDisplayUnits("banners", name, null, null);
    }

    public void removeDisplayUnitsInBannerOfNameForCategory(String name, String category) {
        // Removes only the units of this banner name that match the category, directly or by
        // filing.
        removeDisplayUnits("banners", name, null, category);
    }

    public void removeDisplayUnitsInCollectionOfName(String name) {
        removeDisplayUnits("collections", name, null, null);
    }

    public void removeDisplayUnitsInCollectionOfNameForCategory(String name, String category) {
        removeDisplayUnits("collections", name, null, category);
    }

    public void removeDisplayUnitsInPanesOfName(String name) {
        removeDisplayUnits("panes", name, null, null);
    }

    public void removeDisplayUnitsInPanesOfNameForCategory(String name, String category) {
        removeDisplayUnits("panes", name, null, category);
    }

    public void removeDisplayUnitsInShowcaseOfName(String name) {
        removeDisplayUnits("showcases", name, null, null);
    }

    public void removeDisplayUnitsInShowcaseOfNameForCategory(String name, String category) {
        removeDisplayUnits("showcases", name, null, category);
    }

    public void resetAllStateParams() {
        // Deletes all state entries at once; resetStateParamsForIdentifier deletes a single one.
        mDatabase.delete("state_params", null, null);
    }

    public void resetStateParamsForIdentifier(String identifier) {
        setStateParams(null, identifier);
    }

    public void setAd(StoreAd ad) {
        // Entity setters upsert by kind and identifier. The stored JSON is what the matching
        // getter later parses back into a new object.
        setEntityDataDict("ads", ad.getIdentifier(), ad.getDataDict());
    }

    public void setApp(StoreApp app) {
        setEntityDataDict("apps", app.getIdentifier(), app.getDataDict());
    }

    public void setDisplayUnitForSubView(DisplayUnit displayUnit, String name) {
        // name becomes the unit's id and "catalog" its name. The DisplayUnit's own identifier is
        // not used, so a subview stored this way is found by the name passed here.
        setDisplayUnit("subviews", "catalog", name, displayUnit);
    }

    public void setDisplayUnitForSubcatalog(DisplayUnit displayUnit, String name) {
        setDisplayUnit("subcatalogs", "catalog", name, displayUnit);
    }

    public void setDisplayUnitInBannerOfName(DisplayUnit displayUnit, String name) {
        // The unit's own identifier becomes its id. It replaces any unit with the same id in this
        // banner name, and moves to the end unless it was already last.
        setDisplayUnit("banners", name, displayUnit.getIdentifier(), displayUnit);
    }

    public void setDisplayUnitInCollectionOfName(DisplayUnit displayUnit, String name) {
        setDisplayUnit("collections", name, displayUnit.getIdentifier(), displayUnit);
    }

    public void setDisplayUnitInPanesOfName(DisplayUnit displayUnit, String name) {
        setDisplayUnit("panes", name, displayUnit.getIdentifier(), displayUnit);
    }

    public void setDisplayUnitInShowcaseOfName(DisplayUnit displayUnit, String name) {
        setDisplayUnit("showcases", name, displayUnit.getIdentifier(), displayUnit);
    }

    public void setEvent(StoreEvent event) {
        setEntityDataDict("events", event.getIdentifier(), event.getDataDict());
    }

    public void setItem(StoreItem item) {
        setEntityDataDict("items", item.getIdentifier(), item.getDataDict());
    }

    public void setMembership(StoreMembership membership) {
        setEntityDataDict("memberships", membership.getIdentifier(), membership.getDataDict());
    }

    public void setNotification(StoreNotification notification) {
        setEntityDataDict("notifications", notification.getIdentifier(), notification.getDataDict());
    }

    public void setPoints(StorePoints points) {
        setEntityDataDict("points", points.getIdentifier(), points.getDataDict());
    }

    public void setProduct(StoreProduct product) {
        setEntityDataDict("products", product.getIdentifier(), product.getDataDict());
    }

    public void setSeries(StoreSeries series) {
        setEntityDataDict("series", series.getIdentifier(), series.getDataDict());
    }

    public void setStateParamsForIdentifier(HashMap<String,Object> params, String identifier) {
        // The parameters are stored in the catalog database file, so they remain after release and
        // reopening.
        setStateParams(params, identifier);
    }
}

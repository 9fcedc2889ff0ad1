/*
 * Stores package records in an SQLite table named packages and rebuilds PapyrusPackage objects
 * from its rows. A caller gets an instance through initWithResourcePath, which opens an existing
 * database file. The caller then issues writes (insert or replace, delete, pinning, password,
 * size, opened date) and reads that select one row by identifier or by zero-based offset within a
 * filtered, optionally sorted set. Each method that touches rows runs a parameterized rawQuery on
 * the one shared handle, closes its cursor, and turns any exception into a default: null, false,
 * BaseKit.NotFound or a silent no-op. After release, later reads and writes fall into those
 * defaults.
 */
package net.jalsavo.papyrus.app;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.basekit.BaseKit;
import net.jalsavo.basekit.BKJsonParser;
import net.jalsavo.basekit.BKJsonWriter;
import net.jalsavo.basekit.NSDate;
import net.jalsavo.papyrus.PapyrusPackage;

public class PackageDAO {

	/**
	 * The single database handle used by every query; release sets it to null, after which any
	 * query throws inside its try and returns its default.
	 */
	private SQLiteDatabase mDatabase;

	/**
	 * Private, so instances come only from initWithResourcePath, which passes in an already opened
	 * database.
	 */
	private PackageDAO(SQLiteDatabase db) { // private 생성자
		mDatabase = db;
	}

	/**
	 * Turns the JSON text from the attr column into a map, and a null column into an empty map. If
	 * the parsed value is not a map the cast throws, and the calling getter's catch returns null.
	 */
	private HashMap<String, Object> getDictionaryWithUTF8String(String string) {
		if (string != null) {
			return (HashMap<String, Object>)BKJsonParser.parseText(string);
		}
		return new HashMap<String, Object>();
	}

	/**
	 * Builds the ORDER BY expression that String.format splices into the sorted queries. RANDOM
	 * ignores the sort type. Otherwise, for example, INSTALL with ASCENDING gives "created_at ASC"
	 * and RUNNING with DESCENDING gives "opened_at DESC". Only these fixed strings reach the SQL
	 * text.
	 */
	private String getOrderClauseForSortRule(PackageSortRule sortRule) {
		if (sortRule.sortOrder == PackageSortRule.PackageSortOrder.RANDOM) {
			return "RANDOM()";
		} else {
			String sortKey = this.getSortKeyForSortType(sortRule.sortType);
			String ascendingOpt = (sortRule.sortOrder == PackageSortRule.PackageSortOrder.ASCENDING) ? "ASC" : "DESC";
			return String.format("%s %s", sortKey, ascendingOpt);
		}
	}

	/**
	 * Maps a sort type to a column: INSTALL to created_at, RUNNING to opened_at, and any other
	 * type, including null, to title.
	 */
	private String getSortKeyForSortType(PackageSortRule.PackageSortType sortType) {
		if (sortType == PackageSortRule.PackageSortType.INSTALL) {
			return "created_at";
		} else if (sortType == PackageSortRule.PackageSortType.RUNNING) {
			return "opened_at";
		} else {
			return "title";
		}
	}

	/**
	 * Opens the file without CREATE_IF_NECESSARY, so a missing file fails instead of creating an
	 * empty database. No read-only bit is set, so it opens for writing. Any failure prints the
	 * stack trace and returns null, so callers must check the result.
	 */
	public static PackageDAO initWithResourcePath(String packageStoragePath) {
		try {
			SQLiteDatabase database = SQLiteDatabase.openDatabase(packageStoragePath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			return new PackageDAO(database);
		}
		catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}			
	
	/**
	 * Writes a row for the package, or replaces a row that collides on a unique key. Pinning and
	 * password are not in the column list, so a replaced row loses its earlier values for them and
	 * takes the table defaults. Any exception is swallowed, so the caller never learns of a
	 * failure.
	 */
	public void addPackage(PapyrusPackage pkg) {
		try {
			// A null field is written as the literal NULL instead of a placeholder, because
			// rawQuery cannot bind a null string. The argument list below must skip exactly the
			// same fields so the number of ? still matches. Example: type null, category set,
			// channel null gives VALUES (?, ?, NULL, ?, NULL, ?, ?, ?, ?) with seven arguments.
			String type = (pkg.getType() != null) ? "?" : "NULL";
			String category = (pkg.getCategory() != null) ? "?" : "NULL";
			String channel = (pkg.getChannel() != null) ? "?" : "NULL";
			String query = String.format("INSERT OR REPLACE INTO packages (id, title, type, category, channel, created_at, opened_at, size, attr) VALUES (?, ?, %s, %s, %s, ?, ?, ?, ?)",
										type, category, channel); 
			// One timestamp fills both created_at and opened_at, so a newly added package starts
			// with equal install and open times.
			Date now = new Date();
			
			ArrayList<String> args = new ArrayList<String>();
			args.add(pkg.getIdentifier());
			args.add(pkg.getTitle());
			if (pkg.getType() != null) args.add(pkg.getType());
			if (pkg.getCategory() != null) args.add(pkg.getCategory());
			// Only the channel's identifier is stored; the channel queries match against this
			// value.
			if (pkg.getChannel() != null) args.add(pkg.getChannel().getIdentifier());
			args.add(String.valueOf(NSDate.getTimeIntervalSince1970(now)));
			args.add(String.valueOf(NSDate.getTimeIntervalSince1970(now)));
			args.add(String.valueOf(pkg.getSize()));
			// The attribute map is stored as JSON text, and getDictionaryWithUTF8String parses it
			// back when rows are read.
			args.add(BKJsonWriter.stringWithValue(pkg.getDataDict()));
			
			// rawQuery does not run the statement until the cursor is read, so moveToLast is what
			// actually executes the write. Dropping that call would leave the table unchanged.
			Cursor cursor = this.mDatabase.rawQuery(query, args.toArray(new String[0]));
			cursor.moveToLast();
			cursor.close();
		}
		catch(Exception e) {
		}
	}
	
	/**
	 * Checks for a row with this identifier whatever its password, unlike the count and index
	 * queries.
	 */
	public boolean containsPackageForIdentifier(String packageIdentifier) {
		try {
			String query = "SELECT COUNT(*) FROM packages WHERE id = ?";
			
			ArrayList<String> args = new ArrayList<String>();
			args.add(packageIdentifier);
			Cursor cursor = this.mDatabase.rawQuery(query, args.toArray(new String[0]));
			// COUNT(*) yields one row even when nothing matches, so this branch is only a guard;
			// the answer comes from the count value below.
			if (cursor.getCount() == 0) {
				// 쿼리 실패
				cursor.close();
				return false;
			}
			else {
				boolean result;
				cursor.moveToFirst();
				result = (cursor.getInt(0) > 0) ? true : false;
				cursor.close();
				return result;
			}
		}
		catch(Exception e) {
			return false;
		}
	}
	
	/**
	 * Counts the rows visible in a list: rows without a password and, depending on general, either
	 * every row whose type is not 'channel' or only rows with no channel. Returns BaseKit.NotFound
	 * when the query fails, so callers must tell that apart from a real count.
	 */
	public int getNumberOfPackages(boolean general) {
		try {
			// The explicit type is NULL test is needed because in SQL the comparison NULL !=
			// 'channel' is not true, so untyped rows would otherwise drop out.
			String filterClause = (general) ? "(type is NULL OR type != 'channel')" : "channel is NULL"; 
			String query = String.format("SELECT COUNT(*) FROM packages WHERE %s AND password is NULL", filterClause);
			
			ArrayList<String> args = new ArrayList<String>();
			Cursor cursor = this.mDatabase.rawQuery(query, args.toArray(new String[0]));
			if (cursor.getCount() == 0) {
				// 쿼리 실패
				cursor.close();
				return BaseKit.NotFound;
			}
			else {
				int result;
				cursor.moveToFirst();
				result = cursor.getInt(0);
				cursor.close();
				return result;
			}
		}
		catch(Exception e) {
			return BaseKit.NotFound;
		}
	}	
	
	/**
	 * Uses the same filter as getNumberOfPackages, narrowed to one category, and gives the count
	 * for getPackageAtIndexForCategory and its sorted variant.
	 */
	public int getNumberOfPackagesForCategory(String category, boolean general) {
		try {
			String filterClause = (general) ? "(type is NULL OR type != 'channel')" : "channel is NULL"; 
			String query = String.format("SELECT COUNT(*) FROM packages WHERE category = ? AND %s AND password is NULL", filterClause);
			
			ArrayList<String> args = new ArrayList<String>();
			args.add(category);
			Cursor cursor = this.mDatabase.rawQuery(query, args.toArray(new String[0]));
			if (cursor.getCount() == 0) {
				// 쿼리 실패
				cursor.close();
				return BaseKit.NotFound;
			}
			else {
				int result;
				cursor.moveToFirst();
				result = cursor.getInt(0);
				cursor.close();
				return result;
			}
		}
		catch(Exception e) {
			return BaseKit.NotFound;
		}
	}
	
	/**
	 * Counts the rows whose channel column holds this identifier, as stored by addPackage.
	 */
	public int getNumberOfPackagesForChannel(String channel) {
		try {
			// Password-protected rows are not counted here, matching getPackageAtIndexForChannel,
			// which skips them.
			String query = "SELECT COUNT(*) FROM packages WHERE channel = ? AND password is NULL";
			
			ArrayList<String> args = new ArrayList<String>();
			args.add(channel);
			Cursor cursor = this.mDatabase.rawQuery(query, args.toArray(new String[0]));
			if (cursor.getCount() == 0) {
				// 쿼리 실패
				cursor.close();
				return BaseKit.NotFound;
			}
			else {
				int result;
				cursor.moveToFirst();
				result = cursor.getInt(0);
				cursor.close();
				return result;
			}
		}
		catch(Exception e) {
			return BaseKit.NotFound;
		}
	}
	
	/**
	 * Returns the row at a zero-based offset among the rows getNumberOfPackages counts, or null
	 * when the offset is past the end or the query fails. With no ORDER BY, the offset follows
	 * whatever order SQLite returns; getPackageAtIndexWithSortRule gives a defined order.
	 */
	public PapyrusPackage getPackageAtIndex(int index, boolean general) {
		try {
			String filterClause = (general) ? "(type is NULL OR type != 'channel')" : "channel is NULL"; 
			// LIMIT ?, 1 skips index rows and returns one, so index 0 is the first row.
			String query = String.format("SELECT id, created_at, opened_at, pinning, size, attr FROM packages WHERE %s AND password is NULL LIMIT ?, 1", filterClause);
			
			ArrayList<String> args = new ArrayList<String>();
			args.add(String.valueOf(index));
			Cursor cursor = this.mDatabase.rawQuery(query, args.toArray(new String[0]));
			// An offset past the last row yields an empty cursor, which is reported as null.
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}
			else {
				PapyrusPackage result;
				cursor.moveToFirst();
				// Columns are read by position, so this order must match the SELECT list: id,
				// created_at, opened_at, pinning, size, attr.
				String packageIdentifier = cursor.getString(0);
				// new Date(long) treats the stored number as milliseconds since 1970, the unit
				// updateOpenedDataForPackage writes.
				Date createdDate = new Date(cursor.getLong(1));
				Date openedDate = new Date(cursor.getLong(2));
				// Only the value 1 counts as pinned; 0, NULL or any other value reads as false.
				boolean pinning = (cursor.getInt(3) == 1) ? true : false;
				int packageSize = cursor.getInt(4);
				String attributesString = cursor.getString(5);
				HashMap<String, Object> attributes = this.getDictionaryWithUTF8String(attributesString);
				result = new PapyrusPackage(packageIdentifier, attributes);
				result.setCreatedDate(createdDate);
				result.setOpenedDate(openedDate);
				result.setPinning(pinning);
				result.setSize(packageSize);
				cursor.close();
				return result;
			}
		}
		catch(Exception e) {
			return null;
		}		
	}
	
	/**
	 * Looks up a row within one category without sorting. The arguments bind the category first,
	 * then the offset, in the order of the placeholders.
	 */
	public PapyrusPackage getPackageAtIndexForCategory(int index, String category, boolean general) {
		try {
			String filterClause = (general) ? "(type is NULL OR type != 'channel')" : "channel is NULL"; 
			String query = String.format("SELECT id, created_at, opened_at, pinning, size, attr FROM packages WHERE category = ? AND %s AND password is NULL LIMIT ?, 1", filterClause);
			
			ArrayList<String> args = new ArrayList<String>();
			args.add(category);
			args.add(String.valueOf(index));
			Cursor cursor = this.mDatabase.rawQuery(query, args.toArray(new String[0]));
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}
			else {
				PapyrusPackage result;
				cursor.moveToFirst();
				String packageIdentifier = cursor.getString(0);
				Date createdDate = new Date(cursor.getLong(1));
				Date openedDate = new Date(cursor.getLong(2));
				boolean pinning = (cursor.getInt(3) == 1) ? true : false;
				int packageSize = cursor.getInt(4);
				String attributesString = cursor.getString(5);
				HashMap<String, Object> attributes = this.getDictionaryWithUTF8String(attributesString);
				result = new PapyrusPackage(packageIdentifier, attributes);
				result.setCreatedDate(createdDate);
				result.setOpenedDate(openedDate);
				result.setPinning(pinning);
				result.setSize(packageSize);
				cursor.close();
				return result;
			}
		}
		catch(Exception e) {
			return null;
		}		
	}
	
	/**
	 * Indexes a category list in which pinned rows come first, each group sorted by the sort rule,
	 * and applies the offset to the combined list. Example: with 2 pinned and 3 unpinned matches,
	 * indexes 0 and 1 return pinned rows and index 3 returns the second unpinned row. A row whose
	 * pinning is neither 0 nor 1 appears in neither group.
	 */
	public PapyrusPackage getPackageAtIndexForCategoryWithSortRule(int index, String category, PackageSortRule sortRule, boolean general) {
		try {
			String filterClause = (general) ? "(type is NULL OR type != 'channel')" : "channel is NULL"; 
			String orderClause = this.getOrderClauseForSortRule(sortRule);
			// The format arguments follow the order of the %s markers: filter, order, filter,
			// order. The category placeholder appears twice, so it is bound twice before the
			// offset.
			String query = String.format("SELECT id, created_at, opened_at, pinning, size, attr FROM ( "
										+ " SELECT * FROM ( "
											+ " SELECT id, created_at, opened_at, pinning, size, attr "
											+ " FROM packages WHERE pinning = 1 AND category = ? AND %s AND password is NULL "
											+ " ORDER BY %s) "
										+ " UNION ALL "
										+ " SELECT * FROM ( "
											+ " SELECT id, created_at, opened_at, pinning, size, attr "
											+ " FROM packages WHERE pinning = 0 AND category = ? AND %s AND password is NULL "
											+ " ORDER BY %s) "
										+ " ) LIMIT ?, 1", filterClause, orderClause, filterClause, orderClause);
			
			ArrayList<String> args = new ArrayList<String>();
			args.add(category);
			args.add(category);
			args.add(String.valueOf(index));
			Cursor cursor = this.mDatabase.rawQuery(query, args.toArray(new String[0]));
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}
			else {
				PapyrusPackage result;
				cursor.moveToFirst();
				String packageIdentifier = cursor.getString(0);
				Date createdDate = new Date(cursor.getLong(1));
				Date openedDate = new Date(cursor.getLong(2));
				boolean pinning = (cursor.getInt(3) == 1) ? true : false;
				int packageSize = cursor.getInt(4);
				String attributesString = cursor.getString(5);
				HashMap<String, Object> attributes = this.getDictionaryWithUTF8String(attributesString);
				result = new PapyrusPackage(packageIdentifier, attributes);
				result.setCreatedDate(createdDate);
				result.setOpenedDate(openedDate);
				result.setPinning(pinning);
				result.setSize(packageSize);
				cursor.close();
				return result;
			}
		}
		catch(Exception e) {
			return null;
		}		
	}
	
	/**
	 * Looks up a row within one channel without sorting; getNumberOfPackagesForChannel gives the
	 * matching count.
	 */
	public PapyrusPackage getPackageAtIndexForChannel(int index, String channel) {
		try {
			String query = "SELECT id, created_at, opened_at, pinning, size, attr FROM packages WHERE channel = ? AND password is NULL LIMIT ?, 1";
			
			ArrayList<String> args = new ArrayList<String>();
			args.add(channel);
			args.add(String.valueOf(index));
			Cursor cursor = this.mDatabase.rawQuery(query, args.toArray(new String[0]));
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}
			else {
				PapyrusPackage result;
				cursor.moveToFirst();
				String packageIdentifier = cursor.getString(0);
				Date createdDate = new Date(cursor.getLong(1));
				Date openedDate = new Date(cursor.getLong(2));
				boolean pinning = (cursor.getInt(3) == 1) ? true : false;
				int packageSize = cursor.getInt(4);
				String attributesString = cursor.getString(5);
				HashMap<String, Object> attributes = this.getDictionaryWithUTF8String(attributesString);
				result = new PapyrusPackage(packageIdentifier, attributes);
				result.setCreatedDate(createdDate);
				result.setOpenedDate(openedDate);
				result.setPinning(pinning);
				result.setSize(packageSize);
				cursor.close();
				return result;
			}
		}
		catch(Exception e) {
			return null;
		}		
	}
	
	/**
	 * Builds the same pinned-first union as the category version, but filters by channel and has
	 * no general filter, so only the order clause is spliced in, twice.
	 */
	public PapyrusPackage getPackageAtIndexForChannelWithSortRule(int index, String channel, PackageSortRule sortRule) {
		try {
			String orderClause = this.getOrderClauseForSortRule(sortRule);
			String query = String.format("SELECT id, created_at, opened_at, pinning, size, attr FROM ( "
										+ " SELECT * FROM ( "
											+ " SELECT id, created_at, opened_at, pinning, size, attr "
											+ " FROM packages WHERE pinning = 1 AND channel = ? AND password is NULL "
											+ " ORDER BY %s) "
										+ " UNION ALL "
										+ " SELECT * FROM ( "
											+ " SELECT id, created_at, opened_at, pinning, size, attr "
											+ " FROM packages WHERE pinning = 0 AND channel = ? AND password is NULL "
											+ " ORDER BY %s ) "
										+ " ) LIMIT ?, 1", orderClause, orderClause);
			
			ArrayList<String> args = new ArrayList<String>();
			args.add(channel);
			args.add(channel);
			args.add(String.valueOf(index));
			Cursor cursor = this.mDatabase.rawQuery(query, args.toArray(new String[0]));
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}
			else {
				PapyrusPackage result;
				cursor.moveToFirst();
				String packageIdentifier = cursor.getString(0);
				Date createdDate = new Date(cursor.getLong(1));
				Date openedDate = new Date(cursor.getLong(2));
				boolean pinning = (cursor.getInt(3) == 1) ? true : false;
				int packageSize = cursor.getInt(4);
				String attributesString = cursor.getString(5);
				HashMap<String, Object> attributes = this.getDictionaryWithUTF8String(attributesString);
				result = new PapyrusPackage(packageIdentifier, attributes);
				result.setCreatedDate(createdDate);
				result.setOpenedDate(openedDate);
				result.setPinning(pinning);
				result.setSize(packageSize);
				cursor.close();
				return result;
			}
		}
		catch(Exception e) {
			return null;
		}		
	}
	
	/**
	 * Does a pinned-first sorted lookup over the whole list chosen by general; the index is the
	 * only bound argument.
	 */
	public PapyrusPackage getPackageAtIndexWithSortRule(int index, PackageSortRule sortRule, boolean general) {
		try {
			String filterClause = (general) ? "(type is NULL OR type != 'channel')" : "channel is NULL"; 
			String orderClause = this.getOrderClauseForSortRule(sortRule);
			String query = String.format("SELECT id, created_at, opened_at, pinning, size, attr FROM ( "
										+ " SELECT * FROM ( "
											+ " SELECT id, created_at, opened_at, pinning, size, attr "
											+ " FROM packages WHERE pinning = 1 AND %s AND password is NULL "
											+ " ORDER BY %s )"
										+ " UNION ALL "
										+ " SELECT * FROM ( "
											+ " SELECT id, created_at, opened_at, pinning, size, attr "
											+ " FROM packages WHERE pinning = 0 AND %s AND password is NULL "
											+ " ORDER BY %s ) "
										+ " ) LIMIT ?, 1", filterClause, orderClause, filterClause, orderClause);
			
			ArrayList<String> args = new ArrayList<String>();
			args.add(String.valueOf(index));
			Cursor cursor = this.mDatabase.rawQuery(query, args.toArray(new String[0]));
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}
			else {
				PapyrusPackage result;
				cursor.moveToFirst();
				String packageIdentifier = cursor.getString(0);
				Date createdDate = new Date(cursor.getLong(1));
				Date openedDate = new Date(cursor.getLong(2));
				boolean pinning = (cursor.getInt(3) == 1) ? true : false;
				int packageSize = cursor.getInt(4);
				String attributesString = cursor.getString(5);
				HashMap<String, Object> attributes = this.getDictionaryWithUTF8String(attributesString);
				result = new PapyrusPackage(packageIdentifier, attributes);
				result.setCreatedDate(createdDate);
				result.setOpenedDate(openedDate);
				result.setPinning(pinning);
				result.setSize(packageSize);
				cursor.close();
				return result;
			}
		}
		catch(Exception e) {
			return null;
		}		
	}
	
	/**
	 * Finds a package by identifier even when it has a password, and returns null when it is
	 * absent or on error. The identifier comes from the argument, so column 0 is not read.
	 */
	public PapyrusPackage getPackageForIdentifier(String packageIdentifier) {
		try {
			String query = "SELECT id, created_at, opened_at, pinning, size, attr FROM packages WHERE id = ?";
			
			ArrayList<String> args = new ArrayList<String>();
			args.add(packageIdentifier);
			Cursor cursor = this.mDatabase.rawQuery(query, args.toArray(new String[0]));
			if (cursor.getCount() == 0) {
				cursor.close();
				return null;
			}
			else {
				PapyrusPackage result;
				cursor.moveToFirst();
				Date createdDate = new Date(cursor.getLong(1));
				Date openedDate = new Date(cursor.getLong(2));
				boolean pinning = (cursor.getInt(3) == 1) ? true : false;
				int packageSize = cursor.getInt(4);
				String attributesString = cursor.getString(5);
				HashMap<String, Object> attributes = this.getDictionaryWithUTF8String(attributesString);
				result = new PapyrusPackage(packageIdentifier, attributes);
				result.setCreatedDate(createdDate);
				result.setOpenedDate(openedDate);
				result.setPinning(pinning);
				result.setSize(packageSize);
				cursor.close();
				return result;
			}
		}
		catch(Exception e) {
			return null;
		}		
	}
	
	/**
	 * Closes and drops the handle, and a second call does nothing. Other methods called afterwards
	 * return their defaults instead of throwing.
	 */
	public void release() {
		if (this.mDatabase != null) {
			this.mDatabase.close();
		}
		this.mDatabase= null;
	}
	
	/**
	 * Deletes every row, including pinned and password-protected ones; moveToLast is what runs the
	 * statement.
	 */
	public void removeAllPackages() {
		try {
			String query = "DELETE FROM packages";
			
			ArrayList<String> args = new ArrayList<String>();
			Cursor cursor = this.mDatabase.rawQuery(query, args.toArray(new String[0]));
			cursor.moveToLast();
			cursor.close();			
		}
		catch(Exception e) {
		}
	}
	
	/**
	 * Deletes the row whose id matches the package's identifier, and does nothing if there is
	 * none.
	 */
	public void removePackage(PapyrusPackage pkg) {
		try {
			String query = "DELETE FROM packages WHERE id = ?";
			
			ArrayList<String> args = new ArrayList<String>();
			args.add(pkg.getIdentifier());
			Cursor cursor = this.mDatabase.rawQuery(query, args.toArray(new String[0]));
			cursor.moveToLast();
			cursor.close();
		}
		catch(Exception e) {
		}
	}
	
	/**
	 * Clearing the password makes the package show up again in the counts and index lookups, which
	 * all require password is NULL.
	 */
	public void resetPasswordForPackage(PapyrusPackage pkg) {
		try {
			String query = "UPDATE packages SET password = NULL WHERE id = ?";
			
			ArrayList<String> args = new ArrayList<String>();
			args.add(pkg.getIdentifier());
			Cursor cursor = this.mDatabase.rawQuery(query, args.toArray(new String[0]));
			cursor.moveToLast();
			cursor.close();
		}
		catch(Exception e) {
		}
	}
	
	/**
	 * Any non-null password hides the package from the count and index queries, while
	 * getPackageForIdentifier and containsPackageForIdentifier still find it.
	 */
	public void setPasswordForPackage(PapyrusPackage pkg, String password) {
		try {
			String query = "UPDATE packages SET password = ? WHERE id = ?";
			
			ArrayList<String> args = new ArrayList<String>();
			args.add(password);
			args.add(pkg.getIdentifier());
			Cursor cursor = this.mDatabase.rawQuery(query, args.toArray(new String[0]));
			cursor.moveToLast();
			cursor.close();
		}
		catch(Exception e) {
		}
	}
	
	/**
	 * Stores 1 or 0, the two values the sorted queries select as the pinned and unpinned groups.
	 */
	public void setPinningForPackage(PapyrusPackage pkg, boolean pinning) {
		try {
			String query = "UPDATE packages SET pinning = ? WHERE id = ?";
			
			ArrayList<String> args = new ArrayList<String>();
			args.add((pinning) ? String.valueOf(1) : String.valueOf(0));
			args.add(pkg.getIdentifier());
			Cursor cursor = this.mDatabase.rawQuery(query, args.toArray(new String[0]));
			cursor.moveToLast();
			cursor.close();
		}
		catch(Exception e) {
		}
	}
	
	/**
	 * Stores the date as milliseconds from getTime, which the getters turn back into a Date; this
	 * column drives the RUNNING sort order.
	 */
	public void updateOpenedDataForPackage(PapyrusPackage pkg, Date openedDate) {
		try {
			String query = "UPDATE packages SET opened_at = ? WHERE id = ?";
			
			ArrayList<String> args = new ArrayList<String>();
			args.add(String.valueOf(openedDate.getTime()));
			args.add(pkg.getIdentifier());
			Cursor cursor = this.mDatabase.rawQuery(query, args.toArray(new String[0]));
			cursor.moveToLast();
			cursor.close();
		}
		catch(Exception e) {
		}
	}
	
	/**
	 * Overwrites the stored size, which the getters read back with getInt.
	 */
	public void updateSizeForPackage(PapyrusPackage pkg, int packageSize) {
		try {
			String query = "UPDATE packages SET size = ? WHERE id = ?";
			
			ArrayList<String> args = new ArrayList<String>();
			args.add(String.valueOf(packageSize));
			args.add(pkg.getIdentifier());
			Cursor cursor = this.mDatabase.rawQuery(query, args.toArray(new String[0]));
			cursor.moveToLast();
			cursor.close();
		}
		catch(Exception e) {
		}
	}
	
}

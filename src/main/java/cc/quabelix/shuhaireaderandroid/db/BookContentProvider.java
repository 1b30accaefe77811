/*
 * Maps three URI paths straight onto SQLite tables of the same names in BookOpenHelper's database.
 * Every operation first turns the URI into a table name through MATCHER, so an unknown path throws
 * before the database is touched.
 */
package cc.quabelix.shuhaireaderandroid.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

/**
 * 书籍数据的ContentProvider，URI的路径即表名：book_info、book_fav、book_mark
 */
public class BookContentProvider extends ContentProvider {

	public static final String AUTHORITY = "cc.quabelix.shuhaireaderandroid.db.BookContentProvider";

	/**
	 * A table's index here is also its UriMatcher code, which getTable uses as the array index.
	 */
	private static final String[] TABLES = { "book_info", "book_fav", "book_mark" };

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		for (int i = 0; i < TABLES.length; i++) {
			MATCHER.addURI(AUTHORITY, TABLES[i], i);
		}
	}

	private BookOpenHelper mOpenHelper;

	@Override
	public boolean onCreate() {
		mOpenHelper = new BookOpenHelper(getContext(), null, null, 1);
		return true;
	}

	/**
	 * 由URI得到表名，未知的URI抛出IllegalArgumentException
	 */
	private String getTable(Uri uri) {
		// Only the exact table paths are registered, so a URI with an id appended, like
		// book_info/5, is NO_MATCH and throws.
		int match = MATCHER.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return TABLES[match];
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// No group-by or having is used; selection and selectionArgs go to SQLite unchanged.
		return mOpenHelper.getReadableDatabase().query(getTable(uri), projection,
				selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		// Every table reports a dir MIME type.
		return "vnd.android.cursor.dir/" + getTable(uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mOpenHelper.getWritableDatabase().insert(getTable(uri), null, values);
		// SQLiteDatabase.insert returns -1 on failure, so the returned URI then ends in /-1
		// instead of a row id.
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mOpenHelper.getWritableDatabase().delete(getTable(uri), selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return mOpenHelper.getWritableDatabase().update(getTable(uri), values,
				selection, selectionArgs);
	}
}

/*
 * Reads and writes the reader's book, favourite and bookmark rows through a ContentResolver. Each
 * table is addressed by the BookContentProvider content URI plus the table name. Query methods
 * walk the Cursor row by row, copy columns through getFieldContent into Book or BookMark objects,
 * and close the cursor before returning. queryBook and queryBookFav take only the first match and
 * return null when none exists. Write methods fill ContentValues or a "column=?" selection whose
 * value is passed as a bind argument. All methods are static and keep no state, so each call goes
 * to the provider anew.
 */
package cc.quabelix.shuhaireaderandroid.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import cc.quabelix.shuhaireaderandroid.model.Book;
import cc.quabelix.shuhaireaderandroid.model.BookMark;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 对读书器数据库的操作
 */
public class DbDataOperation
{
	/**
	 * 获得所有book信息
	 * 
	 * @param resolver
	 * @return
	 */
	public static ArrayList<Book> getBookInfo(ContentResolver resolver)
	{
		ArrayList<Book> books = new ArrayList<Book>();

		// Sorts on book_add_time, a VARCHAR column, so newest-first holds only when the stored
		// time strings sort correctly as text.
		Cursor cursor = resolver.query(Uri
				.parse("content://cc.quabelix.shuhaireaderandroid.db.BookContentProvider/book_info"), null,
				null, null, "book_add_time desc");

		while (cursor.moveToNext())
		{
			final Book book = new Book();
			// parseInt needs a numeric book_id and book_category_id in every row. A null or
			// non-numeric value throws NumberFormatException out of this method.
			book.setBookId(Integer.parseInt(getFieldContent(cursor, "book_id")));
			book.setBookName(getFieldContent(cursor, "book_name"));
			book.setBookAuthor(getFieldContent(cursor, "book_author"));
			book.setBookPath(getFieldContent(cursor, "book_path"));
			book.setBookCoverPath(getFieldContent(cursor, "book_coverpath"));
			book.setBookAddTime(getFieldContent(cursor, "book_add_time"));
			book.setBookOpenTime(getFieldContent(cursor, "book_open_time"));
			book.setBookCategoryId(Integer.parseInt(getFieldContent(cursor,
					"book_category_id")));
			book.setBookCategoryName(getFieldContent(cursor,
					"book_category_name"));
			book.setBookSize(getFieldContent(cursor, "book_size"));
			book.setBookProgress(getFieldContent(cursor, "book_progress"));
			// The reading-position column fills setBookCurrent; book_is_fav and book_isHasDumped
			// are not read.
			book.setBookCurrent(getFieldContent(cursor, "book_begin_position"));
			books.add(book);
		}

		cursor.close();

		return books;
	}

	/**
	 * 过滤queryFieldName字段满足queryFieldString的信息
	 * 
	 * @param resolver
	 * @param queryFieldName
	 *            属性字段
	 * @param queryFieldString
	 *            属性字段内容
	 * @return
	 */
	public static ArrayList<Book> queryFilterBooks(ContentResolver resolver,
			String queryFieldName, String queryFieldString)
	{
		ArrayList<Book> books = new ArrayList<Book>();

		// queryFieldName is pasted into the selection text, so it must be a real column name; only
		// the value is bound. Appending "" turns a null value into the text "null".
		Cursor cursor = resolver.query(Uri
				.parse("content://cc.quabelix.shuhaireaderandroid.db.BookContentProvider/book_info"), null,
				queryFieldName + "=?", new String[]
				{ queryFieldString + "" }, null);

		while (cursor.moveToNext())
		{
			final Book book = new Book();

			book.setBookId(Integer.parseInt(getFieldContent(cursor, "book_id")));
			book.setBookName(getFieldContent(cursor, "book_name"));
			book.setBookAuthor(getFieldContent(cursor, "book_author"));
			book.setBookPath(getFieldContent(cursor, "book_path"));
			book.setBookCoverPath(getFieldContent(cursor, "book_coverpath"));
			book.setBookAddTime(getFieldContent(cursor, "book_add_time"));
			book.setBookOpenTime(getFieldContent(cursor, "book_open_time"));
			book.setBookCategoryId(Integer.parseInt(getFieldContent(cursor,
					"book_category_id")));
			book.setBookCategoryName(getFieldContent(cursor,
					"book_category_name"));
			book.setBookSize(getFieldContent(cursor, "book_size"));
			book.setBookProgress(getFieldContent(cursor, "book_progress"));
			book.setBookCurrent(getFieldContent(cursor, "book_begin_position"));

			books.add(book);
		}

		cursor.close();

		return books;
	}

	/**
	 * 更据书名查询 因为书名内容不确定，所以用模糊查询
	 * 
	 * @param resolver
	 * @param queryFieldString
	 * @return
	 */
	public static ArrayList<Book> getBooksByBookName(ContentResolver resolver,
			String queryFieldString)
	{
		ArrayList<Book> books = new ArrayList<Book>();

		// Matches the name anywhere in the title: "java" becomes "%java%" and finds "Learn Java".
		// SQLite's LIKE ignores ASCII case, and % or _ typed by the user act as wildcards.
		Cursor cursor = resolver.query(Uri
				.parse("content://cc.quabelix.shuhaireaderandroid.db.BookContentProvider/book_info"), null,
				"book_name like ?", new String[]
				{ "%" + queryFieldString + "%" }, null);

		while (cursor.moveToNext())
		{
			final Book book = new Book();

			book.setBookId(Integer.parseInt(getFieldContent(cursor, "book_id")));
			book.setBookName(getFieldContent(cursor, "book_name"));
			book.setBookAuthor(getFieldContent(cursor, "book_author"));
			book.setBookPath(getFieldContent(cursor, "book_path"));
			book.setBookCoverPath(getFieldContent(cursor, "book_coverpath"));
			book.setBookAddTime(getFieldContent(cursor, "book_add_time"));
			book.setBookOpenTime(getFieldContent(cursor, "book_open_time"));
			book.setBookCategoryId(Integer.parseInt(getFieldContent(cursor,
					"book_category_id")));
			book.setBookCategoryName(getFieldContent(cursor,
					"book_category_name"));
			book.setBookSize(getFieldContent(cursor, "book_size"));
			book.setBookProgress(getFieldContent(cursor, "book_progress"));
			book.setBookCurrent(getFieldContent(cursor, "book_begin_position"));

			books.add(book);
		}

		cursor.close();

		return books;
	}

	
	/**
	 * Returns file names cut from book_path, not values of the book_name column.
	 */
	public static ArrayList<String> getAllBookName(ContentResolver resolver)
	{
		ArrayList<String> bookNames = new ArrayList<String>();

		Cursor cursor = resolver.query(Uri
				.parse("content://cc.quabelix.shuhaireaderandroid.db.BookContentProvider/book_info"),
				new String[]
				{ "book_path" }, null, null, null);

		// A null cursor gives an empty list.
		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				String bookPath = cursor.getString(0);
				// Keeps the text after the last separator, so "/sdcard/books/a.txt" gives "a.txt".
				// With no separator, lastIndexOf returns -1, the start becomes 0, and the whole
				// string is kept.
				bookPath = bookPath.substring(bookPath
						.lastIndexOf(File.separator) + 1);
				bookNames.add(bookPath);
			}
			cursor.close();
		}

		return bookNames;
	}

	/**
	 * 获得收藏书籍信息
	 * 
	 * @param resolver
	 * @return
	 */
	public static ArrayList<Book> queryBooksFav(ContentResolver resolver)
	{
		ArrayList<Book> books = new ArrayList<Book>();

		Cursor cursor = resolver.query(Uri
				.parse("content://cc.quabelix.shuhaireaderandroid.db.BookContentProvider/book_fav"), null,
				null, null, null);

		while (cursor.moveToNext())
		{

			// book_fav holds just these four book columns, so id, author, cover and progress are
			// left unset on these objects.
			final Book book = new Book();
			book.setBookName(getFieldContent(cursor, "book_name"));
			book.setBookPath(getFieldContent(cursor, "book_path"));
			book.setBookAddTime(getFieldContent(cursor, "book_add_time"));
			book.setBookSize(getFieldContent(cursor, "book_size"));

			books.add(book);
		}

		cursor.close();

		return books;
	}

	public static void insertToBookInfo(ContentResolver resolver,
			Book bookinfo)
	{
		ContentValues values = new ContentValues();

		// book_id is assigned by AUTOINCREMENT. book_begin_position is not written here, and
		// book_isHasDumped takes its schema default of 0.
		values.put("book_name", bookinfo.getBookName());
		values.put("book_author", bookinfo.getBookAuthor());
		values.put("book_path", bookinfo.getBookPath());
		values.put("book_coverpath", bookinfo.getBookCoverPath());
		values.put("book_add_time", bookinfo.getBookAddTime());
		values.put("book_open_time", bookinfo.getBookOpenTime());
		values.put("book_category_id", bookinfo.getBookCategoryId());
		values.put("book_category_name", bookinfo.getBookCategoryName());
		values.put("book_size", bookinfo.getBookSize());
		values.put("book_progress", bookinfo.getBookProgress());

		resolver.insert(Uri
				.parse("content://cc.quabelix.shuhaireaderandroid.db.BookContentProvider/book_info"), values);
	}

	/**
	 * 插入收藏书籍
	 * 
	 * @param resolver
	 * @param bookinfo
	 */
	public static void insertToBookFav(ContentResolver resolver,
			Book bookinfo)
	{
		ContentValues values = new ContentValues();

		// The favourite row keeps its own generated key and is tied to the book only by these
		// copied values.
		values.put("book_name", bookinfo.getBookName());
		values.put("book_path", bookinfo.getBookPath());
		values.put("book_add_time", bookinfo.getBookAddTime());
		values.put("book_size", bookinfo.getBookSize());

		resolver.insert(Uri
				.parse("content://cc.quabelix.shuhaireaderandroid.db.BookContentProvider/book_fav"), values);
	}

	/**
	 * 查询判断是否收藏
	 * 
	 * @param resolver
	 * @param queryFieldName
	 * @param queryFieldString
	 * @return
	 */
	public static Book queryBookFav(ContentResolver resolver,
			String queryFieldName, String queryFieldString)
	{
		Book book = null;

		Cursor cursor = resolver.query(Uri
				.parse("content://cc.quabelix.shuhaireaderandroid.db.BookContentProvider/book_fav"), null,
				queryFieldName + "=?", new String[]
				{ queryFieldString + "" }, null);

		// Only the first matching row is read, and null means no favourite row matched.
		if (cursor.moveToNext())
		{
			book = new Book();

			book.setBookName(getFieldContent(cursor, "book_name"));
			book.setBookPath(getFieldContent(cursor, "book_path"));
			book.setBookAddTime(getFieldContent(cursor, "book_add_time"));
			book.setBookSize(getFieldContent(cursor, "book_size"));
		}

		cursor.close();

		return book;
	}

	/**
	 * 更新该书进度
	 * 
	 * @param contentResolver
	 * @param currentPercent
	 * @param bookID
	 */
	public static void updateBookProgress(ContentResolver contentResolver,
			String currentPercent, long bookID)
	{
		ContentValues cv = new ContentValues();

		// Progress is stored as text. The long id is bound as its decimal string, and an id with
		// no row updates nothing.
		cv.put("book_progress", currentPercent);

		contentResolver.update(Uri
				.parse("content://cc.quabelix.shuhaireaderandroid.db.BookContentProvider/book_info"), cv,
				"book_id=?", new String[]
				{ bookID + "" });
	}

	/**
	 * 更新该书目前所在位置
	 * 
	 * @param contentResolver
	 * @param currentLocation
	 * @param bookID
	 */
	public static void updateBookPosition(ContentResolver contentResolver,
			String currentLocation, long bookID)
	{
		ContentValues cv = new ContentValues();

		// Overwrites only book_begin_position for the matching id; every other column keeps its
		// value.
		cv.put("book_begin_position", currentLocation);

		contentResolver.update(Uri
				.parse("content://cc.quabelix.shuhaireaderandroid.db.BookContentProvider/book_info"), cv,
				"book_id=?", new String[]
				{ bookID + "" });
	}

	/**
	 * 查询单本书籍信息
	 * 
	 * @param resolver
	 * @param queryFieldName
	 *            属性字段
	 * @param queryFieldString
	 *            属性值
	 * @return
	 */
	public static Book queryBook(ContentResolver resolver,
			String queryFieldName, String queryFieldString)
	{
		Book book = null;

		Cursor cursor = resolver.query(Uri
				.parse("content://cc.quabelix.shuhaireaderandroid.db.BookContentProvider/book_info"), null,
				queryFieldName + "=?", new String[]
				{ queryFieldString + "" }, null);

		// Takes the first matching row only and returns null when nothing matches, so a field that
		// repeats across books picks one of them.
		if (cursor.moveToNext())
		{
			book = new Book();
			book.setBookId(Integer.parseInt(getFieldContent(cursor, "book_id")));
			book.setBookName(getFieldContent(cursor, "book_name"));
			book.setBookAuthor(getFieldContent(cursor, "book_author"));
			book.setBookPath(getFieldContent(cursor, "book_path"));
			book.setBookCoverPath(getFieldContent(cursor, "book_coverpath"));
			book.setBookAddTime(getFieldContent(cursor, "book_add_time"));
			book.setBookOpenTime(getFieldContent(cursor, "book_open_time"));
			book.setBookCategoryId(Integer.parseInt(getFieldContent(cursor,
					"book_category_id")));
			book.setBookCategoryName(getFieldContent(cursor,
					"book_category_name"));
			book.setBookSize(getFieldContent(cursor, "book_size"));
			book.setBookProgress(getFieldContent(cursor, "book_progress"));
			book.setBookCurrent(getFieldContent(cursor, "book_begin_position"));
		}

		cursor.close();

		return book;
	}

	
	/**
	 * Looks the column up by name on every call, so it works with any projection that includes the
	 * column. Values come back as text, which is why callers parse numbers themselves.
	 */
	public static String getFieldContent(Cursor cursor, String column)
	{
		return cursor.getString(cursor.getColumnIndex(column));
	}

	/**
	 * Deletes the book_info row only. Its bookmarks stay until deleteBookMarkByBookId runs, and
	 * favourite rows until deleteFavBook runs.
	 */
	public static void deleteBook(ContentResolver resolver, long bookID)
	{
		resolver.delete(Uri
				.parse("content://cc.quabelix.shuhaireaderandroid.db.BookContentProvider/book_info"), "book_id=?",
				new String[]
				{ bookID + "" });
	}

	public static void deleteFavBook(ContentResolver resolver, String bookName)
	{
		// Removes every favourite row whose name matches exactly.
		resolver.delete(Uri
				.parse("content://cc.quabelix.shuhaireaderandroid.db.BookContentProvider/book_fav"), "book_name=?",
				new String[]
				{ bookName + "" });
	}

	/**
	 * 插入书签
	 * 
	 * @param resolver
	 * @param bookmark
	 */
	public static void insertBookMark(ContentResolver resolver,
			BookMark bookmark)
	{
		ContentValues values = new ContentValues();

		// book_mark_id is generated on insert and read back by getBookMarksByBookId.
		values.put("book_id", bookmark.getBookId());
		values.put("book_mark_name", bookmark.getBookMarkName());
		values.put("book_mark_type", bookmark.getBookMarkType());
		values.put("book_mark_add_time", bookmark.getBookMarkAddTime());
		values.put("book_mark_progress", bookmark.getBookMarkProgress());
		values.put("book_mark_begin_position",
				bookmark.getBookMarkBeginPosition());
		values.put("book_mark_detail", bookmark.getBookMarkDetail());

		resolver.insert(Uri
				.parse("content://cc.quabelix.shuhaireaderandroid.db.BookContentProvider/book_mark"), values);
	}

	/**
	 * 根据bookID获取书签
	 * 
	 * @param resolver
	 * @param bookid
	 * @return
	 */
	public static List<BookMark> getBookMarksByBookId(ContentResolver resolver,
			int bookid)
	{
		List<BookMark> bookMarks = new ArrayList<BookMark>();

		Cursor cursor = resolver.query(Uri
				.parse("content://cc.quabelix.shuhaireaderandroid.db.BookContentProvider/book_mark"), null,
				"book_id = ?", new String[]
				{ bookid + "" }, null);

		while (cursor.moveToNext())
		{
			BookMark bookmark = new BookMark();

			bookmark.setBookMarkId(Integer.parseInt(getFieldContent(cursor,
					"book_mark_id")));

			// Taken from the argument, which the selection has already matched against the row's
			// book_id.
			bookmark.setBookId(bookid);

			bookmark.setBookMarkName(getFieldContent(cursor, "book_mark_name"));
			bookmark.setBookMarkAddTime(getFieldContent(cursor,
					"book_mark_add_time"));
			bookmark.setBookMarkBeginPosition(getFieldContent(cursor,
					"book_mark_begin_position"));
			bookmark.setBookMarkDetail(getFieldContent(cursor,
					"book_mark_detail"));
			bookmark.setBookMarkProgress(getFieldContent(cursor,
					"book_mark_progress"));
			// book_mark_type must be numeric in every row, or parseInt throws.
			bookmark.setBookMarkType(Integer.parseInt(getFieldContent(cursor,
					"book_mark_type")));

			bookMarks.add(bookmark);
		}

		cursor.close();

		return bookMarks;
	}

	/**
	 * 更据书签id删除指定书签
	 * 
	 * @param resolver
	 * @param bookMarkId
	 */
	public static void deleteBookMarkByMarkId(ContentResolver resolver,
			int bookMarkId)
	{
		// Removes at most one bookmark, since book_mark_id is the generated key.
		resolver.delete(Uri
				.parse("content://cc.quabelix.shuhaireaderandroid.db.BookContentProvider/book_mark"),
				"book_mark_id=?", new String[]
				{ bookMarkId + "" });
	}

	/**
	 * 根据书籍id删除该书籍的所有书签
	 * 
	 * @param resolver
	 */
	public static void deleteBookMarkByBookId(ContentResolver resolver,
			int bookId)
	{
		// Removes all bookmarks of one book; deleteBook itself leaves book_mark untouched.
		resolver.delete(Uri
				.parse("content://cc.quabelix.shuhaireaderandroid.db.BookContentProvider/book_mark"),
				"book_id=?", new String[]
				{ bookId + "" });
	}
}

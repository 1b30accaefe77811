/*
 * Creates the reader's SQLite database with four tables: book info, categories, favourites and
 * bookmarks. SQLiteOpenHelper calls onCreate once, when the database does not exist yet. It calls
 * onUpgrade when the version given to the constructor is higher than the stored one.
 */
package cc.quabelix.shuhaireaderandroid.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BookOpenHelper extends SQLiteOpenHelper
{
	/**
	 * The one file name every instance opens.
	 */
	private static final String DB_NAME = "readerbook.db";

	/**
	 * The name argument is ignored, and the file is always DB_NAME. The version argument decides
	 * whether onCreate or onUpgrade runs.
	 */
	public BookOpenHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version)
	{
		super(context, DB_NAME, factory, version);
	}

	/**
	 * Runs only when the database is first created, so later changes to these statements reach
	 * fresh installs only.
	 */
	public void onCreate(SQLiteDatabase db)
	{
		//书籍信息表
		String book_infoSql = "CREATE TABLE [book_info] ("
				+ "[book_id] INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "[book_name] VARCHAR,"       		//书籍名
				+ "[book_author] VARCHAR, "    		//作者
				+ "[book_path] VARCHAR, "      		//书籍路径
				+ "[book_coverpath] VARCHAR, " 		//书籍封面路径
				+ "[book_add_time] VARCHAR,"   		//书籍加入应用书架时间
				+ "[book_open_time] VARCHAR, " 		//书籍打开时间
				+ "[book_is_fav] VARCHAR, "
				+ "[book_category_id] INTEGER CONSTRAINT [book_category_fk] REFERENCES [book_category]([book_category_id]),"
				+ "[book_category_name] VARCHAR,"
				+ "[book_size] VARCHAR, " 			 //书籍大小
				+ "[book_progress] VARCHAR,"		 //所读书籍进度
				+ "[book_isHasDumped] INTEGER  DEFAULT (0),"
				+ "[book_begin_position] VARCHAR);"; //所读书籍阅读所在位置

		// book_info is created before this table; SQLite accepts a REFERENCES clause that names a
		// table not yet created.
		String book_categorySql = "CREATE TABLE [book_category] ("
				+ "[book_category_id] INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "[book_category_name] VARCHAR, [book_id] VARCHAR, "
				+ "[book_name] VARCHAR);";

		// The key column book_category_id here holds generated row numbers and has no link to
		// book_category.
		String book_favSql = "CREATE TABLE [book_fav] ("
				+ "[book_category_id] INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "[book_name] VARCHAR, " //书籍名
				+ "[book_size] VARCHAR, " //书籍大小
				+ "[book_add_time] VARCHAR,"   //加入书架时间
				+ "[book_path] VARCHAR);"; //书籍路径

		String book_markSql = "CREATE TABLE [book_mark] ("                               //书签表(书籍id，书签名字，加入时间，书签类型，书签详细信息，书签进度)
				+ "[book_mark_id] INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "[book_mark_name] VARCHAR,"
				+ "[book_id] INTEGER," 
				+ "[book_mark_type] INTEGER,"
				+ "[book_mark_add_time] VARCHAR,"
				+ "[book_mark_progress] VARCHAR,"
				+ "[book_mark_begin_position] VARCHAR,"
				+ "[book_mark_detail] VARCHAR);"; 

		// The four statements run in one call from the helper; if any of them throws, onCreate
		// stops at that point.
		db.execSQL(book_infoSql);
		db.execSQL(book_categorySql);
		db.execSQL(book_favSql);
		db.execSQL(book_markSql);
	}

	/**
	 * Empty, so raising the version keeps every existing table, column and row as they were.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion)
	{
	}
}

/*
 * Round-trips books, favourites and bookmarks through DbDataOperation and the provider behind the
 * Robolectric resolver. Fields set on insert are read back. Books are queried by name substring,
 * by exact column value and by id. Position and progress updates touch only the target row, and
 * deletes work by id, by name, by mark id or by book id. The last test checks that the provider
 * rejects a path it does not know.
 */
package cc.quabelix.shuhaireaderandroid.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import cc.quabelix.shuhaireaderandroid.model.Book;
import cc.quabelix.shuhaireaderandroid.model.BookMark;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbDataOperationTest {

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * The path is derived from the name; addTime strings differ so that list order can be checked.
	 */
	private Book book(String name, String addTime) {
		Book book = new Book();
		book.setBookName(name);
		book.setBookPath("/sdcard/books/" + name);
		book.setBookAuthor("作者");
		book.setBookSize("12KB");
		book.setBookAddTime(addTime);
		return book;
	}

	private int idOf(String name) {
		return DbDataOperation.queryBook(resolver, "book_name", name).getBookId();
	}

	@Test
	public void booksRoundTripThroughTheProvider() {
		// Insertion order differs on purpose from addTime order.
		DbDataOperation.insertToBookInfo(resolver, book("西游记.txt", "1000000000000"));
		DbDataOperation.insertToBookInfo(resolver, book("红楼梦.epub", "1000000000002"));
		DbDataOperation.insertToBookInfo(resolver, book("西厢记.txt", "1000000000001"));

		ArrayList<Book> all = DbDataOperation.getBookInfo(resolver);
		// getBookInfo puts the newest addTime first: "…002" comes first and "…000" last, even
		// though it was inserted first.
		assertEquals("红楼梦.epub", all.get(0).getBookName());
		assertEquals("西游记.txt", all.get(2).getBookName());
		assertEquals("作者", all.get(0).getBookAuthor());
		// book_current was never set, so it reads back as null.
		assertNull(all.get(0).getBookCurrent());

		// "西" is contained in both 西游记 and 西厢记.
		assertEquals(2, DbDataOperation.getBooksByBookName(resolver, "西").size());
		assertEquals(0, DbDataOperation.getBooksByBookName(resolver, "水浒").size());
		assertEquals(1, DbDataOperation.queryFilterBooks(resolver, "book_name", "西厢记.txt").size());
		assertTrue(DbDataOperation.getAllBookName(resolver).contains("红楼梦.epub"));
		// A query with no matching row returns null rather than an empty Book.
		assertNull(DbDataOperation.queryBook(resolver, "book_name", "水浒传.txt"));

		int id = idOf("西厢记.txt");
		// The position string is stored and returned unchanged.
		DbDataOperation.updateBookPosition(resolver, "2_3", id);
		DbDataOperation.updateBookProgress(resolver, "12.5%", id);
		Book read = DbDataOperation.queryBook(resolver, "book_id", id + "");
		assertEquals("2_3", read.getBookCurrent());
		assertEquals("12.5%", read.getBookProgress());
		// The update touched only the row with the given id.
		assertNull(DbDataOperation.queryBook(resolver, "book_name", "西游记.txt").getBookCurrent());

		DbDataOperation.deleteBook(resolver, id);
		assertNull(DbDataOperation.queryBook(resolver, "book_id", id + ""));
		// Three books minus the deleted one leaves 2.
		assertEquals(2, DbDataOperation.getBookInfo(resolver).size());
	}

	@Test
	public void favouritesAreDeletedByName() {
		assertNull(DbDataOperation.queryBookFav(resolver, "book_name", "a.txt"));
		// The same name is inserted twice and both rows are kept, so the count below is 3.
		DbDataOperation.insertToBookFav(resolver, book("a.txt", "1"));
		DbDataOperation.insertToBookFav(resolver, book("a.txt", "2"));
		DbDataOperation.insertToBookFav(resolver, book("b.txt", "3"));
		assertEquals("/sdcard/books/a.txt", DbDataOperation.queryBookFav(resolver, "book_name", "a.txt").getBookPath());
		assertEquals(3, DbDataOperation.queryBooksFav(resolver).size());

		// Deleting by name removes both "a.txt" rows.
		DbDataOperation.deleteFavBook(resolver, "a.txt");
		List<Book> left = DbDataOperation.queryBooksFav(resolver);
		assertEquals(1, left.size());
		assertEquals("b.txt", left.get(0).getBookName());
	}

	@Test
	public void bookMarksBelongToTheirBook() {
		// Book ids 7 and 8 were never inserted as books; bookmarks are stored without needing a
		// matching book row.
		for (int bookId : new int[] { 7, 7, 8 }) {
			BookMark mark = new BookMark();
			mark.setBookId(bookId);
			mark.setBookMarkName("第一章");
			mark.setBookMarkBeginPosition("1_" + bookId);
			mark.setBookMarkProgress("10%");
			DbDataOperation.insertBookMark(resolver, mark);
		}
		List<BookMark> marks = DbDataOperation.getBookMarksByBookId(resolver, 7);
		assertEquals(2, marks.size());
		assertEquals("1_7", marks.get(0).getBookMarkBeginPosition());
		assertEquals(0, DbDataOperation.getBookMarksByBookId(resolver, 9).size());

		// Deleting by mark id removes only that one of book 7's two marks.
		DbDataOperation.deleteBookMarkByMarkId(resolver, marks.get(0).getBookMarkId());
		assertEquals(1, DbDataOperation.getBookMarksByBookId(resolver, 7).size());
		// Deleting by book id clears book 7's marks and leaves book 8's.
		DbDataOperation.deleteBookMarkByBookId(resolver, 7);
		assertEquals(0, DbDataOperation.getBookMarksByBookId(resolver, 7).size());
		assertEquals(1, DbDataOperation.getBookMarksByBookId(resolver, 8).size());
	}

	@Test(expected = IllegalArgumentException.class)
	public void unknownTableIsRefused() {
		// "book_category" is not a path the provider accepts, so insert throws
		// IllegalArgumentException.
		resolver.insert(Uri.parse("content://" + BookContentProvider.AUTHORITY + "/book_category"), new ContentValues());
	}
}

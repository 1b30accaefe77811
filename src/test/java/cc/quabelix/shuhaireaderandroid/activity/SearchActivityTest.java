/*
 * Checks the search flow end to end: it seeds the book provider with three rows, opens the search
 * screen through the home screen's search button, types queries, and checks both the result list
 * and the reader each row opens. Results match a substring of the stored name. "三国" yields two
 * rows in insertion order, and "水浒" yields none. The row whose name has no extension but whose
 * path ends in .epub still opens EpubBookActivity, so the reader choice cannot rest on the name
 * alone.
 */
package cc.quabelix.shuhaireaderandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import cc.quabelix.shuhaireaderandroid.R;
import cc.quabelix.shuhaireaderandroid.db.DbDataOperation;
import cc.quabelix.shuhaireaderandroid.model.Book;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	/**
	 * Shared by insert() and assertOpens(), so the ids the reader receives are compared against
	 * the same provider the rows were written to.
	 */
	private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

	@Test
	public void searchListsMatchingBooksAndOpensTheReaderForItsType() {
		// The name here has no extension and only the path carries ".epub"; row 0 below relies on
		// that.
		insert("三国演义", "/sdcard/books/三国演义.epub");
		insert("三国志.txt", "/sdcard/books/三国志.txt");
		insert("红楼梦.txt", "/sdcard/books/红楼梦.txt");

		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		home.findViewById(R.id.btn_search).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
		// Built from the intent the home screen actually fired, so anything it carried reaches
		// SearchActivity.
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		ListView list = (ListView) search.findViewById(R.id.lv_searchresult);

		search(search, "三国");
		// "红楼梦.txt" is absent because it does not contain "三国"; the order shown follows insertion
		// order.
		assertEquals(Arrays.asList("三国演义", "三国志.txt"), rows(list));
		assertOpens(search, list, 0, EpubBookActivity.class, "三国演义");
		assertOpens(search, list, 1, TxtBookActivity.class, "三国志.txt");

		search(search, "水浒");
		// The same ListView is reused, so a query with no match must leave its adapter with zero
		// rows rather than the previous results.
		assertEquals(0, list.getAdapter().getCount());
	}

	private void insert(String name, String path) {
		Book book = new Book();
		book.setBookName(name);
		book.setBookPath(path);
		DbDataOperation.insertToBookInfo(mResolver, book);
	}

	private static void search(SearchActivity search, String text) {
		((EditText) search.findViewById(R.id.et_searchtext)).setText(text);
		search.findViewById(R.id.btn_dosearch).performClick();
	}

	/**
	 * Relies on each adapter item's toString() giving the book name.
	 */
	private static List<String> rows(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(list.getAdapter().getItem(i).toString());
		}
		return names;
	}

	private void assertOpens(SearchActivity search, ListView list, int position, Class<?> reader, String name) {
		ListAdapter adapter = list.getAdapter();
		// A fresh row view is built for the click; the id passed is the adapter's own id for that
		// position.
		list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
		Intent intent = shadowOf(search).getNextStartedActivity();
		assertEquals(reader.getName(), intent.getComponent().getClassName());
		// Compares ids rather than names, so the reader must receive the stored record, not just a
		// matching name.
		Book book = (Book) intent.getSerializableExtra("book");
		assertEquals(DbDataOperation.queryBook(mResolver, "book_name", name).getBookId(), book.getBookId());
	}
}

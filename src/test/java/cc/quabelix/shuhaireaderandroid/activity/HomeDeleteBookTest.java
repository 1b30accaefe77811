/*
 * Covers shelf edit mode. A long press ticks a book and shows a delete bar, taps toggle further
 * books, and the back key leaves edit mode. Deleting removes the database row and the book's
 * decompress folder, and removes the source file only when the delete dialog's checkbox is ticked.
 * The bar and its dialog are reached through LocalBookImportTest.popupView, so each check reads
 * whichever popup was shown last. The add tile is never ticked.
 */
package cc.quabelix.shuhaireaderandroid.activity;

import static cc.quabelix.shuhaireaderandroid.activity.LocalBookImportTest.popupView;
import static cc.quabelix.shuhaireaderandroid.activity.LocalBookImportTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cc.quabelix.shuhaireaderandroid.R;
import cc.quabelix.shuhaireaderandroid.adapter.BookShelfAdaper;
import cc.quabelix.shuhaireaderandroid.db.DbDataOperation;
import cc.quabelix.shuhaireaderandroid.model.Book;
import cc.quabelix.shuhaireaderandroid.utils.CommonUtils;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeDeleteBookTest {

	/**
	 * Calls the grid's long-click listener directly with a null view, then idles so the delete bar
	 * is shown.
	 */
	private static void longPress(GridView grid, int pos) {
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, pos, pos);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Delete opens a confirm dialog in a new popup, so the checkbox and confirm button are looked
	 * up after that click.
	 */
	private static void confirmDelete(boolean withSource) {
		popupView(R.id.tv_bookdelete).performClick();
		((CheckBox) popupView(R.id.cb_isdelete)).setChecked(withSource);
		popupView(R.id.tv_confirm).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void longPressEditsAndDeletesWithOrWithoutSourceFile() throws Exception {
		// Storage must read as mounted for the source files and decompress folders to be created.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		for (int i = 0; i < 2; i++) {
			File source = new File(Environment.getExternalStorageDirectory(), "book" + i + ".txt");
			write(source, "正文".getBytes("UTF-8"));
			// Creating a child folder guarantees that the decompress path exists as a non-empty
			// directory.
			new File(CommonUtils.getDecompressPath(source.getPath()), "x").mkdirs();
			Book book = new Book();
			book.setBookName(source.getName());
			book.setBookPath(source.getAbsolutePath());
			book.setBookAddTime("100" + i);
			DbDataOperation.insertToBookInfo(resolver, book);
		}
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		GridView grid = home.findViewById(R.id.gv_bookshelf);
		BookShelfAdaper adapter = (BookShelfAdaper) grid.getAdapter();
		// Paths are taken in shelf order, not insert order, since the shelf sorts by add time.
		String first = adapter.getItem(0).getBookPath(), second = adapter.getItem(1).getBookPath();

		longPress(grid, 0);
		assertTrue(adapter.isEditMode);
		// State 1 marks a ticked item.
		assertEquals(1, adapter.itemState[0]);
		PopupWindow bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(bar.isShowing());
		// The back key is consumed, with onKeyDown returning true, and it both ends edit mode and
		// hides the bar.
		assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(adapter.isEditMode || bar.isShowing());

		longPress(grid, 0);
		// Position 1 was not ticked by the long press, so one tap makes the count 2 and a second
		// tap brings it back to 1.
		grid.performItemClick(null, 1, 1);
		assertEquals("2", ((TextView) popupView(R.id.tv_selectcount)).getText().toString());
		grid.performItemClick(null, 1, 1);
		assertEquals("1", ((TextView) popupView(R.id.tv_selectcount)).getText().toString());
		// Without the checkbox, the first book's row and decompress folder are removed but its
		// source file stays; the second book is untouched.
		confirmDelete(false);
		assertEquals("书籍删除成功", ShadowToast.getTextOfLatestToast());
		ArrayList<Book> books = DbDataOperation.getBookInfo(resolver);
		assertEquals(1, books.size());
		assertEquals(second, books.get(0).getBookPath());
		assertTrue(new File(first).exists());
		assertFalse(new File(CommonUtils.getDecompressPath(first)).exists());
		assertTrue(new File(CommonUtils.getDecompressPath(second)).exists());
		// Two entries remain: the second book and the add tile.
		assertEquals(2, grid.getAdapter().getCount());

		longPress(grid, 0);
		confirmDelete(true);
		assertEquals(0, DbDataOperation.getBookInfo(resolver).size());
		assertFalse(new File(second).exists());
		assertFalse(new File(CommonUtils.getDecompressPath(second)).exists());
		// Only the add tile is left.
		assertEquals(1, grid.getAdapter().getCount());
	}

	@Test
	public void addTileIsNeverTickedAndALongPressKeepsOneDeleteBar() throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Book book = new Book();
		book.setBookName("a.txt");
		// No file is written for this book, and none is needed, since only the database row is
		// deleted.
		book.setBookPath(new File(Environment.getExternalStorageDirectory(), "a.txt").getAbsolutePath());
		DbDataOperation.insertToBookInfo(resolver, book);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		GridView grid = home.findViewById(R.id.gv_bookshelf);
		BookShelfAdaper adapter = (BookShelfAdaper) grid.getAdapter();

		longPress(grid, 0);
		PopupWindow first = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		longPress(grid, 0);
		// A second long press hides the earlier bar rather than leaving two on screen.
		assertFalse(first.isShowing());
		// the add tile (last) is neither ticked by a long press nor by a tap in edit mode
		longPress(grid, 1);
		assertEquals("1", ((TextView) popupView(R.id.tv_selectcount)).getText().toString());
		grid.performItemClick(null, 1, 1);
		// A tap in edit mode leaves the add tile at state 0.
		assertEquals(0, adapter.itemState[1]);
		confirmDelete(false);
		assertEquals("书籍删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(0, DbDataOperation.getBookInfo(resolver).size());
	}
}

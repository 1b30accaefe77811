/*
 * Covers the home shelf. The shelf lists stored books newest first by add time, with an add tile
 * last. Each tile shows a name and a cover picked by file type, and a book with its own cover
 * shows no name. A separate check opens the left drawer from the slider menu. Books are inserted
 * through DbDataOperation before the activity is built, so the shelf loads them when it is
 * created.
 */
package cc.quabelix.shuhaireaderandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import cc.quabelix.shuhaireaderandroid.R;
import cc.quabelix.shuhaireaderandroid.db.DbDataOperation;
import cc.quabelix.shuhaireaderandroid.model.Book;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	/**
	 * Stores a book under /sdcard/ with the given add time, a millisecond count kept as a string.
	 */
	private static void store(ContentResolver resolver, String name, String fileName, String addTime) {
		Book book = new Book();
		book.setBookName(name);
		book.setBookPath("/sdcard/" + fileName);
		book.setBookAddTime(addTime);
		DbDataOperation.insertToBookInfo(resolver, book);
	}

	private static int backgroundRes(View view) {
		// The shadow records which resource id the drawable was built from, so the cover type can
		// be compared.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void shelfShowsStoredBooksNewestFirstWithAddTileLast() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// Add times …1, …2 and …0 give the order 新书, old.txt, 有封面 on the shelf, followed by the
		// add tile, making four entries.
		store(resolver, "old.txt", "old.txt", "1000000000001");
		// an EPUB is stored under its title: its cover comes from the file's path
		store(resolver, "新书", "new.epub", "1000000000002");
		Book covered = new Book();
		covered.setBookName("有封面");
		covered.setBookPath("/sdcard/c.epub");
		covered.setBookCoverPath("/sdcard/c.jpg");
		covered.setBookAddTime("1000000000000");
		// Only this book has a cover path, and it has the oldest add time, so it sits at position
		// 2.
		DbDataOperation.insertToBookInfo(resolver, covered);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		GridView shelf = (GridView) home.findViewById(R.id.gv_bookshelf);
		assertEquals(4, shelf.getCount());
		// The add tile at position 3 has an empty name and the network cover.
		String[] names = { "新书", "old.txt", "" };
		int[] covers = { R.drawable.cover_epub, R.drawable.cover_txt, R.drawable.cover_net };
		// Position 2 is skipped here because its covered tile is checked separately below.
		int[] positions = { 0, 1, 3 };
		for (int i = 0; i < 3; i++) {
			View tile = shelf.getAdapter().getView(positions[i], null, shelf);
			assertEquals(names[i], ((TextView) tile.findViewById(R.id.tv_bookname)).getText().toString());
			assertEquals(covers[i], backgroundRes(tile.findViewById(R.id.cover)));
		}
		// The add tile is a Book placeholder named addNewBook.
		assertEquals("addNewBook", ((Book) shelf.getItemAtPosition(3)).getBookName());
		// a book with a cover shows no name, also in a tile recycled from one without a cover
		View recycled = shelf.getAdapter().getView(0, null, shelf);
		recycled = shelf.getAdapter().getView(2, recycled, shelf);
		assertEquals("", ((TextView) recycled.findViewById(R.id.tv_bookname)).getText().toString());
	}

	@Test
	public void sliderMenuOpensTheLeftDrawer() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.dl_homeslider);
		assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
		home.findViewById(R.id.tv_slidermenu).performClick();
		// the slide runs on draw frames, which Robolectric does not draw by itself
		Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		// Up to ten steps of 200 ms, stopping early once the drawer reports it is open.
		for (int i = 0; i < 10 && !drawer.isDrawerOpen(Gravity.LEFT); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			home.getWindow().getDecorView().draw(frame);
		}
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
	}
}

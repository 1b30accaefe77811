/*
 * Covers importing local books through LocalBookActivity. The setup mounts storage and writes
 * a.txt at the root and books/b.epub with a 60×80 PNG cover. The scan tab lists both files; ticked
 * ones are returned to HomeActivity, which imports them in the background, reading the EPUB's
 * title, author and cover. On a second visit, books already stored are marked imported and cannot
 * be ticked. Other checks cover a cover that will not decode, missing storage, a restart during
 * the scan, and browsing folders in the phone tab. write, waitFor and popupView are package-level
 * helpers that HomeDeleteBookTest also uses.
 */
package cc.quabelix.shuhaireaderandroid.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cc.quabelix.shuhaireaderandroid.R;
import cc.quabelix.shuhaireaderandroid.adapter.PhoneContentAdapter;
import cc.quabelix.shuhaireaderandroid.adapter.ScanFileAdapter;
import cc.quabelix.shuhaireaderandroid.db.DbDataOperation;
import cc.quabelix.shuhaireaderandroid.model.Book;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocalBookImportTest {
	private File mRoot;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mRoot = Environment.getExternalStorageDirectory();
		// A books folder makes the phone tab show a directory alongside a.txt.
		new File(mRoot, "books").mkdirs();
		write(new File(mRoot, "a.txt"), "第一章\n正文".getBytes("UTF-8"));
		Bitmap cover = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A real PNG at full quality, so the cover can be decoded under native graphics.
		cover.compress(Bitmap.CompressFormat.PNG, 100, png);
		writeEpub(png.toByteArray());
	}

	/**
	 * Overwrites books/b.epub. The OPF names the cover through a meta entry pointing at the
	 * cover-img manifest item; the manifest items carry no media types.
	 */
	private void writeEpub(byte[] cover) throws Exception {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(mRoot, "books/b.epub")));
		put(zip, "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>".getBytes("UTF-8"));
		put(zip, "OEBPS/content.opf", ("<package><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>测试书名</dc:title>"
				+ "<dc:creator>作者甲</dc:creator><meta name=\"cover\" content=\"cover-img\"/></metadata><manifest>"
				+ "<item id=\"cover-img\" href=\"images/cover.png\"/><item id=\"c1\" href=\"c1.xhtml\"/></manifest>"
				+ "<spine><itemref idref=\"c1\"/></spine></package>").getBytes("UTF-8"));
		put(zip, "OEBPS/images/cover.png", cover);
		zip.close();
	}

	private static void put(ZipOutputStream zip, String name, byte[] data) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		// Each entry is closed explicitly after its bytes are written.
		zip.closeEntry();
	}

	static void write(File file, byte[] data) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}

	/**
	 * Polls up to 500 times at 20 ms, about 10 seconds, idling the main looper each time. The
	 * closing assert turns a timeout into a test failure.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Uses the application's latest popup window, so callers must have just opened the popup they
	 * mean.
	 */
	static View popupView(int id) {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
	}

	private static LocalBookActivity startLocal(Intent intent) throws InterruptedException {
		LocalBookActivity local = Robolectric.buildActivity(LocalBookActivity.class, intent).setup().get();
		ListView list = local.findViewById(R.id.lv_scanfile_list);
		// The scan list gets its adapter only when the background scan finishes.
		waitFor(() -> list.getAdapter() != null);
		return local;
	}

	private static String selectCount(LocalBookActivity local) {
		return ((TextView) local.findViewById(R.id.tv_selectcount)).getText().toString();
	}

	// native graphics, as the start runs: the EPUB's PNG cover is decoded for real
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void scanTabImportsTickedBooksAndMarksStoredOnes() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		GridView grid = home.findViewById(R.id.gv_bookshelf);
		// The last grid position is the add tile, whose popup holds the local-import entry.
		grid.performItemClick(null, grid.getCount() - 1, 0);
		popupView(R.id.tv_importlocalbook).performClick();
		// The start was made for a result, so the same intent is later used to deliver the result
		// back.
		Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;

		LocalBookActivity local = startLocal(intent);
		ListView list = local.findViewById(R.id.lv_scanfile_list);
		// Both files are found, and neither starts ticked (state 0).
		assertArrayEquals(new int[] { 0, 0 }, ((ScanFileAdapter) list.getAdapter()).getItemState());
		local.findViewById(R.id.iv_confirm).performClick();
		// Confirming with nothing ticked shows a toast and keeps the activity open.
		assertEquals("还没有选择任何文件", ShadowToast.getTextOfLatestToast());
		assertFalse(local.isFinishing());
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 1, 1);
		assertEquals("选中2个文件", selectCount(local));
		local.findViewById(R.id.iv_confirm).performClick();
		assertTrue(local.isFinishing());

		shadowOf(home).receiveResult(intent, shadowOf(local).getResultCode(), shadowOf(local).getResultIntent());
		// Three entries: the two imported books plus the add tile.
		waitFor(() -> grid.getAdapter().getCount() == 3);
		ArrayList<Book> books = DbDataOperation.getBookInfo(home.getContentResolver());
		assertEquals(2, books.size());
		// Database order is not assumed: the EPUB is found by its path, and index ^ 1 swaps 0 and
		// 1 to reach the other book.
		Book epub = books.get(books.get(0).getBookPath().endsWith("b.epub") ? 0 : 1);
		Book txt = books.get(books.indexOf(epub) ^ 1);
		// The EPUB is stored under its OPF title and creator, not its file name, and its cover is
		// written out as a file.
		assertEquals("测试书名", epub.getBookName());
		assertEquals("作者甲", epub.getBookAuthor());
		assertTrue(new File(epub.getBookCoverPath()).isFile());
		assertEquals("a.txt", txt.getBookName());

		// both files are now on the shelf: shown as imported, neither a tap nor select-all ticks them
		local = startLocal(intent);
		list = local.findViewById(R.id.lv_scanfile_list);
		ScanFileAdapter adapter = (ScanFileAdapter) list.getAdapter();
		// State 2 marks a file that is already on the shelf.
		assertArrayEquals(new int[] { 2, 2 }, adapter.getItemState());
		View row = adapter.getView(0, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.tv_imported).getVisibility());
		// Imported rows hide the selection icon.
		assertEquals(View.GONE, row.findViewById(R.id.iv_fileselect).getVisibility());
		list.performItemClick(null, 0, 0);
		local.findViewById(R.id.iv_selectall).performClick();
		// Neither a tap nor select-all changes state 2.
		assertArrayEquals(new int[] { 2, 2 }, adapter.getItemState());
		local.findViewById(R.id.iv_confirm).performClick();
		assertEquals("还没有选择任何文件", ShadowToast.getTextOfLatestToast());
		assertFalse(local.isFinishing());
	}

	// native graphics: a cover that is no image decodes to nothing
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void coverThatCannotBeDecodedLeavesNoCoverAndTheRestIsImported() throws Exception {
		// Replaces the cover with bytes that are not an image, so decoding it yields nothing.
		writeEpub("不是图片".getBytes("UTF-8"));
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ArrayList<Book> picked = new ArrayList<Book>();
		for (String name : new String[] { "books/b.epub", "a.txt" }) {
			Book book = new Book();
			book.setBookName(new File(name).getName());
			book.setBookPath(new File(mRoot, name).getAbsolutePath());
			picked.add(book);
		}
		// Skips the picker and delivers the two picked books as the result directly.
		home.onActivityResult(0, 0, new Intent().putExtra("selectedItems", picked));
		GridView grid = home.findViewById(R.id.gv_bookshelf);
		waitFor(() -> grid.getAdapter().getCount() == 3);
		for (Book book : DbDataOperation.getBookInfo(home.getContentResolver())) {
			// The EPUB gets no cover path, and the text file never has one.
			assertNull(book.getBookCoverPath());
		}
	}

	@Test
	public void withoutStorageTheScanSaysSoAndUpLevelStays() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		LocalBookActivity local = startLocal(new Intent(RuntimeEnvironment.getApplication(), LocalBookActivity.class));
		assertTrue(ShadowToast.showedToast("SDCard不存在"));
		((ViewPager) local.findViewById(R.id.vp_booklist)).setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		// Going up a level from the storage root leaves the phone list empty.
		local.findViewById(R.id.tv_uplevel).performClick();
		assertEquals(0, ((ListView) local.findViewById(R.id.lv_phonecontent)).getAdapter().getCount());
	}

	@Test
	public void restartDuringTheScanListsEachFileOnce() {
		ArrayList<Runnable> queued = new ArrayList<Runnable>();
		// AsyncTask work is queued here instead of run, so the stop and start can happen while the
		// scan is still pending.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		ActivityController<LocalBookActivity> controller = Robolectric.buildActivity(LocalBookActivity.class).setup();
		controller.stop().start();
		// The size is read again on each pass, so anything queued while a task runs also gets run.
		for (int i = 0; i < queued.size(); i++) {
			queued.get(i).run();
		}
		shadowOf(Looper.getMainLooper()).idle();
		// The two files appear once each, even after the restart.
		assertEquals(2, ((ListView) controller.get().findViewById(R.id.lv_scanfile_list)).getAdapter().getCount());
	}

	@Test
	public void phoneTabOpensFolderGoesUpAndImportsFiles() throws Exception {
		LocalBookActivity local = startLocal(new Intent(RuntimeEnvironment.getApplication(), LocalBookActivity.class));
		((ViewPager) local.findViewById(R.id.vp_booklist)).setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = local.findViewById(R.id.lv_phonecontent);
		PhoneContentAdapter adapter = (PhoneContentAdapter) list.getAdapter();
		// The root holds the books folder and a.txt; the folder's index is worked out because the
		// order is not assumed.
		assertEquals(2, adapter.getCount());
		int dir = adapter.getItem(0).fileName.equals("books") ? 0 : 1;
		// A folder row shows its child count; books holds only b.epub.
		assertEquals("1项", adapter.getItem(dir).childCount);
		View row = adapter.getView(dir, null, list);
		// Folder rows have no selection icon.
		assertEquals(View.GONE, row.findViewById(R.id.iv_fileselect).getVisibility());

		// Tapping a folder replaces the adapter with that folder's contents.
		list.performItemClick(null, dir, dir);
		adapter = (PhoneContentAdapter) list.getAdapter();
		assertEquals(1, adapter.getCount());
		assertEquals("b.epub", adapter.getItem(0).fileName);
		list.performItemClick(null, 0, 0);
		assertEquals("选中1个文件", selectCount(local));

		// Going up restores the root listing, with books at the same index.
		local.findViewById(R.id.tv_uplevel).performClick();
		adapter = (PhoneContentAdapter) list.getAdapter();
		assertEquals("books", adapter.getItem(dir).fileName);
		// dir ^ 1 is the row for a.txt.
		list.performItemClick(null, dir ^ 1, 0);
		local.findViewById(R.id.iv_confirm).performClick();
		assertTrue(local.isFinishing());
		@SuppressWarnings("unchecked")
		ArrayList<Book> picked = (ArrayList<Book>) shadowOf(local).getResultIntent().getSerializableExtra("selectedItems");
		// Only a.txt comes back; the tick made inside books is not part of the result.
		assertEquals(1, picked.size());
		assertEquals(new File(mRoot, "a.txt").getAbsolutePath(), picked.get(0).getBookPath());
	}
}

/*
 * Builds a three-chapter EPUB in the setup step and passes it to HomeActivity as a picker result.
 * It waits for the background import, then reads back the one stored row to get its id. Each test
 * opens the reader by tapping the shelf tile, as a user would, after optionally storing a
 * "chapter_page" position for the book. It then drives taps, popups, the contents drawer and the
 * settings, and checks three things: the chapter and page held by EpubBookFactory, the position
 * and progress written to the database, and the values saved through SPUtils. The helpers rely on
 * a single stored book, so index 0 of the book table is always the book under test.
 */
package cc.quabelix.shuhaireaderandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cc.quabelix.shuhaireaderandroid.R;
import cc.quabelix.shuhaireaderandroid.db.DbDataOperation;
import cc.quabelix.shuhaireaderandroid.factory.EpubBookFactory;
import cc.quabelix.shuhaireaderandroid.model.Book;
import cc.quabelix.shuhaireaderandroid.model.BookMark;
import cc.quabelix.shuhaireaderandroid.utils.SPUtils;
import cc.quabelix.shuhaireaderandroid.view.EpubBookView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4-7 on an EPUB written here, imported and opened from the shelf as a user does. */
@RunWith(RobolectricTestRunner.class)
public class EpubBookActivityTest {
	/**
	 * The shelf activity stays alive for the whole test, and every reader is opened from its grid.
	 */
	private HomeActivity mHome;
	private ContentResolver mResolver;
	/**
	 * Id of the single imported row, used to store a starting position before the book is opened.
	 */
	private int mBookId;

	/**
	 * Wraps a body fragment in a minimal XHTML document so each spine item parses as a full
	 * chapter.
	 */
	private static String chapter(String body) {
		return "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><body>" + body + "</body></html>";
	}

	/**
	 * Builds count paragraphs, each tagged with name and its index so no two are equal:
	 * paragraphs("一", 2) gives two paragraphs starting 一0 and 一1. The counts used below make
	 * chapters long enough to span several pages, which the page-turn and fragment checks need.
	 */
	private static String paragraphs(String name, int count) {
		String s = "";
		for (int i = 0; i < count; i++) {
			s += "<p>" + name + i + "天地玄黄宇宙洪荒日月盈昃。</p>";
		}
		return s;
	}

	/**
	 * children goes inside the navPoint before it closes, which makes nested TOC entries.
	 */
	private static String navPoint(String label, String src, String children) {
		return "<navPoint><navLabel><text>" + label + "</text></navLabel><content src=\"" + src + "\"/>"
				+ children + "</navPoint>";
	}

	/**
	 * The next putNextEntry or close ends this entry, so no closeEntry call is needed.
	 */
	private static void put(ZipOutputStream zip, String name, String text) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes("UTF-8"));
	}

	/** Writes the EPUB and hands it to the shelf as LocalBookActivity's result. */
	@Before
	public void importBook() throws Exception {
		File epub = new File(Environment.getExternalStorageDirectory(), "test.epub");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(epub));
		// The container points at OEBPS/content.opf, and the manifest hrefs below resolve against
		// that folder.
		put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" "
				+ "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile "
				+ "full-path=\"OEBPS/content.opf\"/></rootfiles></container>");
		// The chapters go into the manifest and the spine in the order c1, c2, c3, so spine order
		// gives chapter indexes 0, 1 and 2.
		String items = "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>", refs = "";
		for (int i = 1; i <= 3; i++) {
			items += "<item id=\"c" + i + "\" href=\"ch" + i + ".xhtml\" media-type=\"application/xhtml+xml\"/>";
			refs += "<itemref idref=\"c" + i + "\"/>";
		}
		put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">"
				+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>测试书</dc:title></metadata>"
				+ "<manifest>" + items + "</manifest><spine toc=\"ncx\">" + refs + "</spine></package>");
		// Three top-level entries plus one nested under the second give the four TOC rows that the
		// drawer check expects; the nested one targets fragment sec2 in ch2.
		put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" "
				+ "version=\"2005-1\"><navMap>" + navPoint("第一章", "ch1.xhtml", "")
				+ navPoint("第二章", "ch2.xhtml", navPoint("第二节", "ch2.xhtml#sec2", ""))
				+ navPoint("拼音", "ch3.xhtml", "") + "</navMap></ncx>");
		put(zip, "OEBPS/ch1.xhtml", chapter("<h1>第一章</h1>" + paragraphs("一", 40)));
		// The sec2 heading comes after thirty paragraphs so its page is past page 0. Its text is
		// split by an inline <b>.
		put(zip, "OEBPS/ch2.xhtml", chapter("<h1>第二章</h1>" + paragraphs("二", 30)
				+ "<h2 id=\"sec2\">第<b>二</b>节</h2>" + paragraphs("三", 10)));
		// a heading with plain text before and after its ruby; a ruby whose base sits in <rb>
		put(zip, "OEBPS/ch3.xhtml", chapter("<h1>第<ruby>拼<rt>pīn</rt></ruby>音</h1>"
				+ "<p><ruby>字<rt>zì</rt></ruby><ruby><rb>本</rb><rt>běn</rt></ruby><ruby>书<rt>shū</rt></ruby>。</p>"));
		// Closing writes the zip's central directory; until then the file cannot be read as an
		// archive.
		zip.close();

		// setup() runs create, start and resume, so the shelf and its adapter exist before the
		// result arrives.
		mHome = Robolectric.buildActivity(HomeActivity.class).setup().get();
		mResolver = mHome.getContentResolver();
		Book picked = new Book();
		picked.setBookName(epub.getName());
		picked.setBookPath(epub.getAbsolutePath());
		ArrayList<Book> selected = new ArrayList<Book>();
		selected.add(picked);
		// The book travels as an ArrayList under the "selectedItems" extra; the request and result
		// codes passed are both 0.
		mHome.onActivityResult(0, 0, new Intent().putExtra("selectedItems", selected));
		settle();
		// Runs only after settle(), because the row does not exist until the import task has
		// finished.
		mBookId = book().getBookId();
	}

	/** Waits for the AsyncTask behind the loading dialog, idling the main looper. */
	private static void settle() throws InterruptedException {
		// A 20 second limit stops a dialog that never clears from hanging the run.
		long end = System.currentTimeMillis() + 20000;
		do {
			// The sleep gives the background thread time to work, and idle() then runs anything it
			// posted to the main thread. The do-while runs at least once, so a call made with no
			// dialog showing still idles the looper once.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		} while (BaseBookActivity.mLoadingDialog != null && System.currentTimeMillis() < end);
	}

	/** Taps the book on the shelf and starts the reader it asks for. */
	private EpubBookActivity open(String position) throws Exception {
		if (position != null) {
			// A null position leaves whatever the database already holds, which after import is
			// the book's starting position.
			DbDataOperation.updateBookPosition(mResolver, position, mBookId);
		}
		((GridView) mHome.findViewById(R.id.gv_bookshelf)).performItemClick(null, 0, 0);
		// The shelf tap only records the start request, so the reader is built from that captured
		// intent.
		Intent intent = shadowOf(mHome).getNextStartedActivity();
		EpubBookActivity reader = Robolectric.buildActivity(EpubBookActivity.class, intent).setup().get();
		// The reader loads the book behind the same static loading dialog, so it must settle
		// before the factory can be read.
		settle();
		return reader;
	}

	/** Draws a second of frames, as the screen would, so the drawer's animation runs. */
	private static void frames(EpubBookActivity reader) {
		View decor = reader.getWindow().getDecorView();
		// The bitmap is sized from the laid-out decor view, so this works only after setup has
		// measured the window.
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		// Twenty steps of 50 ms advance the clock by one second, drawing each time so the drawer's
		// settle animation can advance.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			decor.draw(canvas);
		}
	}

	/** A tap on the book view at this fraction of the screen width. */
	private static void tap(EpubBookActivity reader, float fraction) {
		float x = reader.getResources().getDisplayMetrics().widthPixels * fraction;
		// Only an ACTION_DOWN at y = 100 is sent. In these tests a down at 1/6 of the width turns
		// back a page, one at 5/6 turns forward, and one at the centre shows the menus.
		reader.findViewById(R.id.bookview).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 100, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Book book() {
		return DbDataOperation.getBookInfo(mResolver).get(0);
	}

	private static void assertAt(EpubBookFactory factory, int chapter, int page) {
		// Comparing one combined string makes a failure show chapter and page together, such as
		// expected 1_0 but was 0_3.
		assertEquals(chapter + "_" + page, factory.mCurrentChapter + "_" + factory.mCurrentPage);
	}

	@Test
	public void opensAtSavedPageAndTapsTurnPagesAcrossChapters() throws Exception {
		// The stored "0_1" means chapter 0, page 1.
		EpubBookActivity reader = open("0_1");
		EpubBookFactory factory = reader.mBookFactory;
		assertAt(factory, 0, 1);
		// mTextPagePoss has one entry per page of the current chapter, so its size is that
		// chapter's page count.
		int pages = factory.mTextPagePoss.size();
		while (factory.mCurrentPage < pages - 1) {
			tap(reader, 5 / 6f);
		}
		// the first of three chapters read to its last page
		double percent = Double.parseDouble(book().getBookProgress().replace("%", ""));
		// Each of the three chapters is worth a third, scaled by the pages before the current one.
		// With 4 pages and the reader on index 3, that is 100 / 3 × 3 / 4 = 25.00.
		assertEquals(100.0 / 3 * (pages - 1) / pages, percent, 0.01);
		// Turning forward from the last page moves to the next chapter's first page and stores
		// "1_0".
		tap(reader, 5 / 6f);
		assertAt(factory, 1, 0);
		assertEquals("1_0", book().getBookCurrent());
		tap(reader, 1 / 6f);
		// Turning back from a chapter's first page lands on the previous chapter's last page, not
		// its first.
		assertAt(factory, 0, pages - 1);

		// on into the ruby chapter, laid out as views, and back
		for (int i = 0; i < 100 && factory.mCurrentChapter < 2; i++) {
			tap(reader, 5 / 6f);
		}
		assertAt(factory, 2, 0);
		EpubBookView view = (EpubBookView) reader.findViewById(R.id.bookview);
		// The ruby chapter is laid out as child views. Child 0 holds the plain text before the
		// heading's ruby, and child 1 is a row whose second view holds the text after it.
		assertEquals("第", ((TextView) view.getChildAt(0)).getText().toString());
		LinearLayout title = (LinearLayout) view.getChildAt(1);
		assertEquals(2, title.getChildCount());
		assertEquals("音", ((TextView) title.getChildAt(1).findViewById(R.id.tv_text)).getText().toString());
		// Each ruby becomes a view with the base in tv_text and the reading in tv_pinyin.
		View zi = view.getChildAt(2);
		assertEquals("字", ((TextView) zi.findViewById(R.id.tv_text)).getText().toString());
		assertEquals("zì", ((TextView) zi.findViewById(R.id.tv_pinyin)).getText().toString());
		// Here the base came from an <rb> element and still ends up in tv_text.
		assertEquals("本", ((TextView) view.getChildAt(3).findViewById(R.id.tv_text)).getText().toString());
		// The centre tap shows the menus, which makes the bookmark button reachable.
		tap(reader, 0.5f);
		reader.mBookMark.performClick();
		assertEquals("添加书签成功", ShadowToast.getTextOfLatestToast());
		tap(reader, 1 / 6f);
		// Read after the move, so the size is chapter 1's page count.
		assertAt(factory, 1, factory.mTextPagePoss.size() - 1);
	}

	@Test
	public void tocDrawerJumpsToFragmentPage() throws Exception {
		EpubBookActivity reader = open(null);
		tap(reader, 0.5f);
		reader.mContentSet.performClick();
		frames(reader);
		assertTrue(reader.dl_epubbookslider.isDrawerOpen(Gravity.LEFT));
		ListView toc = (ListView) reader.findViewById(R.id.lv_toc);
		// Three top-level entries plus the nested one give four rows.
		assertEquals(4, toc.getAdapter().getCount());
		View nested = toc.getAdapter().getView(2, null, toc);
		// The nested entry is indented with two tab characters.
		assertEquals("\t\t第二节", ((TextView) nested.findViewById(R.id.tv_toc_content)).getText().toString());

		// Row 2 is the nested entry. It jumps to chapter 1, at the page recorded for fragment sec2
		// in mFragmentPagePos.
		toc.performItemClick(null, 2, 2);
		frames(reader);
		EpubBookFactory factory = reader.mBookFactory;
		assertEquals(1, factory.mCurrentChapter);
		assertTrue(factory.mCurrentPage > 0);
		assertEquals(factory.mFragmentPagePos.get("sec2").intValue(), factory.mCurrentPage);
		// A TOC jump also stores the new position.
		assertEquals("1_" + factory.mCurrentPage, book().getBookCurrent());
		// The drawer closes after a pick, which needs the frames drawn above.
		assertFalse(reader.dl_epubbookslider.isDrawerOpen(Gravity.LEFT));
		toc.performItemClick(null, 0, 0);
		// Jumping to a top-level entry sets the factory straight away, with no frames drawn.
		assertAt(factory, 0, 0);
	}

	@Test
	public void bookmarkIsListedAndJumpsBack() throws Exception {
		EpubBookActivity reader = open("0_2");
		tap(reader, 0.5f);
		reader.mBookMark.performClick();
		assertEquals("添加书签成功", ShadowToast.getTextOfLatestToast());
		ListView marks = (ListView) reader.findViewById(R.id.lv_bookmark);
		assertEquals(1, marks.getAdapter().getCount());
		// The bookmark stores the page it was made on as its begin position.
		assertEquals("0_2", ((BookMark) marks.getAdapter().getItem(0)).getBookMarkBeginPosition());

		reader.mNextChapter.performClick();
		assertAt(reader.mBookFactory, 1, 0);
		marks.performItemClick(null, 0, 0);
		// Tapping the listed bookmark returns to chapter 0, page 2, from chapter 1.
		assertAt(reader.mBookFactory, 0, 2);
		// stored: listed again at the next opening
		assertEquals(1, ((ListView) open(null).findViewById(R.id.lv_bookmark)).getAdapter().getCount());
	}

	@Test
	public void settingsTurnChaptersAndSaveFontSize() throws Exception {
		EpubBookActivity reader = open(null);
		EpubBookFactory factory = reader.mBookFactory;
		tap(reader, 0.5f);
		// One centre tap shows both the settings popup and the bookmark/share popup.
		assertTrue(reader.mBookReadSettingPop.isShowing());
		assertTrue(reader.mBookMarkAndSharePop.isShowing());
		reader.mNextChapter.performClick();
		// The chapter buttons store the new position straight away.
		assertEquals("1_0", book().getBookCurrent());
		reader.mPrevChapter.performClick();
		assertEquals("0_0", book().getBookCurrent());

		// the seek bar's last step is the last chapter
		assertEquals(2, reader.mReadProgress.getMax());
		// Called directly with fromUser true, as a drag would. Step 2 opens chapter 2 at page 0.
		reader.onProgressChanged(reader.mReadProgress, 2, true);
		assertEquals("2_0", book().getBookCurrent());
		// The progress shows two chapters out of three as 2 / 3 × 100, formatted to two decimals
		// as 66.67%. The chapter name comes from the TOC label.
		assertEquals("66.67%", ((TextView) reader.findViewById(R.id.tv_progress)).getText().toString());
		assertEquals("拼音", ((TextView) reader.findViewById(R.id.tv_chaptername)).getText().toString());
		reader.onProgressChanged(reader.mReadProgress, 0, true);

		// smaller type on the last page gives fewer pages; the reader stays on the last one
		while (factory.mCurrentPage < factory.mTextPagePoss.size() - 1) {
			tap(reader, 5 / 6f);
		}
		int pages = factory.mTextPagePoss.size();
		reader.mReadSet.performClick();
		assertTrue(reader.mFontBgSettingPop.isShowing());
		// After ten decreases the stored size is 15, and one increase then stores 16.
		for (int i = 0; i < 10; i++) {
			reader.mFontDiv.performClick();
		}
		assertEquals(15, SPUtils.getInt(reader, "normalFontSize", 0));
		// Smaller type fits more text on each page, so the chapter is paged again into fewer
		// pages.
		assertTrue(factory.mTextPagePoss.size() < pages);
		// The current page is moved to the new last page rather than left beyond the end.
		assertEquals(factory.mTextPagePoss.size() - 1, factory.mCurrentPage);
		reader.mFontPlus.performClick();
		assertEquals(16, SPUtils.getInt(reader, "normalFontSize", 0));
		assertEquals("16", reader.mShowFontSize.getText().toString());
	}

	@Test
	public void settingsSaveBackgroundLightAndNightAndRunTheTopBar() throws Exception {
		EpubBookActivity reader = open(null);
		EpubBookView view = (EpubBookView) reader.findViewById(R.id.bookview);
		tap(reader, 0.5f);
		reader.mReadSet.performClick();
		reader.mBgGreen.performClick();
		// Green is stored as background index 1 and shown with the vine-green drawable.
		assertEquals(1, SPUtils.getInt(reader, "bgImage", -1));
		assertEquals(R.drawable.reading__reading_themes_vine_green, shadowOf(view.getBackground()).getCreatedFromResId());
		// leaving the system brightness before the slider was ever moved keeps that brightness
		Settings.System.putInt(reader.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
		reader.mIsSystemLight.performClick();
		assertFalse(SPUtils.getBoolean(reader, "isSystemLight", true));
		assertEquals(200 / 255f, reader.getWindow().getAttributes().screenBrightness, 0.001f);
		// Moving the slider stores its progress and sets the window brightness from it: 51 / 255 =
		// 0.2.
		reader.mLightSeekBar.setProgress(51);
		assertEquals(51, SPUtils.getInt(reader, "systemLight", 0));
		assertEquals(0.2f, reader.getWindow().getAttributes().screenBrightness, 0.001f);

		reader.mLightSet.performClick();
		assertTrue(SPUtils.getBoolean(reader, "isNight", false));
		// Night mode shows in the first entry of the book view's font colour, which becomes 128.
		assertEquals(128, view.mFontColor[0]);
		// night is kept for the next opening, and toggles back to day
		EpubBookActivity next = open(null);
		assertEquals(128, ((EpubBookView) next.findViewById(R.id.bookview)).mFontColor[0]);
		next.mLightSet.performClick();
		assertFalse(SPUtils.getBoolean(next, "isNight", true));
		// Switching back to day turns that first entry back to 0.
		assertEquals(0, ((EpubBookView) next.findViewById(R.id.bookview)).mFontColor[0]);

		// top bar: "more" drops its panel each time the bar is shown; share; back
		for (int i = 0; i < 2; i++) {
			tap(next, 0.5f);
			next.mMore.performClick();
			assertEquals(View.VISIBLE, next.ll_drop.getVisibility());
			next.mBookReadSettingPop.dismiss();
		}
		tap(next, 0.5f);
		next.mShare.performClick();
		Intent chooser = shadowOf(next).getNextStartedActivity();
		// Share wraps an ACTION_SEND carrying the app name in a chooser intent.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(next.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_TEXT));
		next.mBackHome.performClick();
		assertTrue(next.isFinishing());
	}
}

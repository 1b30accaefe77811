/*
 * Writes a generated UTF-8 text book, registers it in the provider, and opens TxtBookActivity at a
 * stored byte offset. Pages are turned by tapping the last child of readlayout: a tap at x=300
 * goes forward and a tap at x=10 goes back. After each tap the saved book_current is read back as
 * an integer byte offset, so paging is checked through what the reader persists. The tests cover
 * forward/back symmetry, page cuts that fall on character boundaries, toasts at both ends, and
 * font-size changes.
 */
package cc.quabelix.shuhaireaderandroid.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cc.quabelix.shuhaireaderandroid.R;
import cc.quabelix.shuhaireaderandroid.db.DbDataOperation;
import cc.quabelix.shuhaireaderandroid.model.Book;
import cc.quabelix.shuhaireaderandroid.utils.SPUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TxtBookActivityTest {
	private ContentResolver mResolver;
	private byte[] mBytes;
	// 各段开头的字节偏移
	private List<Integer> mParaStarts = new ArrayList<Integer>();

	@Before
	public void writeBook() throws Exception {
		mResolver = RuntimeEnvironment.getApplication().getContentResolver();
		// Mixes 3-byte CJK characters with 1-byte ASCII, so a byte offset can easily fall inside a
		// character.
		String words = "床前明月光疑是地上霜举头望明月低头思故乡，。abc";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 150; i++) {
			// Records the byte offset where the paragraph begins, just after the previous line
			// ending.
			mParaStarts.add(sb.toString().getBytes(StandardCharsets.UTF_8).length);
			// 段长1到约600字，长段要断成几行
			for (int k = 0; k < 1 + (i * 97) % 600; k++) {
				// Each paragraph starts at a different character. Lengths follow 1 + (i*97) % 600;
				// for example i=1 gives 98 characters and i=7 gives 1 + 679 % 600 = 80.
				sb.append(words.charAt((i + k) % words.length()));
			}
			// Paragraphs 4, 13, 22 and so on end with "\r\n\n", adding a carriage return and a
			// blank line.
			sb.append(i % 9 == 4 ? "\r\n\n" : "\n");
		}
		mBytes = sb.toString().getBytes(StandardCharsets.UTF_8);
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "月光.txt");
		FileOutputStream out = new FileOutputStream(file);
		out.write(mBytes);
		out.close();
		Book book = new Book();
		book.setBookName("月光.txt");
		book.setBookPath(file.getPath());
		DbDataOperation.insertToBookInfo(mResolver, book);
	}

	private Book stored() {
		return DbDataOperation.queryBook(mResolver, "book_name", "月光.txt");
	}

	/**
	 * The offset is stored as a decimal string before the activity is built, so the reader picks
	 * it up from the Book extra.
	 */
	private TxtBookActivity open(int position) {
		DbDataOperation.updateBookPosition(mResolver, position + "", stored().getBookId());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TxtBookActivity.class);
		intent.putExtra("book", stored());
		return Robolectric.buildActivity(TxtBookActivity.class, intent).setup().get();
	}

	/** 点击翻页控件的x处，返回保存的位置 */
	private int tap(TxtBookActivity activity, float x) {
		ViewGroup layout = (ViewGroup) activity.findViewById(R.id.readlayout);
		View widget = layout.getChildAt(layout.getChildCount() - 1);
		// Sends down and up at the same point 50 ms apart, then drains the main looper so the
		// position is saved before it is read.
		long t = SystemClock.uptimeMillis();
		widget.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200, 0));
		widget.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 200, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// Assumes the stored position is a plain integer string.
		return Integer.parseInt(stored().getBookCurrent());
	}

	@Test
	public void opensAtStoredOffsetAndTurnsPagesBothWays() {
		// Starts at a paragraph boundary well inside the book.
		int start = mParaStarts.get(20);
		TxtBookActivity activity = open(start);
		int[] pos = new int[6];
		pos[0] = start;
		for (int i = 1; i < pos.length; i++) {
			pos[i] = tap(activity, 300);
			assertTrue(pos[i] > pos[i - 1]);
			// 页的边界不拆开多字节字符
			byte[] read = Arrays.copyOfRange(mBytes, 0, pos[i]);
			// Decoding and re-encoding gives back the same bytes only if the cut falls between
			// characters; a split 3-byte character would turn into U+FFFD and change the bytes.
			assertArrayEquals(read, new String(read, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8));
		}
		// Walking back from pos[4] to pos[0] must land on exactly the offsets seen going forward.
		for (int i = pos.length - 2; i >= 0; i--) {
			assertEquals(pos[i], tap(activity, 10));
		}
	}

	@Test
	public void toastsAtFirstAndLastPage() {
		TxtBookActivity first = open(0);
		// A back tap at offset 0 stays at 0 and only shows the first-page toast.
		assertEquals(0, tap(first, 10));
		assertEquals("当前是第一页", ShadowToast.getTextOfLatestToast());
		assertTrue(tap(first, 300) > 0);

		// The last paragraph's start lies on the final page, so a forward tap there must not move.
		int last = mParaStarts.get(mParaStarts.size() - 1);
		TxtBookActivity end = open(last);
		assertEquals(last, tap(end, 300));
		assertEquals("已经是最后一页了", ShadowToast.getTextOfLatestToast());
		assertTrue(tap(end, 10) < last);
	}

	@Test
	public void largerFontPutsFewerCharactersOnAPage() {
		TxtBookActivity activity = open(0);
		int normal = tap(activity, 300);
		assertEquals(0, tap(activity, 10));
		activity.mFontPlus.performClick();
		assertEquals("26", activity.mShowFontSize.getText().toString());
		// The new size is persisted under "normalFontSize"; the default 0 only shows up if nothing
		// was written.
		assertEquals(26, SPUtils.getInt(activity, "normalFontSize", 0));
		assertTrue(tap(activity, 300) < normal);
		// One step up and one step down must restore the original size, so the first page must end
		// at the same offset as before.
		activity.mFontDiv.performClick();
		assertEquals(0, tap(activity, 10));
		assertEquals(normal, tap(activity, 300));
	}
}

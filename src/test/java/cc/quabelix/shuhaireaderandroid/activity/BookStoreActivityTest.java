/*
 * Checks that both ways into the book store from the home screen start BookStoreActivity: the
 * header button, and the store entry in the popup raised by the shelf's last tile. The intent
 * captured from the popup path is then used to build the store itself, so whatever HomeActivity
 * puts in it reaches the store. The store must load the bookstore_url string resource into its
 * WebView.
 */
package cc.quabelix.shuhaireaderandroid.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.PopupWindow;

import cc.quabelix.shuhaireaderandroid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookStoreActivityTest {

	@Test
	public void headerAndPopupEntriesOpenTheStoreAtTheConfiguredAddress() {
		HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
		home.findViewById(R.id.btn_bookstore).performClick();
		assertEquals(BookStoreActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// 书架最后一格是添加书籍，弹出框里的书城入口
		GridView grid = (GridView) home.findViewById(R.id.gv_bookshelf);
		int last = grid.getAdapter().getCount() - 1;
		// The view argument can be null because the shelf's item listener here works from the
		// position alone.
		grid.performItemClick(null, last, last);
		// The popup is shown from the click handler, so the main looper has to run before the
		// latest popup window can be fetched.
		shadowOf(Looper.getMainLooper()).idle();
		PopupWindow popup = shadowOf(home.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.tv_shuhaibookstore).performClick();
		// Choosing the store entry must also close the popup.
		assertFalse(popup.isShowing());
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(BookStoreActivity.class.getName(), intent.getComponent().getClassName());

		BookStoreActivity store = Robolectric.buildActivity(BookStoreActivity.class, intent).setup().get();
		WebView webView = (WebView) store.findViewById(R.id.wv_bookstore);
		// The WebView shadow records the last URL given to loadUrl, so this holds only if the
		// store loads the resource URL itself.
		assertEquals(store.getString(R.string.bookstore_url), shadowOf(webView).getLastLoadedUrl());
	}
}

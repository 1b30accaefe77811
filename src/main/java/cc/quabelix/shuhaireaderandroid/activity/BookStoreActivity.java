/*
 * Shows the book store page inside one WebView. onCreate inflates the layout, and initUI then
 * loads the address held in the bookstore_url string resource.
 */
package cc.quabelix.shuhaireaderandroid.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cc.quabelix.shuhaireaderandroid.R;

/**
 * 书城页面。书城是外部的网络服务，这里无法提供：地址取自设置 R.string.bookstore_url
 * (res/values/settings.xml)，它指向本机 (http://127.0.0.1:8080/)，只是书城的替身。
 */
public class BookStoreActivity extends Activity {

	private WebView mBookStoreView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookstore);
		initUI();
	}

	private void initUI() {
		mBookStoreView = (WebView) findViewById(R.id.wv_bookstore);
		// 页面内的链接留在本界面打开
		mBookStoreView.setWebViewClient(new WebViewClient());
		// The URL is read from resources on every onCreate, so a different page needs no code
		// change here.
		mBookStoreView.loadUrl(getString(R.string.bookstore_url));
	}

}

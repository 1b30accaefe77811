/*
 * Searches the shelf by book name and opens the book that is tapped. A button click reads the
 * typed text and queries through DbDataOperation. The returned books are kept in mResultBooks and
 * their names are copied into the list adapter in the same order. A row tap then maps its position
 * back to that list and passes the Book to HomeActivity.openBook.
 */
package cc.quabelix.shuhaireaderandroid.activity;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import cc.quabelix.shuhaireaderandroid.R;
import cc.quabelix.shuhaireaderandroid.db.DbDataOperation;
import cc.quabelix.shuhaireaderandroid.model.Book;

import java.util.ArrayList;

/**
 * 按书名模糊搜索书架上的书，点击结果打开阅读
 */
public class SearchActivity extends Activity implements OnClickListener, OnItemClickListener {

	private EditText mSearchText;

	private Button mSearchButton;

	private ListView mResultListView;

	private ContentResolver mResolver;

	/**
	 * 搜索结果，与列表的行一一对应
	 */
	private ArrayList<Book> mResultBooks = new ArrayList<Book>();

	/**
	 * Holds only the names; row i must stay the book at index i of mResultBooks, because
	 * onItemClick looks the book up by position.
	 */
	private ArrayAdapter<String> mResultAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		initUI();
	}

	private void initUI() {
		mResolver = getContentResolver();
		mSearchText = (EditText) findViewById(R.id.et_searchtext);
		mSearchButton = (Button) findViewById(R.id.btn_dosearch);
		mResultListView = (ListView) findViewById(R.id.lv_searchresult);

		// Starts with an empty mutable list so that searchBook can clear and refill it later.
		mResultAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		mResultListView.setAdapter(mResultAdapter);
		mSearchButton.setOnClickListener(this);
		mResultListView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_dosearch:
			// The raw field text is passed on untrimmed; what an empty string matches depends on
			// getBooksByBookName.
			searchBook(mSearchText.getText().toString());
			break;
		default:
			break;
		}
	}

	/**
	 * 根据书名查询，刷新结果列表
	 */
	private void searchBook(String text) {
		// The list is replaced before the adapter is rebuilt, and the rebuild adds names in list
		// order, so positions stay aligned. ArrayAdapter refreshes the ListView on each clear and
		// add.
		mResultBooks = DbDataOperation.getBooksByBookName(mResolver, text);
		mResultAdapter.clear();
		for (Book book : mResultBooks) {
			mResultAdapter.add(book.getBookName());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 与书架相同：按id重新读取书籍，再按类型打开对应的阅读界面
		HomeActivity.openBook(this, mResolver, mResultBooks.get(position));
	}

}

/*
 * Lets the user pick book files from one of two tabs, a scan-results list and a phone directory
 * browser, and returns the picks to the caller as Book objects. A ViewPager with a
 * TabPageIndicator shows the two fragments. The select-all, cancel and confirm buttons act on
 * whichever tab is current, reading and writing that tab adapter's per-row state array (0
 * unchecked, 1 checked, 2 skipped by select-all). Confirm turns the checked rows into Books, drops
 * any whose name is already in the database, and finishes with them in the "selectedItems" extra.
 * Back finishes with an empty intent.
 */
package cc.quabelix.shuhaireaderandroid.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import cc.quabelix.shuhaireaderandroid.R;
import cc.quabelix.shuhaireaderandroid.db.DbDataOperation;
import cc.quabelix.shuhaireaderandroid.fragment.PhoneContentFragment;
import cc.quabelix.shuhaireaderandroid.fragment.ScanFileFragment;
import cc.quabelix.shuhaireaderandroid.model.Book;
import cc.quabelix.shuhaireaderandroid.model.FileInfo;
import cc.quabelix.shuhaireaderandroid.utils.CommonUtils;

import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;

public class LocalBookActivity extends FragmentActivity implements View.OnClickListener,ViewPager.OnPageChangeListener{
	private ImageView iv_cancel,iv_confirm,iv_selectall;
	public TextView tv_selectcount;
	private TextView tv_back;
	private ViewPager mAddBookViewPager;
	private TabPageIndicator mIndicator;	
	private FragmentPagerAdapter mFragmentPagerAdapter;
	private ArrayList<Fragment> mFragments;
	private ScanFileFragment mScanFileFragment;
	private PhoneContentFragment mPhoneContentFragment;
	/**
	 * Result code used for every exit. Its value 0 is the same as Activity.RESULT_CANCELED, so a
	 * confirm and a back press can be told apart only by whether the intent carries the
	 * selectedItems extra.
	 */
	private final int SCANFILE = 0x00;
	/**
	 * Tab titles. Their count drives getCount, so it must match the size of mFragments.
	 */
	private static final String[] TITLE = new String[] { "智能导书", "手机目录" };
	private ContentResolver resolver;
	/**
	 * Books built on confirm. The list is created lazily and cleared before each build.
	 */
	private ArrayList<Book> mSelectedItems;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView adds content, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_localbook);
		initUI();
		
	}
	
	private void initUI() {
		resolver = getContentResolver();
		tv_back = (TextView) findViewById(R.id.tv_back);
		iv_confirm = (ImageView) findViewById(R.id.iv_confirm);
		tv_selectcount = (TextView) findViewById(R.id.tv_selectcount);
		iv_cancel = (ImageView) findViewById(R.id.iv_cancel);
		iv_selectall = (ImageView) findViewById(R.id.iv_selectall);
		
		tv_back.setOnClickListener(this);
		iv_confirm.setOnClickListener(this);
		tv_selectcount.setOnClickListener(this);
		iv_cancel.setOnClickListener(this);
		iv_selectall.setOnClickListener(this);
		
		mFragments = new ArrayList<Fragment>();
		mScanFileFragment = new ScanFileFragment();
		mPhoneContentFragment = new PhoneContentFragment();
		mFragments.add(mScanFileFragment);
		mFragments.add(mPhoneContentFragment);
		// The adapter reads mFragments by position, so the list must be filled first. Index 0 is
		// the scan tab and index 1 the directory tab, which matches the getCurrentItem checks
		// elsewhere.
		mFragmentPagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
		mAddBookViewPager = (ViewPager) findViewById(R.id.vp_booklist);
		mAddBookViewPager.setAdapter(mFragmentPagerAdapter);
		mIndicator = (TabPageIndicator) findViewById(R.id.vp_title);
		mIndicator.setViewPager(mAddBookViewPager);
		// The listener goes on the indicator rather than the pager because setViewPager registers
		// the indicator as the pager's own listener.
		mIndicator.setOnPageChangeListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			backHomeActivity();
			break;
		case R.id.iv_confirm:
			getSelectedFile();
			break;
		case R.id.iv_cancel:
			selectAllItem(false);
			break;
		case R.id.iv_selectall:
			selectAllItem(true);
			break;

		default:
			break;
		}
	}
	/**
	 * Leaves without picks: the empty intent carries no selectedItems extra.
	 */
	private void backHomeActivity() {
		Intent intent = new Intent();
		setResult(SCANFILE, intent);
		finish();
	}
	
	/**
	 * If the current tab has nothing checked, a toast is shown and the activity stays open.
	 * Otherwise that tab's checked rows are collected and returned. The list can still be empty
	 * when every checked name is already stored; for example, three checked files with one already
	 * in the database return two Books.
	 */
	private void getSelectedFile() {
		if (mAddBookViewPager.getCurrentItem() == 0) {
			if (mScanFileFragment.mScanFileAdapter.getCheckedItemCount() == 0) {
				CommonUtils.showToast(LocalBookActivity.this, "还没有选择任何文件");
				return;
			}
			addScanFile();
		}else if (mAddBookViewPager.getCurrentItem() == 1) {
			if (mPhoneContentFragment.mPhoneContentAdapter.getCheckedItemCount() == 0) {
				CommonUtils.showToast(LocalBookActivity.this, "还没有选择任何文件");
				return;
			}
			addPhoneContent();
		}
		Intent intent = new Intent();
		intent.putExtra("selectedItems",mSelectedItems);
		setResult(SCANFILE, intent);
		finish();
	}

	private void addScanFile() {
		// itemState and mFileLists are indexed in parallel, so the state at row i describes file
		// i.
		int[] itemState = mScanFileFragment.mScanFileAdapter.getItemState();
		if (mSelectedItems == null) {
			mSelectedItems = new ArrayList<Book>();
		}
		mSelectedItems.clear();
		for (int i = 0; i < itemState.length; i++) {
			if (itemState[i] == 1) {
				FileInfo fileInfo = mScanFileFragment.mScanFileAdapter.mFileLists.get(i);
				Book bookinfo = new Book();
				bookinfo.setBookName(fileInfo.fileName);
				bookinfo.setBookPath(fileInfo.filePath);
				bookinfo.setBookSize(fileInfo.fileSize);
				// Each Book gets the current time in milliseconds, as a decimal string, at the
				// moment it is built.
				bookinfo.setBookAddTime(System.currentTimeMillis()+"");
				// Duplicates are found by file name only, through the book_name column, so a
				// different file with a stored name is skipped too.
				Book dbBook = DbDataOperation.queryBook(resolver,"book_name",fileInfo.fileName);
				if (dbBook == null) {
					mSelectedItems.add(bookinfo);
				}
			}
		}
	}
	
	private void addPhoneContent() {
		// Same conversion as addScanFile, but it reads the directory tab's adapter.
		int[] itemState = mPhoneContentFragment.mPhoneContentAdapter.getItemState();
		if (mSelectedItems == null) {
			mSelectedItems = new ArrayList<Book>();
		}
		mSelectedItems.clear();
		for (int i = 0; i < itemState.length; i++) {
			if (itemState[i] == 1) {
				FileInfo fileInfo = mPhoneContentFragment.mPhoneContentAdapter.mFileLists.get(i);
				Book bookinfo = new Book();
				bookinfo.setBookName(fileInfo.fileName);
				bookinfo.setBookPath(fileInfo.filePath);
				bookinfo.setBookSize(fileInfo.fileSize);
				bookinfo.setBookAddTime(System.currentTimeMillis()+"");
				Book dbBook = DbDataOperation.queryBook(resolver,"book_name",fileInfo.fileName);
				if (dbBook == null) {
					mSelectedItems.add(bookinfo);
				}
			}
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes with the same empty result as the back button, and super still
		// runs afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			setResult(SCANFILE, intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * true sets each state to 1 and false sets it to 0; rows already on the shelf (state 2) keep
	 * it. The adapter is notified so check marks redraw, then the count label is rebuilt from the
	 * adapter.
	 */
	private void selectAllItem(boolean isSelect) {
		// Only the current tab changes; the other tab keeps its checks.
		if (mAddBookViewPager.getCurrentItem() == 0) {
			for (int i = 0; i < mScanFileFragment.mScanFileAdapter.getItemState().length; i++) {
				if (mScanFileFragment.mScanFileAdapter.getItemState()[i] == 2) {
					continue;
				}
				if (isSelect) {
					mScanFileFragment.mScanFileAdapter.getItemState()[i] = 1;
				}else {
					mScanFileFragment.mScanFileAdapter.getItemState()[i] = 0;
				}
			}
			mScanFileFragment.mScanFileAdapter.notifyDataSetChanged();
			tv_selectcount.setText("选中" + mScanFileFragment.mScanFileAdapter.getCheckedItemCount() + "个文件");
		}else if(mAddBookViewPager.getCurrentItem() == 1){
			// Entries whose fileType is not 1, or already on the shelf, keep whatever state they
			// already had.
			for (int i = 0; i < mPhoneContentFragment.mPhoneContentAdapter.getItemState().length; i++) {
				FileInfo fileInfo = mPhoneContentFragment.mPhoneContentAdapter.mFileLists.get(i);
				//取到是文件的才进行全选
				if (fileInfo.fileType == FileInfo.ISFILE && mPhoneContentFragment.mPhoneContentAdapter.getItemState()[i] != 2) {
					if (isSelect) {
						mPhoneContentFragment.mPhoneContentAdapter.getItemState()[i] = 1;
					}else {
						mPhoneContentFragment.mPhoneContentAdapter.getItemState()[i] = 0;
					}
				}
				
			}
			mPhoneContentFragment.mPhoneContentAdapter.notifyDataSetChanged();
			tv_selectcount.setText("选中" + mPhoneContentFragment.mPhoneContentAdapter.getCheckedItemCount() + "个文件");
		}
	}



	@Override
	public void onPageScrollStateChanged(int state) {
		
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		// Each tab keeps its own checked set, so the label is rebuilt from the adapter of the tab
		// just shown.
		if (position == 0) {
			tv_selectcount.setText("选中" + mScanFileFragment.mScanFileAdapter.getCheckedItemCount() + "个文件");
		}else if (position == 1) {
			tv_selectcount.setText("选中" + mPhoneContentFragment.mPhoneContentAdapter.getCheckedItemCount() + "个文件");
		}
		
	}
	
	/**
	 * Serves the prebuilt fragments from mFragments by position, with titles from TITLE.
	 */
	class MyFragmentPagerAdapter extends FragmentPagerAdapter {
		public MyFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public Fragment getItem(int position) {
			return mFragments.get(position);
		}
		@Override
		public CharSequence getPageTitle(int position) {
			return TITLE[position];
		}
		@Override
		public int getCount() {
			return TITLE.length;
		}
	}

	
}

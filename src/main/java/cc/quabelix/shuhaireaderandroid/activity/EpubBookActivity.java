/*
 * Shows an EPUB book in an EpubBookView and keeps the reading position, progress bar, table of
 * contents and bookmarks in step with it. EpubBookFactory does the loading on a background task
 * and the rendering, and most methods here read its mCurrentChapter and mCurrentPage. A press on
 * the book view is split by screen thirds: the left third goes back a page, the right third goes
 * forward, and the middle shows the settings popups. Each page or chapter move writes the position
 * as "chapter_page" and the read percent to the database. A locked left drawer holds the contents
 * and bookmark fragments and refreshes the contents selection each time it opens. Day/night, font
 * size and background choices are saved through SPUtils and applied with reDraw.
 */
package cc.quabelix.shuhaireaderandroid.activity;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cc.quabelix.shuhaireaderandroid.R;
import cc.quabelix.shuhaireaderandroid.db.DbDataOperation;
import cc.quabelix.shuhaireaderandroid.factory.EpubBookFactory;
import cc.quabelix.shuhaireaderandroid.fragment.BookMarkFragment;
import cc.quabelix.shuhaireaderandroid.fragment.TOCFragment;
import cc.quabelix.shuhaireaderandroid.model.Book;
import cc.quabelix.shuhaireaderandroid.model.BookMark;
import cc.quabelix.shuhaireaderandroid.model.TOC;
import cc.quabelix.shuhaireaderandroid.utils.CommonUtils;
import cc.quabelix.shuhaireaderandroid.utils.DisplayUtils;
import cc.quabelix.shuhaireaderandroid.utils.SPUtils;
import cc.quabelix.shuhaireaderandroid.view.EpubBookView;

import com.viewpagerindicator.TabPageIndicator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Epub书籍Activity
 */
@SuppressLint("ClickableViewAccessibility")
public class EpubBookActivity extends BaseBookActivity implements View.OnTouchListener {
	private EpubBookView mBookView;
	/**
	 * Left drawer holding the contents and bookmark tabs; only showTOC opens it, because swiping
	 * is locked.
	 */
	public DrawerLayout dl_epubbookslider;
	/**
	 * Owns the current chapter, current page, spine hrefs and TOC that the progress, bookmark and
	 * TOC lookups here all read.
	 */
	public EpubBookFactory mBookFactory;
	private Book mCurrentBook;
	private LinearLayout ll_leftSlider;
	private TabPageIndicator mIndicator;
	private ViewPager mBookContentViewPager;
	private List<Fragment> mFragments;
	private BookMarkAndContentPagerAdapter mFragmentPagerAdapter;
	/**
	 * Tab titles ("目录" for contents, "书签" for bookmarks); their order must match mFragments, and
	 * their length sets the pager's page count.
	 */
	private static final String[] TITLE = new String[] { "目录", "书签" };
	private TOCFragment mTocFragment;
	private BookMarkFragment mBookMarkFragment;
	private TextView tv_bookname;
	private TextView mChapterName;
	private TextView mReadPercent;
	private TextView mShowTime;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_epubbook;
	}

	@Override
	public void initUI() {
		dl_epubbookslider = (DrawerLayout) findViewById(R.id.dl_epubbookslider);
		// 禁止手势滑动
		dl_epubbookslider.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		mChapterName = (TextView) findViewById(R.id.tv_chaptername);
		mReadPercent = (TextView) findViewById(R.id.tv_progress);
		mShowTime = (TextView) findViewById(R.id.tv_showtime);
		// Set once here; onTimeChange refreshes it later.
		mShowTime.setText(getCurrentTime());
		dl_epubbookslider.setDrawerListener(new DrawerLayout.DrawerListener() {

			@Override
			public void onDrawerStateChanged(int arg0) {
			}

			@Override
			public void onDrawerSlide(View arg0, float arg1) {
			}

			@Override
			public void onDrawerClosed(View arg0) {
			}

			@Override
			public void onDrawerOpened(View arg0) {
				// The position is computed before the list is refreshed so that setSelection
				// scrolls to the entry for the current page; when no entry matches it is 0, the
				// first entry.
				mTocFragment.mContentPos = getSpineInTocPos();
				mTocFragment.mTOCs = mBookFactory.getTOC();
				mTocFragment.mTOCAdapter.notifyDataSetChanged();
				mTocFragment.mTOCList.setSelection(mTocFragment.mContentPos);
			}
		});
		initLeftSlider();
	}

	/**
	 * 初始化左侧的侧滑页面
	 */
	private void initLeftSlider() {
		ll_leftSlider = (LinearLayout) findViewById(R.id.ll_leftSlider);
		tv_bookname = (TextView) findViewById(R.id.tv_bookname);
		// 初始化ViewPager
		mFragments = new ArrayList<Fragment>();
		mTocFragment = new TOCFragment();
		mBookMarkFragment = new BookMarkFragment();
		mFragments.add(mTocFragment);// 添加目录Fragment
		mFragments.add(mBookMarkFragment);// 添加书签Fragment
		// The adapter serves the two fragments created just above; the drawer listener and
		// updateUI write straight into their fields.
		mFragmentPagerAdapter = new BookMarkAndContentPagerAdapter(getSupportFragmentManager());
		mBookContentViewPager = (ViewPager) findViewById(R.id.vp_chapterlist);
		mBookContentViewPager.setAdapter(mFragmentPagerAdapter);
		mIndicator = (TabPageIndicator) findViewById(R.id.vp_title);
		mIndicator.setViewPager(mBookContentViewPager);
	}

	/**
	 * 书签和目录Fragment的View适配器
	 */
	class BookMarkAndContentPagerAdapter extends FragmentPagerAdapter {
		public BookMarkAndContentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * 获取对应界面
		 */
		@Override
		public Fragment getItem(int position) {
			// Position 0 is the contents fragment and 1 the bookmark fragment, the same order as
			// TITLE.
			return mFragments.get(position);
		}

		/**
		 * 获取标题
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			return TITLE[position];
		}

		/**
		 * 获取ViewPager中的页面数量
		 */
		@Override
		public int getCount() {
			return TITLE.length;
		}

	}

	protected int getSpineInTocPos() {
		// Finds the contents entry for the current reading position, starting from the href of the
		// current spine chapter.
		String href = mBookFactory.mBookSpineHref.get(mBookFactory.mCurrentChapter);
		if (mBookFactory.mFragmentPagePos != null && mBookFactory.mFragmentPagePos.size() > 0) {
			String fragment = "";
			// Picks the anchor whose start page is at or before the current page, keeping the last
			// such one in the map's iteration order; e.g. with entries a→0 and b→5 visited in that
			// order and current page 7, both qualify and b is kept.
			for (Map.Entry<String, Integer> entity : mBookFactory.mFragmentPagePos.entrySet()) {
				if (entity.getValue() <= mBookFactory.mCurrentPage) {
					fragment = entity.getKey();
				}
			}
			// Needs both the chapter href and the chosen anchor to match, so chapters split into
			// several contents entries resolve to the right one.
			for (int i = 0; i < mBookFactory.getTOC().size(); i++) {
				TOC toc = mBookFactory.getTOC().get(i);
				if (toc.href.equals(href) && toc.fragmentId.equals(fragment)) {
					return i;
				}
			}
		} else {
			// Without anchor positions, the first entry with the chapter's href is used.
			for (int i = 0; i < mBookFactory.getTOC().size(); i++) {
				TOC toc = mBookFactory.getTOC().get(i);
				if (toc.href.equals(href)) {
					return i;
				}
			}
		}
		// Falls back to the first entry when nothing matches.
		return 0;
	}

	@Override
	public void initView() {
		mBookView = (EpubBookView) findViewById(R.id.bookview);
		mBookView.setOnTouchListener(this);
		// The book to open is passed in the launching intent under "book".
		mCurrentBook = (Book) getIntent().getSerializableExtra("book");
		mBookFactory = new EpubBookFactory(this, mBookView);
		// The view and the factory refer to each other; the view needs the factory before anything
		// is drawn.
		mBookView.mBookFactory = mBookFactory;
		// 执行打开本地电子书操作
		new OpenBookTask().execute();
	}

	/*
	 * 打开书籍线程类
	 */
	class OpenBookTask extends AsyncTask<Integer, Integer, String[]> {
		@Override
		protected void onPreExecute() {
			showLoading(EpubBookActivity.this, "正在加载,请稍候...");
			super.onPreExecute();
		}

		@Override
		protected String[] doInBackground(Integer... params) {
			// Runs off the UI thread. An IOException is only logged, and onPostExecute still runs and
			// tells the user that the book could not be opened.
			try {
				mBookFactory.initBook(mCurrentBook);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The result is unused, so onPostExecute always receives null.
			return null;
		}

		@Override
		protected void onPostExecute(String[] result) {
			try {
				// 渲染当前页
				mBookFactory.openBook(null);
				updateUI();
			} catch (Exception e) {
				e.printStackTrace();
				CommonUtils.showToast(EpubBookActivity.this, "书籍打开失败");
			}
			// The loading dialog is closed whether opening succeeded or failed.
			stopLoading();
			super.onPostExecute(result);
		}
	}

	private void updateUI() {
		// mBgImage is an index from 0 to 4, which setBackgroundImage maps to the same cases as the
		// matching buttons.
		setBackgroundImage(mBookView.mBgImage);
		tv_bookname.setText(mCurrentBook.getBookName());
		mReadPercent.setText(mBookFactory.calcReadPercent());
		// The seek bar covers one step per spine chapter, and its value is the current chapter
		// index.
		mReadProgress.setMax(mBookFactory.mBookSpineHref.size() - 1);
		// With 10 spine chapters the max above is 9, so chapter indexes 0 to 9 map one to one onto
		// the bar.
		mReadProgress.setProgress(mBookFactory.mCurrentChapter);
		// The size shown is the normal font size for normal XML books and the pinyin size
		// otherwise, the same choice setFontSize makes.
		if (mBookFactory.mIsNormalXml) {
			mShowFontSize.setText("" + mBookView.mNormalFontSize);
		} else {
			mShowFontSize.setText("" + mBookView.mPinYinFontSize);
		}
		// Bookmarks are reloaded from the database for this book each time the book is opened.
		mBookMarkFragment.mBookMarks = DbDataOperation.getBookMarksByBookId(resolver, (int) mCurrentBook.getBookId());
		mBookMarkFragment.mBookMarkAdapter.notifyDataSetChanged();
		// 恢复保存的夜间模式
		if (isNight) {
			// changeDayOrNight toggles the flag, so it is cleared first; the call then switches to
			// night and applies the night colours and background.
			isNight = false;
			changeDayOrNight();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only a press acts, so a page turns on touch down, not on release.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			float eventX = event.getRawX();
			try {
				// A failed page turn is only logged and the position is left as the factory holds
				// it.
				pageTurn(eventX);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
		// Returning true consumes every event, so the view keeps receiving the rest of each
		// gesture.
		return true;
	}

	/**
	 * 翻页方法
	 * 
	 * @param eventX
	 * @throws Exception
	 */
	private void pageTurn(float eventX) throws Exception {
		// Uses the raw screen X; e.g. a width of 1080 gives 360, so x < 360 goes back, 360 to 719
		// opens the settings and 720 to 1079 goes forward; x at or past 1080 does nothing.
		float thirdWidth = mBookView.mRealScreenWidth / 3;
		if (eventX < thirdWidth) {
			// 上一页
			mBookFactory.pageUp();
			updateProgressAndUI();
		} else if (eventX < 2 * thirdWidth) {
			// 中间区域,弹出相关设置,并将全屏效果去除
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// 弹出书本阅读设置
			showBookReadSetting();
			// 弹出书签和分享
			showBookMarkAndShare();
		} else if (eventX < 3 * thirdWidth) {
			// 下一页
			mBookFactory.pageDown();
			updateProgressAndUI();
		}
	}

	/**
	 * 更新ProReadProgress和UI
	 */
	public void updateProgressAndUI() {
		// 更新数据库中阅读进度
		String begin = mBookFactory.mCurrentChapter + "_" + mBookFactory.mCurrentPage;
		// The position is stored as "chapter_page", e.g. chapter 3, page 12 becomes "3_12";
		// bookmarks and the seek bar handler use the same format.
		DbDataOperation.updateBookPosition(resolver, begin, mCurrentBook.getBookId());
		mReadProgress.setProgress(mBookFactory.mCurrentChapter);
		mReadPercent.setText(mBookFactory.calcReadPercent());
		// The percent is computed again here, and the same value is shown and stored.
		DbDataOperation.updateBookProgress(resolver, mBookFactory.calcReadPercent(), mCurrentBook.getBookId());
	}

	@Override
	public void onClick(View v) {
		// Related buttons share one handler that receives the view id and decides the direction or
		// colour itself.
		int vId = v.getId();
		switch (vId) {
		case R.id.tv_prevChapter:
		case R.id.tv_nextChapter:
			changeChapter(vId);
			break;
		case R.id.tv_content:
			showTOC();
			break;
		case R.id.tv_light:
			// 日夜间切换
			changeDayOrNight();
			break;
		case R.id.tv_bookmark:
			addBookMark();
			break;
		case R.id.btn_fontdiv:
		case R.id.btn_fontplus:
			setFontSize(vId);
			break;
		case R.id.btn_bg_dark:
		case R.id.btn_bg_green:
		case R.id.btn_bg_paper:
		case R.id.btn_bg_white:
		case R.id.btn_bg_yellow:
			setBackgroundImage(vId);
			break;
		}
	}

	/**
	 * 日夜间切换,设置当前view的背景和字体颜色
	 */
	private void changeDayOrNight() {
		// Toggles between day and night; both branches update the button icon and label, the
		// background, the font colour held by the view and the paint, then redraw.
		if (isNight) {
			// 设置状态
			isNight = false;
			// 设置图片
			Drawable top = getResources().getDrawable(R.drawable.ic_night);
			top.setBounds(0, 0, top.getMinimumWidth(), top.getMinimumHeight());
			mLightSet.setCompoundDrawables(null, top, null, null);
			mLightSet.setText("夜间");
			// 设置/更新背景
			mBookView.mBgImage = SPUtils.getInt(EpubBookActivity.this, "bgImage", 4);
			setBackgroundImage(mBookView.mBgImage);
			// 设置日间字体颜色
			mBookView.mFontColor = new int[] { 0, 0, 0 };
			mBookView.setPaintFontColor(0, 0, 0);
			// 更新画笔,更新view
			mBookFactory.reDraw();
		} else {
			isNight = true;
			// 设置夜间图标
			Drawable top = getResources().getDrawable(R.drawable.ic_day);
			top.setBounds(0, 0, top.getMinimumWidth(), top.getMinimumHeight());
			mLightSet.setCompoundDrawables(null, top, null, null);
			mLightSet.setText("日间");
			// 更新View背景图片
			mBookView.setBackgroundResource(R.drawable.read_night_bg);
			ll_leftSlider.setBackgroundResource(R.drawable.read_night_bg);
			// 设置夜间字体颜色
			mBookView.mFontColor = new int[] { 128, 128, 128 };
			mBookView.setPaintFontColor(128, 128, 128);
			// 更新画笔,更新view
			mBookFactory.reDraw();
		}
		// 更新夜间模式配置
		SPUtils.putBoolean(getApplicationContext(), "isNight", isNight);
	}

	/**
	 * 添加书签
	 */
	private void addBookMark() {
		BookMark bookMark = new BookMark();
		// The bookmark records the current position in the same "chapter_page" format as the saved
		// reading position, with type 0 and an empty detail.
		bookMark.setBookId((int) mCurrentBook.getBookId());
		bookMark.setBookMarkName(mBookFactory.getBookMarkName());
		bookMark.setBookMarkBeginPosition(mBookFactory.mCurrentChapter + "_" + mBookFactory.mCurrentPage);
		bookMark.setBookMarkProgress(mBookFactory.calcReadPercent());
		bookMark.setBookMarkType(0);
		bookMark.setBookMarkDetail("");
		bookMark.setBookMarkAddTime(CommonUtils.getCurrentTime());
		// 添加到数据库
		DbDataOperation.insertBookMark(resolver, bookMark);
		// 添加到界面
		mBookMarkFragment.mBookMarks.add(bookMark);
		// The new mark is also appended to the in-memory list, so the bookmark tab updates without
		// a database reload.
		mBookMarkFragment.mBookMarkAdapter.notifyDataSetChanged();
		CommonUtils.showToast(getApplicationContext(), "添加书签成功");
		// Closes the bookmark popup after the mark is added.
		delBookMarkAndSharePop();
	}

	/**
	 * 收回书签弹出栏及分享
	 */
	private void delBookMarkAndSharePop() {
		if (mBookMarkAndSharePop != null && mBookMarkAndSharePop.isShowing()) {
			mBookMarkAndSharePop.dismiss();
		}
	}

	/**
	 * 章节跳转
	 * 
	 * @param vId
	 */
	private void changeChapter(int vId) {
		if (vId == R.id.tv_prevChapter) {
			try {
				// A failure here is only logged; updateProgressAndUI still runs and saves whatever
				// position the factory then holds.
				mBookFactory.openPrevChapter();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (vId == R.id.tv_nextChapter) {
			try {
				mBookFactory.openNextChapter();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		updateProgressAndUI();
	}

	/**
	 * 显示目录
	 */
	private void showTOC() {
		// 收回设置并显示侧边栏
		delBookReadSettingPop();
		// Locked-closed mode blocks only the swipe, so this call still opens the drawer and
		// triggers the contents refresh in onDrawerOpened.
		dl_epubbookslider.openDrawer(Gravity.LEFT);
	}

	/**
	 * 收回书本阅读设置弹出栏
	 */
	private void delBookReadSettingPop() {
		if (mBookReadSettingPop != null && mBookReadSettingPop.isShowing()) {
			mBookReadSettingPop.dismiss();
		}
	}

	/**
	 * 点击设置字体大小
	 * 
	 * @param vId
	 *            判断字体加减
	 */
	private void setFontSize(int vId) {
		if (vId == R.id.btn_fontplus) {
			// 字体变大
			if (mBookFactory.mIsNormalXml) {
				// Normal XML books change the title and body sizes together, while pinyin books
				// change only the pinyin size.
				mBookView.mH1TitleFontSize++;
				mBookView.mNormalFontSize++;
				mShowFontSize.setText("" + mBookView.mNormalFontSize);
			} else {
				mBookView.mPinYinFontSize++;
				mShowFontSize.setText("" + mBookView.mPinYinFontSize);
			}
		} else if (vId == R.id.btn_fontdiv) {
			// 字体变小
			if (mBookFactory.mIsNormalXml) {
				mBookView.mH1TitleFontSize--;
				mBookView.mNormalFontSize--;
				mShowFontSize.setText("" + mBookView.mNormalFontSize);
			} else {
				mBookView.mPinYinFontSize--;
				mShowFontSize.setText("" + mBookView.mPinYinFontSize);
			}
		}
		// 保存字体大小更改
		SPUtils.putInt(getApplicationContext(), "h1TitleFontSize", mBookView.mH1TitleFontSize);
		// All three sizes are saved whichever one changed, so the stored values always match the
		// view.
		SPUtils.putInt(getApplicationContext(), "pinYinFontSize", mBookView.mPinYinFontSize);
		SPUtils.putInt(getApplicationContext(), "normalFontSize", mBookView.mNormalFontSize);
		// 更新画笔
		mBookFactory.reDraw();

	}

	/**
	 * 点击设置背景色调
	 * 
	 * @param vId
	 */
	private void setBackgroundImage(int vId) {
		// A 2dp padding shows as a frame around the selected colour swatch; every swatch is reset
		// first so that only one is framed.
		int padding = DisplayUtils.dip2px(2.0F);
		// 先取消所有背景颜色旁的色块
		mBgDark.setPadding(0, 0, 0, 0);
		mBgGreen.setPadding(0, 0, 0, 0);
		mBgPaper.setPadding(0, 0, 0, 0);
		mBgWhite.setPadding(0, 0, 0, 0);
		mBgYellow.setPadding(0, 0, 0, 0);

		// Accepts either a saved index from 0 to 4 or a button id; both lead to the same branch,
		// and the index is what gets saved, so it comes back through mBgImage on the next open.
		switch (vId) {
		case 0:
		case R.id.btn_bg_dark:
			mBookView.setBackgroundResource(R.drawable.reading__reading_themes_vine_dark);
			ll_leftSlider.setBackgroundResource(R.drawable.reading__reading_themes_vine_dark);
			mBgDark.setPadding(padding, padding, padding, padding);
			SPUtils.putInt(getApplicationContext(), "bgImage", 0);
			break;
		case 1:
		case R.id.btn_bg_green:
			mBookView.setBackgroundResource(R.drawable.reading__reading_themes_vine_green);
			ll_leftSlider.setBackgroundResource(R.drawable.reading__reading_themes_vine_green);
			mBgGreen.setPadding(padding, padding, padding, padding);
			SPUtils.putInt(getApplicationContext(), "bgImage", 1);
			break;
		case 2:
		case R.id.btn_bg_paper:
			mBookView.setBackgroundResource(R.drawable.reading__reading_themes_vine_paper);
			ll_leftSlider.setBackgroundResource(R.drawable.reading__reading_themes_vine_paper);
			mBgPaper.setPadding(padding, padding, padding, padding);
			SPUtils.putInt(getApplicationContext(), "bgImage", 2);
			break;
		case 3:
		case R.id.btn_bg_white:
			mBookView.setBackgroundResource(R.drawable.reading__reading_themes_vine_white);
			ll_leftSlider.setBackgroundResource(R.drawable.reading__reading_themes_vine_white);
			mBgWhite.setPadding(padding, padding, padding, padding);
			SPUtils.putInt(getApplicationContext(), "bgImage", 3);
			break;
		case 4:
		case R.id.btn_bg_yellow:
			mBookView.setBackgroundResource(R.drawable.reading__reading_themes_vine_yellow1);
			ll_leftSlider.setBackgroundResource(R.drawable.reading__reading_themes_vine_yellow1);
			mBgYellow.setPadding(padding, padding, padding, padding);
			SPUtils.putInt(getApplicationContext(), "bgImage", 4);
			break;
		}
		mBgDark.invalidate();
	}

	/**
	 * 改变阅读进度
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only the reading progress bar is handled here.
		if (seekBar == mReadProgress) {
			// 用户拖动时跳转到对应章节并保存位置
			if (fromUser) {
				try {
					// A drag opens the chosen chapter at page 0. The new position is saved at
					// once and the percent shown, and any failure is only logged.
					mBookFactory.openBookByChapter(progress, 0);
					DbDataOperation.updateBookPosition(resolver,
							mBookFactory.mCurrentChapter + "_" + mBookFactory.mCurrentPage, mCurrentBook.getBookId());
					mReadPercent.setText(mBookFactory.calcReadPercent());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The chapter label is refreshed on every progress change, including ones set from
			// code, after a drag has opened the chosen chapter.
			mChapterName.setText(mBookFactory.getTOC().get(getSpineInTocPos()).title.replace("\t", ""));
		}
	}

	@Override
	protected void onTimeChange() {
		// Uses the same getCurrentTime as the initial label set in initUI.
		mShowTime.setText(getCurrentTime());
	}
}

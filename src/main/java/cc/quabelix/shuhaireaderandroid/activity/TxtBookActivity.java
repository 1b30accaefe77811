/*
 * Shows a plain-text book one page at a time in a page-curl view. TxtBookFactory paginates the
 * file and draws pages onto two screen-sized bitmaps, one for the current page and one for the
 * next, and PageWidget animates between them on touch. The book opens at its stored position, and
 * the position is written back to the database on touch events. The font size is saved through
 * SPUtils under normalFontSize, with 25 as the default.
 */
package cc.quabelix.shuhaireaderandroid.activity;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import cc.quabelix.shuhaireaderandroid.R;
import cc.quabelix.shuhaireaderandroid.db.DbDataOperation;
import cc.quabelix.shuhaireaderandroid.factory.TxtBookFactory;
import cc.quabelix.shuhaireaderandroid.model.Book;
import cc.quabelix.shuhaireaderandroid.utils.CommonUtils;
import cc.quabelix.shuhaireaderandroid.utils.SPUtils;
import cc.quabelix.shuhaireaderandroid.view.PageWidget;

import java.io.IOException;

@SuppressLint({"WrongCall", "ClickableViewAccessibility"})
public class TxtBookActivity extends BaseBookActivity implements View.OnTouchListener {
	private PageWidget mPageWidget;
	private Bitmap mCurPageBitmap,mNextPageBitmap;
	private Canvas mCurPageCanvas,mNextPageCanvas;
	private TxtBookFactory mBookFactory;
	private int mScreenWidth,mScreenHeight,mReadHeight;
	private Book mCurrentBook;
	private ContentResolver resolver;
	private int mFontSize;
	// Buffer offset where the current page starts, held statically. This is the value saved as the
	// book position.
	public static int begin = 0;
	// Text of the first line of the page reached by the last page turn.
	public static String word;
	public static String words;
	@Override
	protected int getLayoutId() {
		return R.layout.activity_txtbook;
	}

	@Override
	protected void initUI() {
		initSetting();
	}

	private void initSetting() {
		resolver = getContentResolver();
		mFontSize = SPUtils.getInt(getApplicationContext(), "normalFontSize", 25);
	}

	@Override
	public void initView() {
		Display display = getWindowManager().getDefaultDisplay();
		mScreenWidth = display.getWidth();
		mScreenHeight = display.getHeight();
		// The reading area spans the full screen height.
		mReadHeight = mScreenHeight;
		mCurPageBitmap = Bitmap.createBitmap(mScreenWidth, mScreenHeight, Bitmap.Config.ARGB_8888);
		mNextPageBitmap = Bitmap.createBitmap(mScreenWidth, mScreenHeight, Bitmap.Config.ARGB_8888);
		mCurPageCanvas = new Canvas(mCurPageBitmap);
		mNextPageCanvas = new Canvas(mNextPageBitmap);
		mPageWidget = new PageWidget(this, mScreenWidth, mReadHeight);
		RelativeLayout rlayout = (RelativeLayout) findViewById(R.id.readlayout);
		rlayout.addView(mPageWidget);
		// Both halves start as the same bitmap, so nothing can flip until a touch draws a next
		// page.
		mPageWidget.setBitmaps(mCurPageBitmap, mCurPageBitmap);
		mPageWidget.setOnTouchListener(this);
		mBookFactory = new TxtBookFactory(mScreenWidth, mReadHeight);
		mShowFontSize.setText("" + mFontSize);
		mCurrentBook = (Book) getIntent().getSerializableExtra("book");
		try {
			String beginPosition = mCurrentBook.getBookCurrent();
			// A book with no stored position opens at offset 0.
			if (beginPosition == null) {
				begin = 0;
			}else {
				begin = Integer.parseInt(beginPosition);
			}
			mBookFactory.openbook(mCurrentBook.getBookPath(), begin);
			mBookFactory.setM_fontSize(mFontSize);
			mBookFactory.onDraw(mCurPageCanvas);
		} catch (IOException e) {
			CommonUtils.showToast(this, "打开电子书失败");
		}
	}

	@Override
	public void onClick(View v) {
		int vId = v.getId();
		switch (vId) {
		case R.id.btn_fontdiv:
		case R.id.btn_fontplus:
			setFontSize(vId);
			break;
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
			mFontSize++;
		} else if (vId == R.id.btn_fontdiv) {
			// 字体变小
			mFontSize--;
		}
		mShowFontSize.setText("" + mFontSize);
		// 保存字体大小更改
		SPUtils.putInt(getApplicationContext(), "normalFontSize", mFontSize);
		// 从当前页开头按新字号重新分页并显示
		mBookFactory.setM_fontSize(mFontSize);
		mBookFactory.onDraw(mCurPageCanvas);
		// Passing the current bitmap twice shows the redrawn page with no flip pending.
		mPageWidget.setBitmaps(mCurPageBitmap, mCurPageBitmap);
		mPageWidget.invalidate();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
		
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_DOWN) {
			if (e.getY() > mReadHeight) {
				return false;
			}
			mPageWidget.abortAnimation();
			mPageWidget.calcCornerXY(e.getX(), e.getY());
			// The page being left is drawn to the current bitmap first, so the curl starts from
			// it.
			mBookFactory.onDraw(mCurPageCanvas);
			float rawX = e.getRawX();
			// Taps are split into thirds by raw x. The width is divided as an int, so a width of
			// 1080 gives 360: below 360 turns back, below 720 opens the menus, and below 1080
			// turns forward.
			float interval = mScreenWidth/3;
			if (rawX < interval) {
				try {
					mBookFactory.prePage();
					begin = mBookFactory.getM_mbBufBegin();
					word = mBookFactory.getFirstLineText();
				} catch (IOException e1) {
					Log.e("epub", "onTouch->prePage error", e1);
				}
				// Returning false here skips setBitmaps, the position save and doTouchEvent for
				// this press.
				if (mBookFactory.isfirstPage()) {
					CommonUtils.showToast(this, "当前是第一页");
					return false;
				}
				mBookFactory.onDraw(mNextPageCanvas);
			}else if (rawX < 2*interval) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				showBookReadSetting();
				showBookMarkAndShare();
				return false;
			}else if (rawX < 3*interval) {
				try {
					mBookFactory.nextPage();
					begin = mBookFactory.getM_mbBufBegin();
					word = mBookFactory.getFirstLineText();
				} catch (IOException e1) {
					Log.e("epub", "onTouch->nextPage error", e1);
				}
				if(mBookFactory.islastPage()){
					CommonUtils.showToast(this, "已经是最后一页了");
					return false;
				}
				mBookFactory.onDraw(mNextPageCanvas);
			}
			// The next bitmap holds the page just turned to, and the widget curls from the current
			// bitmap to it.
			mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
		}
		// Runs for every action that reaches this line, including moves and ups, using begin from
		// the latest turn.
		DbDataOperation.updateBookPosition(resolver,begin+"",mCurrentBook.getBookId());
		return mPageWidget.doTouchEvent(e);
	}

	@Override
	protected void onTimeChange() {
		
	}

}

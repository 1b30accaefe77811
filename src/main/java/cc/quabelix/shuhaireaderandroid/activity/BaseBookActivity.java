/*
 * A base reading screen that sets up a full-screen window, a once-a-minute clock receiver and
 * three popup panels, and leaves the page content to subclasses. onCreate fixes the order of
 * setup: window flags, then the layout, then the receiver, then subclass initUI, the private
 * listeners, the popup views and finally subclass initView. Chapter, progress, font-size, content,
 * light, bookmark and background controls report to the subclass through this activity's own click
 * and seek-bar callbacks. Brightness, the drop menu, back and share are handled by private
 * listeners here. Brightness choices persist through SPUtils under "systemLight" and
 * "isSystemLight".
 */
package cc.quabelix.shuhaireaderandroid.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import cc.quabelix.shuhaireaderandroid.R;
import cc.quabelix.shuhaireaderandroid.utils.CommonUtils;
import cc.quabelix.shuhaireaderandroid.utils.SPUtils;
import cc.quabelix.shuhaireaderandroid.view.LoadingDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class BaseBookActivity extends FragmentActivity implements
		OnClickListener, OnSeekBarChangeListener {
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
	 * activity.
	 */
	public TimeChangeReceiver mTimeChangeReceiver;
	private View mRootView;
	public TextView mPrevChapter;
	public TextView mNextChapter;
	public TextView mContentSet;
	public TextView mLightSet;
	public TextView mReadSet;
	public SeekBar mReadProgress;
	public PopupWindow mBookReadSettingPop;
	public View mBookReadSettingView;
	/**
	 * Static, so one dialog is shared by every instance; it is bound to whichever activity first
	 * called showLoading until stopLoading clears it.
	 */
	public static LoadingDialog mLoadingDialog;

	public TextView mShowFontSize;
	public ImageButton mFontPlus;
	public ImageButton mFontDiv;
	public ImageView mBgYellow;
	public ImageView mBgWhite;
	public ImageView mBgDark;
	public ImageView mBgPaper;
	public ImageView mBgGreen;
	public PopupWindow mFontBgSettingPop;
	public View mFontBgSettingView;
	public SeekBar mLightSeekBar;
	public TextView mIsSystemLight;
	private OnClickListener mClickListener;
	private OnSeekBarChangeListener mSeekBarChangeListener;

	/**
	 * True while ll_drop is visible; showDropView toggles it and the top popup's dismiss listener
	 * resets it.
	 */
	public boolean isDropViewShow;
	public LinearLayout ll_drop;
	public TextView mBookMark;
	public TextView mShare;
	public PopupWindow mBookMarkAndSharePop;
	public ImageView mBackHome;
	public ImageView mMore;
	/**
	 * Read from preferences at the end of initPopupWindow, so it is valid in initView but still
	 * false during initUI.
	 */
	public boolean isNight;
	public ContentResolver resolver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView, otherwise Android throws, so it
		// comes before the layout is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		// Set before initPopupWindow, because getSystemLight reads it when no slider value has
		// been saved yet.
		resolver = getContentResolver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_TIME_TICK);
		mTimeChangeReceiver = new TimeChangeReceiver();
		// ACTION_TIME_TICK fires once a minute and is delivered only to receivers registered in
		// code; each tick calls onTimeChange, for example to redraw the getCurrentTime clock.
		registerReceiver(mTimeChangeReceiver, intentFilter);
		mRootView = findViewById(android.R.id.content);
		initUI();
		// Must run before initPopupWindow, since the popup views are given mClickListener and
		// mSeekBarChangeListener; in the reverse order they would get null listeners.
		initListener();
		initPopupWindow();
		initView();
	}

	protected abstract int getLayoutId();

	protected abstract void initUI();

	protected abstract void initView();

	class TimeChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			onTimeChange();
		}
	}

	/**
	 * Called on the main thread once per minute tick.
	 */
	protected abstract void onTimeChange();

	private void initListener() {
		mClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only these ids are handled here; chapter, progress, font and background controls
				// are wired to the activity's own onClick instead.
				switch (v.getId()) {
				case R.id.tv_systemlight:
					setSystemLight();
					break;
				case R.id.tv_readsetting:// 字体亮度设置
					showFontBgSetting();
					break;
				case R.id.iv_back:
					finish();
					break;
				case R.id.iv_more:
					showDropView();
					break;
				case R.id.tv_share:// 分享软件
					CommonUtils.shareWithOther(BaseBookActivity.this, getString(R.string.app_name));
					break;
				default:
					break;
				}
			}
		};
		mSeekBarChangeListener = new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only the brightness slider is handled; the reading progress bar reports to the
				// activity's own listener.
				if (seekBar == mLightSeekBar) {
					changeAppLight(progress);
					// Saved even while system brightness is followed, when changeAppLight ignores
					// it, so the value is ready once the toggle is turned off.
					SPUtils.putInt(BaseBookActivity.this
							.getApplicationContext(), "systemLight", progress);
				}
			}
		};
	}

	private void initPopupWindow() {
		// Each panel view is inflated once and reused; every show call wraps the same view in a
		// new PopupWindow.
		mBookReadSettingView = View.inflate(getApplicationContext(),
				R.layout.book_read_setting, null);
		mPrevChapter = (TextView) mBookReadSettingView
				.findViewById(R.id.tv_prevChapter);
		mReadProgress = (SeekBar) mBookReadSettingView
				.findViewById(R.id.sb_progress);
		mNextChapter = (TextView) mBookReadSettingView
				.findViewById(R.id.tv_nextChapter);
		mContentSet = (TextView) mBookReadSettingView
				.findViewById(R.id.tv_content);
		mLightSet = (TextView) mBookReadSettingView.findViewById(R.id.tv_light);
		mReadSet = (TextView) mBookReadSettingView
				.findViewById(R.id.tv_readsetting);
		mPrevChapter.setOnClickListener(this);
		mNextChapter.setOnClickListener(this);
		mContentSet.setOnClickListener(this);
		mLightSet.setOnClickListener(this);
		mReadSet.setOnClickListener(mClickListener);
		mReadProgress.setOnSeekBarChangeListener(this);

		mFontBgSettingView = View.inflate(this, R.layout.font_bg_setting, null);
		mLightSeekBar = (SeekBar) mFontBgSettingView.findViewById(R.id.sb_light);
		mIsSystemLight = (TextView) mFontBgSettingView
				.findViewById(R.id.tv_systemlight);
		// 0 to 255 is the scale of Settings.System.SCREEN_BRIGHTNESS, and values are divided by
		// 255 to get the window's 0 to 1 brightness.
		mLightSeekBar.setMax(255);
		// The listener is attached only after this setProgress, so restoring the saved value
		// neither re-saves it nor changes brightness.
		mLightSeekBar.setProgress(SPUtils.getInt(
				getApplicationContext(), "systemLight", getSystemLight()));
		// Defaults to following the system on first run; this only sets the toggle state and does
		// not apply any brightness.
		mIsSystemLight.setSelected(SPUtils.getBoolean(getApplicationContext(), "isSystemLight", true));
		mLightSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
		mIsSystemLight.setOnClickListener(mClickListener);

		mFontPlus = (ImageButton) mFontBgSettingView
				.findViewById(R.id.btn_fontplus);
		mFontDiv = (ImageButton) mFontBgSettingView
				.findViewById(R.id.btn_fontdiv);
		mShowFontSize = (TextView) mFontBgSettingView
				.findViewById(R.id.tv_showfontsize);
		mFontPlus.setOnClickListener(this);
		mFontDiv.setOnClickListener(this);
		
		mBgDark = (ImageView) mFontBgSettingView.findViewById(R.id.btn_bg_dark);
		mBgGreen = (ImageView) mFontBgSettingView.findViewById(R.id.btn_bg_green);
		mBgPaper = (ImageView) mFontBgSettingView.findViewById(R.id.btn_bg_paper);
		mBgWhite = (ImageView) mFontBgSettingView.findViewById(R.id.btn_bg_white);
		mBgYellow = (ImageView) mFontBgSettingView.findViewById(R.id.btn_bg_yellow);
		mBgDark.setOnClickListener(this);
		mBgGreen.setOnClickListener(this);
		mBgPaper.setOnClickListener(this);
		mBgWhite.setOnClickListener(this);
		mBgYellow.setOnClickListener(this);
		
		isNight = SPUtils.getBoolean(getApplicationContext(), "isNight", false);
	}

	/**
	 * 展示加载框
	 */
	public static void showLoading(Activity activity, String msg) {
		// A dialog is built only when none exists, so msg is ignored by later calls while one is
		// alive.
		if (mLoadingDialog == null) {
			mLoadingDialog = LoadingDialog.createDialog(activity, msg);
			mLoadingDialog.setCanceledOnTouchOutside(false);
		}
		mLoadingDialog.show();
	}

	/**
	 * 停止加载框的展示
	 */
	public static void stopLoading() {
		if (mLoadingDialog != null) {
			mLoadingDialog.dismiss();
			// Clearing the field lets the next showLoading build a fresh dialog for the activity
			// that calls it.
			mLoadingDialog = null;
		}
	}

	// 弹出阅读设置框
	public void showBookReadSetting() {
		// Focusable, and given a background drawable, so touches outside the panel and the back
		// key dismiss it.
		mBookReadSettingPop = new PopupWindow(mBookReadSettingView,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		mBookReadSettingPop.setBackgroundDrawable(new BitmapDrawable());
		mBookReadSettingPop.setTouchable(true);
		mBookReadSettingPop.setOutsideTouchable(true);
		mBookReadSettingPop.setAnimationStyle(R.style.popuWindowAnimationStyle);
		mBookReadSettingPop.showAtLocation(mRootView, Gravity.BOTTOM, 0, 0);
		// Closing the bottom panel also closes the top bookmark and share bar, so the two
		// disappear together.
		mBookReadSettingPop.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				if (mBookMarkAndSharePop != null
						&& mBookMarkAndSharePop.isShowing()) {
					mBookMarkAndSharePop.dismiss();
				}
			}
		});
	}

	// 字体设置pop
	public void showFontBgSetting() {
		// Keeps only one bottom panel open; this dismiss also triggers the listener above, which
		// closes the top bar.
		if (mBookReadSettingPop != null && mBookReadSettingPop.isShowing()) {
			mBookReadSettingPop.dismiss();
		}
		mFontBgSettingPop = new PopupWindow(mFontBgSettingView,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		mFontBgSettingPop.setBackgroundDrawable(new BitmapDrawable());
		mFontBgSettingPop.setTouchable(true);
		mFontBgSettingPop.setOutsideTouchable(true);
		mFontBgSettingPop
				.setAnimationStyle(R.style.popuWindowAnimationStyle);
		mFontBgSettingPop.showAtLocation(mRootView, Gravity.BOTTOM, 0, 0);
	}

	// 展示收藏弹出框
	public void showBookMarkAndShare() {
		View view = View.inflate(BaseBookActivity.this,
				R.layout.bookmark_share_popup, null);
		// Not focusable and given no background, so touches outside it reach the page; it closes
		// through the read-setting panel's dismiss listener.
		mBookMarkAndSharePop = new PopupWindow(view,
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, false);
		mBookMarkAndSharePop.setTouchable(true);
		mBookMarkAndSharePop.setAnimationStyle(R.style.popuWindowAnimationFromTop);
		// Offset by the status bar height so the bar sits just below it.
		mBookMarkAndSharePop.showAtLocation(mRootView, Gravity.TOP, 0,
				CommonUtils.getStatusHeight());
		// These fields are reassigned on each call because a fresh view is inflated; showDropView
		// relies on ll_drop having been set here first.
		ll_drop = (LinearLayout) view.findViewById(R.id.ll_drop);
		mBackHome = (ImageView) view.findViewById(R.id.iv_back);
		mMore = (ImageView) view.findViewById(R.id.iv_more);
		mBookMark = (TextView) view.findViewById(R.id.tv_bookmark);
		mShare = (TextView) view.findViewById(R.id.tv_share);
		mBookMark.setOnClickListener(BaseBookActivity.this);
		mShare.setOnClickListener(mClickListener);
		mBackHome.setOnClickListener(mClickListener);
		mMore.setOnClickListener(mClickListener);
		mBookMarkAndSharePop.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				ll_drop.setVisibility(View.GONE);
				isDropViewShow = false;
				// Re-applies the full-screen flag so the status bar hides again once the top bar
				// closes.
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		});
	}

	@SuppressLint("SimpleDateFormat")
	public String getCurrentTime() {
		// 24-hour hours and minutes in the default time zone, e.g. 09:05 or 21:30.
		SimpleDateFormat df = new SimpleDateFormat("HH:mm");
		return df.format(new Date());
	}

	// 更多
	public void showDropView() {
		if (isDropViewShow) {
			isDropViewShow = false;
			ll_drop.setVisibility(View.GONE);
		} else {
			isDropViewShow = true;
			ll_drop.setVisibility(View.VISIBLE);
		}
	}

	// 切换是否跟随系统亮度
	public void setSystemLight() {
		LayoutParams lp = getWindow().getAttributes();
		int light;
		// Selected means the system brightness is followed. Turning it off restores the saved
		// slider value, or keeps the system brightness when the slider was never moved, and
		// turning it on reads the system setting.
		if (mIsSystemLight.isSelected()) {
			mIsSystemLight.setSelected(false);
			light = SPUtils.getInt(getApplicationContext(), "systemLight", getSystemLight());
			SPUtils.putBoolean(getApplicationContext(), "isSystemLight", false);
		} else {
			mIsSystemLight.setSelected(true);
			light = getSystemLight();
			SPUtils.putBoolean(getApplicationContext(), "isSystemLight", true);
		}
		// For example, a stored value of 128 gives 128 / 255, about 0.50.
		lp.screenBrightness = light / 255.0f;
		getWindow().setAttributes(lp);
	}

	private int getSystemLight() {
		// Used when the setting is missing, which gives almost the darkest level, 1 / 255.
		int light = 1;
		try {
			light = Settings.System.getInt(resolver,
					Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		return light;
	}

	// 修改app光强度
	public void changeAppLight(int light) {
		// Has no effect while the system brightness is followed.
		if (!mIsSystemLight.isSelected()) {
			LayoutParams lp = getWindow().getAttributes();
			// A progress of 0 maps to 1f, full brightness, rather than to 0; for example 51 gives
			// 0.2.
			lp.screenBrightness = light <= 0 ? 1f : light / 255.0f;
			getWindow().setAttributes(lp);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	protected void onDestroy() {
		// Checked before unregistering, since unregistering a receiver that is not registered
		// throws.
		if (mTimeChangeReceiver != null) {
			unregisterReceiver(mTimeChangeReceiver);
		}
		super.onDestroy();
	}

}

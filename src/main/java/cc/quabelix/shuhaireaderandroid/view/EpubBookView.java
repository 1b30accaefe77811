/*
 * Lays out book content as pages in one of two modes: positioned child views built from
 * PageContent items, or text drawn onto an offscreen screen-sized bitmap from PageTextContent
 * items. Margins, font sizes, line spacing and colour are read from SPUtils preferences when the
 * view is built. Each paging pass (calcEveryPageStartPos, calcTextPageStartPos) walks the content
 * with the same rules as its drawing pass (drawView, drawText), so a recorded page start is
 * exactly where drawing stopped. The cursor mCurrentX/mCurrentY is shared by all four passes and
 * reset at the start of each. mBookFactory must be assigned before the text passes run.
 */
package cc.quabelix.shuhaireaderandroid.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.quabelix.shuhaireaderandroid.R;
import cc.quabelix.shuhaireaderandroid.factory.EpubBookFactory;
import cc.quabelix.shuhaireaderandroid.model.PageContent;
import cc.quabelix.shuhaireaderandroid.model.PageTextContent;
import cc.quabelix.shuhaireaderandroid.model.TextPagePos;
import cc.quabelix.shuhaireaderandroid.utils.DisplayUtils;
import cc.quabelix.shuhaireaderandroid.utils.SPUtils;
import cc.quabelix.shuhaireaderandroid.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class EpubBookView extends RelativeLayout {
	private Context mContext;
	// 整个页面每一页的顶部 距离 手机顶端的距离
	public int mTopMargin;
	// 整个页面每一页的右边 距离 手机右端的距离
	public int mRightMargin;
	// 整个页面每一页的底部 距离 手机底端的距离
	public int mBottomMargin;
	// 整个页面每一页的左边 距离 手机左端的距离
	public int mLeftMargin;
	// 整个页面每一页的宽度
	public int mScreenWidth;
	// 整个页面每一页的高度
	public int mScreenHeight;
	// 手机的宽度
	public int mRealScreenWidth;
	// 手机的高度
	public int mRealScreenHeight;
	// 屏幕密度
	public float mDensity;
	// H1标题的字体大小
	public int mH1TitleFontSize;
	// 普通文本的字体大小
	public int mNormalFontSize;
	// 拼音的字体大小
	public int mPinYinFontSize;
	// 行距
	public int mLineMargin;
	// 整个页面的背景图
	public int mBgImage;
	// 字体的颜色
	public int[] mFontColor = new int[3];
	// 当前View正在绘制的页面的X坐标
	private int mCurrentX;
	// 当前View正在绘制的页面的Y坐标
	private int mCurrentY;

	/**
	 * Supplies mIsNormalXml, image sizes and bitmaps, and receives the fragment-to-page map built
	 * by calcTextPageStartPos.
	 */
	public EpubBookFactory mBookFactory;

	/**
	 * Body text is left-aligned and titles are centred; both start with mFontColor and the stored
	 * font sizes as pixel text sizes.
	 */
	private Paint mTextPaint;
	private Paint mTitlePaint;

	/**
	 * Draws into mCurrentBitmap; both are replaced on every drawText call.
	 */
	private Canvas canvas;
	private ImageView imageView;

	/**
	 * Covers the whole screen including margins, so dispatchDraw paints it at 0,0.
	 */
	private Bitmap mCurrentBitmap;

	public EpubBookView(Context context) {
		this(context, null);
	}

	public EpubBookView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public EpubBookView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		initSetting(metrics);
	}

	/**
	 * The content area is the real screen minus the margins on each side: if dip2px(10) yields 30,
	 * a 1080 px wide screen leaves 1020 px.
	 */
	private void initSetting(DisplayMetrics metrics) {
		mDensity = metrics.density;

		mLeftMargin = DisplayUtils.dip2px(10);
		mRightMargin = DisplayUtils.dip2px(10);
		mTopMargin = DisplayUtils.dip2px(25);
		mBottomMargin = DisplayUtils.dip2px(25);

		mRealScreenWidth = metrics.widthPixels;
		mRealScreenHeight = metrics.heightPixels;
		mScreenWidth = mRealScreenWidth - mLeftMargin - mRightMargin;
		mScreenHeight = mRealScreenHeight - mTopMargin - mBottomMargin;

		mBgImage = SPUtils.getInt(mContext, "bgImage", 4);
		// Only the line margin goes through dip2px; the three font sizes are kept as raw numbers.
		mLineMargin = DisplayUtils.dip2px(SPUtils.getInt(mContext, "lineMargin", 5));
		mNormalFontSize = SPUtils.getInt(mContext, "normalFontSize", 25);
		mPinYinFontSize = SPUtils.getInt(mContext, "pinYinFontSize", 22);
		mH1TitleFontSize = SPUtils.getInt(mContext, "h1TitleFontSize", 35);
		getColor();
		mCurrentX = mLeftMargin;
		mCurrentY = mTopMargin;

		mTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTitlePaint.setColor(Color.rgb(mFontColor[0], mFontColor[1], mFontColor[2]));
		mTitlePaint.setTextSize(mH1TitleFontSize);
		mTitlePaint.setTextAlign(Paint.Align.CENTER);

		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(Color.rgb(mFontColor[0], mFontColor[1], mFontColor[2]));
		mTextPaint.setTextSize(mNormalFontSize);
		mTextPaint.setTextAlign(Paint.Align.LEFT);
	}

	/**
	 * Reads "r$g$b"; the dollar sign is escaped because split takes a regex, so "255$0$0" gives
	 * red. With any other part count the array keeps its current values, and a non-numeric part
	 * throws NumberFormatException.
	 */
	private void getColor() {
		String color = SPUtils.getString(mContext, "fontColor", "0$0$0");
		String[] colors = color.split("\\$");
		if (colors.length == 3) {
			mFontColor[0] = Integer.parseInt(colors[0]);
			mFontColor[1] = Integer.parseInt(colors[1]);
			mFontColor[2] = Integer.parseInt(colors[2]);
		}
	}

	/**
	 * 普通XML页面时，先绘制当前页面的文字位图，再绘制子控件
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The page bitmap is painted before the children so image views added by drawText sit on
		// top of the text.
		if (this.mCurrentBitmap != null) {
			if (mBookFactory.mIsNormalXml) {
				canvas.drawBitmap(this.mCurrentBitmap, 0, 0, null);
			}
		}
		super.dispatchDraw(canvas);
	}

	/**
	 * Fills one page with views from startPosition until the next line would not fit, dropping the
	 * previous page's children first.
	 */
	public void drawView(int startPosition, ArrayList<PageContent> pageContents) {
		this.removeAllViews();
		mCurrentX = mLeftMargin;
		mCurrentY = mTopMargin;

		long start = System.currentTimeMillis();
		for (int i = startPosition; i < pageContents.size(); i++) {
			int tagType = pageContents.get(i).tagType;
			View view = pageContents.get(i).view;

			// A spec of 0 is UNSPECIFIED, so each view reports its natural size.
			view.measure(0, 0);
			int viewWidth = view.getMeasuredWidth();
			int viewHeight = view.getMeasuredHeight();
			// A START_PTAG view starts at twice its own width, measured from the screen edge. A 40
			// px view is placed at x = 80.
			if (tagType == PageContent.START_PTAG) {
				mCurrentX = viewWidth * 2;
			}
			view.setX(mCurrentX);
			view.setY(mCurrentY);
			this.addView(view);

			int tempCurrentX = 0;
			// 类型0和4独占一行
			if (tagType == PageContent.END_PTAG || tagType == PageContent.H1_TAG) {
				tempCurrentX = mLeftMargin;
				mCurrentY += mLineMargin + viewHeight;
				// The view's own height stands in for the next line's height when deciding whether
				// the page is full.
				if (mCurrentY + viewHeight > mScreenHeight) {
					mCurrentX = mLeftMargin;
					mCurrentY = mTopMargin;
					break;
				}
			} else {
				// Inline views advance by their width plus a 5 dp gap.
				tempCurrentX = mCurrentX + viewWidth + DisplayUtils.dip2px(5);
			}
			// Wraps when another view of the same width would not fit after the new x.
			if (tempCurrentX + viewWidth < mScreenWidth) {
				mCurrentX = tempCurrentX;
			} else {
				mCurrentX = mLeftMargin;
				mCurrentY += mLineMargin + viewHeight;
				if (mCurrentY + viewHeight > mScreenHeight) {
					mCurrentX = mLeftMargin;
					mCurrentY = mTopMargin;
					// The view that triggered the overflow was already added, so it ends this
					// page; calcEveryPageStartPos starts the next page at i + 1 to match.
					break;
				}
			}
		}
		long end = System.currentTimeMillis();
		Log.i("epub", "添加控件用时：" + (end - start) + "ms");
	}

	/**
	 * 计算Static页面的每一页的开始位置
	 */
	public ArrayList<Integer> calcEveryPageStartPos(ArrayList<PageContent> pageContents) {
		mCurrentX = mLeftMargin;
		mCurrentY = mTopMargin;

		long start = System.currentTimeMillis();
		ArrayList<Integer> startPos = new ArrayList<Integer>();
		// The first page always starts at index 0, and each overflow appends the index after the
		// item that filled the page.
		startPos.add(0);
		for (int i = 0; i < pageContents.size(); i++) {
			int tagType = pageContents.get(i).tagType;
			View view = pageContents.get(i).view;

			// Sizes are applied before measuring so the breaks reflect the current font settings;
			// drawView measures the same views without resizing them.
			setFontSize(view, tagType);

			view.measure(0, 0);
			int viewWidth = view.getMeasuredWidth();
			int viewHeight = view.getMeasuredHeight();

			if (tagType == PageContent.START_PTAG) {
				mCurrentX = viewWidth * 2;
			}

			// The positions stay in the views for later use, but no view is added here.
			view.setX(mCurrentX);
			view.setY(mCurrentY);

			int tempCurrentX = 0;
			if (tagType == PageContent.END_PTAG || tagType == PageContent.H1_TAG) {
				tempCurrentX = mLeftMargin;
				mCurrentY += mLineMargin + viewHeight;
				if (mCurrentY + viewHeight > mScreenHeight) {
					mCurrentX = mLeftMargin;
					mCurrentY = mTopMargin;
					startPos.add(i + 1);
					continue;
				}
			} else {
				tempCurrentX = mCurrentX + viewWidth + DisplayUtils.dip2px(5);
			}
			if (tempCurrentX + viewWidth < mScreenWidth) {
				mCurrentX = tempCurrentX;
			} else {
				mCurrentX = mLeftMargin;
				mCurrentY += mLineMargin + viewHeight;
				if (mCurrentY + viewHeight > mScreenHeight) {
					mCurrentX = mLeftMargin;
					mCurrentY = mTopMargin;
					startPos.add(i + 1);
				}
			}
		}
		long end = System.currentTimeMillis();
		Log.i("epub", "计算页数用时：" + (end - start) + "ms--页数:" + startPos.size());
		return startPos;
	}

	public void setPaintFontSize() {
		mTextPaint.setTextSize(mNormalFontSize);
		mTitlePaint.setTextSize(mH1TitleFontSize);
	}

	/**
	 * Only the two paints change; mFontColor is left as it was, so setFontSize still colours
	 * TextViews from the stored values.
	 */
	public void setPaintFontColor(int red, int green, int blue) {
		mTextPaint.setColor(Color.rgb(red, green, blue));
		mTitlePaint.setColor(Color.rgb(red, green, blue));
	}

	/**
	 * Every size here comes from mPinYinFontSize and is in sp, because TextView.setTextSize(float)
	 * is used. With the default 22, title characters are 22 with pinyin 14, and body characters
	 * are 18 with pinyin 10.
	 */
	private void setFontSize(View view, int tagType) {
		// 标题中不在ruby内的单字是独立的TextView，保持自己的字号
		if (tagType == PageContent.H1_TAG && view instanceof LinearLayout) {
			LinearLayout linearLayout = (LinearLayout) view;
			int count = linearLayout.getChildCount();
			for (int i = 0; i < count; i++) {
				// Each child must contain both tv_pinyin and tv_text, or the calls below throw
				// NullPointerException.
				TextView tv_pinyin = (TextView) linearLayout.getChildAt(i).findViewById(R.id.tv_pinyin);
				TextView tv_text = (TextView) linearLayout.getChildAt(i).findViewById(R.id.tv_text);
				tv_pinyin.setTextSize(mPinYinFontSize - 8);
				tv_text.setTextSize(mPinYinFontSize);
				tv_pinyin.setTextColor(Color.rgb(mFontColor[0], mFontColor[1], mFontColor[2]));
				tv_text.setTextColor(Color.rgb(mFontColor[0], mFontColor[1], mFontColor[2]));
			}
		}
		if (tagType == PageContent.P_TAG || tagType == PageContent.START_PTAG || tagType == PageContent.END_PTAG) {
			TextView tv_pinyin = (TextView) view.findViewById(R.id.tv_pinyin);
			TextView tv_text = (TextView) view.findViewById(R.id.tv_text);
			tv_pinyin.setTextSize(mPinYinFontSize - 12);
			tv_text.setTextSize(mPinYinFontSize - 4);
			tv_pinyin.setTextColor(Color.rgb(mFontColor[0], mFontColor[1], mFontColor[2]));
			tv_text.setTextColor(Color.rgb(mFontColor[0], mFontColor[1], mFontColor[2]));
		}
	}

	/**
	 * Each TextPagePos is a content index plus a character offset into that item. It also rebuilds
	 * mFragmentPagePos, which maps each non-blank fragmentId to the page being filled when that
	 * item begins.
	 */
	public ArrayList<TextPagePos> calcTextPageStartPos(ArrayList<PageTextContent> pageTextContents) {
		mCurrentX = mLeftMargin;
		mCurrentY = mTopMargin;

		long start = System.currentTimeMillis();
		ArrayList<TextPagePos> startPos = new ArrayList<TextPagePos>();
		mBookFactory.mFragmentPagePos = new HashMap<String, Integer>();

		TextPagePos pagePos = new TextPagePos();
		pagePos.currentPos = 0;
		pagePos.offset = 0;
		startPos.add(pagePos);

		int currentPos = 0;
		for (PageTextContent pageTextContent : pageTextContents) {
			String text = pageTextContent.content;
			int offset = 0;
			mCurrentX = mLeftMargin;
			if (StringUtil.isNotBlank(pageTextContent.fragmentId)) {
				// startPos.size() - 1 is the index of the page currently being filled.
				mBookFactory.mFragmentPagePos.put(pageTextContent.fragmentId, startPos.size() - 1);
			}
			// Each iteration uses up one line of text, or the whole item for an image.
			while (text.length() > 0) {
				if (pageTextContent.tagType == PageTextContent.H1_TAG) {
					// With measureForwards true, breakText returns how many leading characters fit
					// in the width.
					int pos = mTitlePaint.breakText(text, true, mScreenWidth, null);
					if (mCurrentY + mH1TitleFontSize >= mScreenHeight) {
						addPagePosToArray(currentPos, offset, startPos);
						// addPagePosToArray moved the cursor to the top, and continue lays the
						// same line out again on the new page because the text was not consumed.
						continue;
					}
					mCurrentY += mH1TitleFontSize + mLineMargin;
					text = text.substring(pos);
					offset += pos;
				}
				if (pageTextContent.tagType == PageTextContent.P_TAG
						|| pageTextContent.tagType == PageTextContent.A_TAG
						|| pageTextContent.tagType == PageTextContent.DIV_TAG) {
					// The width of one CJK character is the indent unit.
					int space = (int) mTextPaint.measureText("占");

					int screenWidth = mScreenWidth;
					// 段首缩进两个字
					if (offset == 0) {
						mCurrentX = mCurrentX + space * 2;
						screenWidth = mScreenWidth - space * 2;
					} else {
						mCurrentX = mLeftMargin;
					}
					int pos = mTextPaint.breakText(text, true, screenWidth, null);
					if (mCurrentY + mNormalFontSize >= mScreenHeight) {
						addPagePosToArray(currentPos, offset, startPos);
						continue;
					}
					if (offset == 0) {
						mCurrentY += mNormalFontSize + mLineMargin * 2;
					} else {
						mCurrentY += mNormalFontSize + mLineMargin;
					}
					text = text.substring(pos);
					offset += pos;
				}
				if (pageTextContent.tagType == PageTextContent.IMG_TAG) {
					// The item's text is the image key. An image with no known size takes no
					// space.
					Point point = mBookFactory.getImageWidthAndHeight(text);
					if (point != null) {
						int imgHeight = point.y;
						if (mCurrentY + imgHeight >= mScreenHeight) {
							// Unlike text, the image is not retried: once the page is recorded,
							// its height is counted at the top of the new page.
							addPagePosToArray(currentPos, offset, startPos);
						}
						mCurrentY += imgHeight + mLineMargin;
					}
					// Clearing the text ends the loop after a single pass.
					text = "";
				}
			}
			currentPos++;
		}
		long end = System.currentTimeMillis();
		Log.i("epub", "计算TEXT页数用时：" + (end - start) + "ms--页数:" + startPos.size());
		return startPos;
	}

	/**
	 * Records where the next page starts and moves the cursor to its top-left so the caller
	 * carries on there.
	 */
	private void addPagePosToArray(int currentPos, int offset, ArrayList<TextPagePos> startPos) {
		TextPagePos textPagePos = new TextPagePos();
		textPagePos.currentPos = currentPos;
		textPagePos.offset = offset;
		startPos.add(textPagePos);

		mCurrentX = mLeftMargin;
		mCurrentY = mTopMargin;
	}

	/**
	 * Renders one page starting at pagePos: text goes into a new bitmap and images become child
	 * ImageViews.
	 */
	public void drawText(TextPagePos pagePos, ArrayList<PageTextContent> pageTextContents) {
		long start = System.currentTimeMillis();

		this.canvas = null;
		this.mCurrentBitmap = null;

		// Old references are dropped and a collection is requested before a new ARGB_8888 bitmap
		// is allocated at 4 bytes per pixel, which is about 8.3 MB for 1080×1920.
		System.gc();
		this.mCurrentBitmap = Bitmap.createBitmap(mRealScreenWidth, mRealScreenHeight, Bitmap.Config.ARGB_8888);
		this.canvas = new Canvas(this.mCurrentBitmap);

		removeAllViews();
		mCurrentX = mLeftMargin;
		mCurrentY = mTopMargin;

		int currentPos = pagePos.currentPos;
		int offset = pagePos.offset;
		boolean isFirst = true;
		for (int i = currentPos; i < pageTextContents.size(); i++) {
			String text = "";
			if (isFirst) {
				isFirst = false;
				// Only the first item resumes at the stored offset; a non-zero offset means a
				// continued paragraph, so no indent is applied.
				text = pageTextContents.get(i).content.substring(offset);
			} else {
				text = pageTextContents.get(i).content;
				// Later items start at offset 0, so their first lines are indented.
				offset = 0;
			}
			int tagType = pageTextContents.get(i).tagType;

			mCurrentX = mLeftMargin;
			while (text.length() > 0) {
				if (tagType == PageTextContent.H1_TAG) {
					int pos = mTitlePaint.breakText(text, true, mScreenWidth, null);
					String line = text.substring(0, pos);
					// The title paint is centre-aligned, so x is the middle of the content area.
					float x = mLeftMargin + mScreenWidth / 2;
					if (mCurrentY + mH1TitleFontSize >= mScreenHeight) {
						return;
					}
					// y moves down before drawing because Canvas.drawText takes the baseline.
					mCurrentY += mH1TitleFontSize;
					canvas.drawText(line, x, mCurrentY, mTitlePaint);
					mCurrentY += mLineMargin;
					text = text.substring(pos);
				}
				if (tagType == PageTextContent.P_TAG || tagType == PageTextContent.A_TAG || tagType == PageTextContent.DIV_TAG) {
					int space = (int) mTextPaint.measureText("占");

					int screenWidth = mScreenWidth;
					if (offset == 0) {
						mCurrentX = mCurrentX + space * 2;
						screenWidth = mScreenWidth - space * 2;
					} else {
						mCurrentX = mLeftMargin;
					}

					int pos = mTextPaint.breakText(text, true, screenWidth, null);
					if (mCurrentY + mNormalFontSize >= mScreenHeight) {
						// Stops at the same condition calcTextPageStartPos used to close a page,
						// so the next page's start begins exactly here.
						return;
					}
					if (offset == 0) {
						mCurrentY += mNormalFontSize + mLineMargin;
					} else {
						mCurrentY += mNormalFontSize;
					}

					canvas.drawText(text.substring(0, pos), mCurrentX, mCurrentY, mTextPaint);
					mCurrentY += mLineMargin;
					text = text.substring(pos);
					offset += pos;
				}
				if (tagType == PageTextContent.IMG_TAG) {
					Point point = mBookFactory.getImageWidthAndHeight(text);
					if (point == null) {
						text = "";
						continue;
					}
					int imgHeight = point.y;
					// An image is placed only if it fits; it is centred by a layout rule at the
					// cursor's y and sized to the reported width and height.
					if (mCurrentY + imgHeight < mScreenHeight) {
						Bitmap bitmap = mBookFactory.getBitMap(text);
						if (bitmap != null) {
							imageView = new ImageView(getContext());
							LayoutParams imgParam = new LayoutParams(point.x, point.y);
							imgParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
							imageView.setLayoutParams(imgParam);
							imageView.setY(mCurrentY);
							imageView.setImageBitmap(bitmap);
							addView(imageView);
						}
						mCurrentY += imgHeight + mLineMargin;
						text = "";
					} else {
						return;
					}
				}
			}
		}
		invalidate();
		long end = System.currentTimeMillis();
		Log.i("epub", "绘制TEXT用时：" + (end - start) + "ms");
	}
}

/*
 * Converts dp to pixels with the density from MyApplication's Context, so MyApplication.onCreate
 * must run first.
 */
package cc.quabelix.shuhaireaderandroid.utils;

import cc.quabelix.shuhaireaderandroid.application.MyApplication;

/**
 * 屏幕尺寸换算
 */
public class DisplayUtils {

	/**
	 * dp转换为px，四舍五入
	 */
	public static int dip2px(float dpValue) {
		float scale = MyApplication.getContext().getResources().getDisplayMetrics().density;
		// The 0.5 rounds: 3dp at a density of 1.5 gives 4.5 + 0.5 = 5.
		return (int) (dpValue * scale + 0.5f);
	}
}

/*
 * Builds a titleless dialog whose whole content is one padded text view.
 */
package cc.quabelix.shuhaireaderandroid.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

/**
 * 加载提示框，显示一条提示文字
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context) {
		super(context);
	}

	public static LoadingDialog createDialog(Context context, String msg) {
		LoadingDialog dialog = new LoadingDialog(context);
		// This must run before setContentView, because window features cannot be requested after
		// content is set.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		TextView message = new TextView(context);
		// 20 scaled by screen density, so the padding is about 20dp on each side.
		int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
		message.setPadding(padding, padding, padding, padding);
		message.setText(msg);
		dialog.setContentView(message);
		return dialog;
	}
}

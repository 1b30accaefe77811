/*
 * Keeps the application Context in a static field set in onCreate, so DisplayUtils can reach
 * resources without a Context argument.
 */
package cc.quabelix.shuhaireaderandroid.application;

import android.app.Application;
import android.content.Context;

/**
 * 应用入口，保存全局Context
 */
public class MyApplication extends Application {

	private static Context mContext;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
	}

	public static Context getContext() {
		return mContext;
	}
}

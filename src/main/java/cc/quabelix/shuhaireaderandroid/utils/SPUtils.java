/*
 * Reads and writes reader settings in one private SharedPreferences file. Each call fetches the
 * preferences by FILE_NAME, so all keys share that file.
 */
package cc.quabelix.shuhaireaderandroid.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 阅读设置的保存，全部存放在同一个SharedPreferences文件中
 */
public class SPUtils {

	private static final String FILE_NAME = "reader_config";

	private static SharedPreferences getSP(Context context) {
		// MODE_PRIVATE limits the file to this app.
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	public static int getInt(Context context, String key, int defValue) {
		return getSP(context).getInt(key, defValue);
	}

	public static void putInt(Context context, String key, int value) {
		// commit writes synchronously on the calling thread; its success result is ignored.
		getSP(context).edit().putInt(key, value).commit();
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return getSP(context).getBoolean(key, defValue);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		getSP(context).edit().putBoolean(key, value).commit();
	}

	/**
	 * No matching putString exists here, so string values are written elsewhere.
	 */
	public static String getString(Context context, String key, String defValue) {
		return getSP(context).getString(key, defValue);
	}
}

/*
 * Small string helpers that split at the first separator char or test for blank text.
 */
package cc.quabelix.shuhaireaderandroid.utils;

/**
 * 字符串工具类
 */
public class StringUtil {

	/**
	 * 不为null且不全是空白字符
	 */
	public static boolean isNotBlank(String text) {
		// Whitespace-only text counts as blank, so "  " returns false.
		return text != null && text.trim().length() > 0;
	}

	/**
	 * 截取第一个separator之前的内容，没有separator时返回原字符串
	 */
	public static String substringBefore(String text, char separator) {
		int index = text.indexOf(separator);
		if (index < 0) {
			return text;
		}
		// "a#b#c" with '#' gives "a", and substringAfter gives "b#c".
		return text.substring(0, index);
	}

	/**
	 * 截取第一个separator之后的内容，没有separator时返回""
	 */
	public static String substringAfter(String text, char separator) {
		int index = text.indexOf(separator);
		if (index < 0) {
			return "";
		}
		return text.substring(index + 1);
	}
}

/*
 * Holds one piece of chapter text with a tag constant for its source element and an optional
 * fragment id; toString shows only the content.
 */
package cc.quabelix.shuhaireaderandroid.model;

public class PageTextContent {
	
	public static final int  H1_TAG = 0;
	
	public static final int  H2_TAG = 1;
	
	public static final int  P_TAG = 2;
	
	public static final int  START_PTAG = 3;
	
	public static final int  END_PTAG = 4;
	
	public static final int  IMG_TAG = 5;
	
	public static final int  A_TAG = 6;
	
	public static final int  DIV_TAG = 7;
	
	/** 内容 */
	public String content;
	
	/** 标签类型 */
	public int tagType;
	
	/** 片段标识 */
	public String fragmentId;

	@Override
	public String toString() {
		return "PageTextContent [content=" + content + "]";
	}
	
}

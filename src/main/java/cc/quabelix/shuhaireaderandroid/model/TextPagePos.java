/*
 * Pairs a current position with an offset within a text page.
 */
package cc.quabelix.shuhaireaderandroid.model;

public class TextPagePos {
	
	/** 文本页的当前Pos*/
	public int currentPos;
	
	/** 文本页的偏移*/
	public int offset;
	
}

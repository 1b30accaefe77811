package cc.quabelix.shuhaireaderandroid.model;

import java.util.ArrayList;

/**
 * 书籍信息
 */
public class BookInfo {

	/** 书籍编号 */
	public int bookId;

	/** 书籍路径 */
	public String bookPath;

	/** 书籍名称 */
	public String bookName;

	/** 书籍类型 */
	public String bookType;

	/** 书籍作者 */
	public String bookAuthor;

	/** 书籍添加日期 */
	public String bookAddDate;

	/** 电子书封面 */
	public String bookCoverPath;

	/** 目录 */
	public ArrayList<TOC> bookTOC;
}

/*
 * Holds one book's shelf record as plain public fields with getters and setters. It is
 * Serializable, so a Book can be passed between screens whole. Serializing it also serializes
 * bookTOC, so the TOC elements must be serializable as well. bookType and bookTOC have no
 * accessors here and are read through the fields. Dates, size, progress and position are kept as
 * strings.
 */
package cc.quabelix.shuhaireaderandroid.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 书籍信息
 */
public class Book implements Serializable {

	/**
	 * Serialized Book objects can be read back only while this value stays the same.
	 */
	private static final long serialVersionUID = 1L;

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

	/** 书籍打开时间 */
	public String bookOpenTime;

	/** 分类编号 */
	public int bookCategoryId;

	/** 分类名称 */
	public String bookCategoryName;

	/** 书籍大小 */
	public String bookSize;

	/** 阅读进度 */
	public String bookProgress;

	/** 阅读位置 */
	public String bookCurrent;

	/**
	 * The int id is 0 until it is set.
	 */
	public int getBookId() {
		return bookId;
	}

	public void setBookId(int bookId) {
		this.bookId = bookId;
	}

	public String getBookPath() {
		return bookPath;
	}

	public void setBookPath(String bookPath) {
		this.bookPath = bookPath;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public String getBookAuthor() {
		return bookAuthor;
	}

	public void setBookAuthor(String bookAuthor) {
		this.bookAuthor = bookAuthor;
	}

	/**
	 * Despite the name, this reads bookAddDate; getter and setter share that one field.
	 */
	public String getBookAddTime() {
		return bookAddDate;
	}

	/**
	 * Writes the same bookAddDate field that getBookAddTime reads.
	 */
	public void setBookAddTime(String bookAddTime) {
		this.bookAddDate = bookAddTime;
	}

	public String getBookCoverPath() {
		return bookCoverPath;
	}

	public void setBookCoverPath(String bookCoverPath) {
		this.bookCoverPath = bookCoverPath;
	}

	public String getBookOpenTime() {
		return bookOpenTime;
	}

	public void setBookOpenTime(String bookOpenTime) {
		this.bookOpenTime = bookOpenTime;
	}

	public int getBookCategoryId() {
		return bookCategoryId;
	}

	public void setBookCategoryId(int bookCategoryId) {
		this.bookCategoryId = bookCategoryId;
	}

	public String getBookCategoryName() {
		return bookCategoryName;
	}

	public void setBookCategoryName(String bookCategoryName) {
		this.bookCategoryName = bookCategoryName;
	}

	public String getBookSize() {
		return bookSize;
	}

	public void setBookSize(String bookSize) {
		this.bookSize = bookSize;
	}

	/**
	 * The progress is a string, so any number in it is parsed by whoever reads it.
	 */
	public String getBookProgress() {
		return bookProgress;
	}

	public void setBookProgress(String bookProgress) {
		this.bookProgress = bookProgress;
	}

	/**
	 * The reading position is stored as text; its format is set by the reader that writes it.
	 */
	public String getBookCurrent() {
		return bookCurrent;
	}

	public void setBookCurrent(String bookCurrent) {
		this.bookCurrent = bookCurrent;
	}
}

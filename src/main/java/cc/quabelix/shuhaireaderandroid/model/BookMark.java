/*
 * Holds one bookmark as a plain bean: its name, begin position, detail text, progress and add time
 * as strings, and its own id, the owning book's id and its type as ints, each read and written
 * through a getter and setter that store values as given, with no checks.
 */
package cc.quabelix.shuhaireaderandroid.model;

/**
 * 书签
 */
public class BookMark {

	private String bookMarkName;

	/**
	 * Kept as a String, so callers parse or format any numeric position themselves.
	 */
	private String bookMarkBeginPosition;
	
	private String bookMarkDetail;
	
	private int bookMarkId;
	
	private String bookMarkProgress;
	
	private String bookMarkAddTime;
	
	/**
	 * Links the bookmark to a book by that book's int id.
	 */
	private int bookId;
	
	private int bookMarkType;

	public String getBookMarkName() {
		return bookMarkName;
	}

	public void setBookMarkName(String bookMarkName) {
		this.bookMarkName = bookMarkName;
	}

	public String getBookMarkBeginPosition() {
		return bookMarkBeginPosition;
	}

	public int getBookMarkType() {
		return bookMarkType;
	}

	public void setBookMarkType(int bookMarkType) {
		this.bookMarkType = bookMarkType;
	}


	public void setBookMarkBeginPosition(String bookMarkBeginPosition) {
		this.bookMarkBeginPosition = bookMarkBeginPosition;
	}

	public String getBookMarkDetail() {
		return bookMarkDetail;
	}

	public void setBookMarkDetail(String bookMarkDetail) {
		this.bookMarkDetail = bookMarkDetail;
	}

	public int getBookMarkId() {
		return bookMarkId;
	}

	public void setBookMarkId(int bookMarkId) {
		this.bookMarkId = bookMarkId;
	}

	public int getBookId() {
		return bookId;
	}

	public void setBookId(int bookId) {
		this.bookId = bookId;
	}

	public String getBookMarkProgress() {
		return bookMarkProgress;
	}

	public void setBookMarkProgress(String bookMarkProgress) {
		this.bookMarkProgress = bookMarkProgress;
	}

	public String getBookMarkAddTime() {
		return bookMarkAddTime;
	}

	public void setBookMarkAddTime(String bookMarkAddTime) {
		this.bookMarkAddTime = bookMarkAddTime;
	}
	
	
}

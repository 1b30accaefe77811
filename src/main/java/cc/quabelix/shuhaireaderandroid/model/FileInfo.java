/*
 * Describes one file or directory entry for a listing, with fileType set to ISDIR or ISFILE, and
 * tests a given name's suffix.
 */
package cc.quabelix.shuhaireaderandroid.model;

public class FileInfo {

	public static final int ISDIR = 0;

	public static final int ISFILE = 1;

	/** 文件名称 */
	public String fileName;

	/** 文件大小 */
	public String fileSize;

	/** 文件上次修改时间 */
	public String fileTime;

	/** 文件类型 */
	public int fileType;

	/** 文件路径 */
	public String filePath;

	/** 子文件数量 */
	public String childCount;

	/**
	 * 是否是TXT文件
	 * @param fileName
	 * @return
	 */
	public boolean isTXTFile(String fileName) {
		if (fileName.lastIndexOf(".") < 0)
			return false; // 过滤掉没有后缀名的文件
		// Uses contains on the text from the last dot, so "a.txtx" also passes; the test is
		// case-sensitive, so ".TXT" fails.
		String end = fileName.substring(fileName.lastIndexOf("."));
		return end.contains(".txt");
	}
	
	public boolean isEPUBFile(String fileName) {
		if (fileName.lastIndexOf(".") < 0)
			return false; // 过滤掉没有后缀名的文件
		String end = fileName.substring(fileName.lastIndexOf("."));
		return end.contains(".epub");
	}

	@Override
	public String toString() {
		return "FileInfo [fileName=" + fileName + ", fileSize=" + fileSize
				+ ", fileTime=" + fileTime + ", childCount=" + childCount + "]";
	}

	
}

/*
 * Serializable table-of-contents entry: title, chapter path and fragment id, plus a heading flag
 * and the name of its volume.
 */
package cc.quabelix.shuhaireaderandroid.model;

import java.io.Serializable;

public class TOC implements Serializable{
	
	private static final long serialVersionUID = 1L;

	/**
	 * 目录标题
	 */
	public String title;

	/**
	 * 章节文件实际路径
	 */
	public String href;
	
	/**
	 * 片段标识
	 */
	public String fragmentId;
	
	/**
	 * 是否是目录内的标题
	 */
	public boolean isParent;
	
	/**
	 * 目录所属的卷名称
	 */
	public String parentName;

	@Override
	public String toString() {
		return "TOC [title=" + title + ", href=" + href + ", fragmentId="
				+ fragmentId + ", isParent=" + isParent + ", parentName="
				+ parentName + "]";
	}
	
}

/*
 * Holds one table-of-contents entry: title, target href and optional fragment id. Nested entries
 * are kept in a child list that keeps the parse order.
 */
package cc.quabelix.shuhaireaderandroid.model;

import java.util.ArrayList;
import java.util.List;

/**
 * NCX中的一个目录项(navPoint)，子目录保持NCX中的嵌套和顺序
 */
public class TOCReference {

	private String title;

	private String href;

	private String fragmentId;

	/**
	 * Starts empty, so a leaf entry never returns null unless setChildren passes null.
	 */
	private List<TOCReference> children = new ArrayList<TOCReference>();

	public TOCReference(String title, String href, String fragmentId) {
		this.title = title;
		this.href = href;
		this.fragmentId = fragmentId;
	}

	public String getTitle() {
		return title;
	}

	public String getHref() {
		return href;
	}

	public String getFragmentId() {
		return fragmentId;
	}

	/**
	 * Returns the live list, so adding to it changes this entry.
	 */
	public List<TOCReference> getChildren() {
		return children;
	}

	public void setChildren(List<TOCReference> children) {
		this.children = children;
	}
}

/*
 * Holds the Dublin Core fields and cover id read from an OPF file; toString lists all but
 * identifier.
 */
package cc.quabelix.shuhaireaderandroid.model;

public class EpubMetadata {
	
	public String title;
	
	public String identifier;
	
	public String author;
	
	public String language;
	
	public String publishDate;
	
	public String coverImage;

	@Override
	public String toString() {
		return "EpubMetadata [title=" + title + ", author=" + author
				+ ", language=" + language + ", publishDate=" + publishDate
				+ ", coverImage=" + coverImage + "]";
	}
	
	
}

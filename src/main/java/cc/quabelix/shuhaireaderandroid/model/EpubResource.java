package cc.quabelix.shuhaireaderandroid.model;

import java.util.List;
import java.util.Map;

/**
 * EPUB电子书的所有资源，包含metadata/mainfest/spine
 */
public class EpubResource {
	/** metadata */
	public EpubMetadata epubMetadata;
	
	/** 章节 */
	public  List<String> spineList;
	
	/** 章节文件路径映射 , key : id    value : 章节路径  */
	public  Map<String, String> manifestMap;
}

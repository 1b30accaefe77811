/*
 * Finds the package files of an EPUB under a folder derived from the archive's file name and reads
 * its OPF package file. The constructor works out that folder; getEpubResource then reads
 * META-INF/container.xml to find the OPF path, parses the OPF's metadata, manifest and spine once,
 * and caches the result. The OPF path is cached in opfFilePath and shared by the path helpers,
 * which resolve manifest hrefs against the OPF's own folder.
 */
package cc.quabelix.shuhaireaderandroid.model;

import cc.quabelix.shuhaireaderandroid.utils.CommonUtils;
import cc.quabelix.shuhaireaderandroid.utils.DomUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EpubBook {
	
	public String originalPath;

	public String decompressPath;
	
	public String opfFilePath;
	
	private EpubResource epubResource;
	
	/**
	 * Only stores the path and derives the folder; no file is read until a resource or path method
	 * is called.
	 */
	public EpubBook(String epubFilePath){
		this.originalPath = epubFilePath;
		this.decompressPath = generateDecompressPath();
	}
	
	/**
	 * 获取EPUB的资源
	 * @return
	 * @throws IOException 
	 */
	public EpubResource getEpubResource() throws IOException{
		//1.获取opf文件路径
		//2.获取opf文件内数据
		if (this.epubResource == null) {
			// Must run first, because getEpubResourceInfo opens opfFilePath, which this sets on
			// first use.
			this.getOPFPath();
			this.epubResource = this.getEpubResourceInfo();
		}
		return this.epubResource; 
	}

	
	private String generateDecompressPath(){
		// E.g. "/sdcard/Books/moby.epub" gives "moby", so the folder is the book directory plus
		// "/moby".
		String fileName = originalPath.substring(originalPath.lastIndexOf(File.separator)+1);
		// Expects the name to contain a dot; the text from the last dot on is dropped.
		fileName = fileName.substring(0, fileName.lastIndexOf("."));
		return CommonUtils.getApplicationBookDirectory() + File.separator + fileName;
	}
	
	public String getDecompressPath(){
		return this.decompressPath;
	}
	/*
		<?xml version="1.0"?>
		<container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container">
			<rootfiles>
			    <rootfile full-path="EPUB/package.opf" media-type="application/oebps-package+xml"/>
			</rootfiles>
		</container>
	 */
	
	private void generateOPFPath() throws IOException{
		// The container file sits at this fixed path inside the folder; if it is absent,
		// FileInputStream throws FileNotFoundException, an IOException.
		String containerPath = decompressPath + File.separator + "META-INF" + File.separator + "container.xml";
		FileInputStream in = new FileInputStream(containerPath);
		try {
			Document document = DomUtils.getDocument(in);
			Element root = document.getDocumentElement();
			
			// Only the first rootfile is used; its full-path is relative to the folder, e.g.
			// "EPUB/package.opf".
			Element rootfile = (Element)root.getElementsByTagName("rootfile").item(0);
			opfFilePath = decompressPath + File.separator + rootfile.getAttribute("full-path");
		} finally {
			in.close();
		}
	}
	/**
	 * 获取OPF文件的路径
	 * @throws IOException 
	 */
	private String getOPFPath() throws IOException{
		// Lazily fills opfFilePath so the container is read at most once per instance.
		if (opfFilePath == null) {
			generateOPFPath();
		}
		return opfFilePath;
	}
	
	public String getResourcePath() throws IOException{
		if (opfFilePath == null) {
			generateOPFPath();
		}
		// E.g. "<folder>/EPUB/package.opf" gives "<folder>/EPUB", the base that manifest hrefs are
		// resolved against.
		return opfFilePath.substring(0,opfFilePath.lastIndexOf(File.separator));
	}
	
	/**
	 * 从OPF文件中获取文件信息
	 * @return
	 * @throws IOException 
		<metadata xmlns:dc="http://purl.org/dc/elements/1.1/" xmlns:oebpackage="http://openebook.org/namespaces/oeb-package/1.0/">
	        <dc:identifier id="BookID">urn:uuid:422938234572342934234852</dc:identifier>
	        <dc:title>Moby Dick; Or, the Whale</dc:title>
	        <dc:creator>Melville, Herman</dc:creator>
	        <dc:language>en</dc:language>
	        <dc:date>2003-01-01</dc:date>
	        <meta name="cover" content="cover-image"/>
	    </metadata>
	    <manifest>
        	<item id="ncxtoc" media-type="application/x-dtbncx+xml" href="toc.ncx"/>
        	<item id="myitem" href="myitem.xhtml" media-type="application/xhtml+xml"/>
	    </manifest>
	    <spine toc="ncxtoc"> 
        	<itemref idref="myitem"/>
    		</spine>
	 */
	private EpubResource getEpubResourceInfo() throws IOException{
		// Each call builds a fresh resource; getEpubResource keeps only the first.
		EpubResource epubResource = new EpubResource();
		FileInputStream in = new FileInputStream(this.opfFilePath);
		try {
			Document document = DomUtils.getDocument(in);
			Element root = document.getDocumentElement();
			// metaData
			epubResource.epubMetadata =  getMetadata(root);
			// manifest
			epubResource.manifestMap = getManifestMap(root);
			// spine
			epubResource.spineList = getSpineList(root,epubResource.manifestMap);
		} finally {
			in.close();
		}
		return epubResource;
	}
	
	private List<String> getSpineList(Element root,Map<String, String> manifestMap){
		List<String>  spineList = new ArrayList<String>();
		Element spineElement = (Element)root.getElementsByTagName("spine").item(0);
		NodeList spineNodes = spineElement.getChildNodes();
		for(int i=0;i<spineNodes.getLength();i++){
			Node node = spineNodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE ) {
				// Turns each itemref's idref into its manifest href, so the list holds hrefs in
				// reading order; an idref with no manifest entry adds null.
				String href = manifestMap.get(((Element)node).getAttribute("idref"));
				spineList.add(href);
			}
		}
		return spineList;
	}
	
	private Map<String, String> getManifestMap(Element root){
		Map<String, String> map = new HashMap<String, String>();
		Element manifestElement = (Element)root.getElementsByTagName("manifest").item(0);
		NodeList childNodes = manifestElement.getChildNodes();
		for(int i=0;i<childNodes.getLength();i++){
			Node node = childNodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element item = (Element)node;
				// Maps id to href; if an id repeats, the later href replaces the earlier one.
				map.put(item.getAttribute("id"), item.getAttribute("href"));
			}
		}
		return map;
	}
	
	private EpubMetadata getMetadata(Element root){
		EpubMetadata metadata = new EpubMetadata();
		// Only the first metadata element is read; a field that appears twice keeps the later
		// value.
		Element metadataElement = (Element)root.getElementsByTagName("metadata").item(0);
		NodeList childNodes = metadataElement.getChildNodes();
		for(int i=0;i<childNodes.getLength();i++){
			Node node = childNodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element item = (Element)node;
				// Compares the full qualified name, so only elements written with the "dc" prefix
				// are recognised.
				if ("dc:identifier".equals(item.getNodeName())) {
					metadata.identifier = item.getTextContent();
				}
				if ("dc:title".equals(item.getNodeName())) {
					metadata.title = item.getTextContent();
				}
				if ("dc:creator".equals(item.getNodeName())) {
					metadata.author = item.getTextContent();
				}
				if ("dc:language".equals(item.getNodeName())) {
					metadata.language = item.getTextContent();
				}
				if ("dc:date".equals(item.getNodeName())) {
					metadata.publishDate = item.getTextContent();
				}
				if ("meta".equals(item.getNodeName()) && "cover".equals(item.getAttribute("name"))) {
					// Stores the manifest id named by content, not a path; getFullPathById turns
					// it into a file path.
					metadata.coverImage = item.getAttribute("content");
				}
			}
		}
		return metadata;
	}
	
	public String getFullPathById(String idref) throws IOException{
		// May trigger the full parse, then joins the OPF folder and the manifest href for that id.
		return getResourcePath() + File.separator + this.getEpubResource().manifestMap.get(idref);
	}
	
	public String getChapterPathBySpineHref(String spineHref) throws IOException{
		// Takes an href already read from spineList, so no manifest lookup is needed.
		return getResourcePath() + File.separator + spineHref;
	}
	
}

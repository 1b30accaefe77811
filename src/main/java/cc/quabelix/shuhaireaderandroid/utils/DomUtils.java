/*
 * Small DOM helpers for reading EPUB XML. getDocument parses a stream into a Document, and the
 * other methods look up elements, attributes and text inside it.
 */
package cc.quabelix.shuhaireaderandroid.utils;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * DOM解析工具类，用于container.xml、OPF和NCX文件
 */
public class DomUtils {

	/**
	 * 解析输入流为Document，解析失败时抛出IOException
	 */
	public static Document getDocument(InputStream in) throws IOException {
		try {
			// The default factory is not namespace aware, so later tag lookups compare the full
			// name, including any prefix.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} catch (ParserConfigurationException e) {
			// Both parser errors are wrapped, so callers handle only IOException.
			throw new IOException(e);
		} catch (SAXException e) {
			throw new IOException(e);
		}
	}

	/**
	 * 按文档顺序返回parent下第一个名为tagName的元素，没有时返回null
	 */
	public static Element getFirstElementByTagName(Element parent, String tagName) {
		// getElementsByTagName searches all descendants in document order, not only direct
		// children.
		NodeList nodes = parent.getElementsByTagName(tagName);
		if (nodes.getLength() == 0) {
			return null;
		}
		return (Element) nodes.item(0);
	}

	public static String getAttribute(Element element, String name) {
		// DOM returns an empty string, not null, for a missing attribute.
		return element.getAttribute(name);
	}

	/**
	 * 拼接元素下所有文本子节点的内容
	 */
	public static String getTextChildrenContent(Element element) {
		StringBuilder result = new StringBuilder();
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			// Only direct text and CDATA children are joined; text inside child elements is
			// skipped.
			if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
				result.append(node.getNodeValue());
			}
		}
		return result.toString();
	}
}

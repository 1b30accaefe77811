/*
 * Reads an NCX table of contents into a tree of TOCReference objects. parserNCX parses the file
 * into a DOM, finds the first navMap element and passes its children to readNavPoints, which keeps
 * only navPoint elements and calls readNavPoint for each. readNavPoint calls readNavPoints on its
 * own children, so nested navPoints become child references at any depth. Each entry's label comes
 * from navLabel and its text element, and its target from the content element's src, split at '#'
 * into a file part and a fragment part.
 */
package cc.quabelix.shuhaireaderandroid.saxparser;

import cc.quabelix.shuhaireaderandroid.model.TOCReference;
import cc.quabelix.shuhaireaderandroid.utils.DomUtils;
import cc.quabelix.shuhaireaderandroid.utils.StringUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NCXDocumentParser {
	
	public static List<TOCReference> parserNCX(String ncxFilePath) throws IOException{
		List<TOCReference>  tocResources = null;
		FileInputStream in = new FileInputStream(ncxFilePath);
		try {
			Document document = DomUtils.getDocument(in);
			
			Element root = document.getDocumentElement();
			Element navMapElement = DomUtils.getFirstElementByTagName(root, "navMap");
			tocResources = readNavPoints(navMapElement.getChildNodes());
		} finally {
			// Closes the stream in finally, so it is released even when parsing throws.
			in.close();
		}
		return tocResources;
	}
	
    private static List<TOCReference> readNavPoints(NodeList navpoints) {
        List<TOCReference> result = new ArrayList<TOCReference>();
        for (int i = 0; i < navpoints.getLength(); i++) {
            Node node = navpoints.item(i);
            // Skips whitespace text and sibling elements such as navLabel and content, so only
            // navPoint elements become entries.
            if ((node.getNodeType() != Node.ELEMENT_NODE)
                    || (!node.getNodeName().equals("navPoint"))) {
                continue;
            }

            TOCReference navpoint = readNavPoint((Element) node);
            result.add(navpoint);
        }
        return result;
    }
    
    private static TOCReference readNavPoint(Element navpointElement) {
        String label = readNavLabel(navpointElement);

        String reference = readNavReference(navpointElement);
        String href = StringUtil.substringBefore(reference, '#');
        String fragmentId = StringUtil.substringAfter(reference, '#');
        TOCReference result = new TOCReference(label, href, fragmentId);

        // Recursion stops at navPoints with no navPoint children, which get an empty child list.
        result.setChildren(readNavPoints(navpointElement.getChildNodes()));
        return result;
    }
    
    private static String readNavReference(Element navpointElement) {
        Element contentElement = DomUtils.getFirstElementByTagName(navpointElement,
                "content");
        String result = DomUtils.getAttribute(contentElement, "src");
        try {
			// Decoding runs before the split, e.g. "%20" becomes a space; a '+' is kept, as in a
			// file name.
			result = URLDecoder.decode(result.replace("+", "%2B"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// If decoding throws, result still holds the raw src, so the undecoded value is
			// returned.
			e.printStackTrace();
		}
        return result;
    }
    
    private static String readNavLabel(Element navpointElement) {
        Element navLabel = DomUtils.getFirstElementByTagName(navpointElement,
                "navLabel");
        Element textElement = DomUtils.getFirstElementByTagName(navLabel,
                "text");
        return DomUtils.getTextChildrenContent(textElement);
    }

}

/*
 * Turns chapter markup, fed through SAX callbacks, into a flat list of PageTextContent entries in
 * the order they finish. Paragraph and heading text is buffered across characters calls and
 * emitted at the closing tag, together with a heading's id. Each non-blank text chunk inside an a
 * element becomes its own link entry at once, and each img src becomes an image entry at the start
 * tag. startDocument creates the list, so it has to run before any other callback, and
 * getPageTextContents is read once parsing ends.
 */
package cc.quabelix.shuhaireaderandroid.saxparser;

import cc.quabelix.shuhaireaderandroid.model.PageTextContent;
import cc.quabelix.shuhaireaderandroid.utils.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxParserTextHandler extends DefaultHandler {

	/**
	 * Created anew in startDocument, so each parse with this handler starts an empty list.
	 */
	private ArrayList<PageTextContent> mPageTextContents;

	private String mContent = "";

	private boolean isH1Tag;
	private boolean isPTag;
	private boolean isImgTag;
	private boolean isDivTag;
	private boolean isATag;

	/**
	 * Set only when an h1 or h2 starts and cleared after every p, h1 or h2 end, so a paragraph
	 * entry carries an id only if it closes while a heading's id is still set.
	 */
	private String mFragmentId;

	public ArrayList<PageTextContent> getPageTextContents() {
		return mPageTextContents;
	}

	@Override
	public void startDocument() throws SAXException {
		mPageTextContents = new ArrayList<PageTextContent>();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// h2 shares the h1 flag and is emitted as H1_TAG, so both heading levels come out the
		// same.
		if ("h1".equals(qName) || "h2".equals(qName)) {
			isH1Tag = true;
			mFragmentId = getFragmentId(attributes);
		}
		if ("p".equals(qName)) {
			isPTag = true;
		}
		if ("img".equals(qName)) {
			isImgTag = true;
			// The image entry is added at its start tag, so it lands in the list before the
			// paragraph that contains it, which is only added at the paragraph's end.
			addImageToArray(attributes);
		}
		if ("div".equals(qName)) {
			isDivTag = true;
		}
		if ("a".equals(qName)) {
			isATag = true;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if ("p".equals(qName)) {
			isPTag = false;
			// Emitted even when nothing was buffered, giving an entry with empty content.
			addContentToArray(PageTextContent.P_TAG);
		} else if ("h1".equals(qName) || "h2".equals(qName)) {
			isH1Tag = false;
			addContentToArray(PageTextContent.H1_TAG);
		} else if ("img".equals(qName)) {
			isImgTag = false;
		} else if ("div".equals(qName)) {
			isDivTag = false;
		} else if ("a".equals(qName)) {
			isATag = false;
		}
		// Only the end of a paragraph or heading clears the buffer and the id, so text around
		// inline elements such as links or bold text stays in its entry.
		if ("p".equals(qName) || "h1".equals(qName) || "h2".equals(qName)) {
			mFragmentId = null;
			mContent = "";
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		String content = new String(ch, start, length);
		// Whitespace-only chunks make no link entry, but inside a paragraph or heading they stay in
		// the buffer, so words on either side of an inline element are not joined.
		if (StringUtil.isNotBlank(content)) {
			if (isH1Tag) {
				mContent += content;
			}
			if (isPTag) {
				mContent += content;
			}
			// Link text inside a paragraph is also added to the buffer: for <p>see <a>note</a></p>
			// the list gets A "note" first, then P "see note".
			if (isATag) {
				PageTextContent textContent = new PageTextContent();
				textContent.tagType = PageTextContent.A_TAG;
				textContent.content = content;
				mPageTextContents.add(textContent);
			}
		} else if (isH1Tag || isPTag) {
			mContent += content;
		}
	}

	private void addContentToArray(int tagType) {
		PageTextContent textContent = new PageTextContent();
		textContent.tagType = tagType;
		textContent.content = mContent;
		textContent.fragmentId = mFragmentId;
		mPageTextContents.add(textContent);
	}

	/**
	 * Returns the value of the first attribute whose qualified name is exactly "id", or null if
	 * there is none.
	 */
	private String getFragmentId(Attributes attributes) {
		String fragmentId = null;
		for (int i = 0; i < attributes.getLength(); i++) {
			if (attributes.getQName(i).equals("id")) {
				fragmentId = attributes.getValue(i);
				break;
			}
		}
		return fragmentId;
	}

	private String buildString(char[] ch, int start, int length) {
		String content = "";
		for (int i = start; i < length; i++) {
			if (ch[i] != '\0' && ch[i] != ' ') {
				content += ch[i];
			}
		}
		return content;
	}

	private void addImageToArray(Attributes attributes) {
		if (attributes != null) {
			for (int i = 0; i < attributes.getLength(); i++) {
				if (attributes.getQName(i).equals("src")) {
					PageTextContent textContent = new PageTextContent();
					String content = attributes.getValue(i);
					//避免出现src="../Images/1147_01.png"这种格式
					content = content.substring(content.lastIndexOf("/") + 1);
					try {
						//图片名称解码
						content = URLDecoder.decode(content.replace("+", "%2B"), "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					textContent.tagType = PageTextContent.IMG_TAG;
					textContent.content = content;
					mPageTextContents.add(textContent);
				}
			}
		}
	}
}

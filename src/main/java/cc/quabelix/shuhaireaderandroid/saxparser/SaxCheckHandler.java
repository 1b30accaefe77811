/*
 * Watches SAX start tags and reports through getXmlType whether any ruby element appeared; the
 * flag starts true and only ever changes to false.
 */
package cc.quabelix.shuhaireaderandroid.saxparser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 检测SAX解析项
 *
 */
public class SaxCheckHandler extends DefaultHandler {

	private  boolean isNormalXml = true;
	
	public boolean getXmlType(){
		return isNormalXml;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)throws SAXException {
		if("ruby".equals(qName)){
			isNormalXml = false;
		}
	}
	
}

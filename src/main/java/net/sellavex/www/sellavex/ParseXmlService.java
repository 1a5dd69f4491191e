/*
 * Parses an XML stream into a flat map from the tag name of each child element of the root to that
 * element's trimmed text.
 */
package net.sellavex.www.sellavex;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the site's small XML files (update and promotion): each child element of the root becomes
 * a key holding its trimmed text.
 */
public class ParseXmlService {

	public HashMap<String, String> parsePromotionXml(InputStream inStream) throws Exception {
		HashMap<String, String> hashMap = new HashMap<String, String>();
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inStream);
		NodeList children = document.getDocumentElement().getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				// Only element children count, so whitespace text and comments between them are
				// skipped. A repeated tag keeps its last text. A nested element's value is the
				// text of all its descendants joined together.
				hashMap.put(((Element) child).getTagName(), child.getTextContent().trim());
			}
		}
		return hashMap;
	}
}

/* Stand-in for the designer's node factory: new nodes start in a document of their own. */
package com.stambia.md.util;

import com.stambia.md.MdNode;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;

public class MdFactoryHelper {
	public static MdNode createMdNode(String defType) {
		try {
			Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("node");
			element.setAttribute("defType", defType);
			return MdNode.of(element);
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}
}

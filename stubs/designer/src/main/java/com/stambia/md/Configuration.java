/* Stand-in for the designer's configuration: a place in the metadata that XPath reads from. */
package com.stambia.md;

import javax.xml.xpath.XPathExpressionException;

public interface Configuration {
	MdNode evaluateMdNode(String xpath) throws XPathExpressionException;
}

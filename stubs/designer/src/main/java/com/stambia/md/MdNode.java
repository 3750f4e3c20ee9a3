/*
 * Stand-in for the designer's metadata node: one element of an XML metadata document.
 * Element names are node kinds, XML attributes are the node's attributes by short code.
 */
package com.stambia.md;

import com.stambia.tech.Property;

import java.io.File;
import java.math.BigInteger;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IActionFilter;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MdNode implements Configuration, IAdaptable, IActionFilter {
	private static final Map<Node, MdNode> NODES = new HashMap<>();
	private static final XPath XPATH = XPathFactory.newInstance().newXPath();
	private final Element element;
	private final List<Attribute> attributes = new ArrayList<>();
	private Object connection;

	private MdNode(Node element) {
		this.element = (Element) element;
	}

	public static synchronized MdNode of(Node element) {
		return NODES.computeIfAbsent(element, MdNode::new);
	}

	public static MdNode load(File file) throws Exception {
		return of(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement());
	}

	public void save(File file) throws Exception {
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(element.getOwnerDocument()), new StreamResult(file));
	}

	public String getAttributeValue(String shortCode) {
		return element.hasAttribute(shortCode) ? element.getAttribute(shortCode) : null;
	}

	public void setAttribute(String shortCode, String value, boolean internal) {
		if (value == null)
			element.removeAttribute(shortCode);
		else
			element.setAttribute(shortCode, value);
	}

	public String getName() {
		return getAttributeValue("name");
	}

	public void setName(String name) {
		setAttribute("name", name, false);
	}

	public String getDefType() {
		return getAttributeValue("defType");
	}

	public void setPosition(BigInteger position) {
		setAttribute("position", position.toString(), false);
	}

	/** Takes the node into the document of the node that will hold it. */
	public void setSubstituteContainer(MdNode container) {
		container.element.getOwnerDocument().adoptNode(element);
	}

	/** The child nodes, as a live list. */
	public List<MdNode> getNode() {
		return new AbstractList<MdNode>() {
			private List<MdNode> children() {
				List<MdNode> children = new ArrayList<>();
				for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
					if (n instanceof Element)
						children.add(of(n));
				return children;
			}

			@Override
			public MdNode get(int index) {
				return children().get(index);
			}

			@Override
			public int size() {
				return children().size();
			}

			@Override
			public void add(int index, MdNode node) {
				element.insertBefore(node.element, index < size() ? get(index).element : null);
			}

			@Override
			public MdNode remove(int index) {
				MdNode node = get(index);
				element.removeChild(node.element);
				return node;
			}
		};
	}

	public List<Attribute> getAttribute() {
		return attributes;
	}

	public Property getPropertyByShortCode(String shortCode) {
		return Property.get(getDefType(), shortCode);
	}

	public Attribute getAttributeByShortCode(String shortCode) {
		Property property = getPropertyByShortCode(shortCode);
		for (Attribute attribute : attributes)
			if (property != null && property.getFullCode().equals(attribute.getDefType()))
				return attribute;
		return null;
	}

	public String evaluate(String xpath) throws XPathExpressionException {
		return (String) evaluate(xpath, XPathConstants.STRING);
	}

	/** XPath objects are not thread-safe: all nodes share one, one evaluation at a time. */
	private Object evaluate(String xpath, QName type) throws XPathExpressionException {
		synchronized (XPATH) {
			return XPATH.evaluate(xpath, element, type);
		}
	}

	/** Evaluates an XPath expression, or a designer variable such as INTERNAL_MODULE. */
	public String evaluateXpathExpression(String expression) throws XPathExpressionException {
		return evaluate("INTERNAL_MODULE".equals(expression) ? "ancestor-or-self::server[1]/@module" : expression);
	}

	@Override
	public MdNode evaluateMdNode(String xpath) throws XPathExpressionException {
		Node node = (Node) evaluate(xpath, XPathConstants.NODE);
		return node == null ? null : of(node);
	}

	public List<MdNode> evaluateMdSet(String xpath) throws XPathExpressionException {
		List<MdNode> nodes = new ArrayList<>();
		for (Node node : nodeSet(xpath))
			nodes.add(of(node));
		return nodes;
	}

	public List<String> evaluateMdStringList(String xpath) throws XPathExpressionException {
		List<String> values = new ArrayList<>();
		for (Node node : nodeSet(xpath))
			values.add(node.getTextContent());
		return values;
	}

	private List<Node> nodeSet(String xpath) throws XPathExpressionException {
		NodeList list = (NodeList) evaluate(xpath, XPathConstants.NODESET);
		List<Node> nodes = new ArrayList<>();
		for (int i = 0; i < list.getLength(); i++)
			nodes.add(list.item(i));
		return nodes;
	}

	public Object getConnection() {
		return connection;
	}

	public void setConnection(Object connection) {
		this.connection = connection;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return adapter.isInstance(this) ? adapter.cast(this) : null;
	}

	/** Lets property pages filter on a node attribute, such as defType. */
	@Override
	public boolean testAttribute(Object target, String name, String value) {
		return value.equals(getAttributeValue(name));
	}

	@Override
	public String toString() {
		return getName();
	}
}

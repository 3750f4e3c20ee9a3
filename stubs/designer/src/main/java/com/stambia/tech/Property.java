/* Stand-in for the designer's technology property, read from the stand-in's technology.xml. */
package com.stambia.tech;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Property {
	private static Map<String, Property> properties;
	private final String fullCode;
	private final String shortCode;
	private final Element definition;

	private Property(String defType, Element definition) {
		this.shortCode = definition.getAttribute("code");
		this.fullCode = defType + "." + shortCode;
		this.definition = definition;
	}

	public static synchronized Property get(String fullCode) {
		if (properties == null) {
			properties = new HashMap<>();
			try {
				NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(Property.class.getResourceAsStream("technology.xml")).getElementsByTagName("property");
				for (int i = 0; i < list.getLength(); i++) {
					Element definition = (Element) list.item(i);
					Property property = new Property(((Element) definition.getParentNode()).getAttribute("code"), definition);
					properties.put(property.fullCode, property);
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return properties.get(fullCode);
	}

	public static Property get(String defType, String shortCode) {
		return get(defType + "." + shortCode);
	}

	public String getFullCode() {
		return fullCode;
	}

	public String getShortCode() {
		return shortCode;
	}

	public String getLabel() {
		return definition.getAttribute("label");
	}

	public PropertyType getType() {
		return definition.hasAttribute("type") ? PropertyType.valueOf(definition.getAttribute("type")) : PropertyType.STRING;
	}

	public String getReverseUpdateXpathQuery() {
		return definition.getAttribute("reverseUpdateXpathQuery");
	}
}

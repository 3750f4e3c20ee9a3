/*
 * Stand-in for a connection to Salesforce: the org is the XML file at the authentication end point, which names
 * its user, password and security token, and describes its sObjects and their fields with the API's names.
 */
package com.stambia.salesforce.connector;

import com.zenriza.addons.salesforce.core.ISalesForceConnection;
import com.zenriza.addons.salesforce.core.SFEntity;
import com.zenriza.addons.salesforce.core.SFField;
import com.zenriza.addons.salesforce.core.SFMetaData;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SalesForceConnection implements ISalesForceConnection, SFMetaData {
	private final String login;
	private final String password;
	private final String securityToken;
	private final String authEndPoint;
	private String authenticationProperties;
	private String proxyHost;
	private int proxyPort;
	private String proxyUsername;
	private String proxyPassword;
	private Element org;

	SalesForceConnection(String login, String password, String securityToken, String authEndPoint) {
		this.login = login;
		this.password = password;
		this.securityToken = securityToken;
		this.authEndPoint = authEndPoint;
	}

	@Override
	public void login() throws Exception {
		Element org = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(authEndPoint)).getDocumentElement();
		if (!org.getAttribute("user").equals(login) || !org.getAttribute("password").equals(password)
				|| !org.getAttribute("securityToken").equals(securityToken))
			throw new Exception("INVALID_LOGIN: Invalid username, password, security token; or user locked out");
		this.org = org;
	}

	@Override
	public void logout() {
		// Logging out only drops the parsed org, so getMetaData and every lookup throw "Not logged
		// in" until the next login; no remote session is ended.
		org = null;
	}

	@Override
	public SFMetaData getMetaData() {
		if (org == null)
			throw new IllegalStateException("Not logged in");
		return this;
	}

	@Override
	public List<SFEntity> getEntities() {
		List<SFEntity> entities = new ArrayList<>();
		for (Element sObject : sObjects())
			entities.add(describe(SFEntity.class, sObject));
		return entities;
	}

	@Override
	public Map<String, List<SFField>> getFields(List<String> sObjectNames) {
		Map<String, List<SFField>> fields = new HashMap<>();
		for (Element sObject : sObjects()) {
			if (sObjectNames.contains(sObject.getAttribute("name"))) {
				List<SFField> list = new ArrayList<>();
				for (Element field : elements(sObject, "field"))
					list.add(describe(SFField.class, field));
				fields.put(sObject.getAttribute("name"), list);
			}
		}
		return fields;
	}

	private List<Element> sObjects() {
		getMetaData();
		return elements(org, "sObject");
	}

	private static List<Element> elements(Element parent, String name) {
		NodeList list = parent.getElementsByTagName(name);
		List<Element> elements = new ArrayList<>();
		for (int i = 0; i < list.getLength(); i++)
			elements.add((Element) list.item(i));
		return elements;
	}

	/** A description whose getX() or isX() reads the XML attribute x, as its return type. */
	private static <T> T describe(Class<T> type, Element element) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			String name = method.getName().replaceFirst("^(get|is)", "");
			name = Character.toLowerCase(name.charAt(0)) + name.substring(1);
			String value = element.getAttribute(name);
			Class<?> result = method.getReturnType();
			if (result == boolean.class)
				return Boolean.valueOf(value);
			if (result == int.class)
				return value.isEmpty() ? 0 : Integer.valueOf(value);
			if (result == String[].class)
				return value.isEmpty() ? new String[0] : value.split(",");
			return element.hasAttribute(name) ? value : null;
		}));
	}

	/**
	 * The authentication properties and all four proxy settings are only stored and never read,
	 * since the stub reads a local file; they change neither login nor any lookup.
	 */
	@Override
	public void setAuthenticationProperties(String properties) {
		this.authenticationProperties = properties;
	}

	@Override
	public void setProxyHost(String host) {
		this.proxyHost = host;
	}

	@Override
	public void setProxyPort(int port) {
		this.proxyPort = port;
	}

	@Override
	public void setProxyUsername(String user) {
		this.proxyUsername = user;
	}

	@Override
	public void setProxyPassword(String password) {
		this.proxyPassword = password;
	}
}

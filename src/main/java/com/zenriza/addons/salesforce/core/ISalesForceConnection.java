/*
 * Declares a Salesforce connection: setters for authentication properties and proxy settings,
 * login and logout, and access to the org's metadata.
 */
package com.zenriza.addons.salesforce.core;

public interface ISalesForceConnection {
	void login() throws Exception;

	void logout() throws Exception;

	SFMetaData getMetaData() throws Exception;

	void setAuthenticationProperties(String properties);

	void setProxyHost(String host);

	void setProxyPort(int port);

	void setProxyUsername(String user);

	void setProxyPassword(String password);
}

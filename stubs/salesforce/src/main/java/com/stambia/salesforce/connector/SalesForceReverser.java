/* Stand-in for the Salesforce module's connector: it connects to an org described by an XML file. */
package com.stambia.salesforce.connector;

import com.zenriza.addons.salesforce.core.IReverser;
import com.zenriza.addons.salesforce.core.ISalesForceConnection;

public class SalesForceReverser implements IReverser {
	@Override
	public ISalesForceConnection connect(String login, String password, String securityToken, String authEndPoint) {
		return new SalesForceConnection(login, password, securityToken, authEndPoint);
	}
}

package com.zenriza.addons.salesforce.core;

/**
 * The entry point of the Salesforce connector module.
 */
public interface IReverser {
	ISalesForceConnection connect(String login, String password, String securityToken, String authEndPoint) throws Exception;
}

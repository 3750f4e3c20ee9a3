package com.zenriza.addons.salesforce.core;

/**
 * An sObject, as Salesforce describes it.
 */
public interface SFEntity {
	String getName();

	String getLabel();

	String getPluralLabel();

	/**
	 * The prefix of this sObject's record Ids, such as a01 for Invoice__c in the sample.
	 */
	String getKeyprefix();

	boolean isCreateable();

	boolean isCustom();

	boolean isDeletable();

	boolean isUpdatable();
}

/*
 * Read-only describe data for one sObject field. It covers naming (name, label, help text),
 * capability flags such as createable, updateable, filterable, groupable and sortable, and sizing
 * (length, byte length, digits, precision, scale). It also covers formulas and defaults, and
 * relationship data that ends in the names of the referenced sObjects. Only getters are declared,
 * so callers read these values and never set them through this type.
 */
package com.zenriza.addons.salesforce.core;

/**
 * A field of an sObject, as Salesforce describes it. getType() gives the API's type name, such as _boolean.
 */
public interface SFField {
	String getName();

	String getLabel();

	String getType();

	boolean isUpdateable();

	boolean isSortable();

	boolean isNillable();

	boolean isCreateable();

	boolean isGroupable();

	boolean isFilterable();

	boolean isCustom();

	boolean isCaseSensitive();

	boolean isExternalId();

	boolean isNameField();

	boolean isAutoNumber();

	boolean isUnique();

	boolean isCalculated();

	int getByteLength();

	boolean isDefaultOnCreate();

	String getDefaultValueFormula();

	boolean isDeleteOnCascade();

	boolean isDependPickList();

	int getDigits();

	boolean isDisplayLocationInDecimal();

	String getFormula();

	boolean isHtmlFormatted();

	boolean isIdLookup();

	String getInlineHelpText();

	int getLength();

	int getPrecision();

	String getRelationshipName();

	int getRelationshipOrder();

	boolean isRestrictedDelete();

	boolean isRestrictedPicklist();

	int getScale();

	String getSoapType();

	boolean isWriteRequiresMasterRead();

	String[] getReferences();
}

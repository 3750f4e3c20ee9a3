package com.zenriza.addons.salesforce.core;

import java.util.List;
import java.util.Map;

public interface SFMetaData {
	List<SFEntity> getEntities() throws Exception;

	/**
	 * @return the fields of each of the sObjects, by sObject name
	 */
	Map<String, List<SFField>> getFields(List<String> sObjectNames) throws Exception;
}

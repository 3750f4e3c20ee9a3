/*
 * Exposes localized UI strings as public static fields that NLS fills in when the class loads.
 * NLS.initializeMessages matches each field name, such as SalesForceWizard_0, to the key of the
 * same name in the properties bundle named by BUNDLE_NAME.
 */
package com.zenriza.addons.salesforce;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Base name of the properties bundle, looked up on the classpath, so the properties file must
	 * sit at the matching package path.
	 */
	private static final String BUNDLE_NAME = "com.zenriza.addons.salesforce.messages"; //$NON-NLS-1$
	public static String SalesForceConnectionComposite_1;
	public static String SalesForceConnectionComposite_10;
	public static String SalesForceConnectionComposite_12;
	public static String SalesForceConnectionComposite_13;
	public static String SalesForceConnectionComposite_14;
	public static String SalesForceConnectionComposite_2;
	public static String SalesForceConnectionComposite_6;
	public static String SalesForceConnectionComposite_11;
	public static String SalesForceConnectionComposite_22;
	public static String SalesForceConnectionComposite_21;
	public static String SalesForceReverse_0;
	public static String SalesForceReverse_1;
	public static String SalesForceReverse_5;
	public static String SalesForceReverse_114;
	public static String SalesForceReverse_119;
	public static String SalesForceReverse_113;
	public static String SalesForceReverse_120;
	public static String SalesForceReverseComposite_1;
	public static String SalesForceReverseComposite_2;
	public static String SalesForceReverseComposite_15;
	public static String SalesForceReverseComposite_13;
	public static String SalesForceReverseComposite_0;
	public static String SalesForceConnectionComposite_15;
	public static String SalesForceReverseComposite_12;
	public static String SalesForceWizard_0;
	public static String SalesForceWizard_1;
	public static String SalesForceWizard_2;
	public static String SalesForceWizard_3;
	public static String SalesForceWizard_4;
	public static String SalesForceWizard_5;
	public static String SalesForceWizard_6;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private so the class is used only through its static fields.
	 */
	private Messages() {
	}
}

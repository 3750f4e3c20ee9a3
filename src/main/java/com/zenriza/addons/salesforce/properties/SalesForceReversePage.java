/*
 * Embeds the reverse panel in a property page without Default and Apply buttons, rooted at the
 * nearest server node at or above the page's node, and runs the reverse when OK is pressed.
 */
package com.zenriza.addons.salesforce.properties;

import com.zenriza.md.ui.editor.ui.MdPropertyPage;
import com.stambia.md.MdNode;

import javax.xml.xpath.XPathExpressionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class SalesForceReversePage extends MdPropertyPage {

	private SalesForceReverseComposite composite;
	private final Logger	logger		= LogManager.getLogger(SalesForceReversePage.class);

	@Override
	public void dispose() {
		super.dispose();
		// The panel is disposed only if it was created and is still alive.
		if (composite!=null && !composite.isDisposed()) {
			composite.dispose();
		}
	}

	@Override
	public boolean performOk() {
		
		if (composite!=null) {
			// The reverse runs and finishes before the page's normal OK handling, because the
			// progress dialog does not fork.
			composite.reverse();
		}
		return super.performOk();
	}

	@Override
	protected Control createContents(Composite parent) {
		noDefaultAndApplyButton();

		composite = new SalesForceReverseComposite(parent, 4) {

			@Override
			public MdNode getNode() {
				try {
					return getMdNode().evaluateMdNode("ancestor-or-self::server");
				} catch (XPathExpressionException e) {
					logger.warn("Error while getting node", e);
					// A null node is returned when the XPath fails.
					return null;
				} 
			}

			@Override
			public void handlePageComplete(boolean complete) {
			}

			@Override
			public void handleEvent() {
			}

		};

		return composite;
	}
}

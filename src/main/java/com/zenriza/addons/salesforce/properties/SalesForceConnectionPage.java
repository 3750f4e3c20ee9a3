package com.zenriza.addons.salesforce.properties;

import com.zenriza.md.ui.editor.ui.MdPropertyPage;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class SalesForceConnectionPage extends MdPropertyPage {
	

	private SalesForceConnectionComposite composite;


	/**
	 * Dispose the property page
	 */
	@Override
	public void dispose() {
		// The guard lets dispose run when the contents were never created or have already been
		// disposed; disposing the composite also disconnects the node.
		if (composite != null && !composite.isDisposed()) {
			composite.dispose();
		}
	}
	

	/**
	 * Build the property page
	 * 
	 * @param parent
	 *            the parent composite
	 * @return the control
	 */
	@Override
	protected Control createContents(Composite parent) {
		noDefaultAndApplyButton();

		
		// Validation errors are shown in the page's error area, and connection state changes need
		// no further handling here.
		composite = new SalesForceConnectionComposite(parent, 4, getMdNode()) {
			
			@Override
			public void handleErrorMessage(final String errorMessage) {
				setErrorMessage(errorMessage);
			}
			
			@Override
			public void handleConnection(boolean isConnected) {
			}
		};
		return composite;
		
	}


	/**
	 * set the property page visibility
	 * 
	 * @param visible
	 *            the visibility
	 */
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible) {
			// Forwarding visibility makes the composite refresh the button and fields each time
			// the page is shown.
			composite.setVisible(visible);
		}
	}

}

/* Stand-in for the designer's property page of a metadata node. */
package com.zenriza.md.ui.editor.ui;

import com.stambia.md.MdNode;

import org.eclipse.ui.dialogs.PropertyPage;

public abstract class MdPropertyPage extends PropertyPage {
	public MdNode getMdNode() {
		return (MdNode) getElement();
	}
}

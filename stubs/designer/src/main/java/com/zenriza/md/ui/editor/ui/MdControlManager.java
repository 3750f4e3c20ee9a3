/*
 * Stand-in for the designer's binding of controls to a node: kind 0 a label showing the attribute's label,
 * kind 1 a text bound to the attribute, kind 3 a text bound to the node name.
 */
package com.zenriza.md.ui.editor.ui;

import com.stambia.md.MdNode;
import com.stambia.tech.Property;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class MdControlManager {
	private final List<Runnable> bindings = new ArrayList<>();

	public void addControl(Control control, MdNode node, String attribute, int kind, boolean visible, boolean editable) {
		bindings.add(() -> {
			if (kind == 0) {
				((Label) control).setText(Property.get(node.getDefType(), attribute).getLabel());
			} else {
				Text text = (Text) control;
				String code = kind == 3 ? "name" : attribute;
				text.setText(Objects.toString(node.getAttributeValue(code), ""));
				text.addModifyListener(e -> node.setAttribute(code, text.getText(), false));
			}
		});
	}

	/** Fills the controls from the node, then keeps the node up to date. */
	public void init() {
		bindings.forEach(Runnable::run);
	}
}

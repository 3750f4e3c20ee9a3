/* Stand-in for the designer's check-box tree of nodes to reverse. */
package com.zenriza.md.ui.editor.ui;

import com.stambia.md.Attribute;
import com.stambia.md.MdNode;
import com.stambia.md.custom.AttributeRefResolver;
import com.stambia.md.custom.MdReverse;
import com.stambia.md.custom.ReverseListener;
import com.stambia.tech.PropertyType;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public abstract class MdControl {
	final CheckboxTreeViewer viewer;

	public MdControl(CheckboxTreeViewer viewer, MdNode parent, int kind) {
		this.viewer = viewer;
	}

	public static CheckboxTreeViewer createTreeViewer(Composite parent, int style, boolean hierarchical) {
		CheckboxTreeViewer viewer = new CheckboxTreeViewer(parent, SWT.BORDER | style);
		viewer.setContentProvider(new ITreeContentProvider() {
			@Override
			public Object[] getElements(Object input) {
				return ((List<?>) input).toArray();
			}

			@Override
			public Object[] getChildren(Object node) {
				return hierarchical ? ((MdNode) node).getNode().toArray() : new Object[0];
			}

			@Override
			public Object getParent(Object node) {
				return null;
			}

			@Override
			public boolean hasChildren(Object node) {
				return getChildren(node).length > 0;
			}
		});
		return viewer;
	}

	public abstract void handleInputChanged(List inList);

	public void setInput(List<MdNode> nodes) {
		viewer.setInput(nodes);
		handleInputChanged(nodes);
	}

	/** The ticked nodes. */
	public List<Object> getSelection() {
		return Arrays.asList(viewer.getCheckedElements());
	}

	/** Reverses the ticked nodes and puts them under the server, in place of the nodes of the same name. */
	public void reverse(MdReverse reverse, Object connection, MdNode server) throws Exception {
		reverse.setConnection(connection);
		reverse.setNode(server);
		Object[] selected = getSelection().toArray();
		reverse.fire(ReverseListener::reverseStart, "Reverse", selected);
		for (Object o : selected) {
			MdNode node = (MdNode) o;
			String type = node.getDefType().substring(node.getDefType().lastIndexOf('.') + 1);
			reverse.fire(ReverseListener::objectReverseStart, type, node.getName());
			reverse.fire(ReverseListener::objectReverseEnd, type, node.getName());
		}
		List<MdNode> reversed = reverse.doReverse(selected);
		for (MdNode node : reversed) {
			server.getNode().removeIf(child -> node.getName().equals(child.getName()));
			server.getNode().add(node);
		}
		resolve(reverse.getAttributeRefResolver(), reversed);
	}

	private static void resolve(AttributeRefResolver resolver, List<MdNode> nodes) {
		for (MdNode node : nodes) {
			for (Attribute attribute : node.getAttribute()) {
				if (attribute.getTechProperty().getType() == PropertyType.REFERENCE) {
					List<Object> targets = resolver.resolve(node, attribute);
					if (!targets.isEmpty())
						node.setAttribute(attribute.getTechProperty().getShortCode(), ((MdNode) targets.get(0)).getName(), false);
				}
			}
			resolve(resolver, node.getNode());
		}
	}
}

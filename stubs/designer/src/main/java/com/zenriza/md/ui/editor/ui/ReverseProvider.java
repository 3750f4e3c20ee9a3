/*
 * Stand-in for the designer's reverse provider: a Refresh button lists the server's nodes in the registered
 * controls, through the reverse engine that a plug-in registers for the server's type.
 */
package com.zenriza.md.ui.editor.ui;

import com.stambia.md.MdNode;
import com.stambia.md.custom.MdReverse;
import com.stambia.md.custom.exception.ReverseException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public abstract class ReverseProvider {
	private final Map<MdControl, String[]> controls = new LinkedHashMap<>();
	private MdReverse reverse;

	public abstract Object getConnection() throws Exception;

	public abstract MdNode getParent();

	public abstract void handleEvent();

	public void createRefresh(Composite parent) {
		Button refresh = new Button(parent, SWT.PUSH);
		refresh.setText("Refresh");
		refresh.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			try {
				MdReverse engine = getMdReverse();
				engine.setConnection(getConnection());
				engine.setNode(getParent());
				for (Map.Entry<MdControl, String[]> control : controls.entrySet()) {
					List<MdNode> nodes = new ArrayList<>();
					for (String type : control.getValue())
						nodes.addAll(engine.getMdNodeChildren(type, null, null));
					control.getKey().setInput(nodes);
				}
			} catch (Exception ex) {
				MessageDialog.openError(refresh.getShell(), "Refresh", String.valueOf(ex.getMessage()));
			}
		}));
	}

	public void addControl(MdControl control, String[] types) {
		controls.put(control, types);
		control.viewer.addCheckStateListener(e -> handleEvent());
		control.viewer.getControl().addDisposeListener(e -> {
			if (reverse != null)
				reverse.close();
		});
	}

	/** The reverse engine registered for the server's type in the extension point com.zenriza.designer.reverse. */
	public MdReverse getMdReverse() throws ReverseException {
		if (reverse == null) {
			for (IConfigurationElement engine : Platform.getExtensionRegistry().getConfigurationElementsFor("com.zenriza.designer.reverse")) {
				if (engine.getAttribute("defType").equals(getParent().getDefType())) {
					try {
						reverse = (MdReverse) engine.createExecutableExtension("class");
					} catch (CoreException e) {
						throw new ReverseException(e);
					}
				}
			}
		}
		return reverse;
	}
}

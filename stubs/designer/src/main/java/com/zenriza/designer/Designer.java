/*
 * Stand-in for the designer itself: a workbench that loads a metadata file, opens the Properties dialog
 * of its Salesforce server node, saves the file when the dialog closes, and closes.
 */
package com.zenriza.designer;

import com.stambia.md.MdNode;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.statushandlers.StatusManager;

public class Designer extends WorkbenchAdvisor implements IApplication, IPerspectiveFactory {
	@Override
	public Object start(IApplicationContext context) {
		return PlatformUI.createAndRunWorkbench(PlatformUI.createDisplay(), this);
	}

	@Override
	public void stop() {
	}

	@Override
	public String getInitialWindowPerspectiveId() {
		return "com.zenriza.designer.perspective";
	}

	@Override
	public void createInitialLayout(IPageLayout layout) {
	}

	@Override
	public void postStartup() {
		Display.getCurrent().asyncExec(() -> {
			try {
				File file = new File(System.getProperty("designer.metadata"));
				MdNode product = MdNode.load(file);
				MdNode server = product.evaluateMdNode("descendant::server[@defType='com.stambia.appl.salesforce.server'][1]");
				PreferencesUtil.createPropertyDialogOn(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), server,
						"com.zenriza.addons.salesforce.connection", null, null).open();
				product.save(file);
			} catch (Exception e) {
				StatusManager.getManager().handle(new Status(IStatus.ERROR, "com.zenriza.designer", e.toString(), e), StatusManager.BLOCK);
			}
			PlatformUI.getWorkbench().close();
		});
	}
}

/*
 * Provides a panel for choosing which metadata nodes of type "com.stambia.appl.salesforce.sobject"
 * to reverse, from a checkbox tree that can be filtered by name, and runs that reverse with
 * progress feedback. An anonymous ReverseProvider links the panel to its subclass: it supplies the
 * connection and the node, and reports selection changes back through handlePageComplete and
 * handleEvent. The MdControl fills the tree. The shared count field holds how many elements are
 * shown, and refreshCountLabels reports it together with the checked count. The no-argument
 * reverse opens a progress dialog and console, then delegates to reverse(listener, monitor), which
 * runs the MdControl against the provider's MdReverse.
 */
package com.zenriza.addons.salesforce.properties;

import com.zenriza.addons.salesforce.Messages;
import com.zenriza.md.ui.editor.ui.MdControl;
import com.zenriza.md.ui.editor.ui.ReverseProvider;
import com.zenriza.ui.custom.out.Util;
import com.stambia.md.MdNode;
import com.stambia.md.custom.MdReverse;
import com.stambia.md.custom.ReverseEvent;
import com.stambia.md.custom.ReverseListener;
import com.stambia.md.custom.exception.ReverseException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;

/**
 * Subclasses must supply the server node and the page-completion and event callbacks; the
 * connection, the reverse and the tree content all hang off getNode.
 */
public abstract class SalesForceReverseComposite extends Composite {
	private Text filterName;
	private ReverseProvider reverseProvider;
	private MdControl datastores;
	private Label selectedObjectCount;
	private CheckboxTreeViewer ctv;
	private final Logger	logger		= LogManager.getLogger(SalesForceReverseComposite.class);

	public SalesForceReverseComposite(Composite parent, int style) {
		super(parent, style);

		setLayout(new GridLayout());

		// Root objects filter
		Group filtergroup = new Group(this, SWT.NONE);
		filtergroup.setLayout(new GridLayout(2, false));
		GridData gd;
		gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1);
		filtergroup.setLayoutData(gd);

		Label l = new Label(filtergroup, SWT.NONE);
		l.setLayoutData(new GridData());
		l.setText(Messages.SalesForceReverseComposite_0);

		filterName = new Text(filtergroup, SWT.BORDER);
		gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		filterName.setLayoutData(gd);

		// Selection changes in datastores come back through handleEvent, which marks the page
		// complete only when something is selected and then forwards to the subclass.
		reverseProvider = new ReverseProvider() {
			@Override
			public Object getConnection() throws Exception {
				return SalesForceReverseComposite.this.getConnection();
			}

			@Override
			public MdNode getParent() {
				return SalesForceReverseComposite.this.getNode();
			}

			@Override
			public void handleEvent() {
				if (!datastores.getSelection().isEmpty()) {
					SalesForceReverseComposite.this.handlePageComplete(true);

				} else {
					SalesForceReverseComposite.this.handlePageComplete(false);

				}
				SalesForceReverseComposite.this.handleEvent();
			}
		};

		reverseProvider.createRefresh(filtergroup);

		Composite selectionButtonC = new Composite(this, SWT.NONE);
		selectionButtonC.setLayout(new GridLayout(2, false));

		Button selectAll = new Button(selectionButtonC, SWT.NONE);
		selectAll.setText(Messages.SalesForceReverseComposite_1);

		Button deselectAll = new Button(selectionButtonC, SWT.NONE);
		deselectAll.setText(Messages.SalesForceReverseComposite_2);

		ctv = MdControl.createTreeViewer(this, 8, false);
		ctv.addFilter(new ViewerFilter() {

			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {

				// An empty or blank filter shows everything; otherwise the name must match the
				// whole pattern.
				String f = filterName.getText();
				boolean ret = true;
				if (f.trim().isEmpty()) {
					ret = true;
				} else {
					// The text is quoted literally and each * or % becomes .* between quote
					// blocks, so "Acc*" turns into \QAcc\E.*\Q\E, which matches "Account" but not
					// "MyAccount"; the match is case-sensitive.
					ret = java.util.regex.Pattern.matches(java.util.regex.Pattern.quote(f).replace("*", "\\E.*\\Q").replace("%", "\\E.*\\Q"), ((MdNode) element).getName());
				}

				// count is rebuilt here for each element the filter keeps, which is why the modify
				// listener resets it to zero before refreshing.
				if (ret)
					count++;

				return ret;
			}
		});
		datastores = new MdControl(ctv, null, 3) {

			@Override
			public void handleInputChanged(List inList) {
				// A null input leaves the tree empty, so the total drops to zero.
				if (inList != null) {
					count = inList.size();

				} else {
					count = 0;
				}

				refreshCountLabels();
			}

		};
		// Registers the tree with the provider for this node type, so the provider's refresh fills
		// it with matching nodes.
		reverseProvider.addControl(datastores, new String[] { "com.stambia.appl.salesforce.sobject" });

		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		gridData.verticalAlignment = GridData.FILL;
		gridData.grabExcessVerticalSpace = true;
		ctv.getTree().setLayoutData(gridData);

		selectedObjectCount = new Label(this, SWT.NONE);
		gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gridData.horizontalSpan = 4;
		selectedObjectCount.setLayoutData(gridData);

		// Initial text, shown until the first refresh of the counts.
		selectedObjectCount.setText("0 item selected /" + "0");

		selectAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// getItems returns only the top-level items, so nested items keep their check
				// state.
				for (TreeItem i : ctv.getTree().getItems()) {
					i.setChecked(true);
				}
				refreshCountLabels();
				SalesForceReverseComposite.this.handlePageComplete(true);
			}
		});

		deselectAll.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				for (TreeItem i : ctv.getTree().getItems()) {
					i.setChecked(false);
				}
				refreshCountLabels();
				SalesForceReverseComposite.this.handlePageComplete(false);
			}
		});

		// Each manual check change recounts and treats the page as complete only while at least
		// one element is checked.
		ctv.addCheckStateListener(event -> {
			refreshCountLabels();
			SalesForceReverseComposite.this.handlePageComplete(ctv.getCheckedElements().length > 0);
		});

		filterName.addModifyListener(e -> {
			// Reset before refresh so that the filter's increments yield the number of elements
			// that now pass.
			count = 0;
			// Refreshing is skipped until the tree has input; the label then shows a total of
			// zero.
			if (ctv.getInput() != null)
				ctv.refresh();
			refreshCountLabels();
		});
	}

	public ReverseProvider getReverseProvider() {
		return reverseProvider;
	}

	private void refreshCountLabels() {
		int selectedCount = ctv.getCheckedElements().length;
		// For example, 1 checked of 5 shown gives "1 item selected / 5", and 3 checked gives "3
		// items selected / 5"; zero also uses the singular "item".
		selectedObjectCount.setText(Integer.toString(selectedCount) + " item" + (selectedCount > 1 ? "s" : "") + " selected / " + Integer.toString(count));
	}
	
	/**
	 * Number of elements currently shown: set from the input size and then recomputed by the
	 * filter.
	 */
	int count = 0;
	public abstract void handleEvent();
	public abstract void handlePageComplete(boolean complete);

	public abstract MdNode getNode();

	/**
	 * The listener and monitor are attached only when a listener is given. A ReverseException is
	 * rethrown as it is, and any other failure, including a failed connect, is wrapped in one.
	 */
	public void reverse(ReverseListener listener, IProgressMonitor monitor) throws ReverseException {
		MdReverse reverse = reverseProvider.getMdReverse();
		if (listener != null) {
			reverse.addReverseListener(listener);
			reverse.setProgressMonitor(monitor);
		}
		try {
			datastores.reverse(reverse, getConnection(), getNode());
		} catch(ReverseException e) {
			throw e;
		} catch (Exception e) {
			throw new ReverseException(e);
		}
	}
	
	// Connects the server node first if it is not connected yet
	public Object getConnection() throws Exception {
		// The same node is both connected and queried, so the connection is taken from the node
		// after any connect.
		if (!SalesForceConnectionComposite.isConnected(getNode())) {
			SalesForceConnectionComposite.connect(getNode(), false, false);
		}
		return getNode().getConnection();
	}
	
	public void reverse() {
		try {
			final MessageConsole console = Util.findConsole(Messages.SalesForceReverseComposite_12);
			console.activate();

			// Progress is begun with the size of the event's data array, then advances by one each
			// time an object finishes; each object start is also shown as a subtask and written as
			// a console line.
			final ReverseListener listener = new ReverseListener() {

				@Override
				public void objectReverseStart(ReverseEvent event) throws ReverseException {

					String msg = Messages.SalesForceReverseComposite_13 + event.objectType + " : " + event.data;
					if (event.monitor != null) {
						event.monitor.subTask(msg);
					}
					try (MessageConsoleStream msc = console.newMessageStream()) {
						msc.println(msg);
					} catch (IOException ioe) {
						throw new ReverseException(ioe);
					}

				}

				@Override
				public void reverseStart(ReverseEvent event) throws ReverseException {
					if (event.monitor != null)
						event.monitor.beginTask(event.objectType, ((Object[]) event.data).length);
				}

				@Override
				public void objectReverseEnd(ReverseEvent event) throws ReverseException {
					if (event.monitor != null)
						event.monitor.worked(1);
				}

			};

			try {
				// With fork false the reverse runs on the UI thread, which lets the error dialog
				// below use the shell directly; cancelable false leaves the user unable to stop
				// it.
				new ProgressMonitorDialog(getShell()).run(false, false, new IRunnableWithProgress() {

					@Override
					public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
						try {
							reverse(listener, monitor);
						} catch (ReverseException e) {
							// Reverse failures are shown to the user from the wrapped cause and
							// logged; they do not propagate to the caller.
							MessageDialog.openError(getShell(), Messages.SalesForceReverseComposite_15, e.getCause().getMessage());
							logger.warn("Unexpected", e);
						}

					}
				});
			} catch (InvocationTargetException e1) {
				logger.warn("Unexpected", e1);
			} catch (InterruptedException e1) {
				// Restores the interrupt flag that catching InterruptedException cleared.
				Thread.currentThread().interrupt();
				logger.warn("Interrupted", e1);
			}

		} catch (Exception e) {
			// Other failures, such as finding or activating the console, are only logged.
			logger.warn("Unexpected", e);
		}
	}
	
}

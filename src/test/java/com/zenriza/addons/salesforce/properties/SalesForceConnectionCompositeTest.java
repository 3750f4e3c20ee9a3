/*
 * Tests connecting the sample Salesforce server node and its connection property page. Each test
 * gets the sample server node from TestDesigner. connect stores the logged-in
 * ISalesForceConnection on the node, where the tests read it back. The page test types into the
 * first Text it finds.
 */
package com.zenriza.addons.salesforce.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.stambia.md.MdNode;
import com.zenriza.addons.salesforce.Messages;
import com.zenriza.addons.salesforce.TestDesigner;
import com.zenriza.addons.salesforce.core.ISalesForceConnection;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Before;
import org.junit.Test;

public class SalesForceConnectionCompositeTest {
	private MdNode server;

	@Before
	public void loadSample() throws Exception {
		server = TestDesigner.sampleServer();
	}

	@Test
	public void connectsWithTheDecryptedPasswordAndDisconnects() throws Exception {
		SalesForceConnectionComposite.connect(server, true, true);
		ISalesForceConnection connection = (ISalesForceConnection) server.getConnection();
		assertEquals(4, connection.getMetaData().getEntities().size());
		// After disConnect the node holds no connection, and the old connection object throws
		// IllegalStateException from getMetaData, so disconnecting logs out rather than only
		// detaching.
		SalesForceConnectionComposite.disConnect(server);
		assertNull(server.getConnection());
		assertThrows(IllegalStateException.class, () -> connection.getMetaData());
	}

	@Test
	public void refusesAWrongPassword() {
		server.setAttribute("password", "wrong", false);
		// A wrong password must fail with a message starting INVALID_LOGIN and leave no connection
		// stored on the node.
		Exception e = assertThrows(Exception.class, () -> SalesForceConnectionComposite.connect(server, true, true));
		assertTrue(e.getMessage(), e.getMessage().startsWith("INVALID_LOGIN"));
		assertNull(server.getConnection());
	}

	@Test
	public void connectsWithValuesFromTheEnvironment() throws Exception {
		// SF_SECURITY_TOKEN is set by the build
		server.setAttribute("securityToken", "${SF_SECURITY_TOKEN}", false);
		// The token attribute holds a ${...} reference, so this login succeeds only if connect
		// resolves it before logging in.
		SalesForceConnectionComposite.connect(server, true, true);
		assertEquals(4, ((ISalesForceConnection) server.getConnection()).getMetaData().getEntities().size());
	}

	@Test
	public void pageReportsTheNameCheck() throws Exception {
		Shell shell = new Shell();
		SalesForceConnectionPage page = new SalesForceConnectionPage();
		page.setElement(server);
		page.createControl(shell);
		Text name = firstText(shell);
		// A hyphen gives message _1 and an empty name gives _2; a valid name clears the error and
		// is written to the node's name.
		type(name, "Sales-force");
		assertEquals(Messages.SalesForceConnectionComposite_1, page.getErrorMessage());
		type(name, "");
		assertEquals(Messages.SalesForceConnectionComposite_2, page.getErrorMessage());
		type(name, "Salesforce2");
		assertNull(page.getErrorMessage());
		assertEquals("Salesforce2", server.getName());
		shell.dispose();
	}

	private static void type(Text text, String value) {
		text.setText(value);
		text.notifyListeners(SWT.KeyUp, null);
	}

	/**
	 * Depth-first search in child order for the first Text; gives null when none exists.
	 */
	private static Text firstText(Composite parent) {
		for (Control child : parent.getChildren()) {
			Text text = child instanceof Text ? (Text) child : child instanceof Composite ? firstText((Composite) child) : null;
			if (text != null)
				return text;
		}
		return null;
	}
}

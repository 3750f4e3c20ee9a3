/*
 * Tests the Salesforce reverse engine against the sample server. Before each test the sample node
 * is connected, and both its live connection and the node are handed to the reverse through
 * setConnection and setNode. The tests cover the sObject list, the nodes doReverse builds,
 * reference resolving, failures reported as ReverseException, the reverse composite's name filter
 * and logging out on close.
 */
package com.zenriza.addons.salesforce.reverse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.stambia.md.Attribute;
import com.stambia.md.MdNode;
import com.stambia.md.custom.exception.ReverseException;
import com.zenriza.addons.salesforce.TestDesigner;
import com.zenriza.addons.salesforce.core.ISalesForceConnection;
import com.zenriza.addons.salesforce.properties.SalesForceConnectionComposite;
import com.zenriza.addons.salesforce.properties.SalesForceReverseComposite;

import java.lang.reflect.Field;
import java.util.List;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Before;
import org.junit.Test;

public class SalesForceReverseTest {
	/**
	 * JUnit 4 creates a new test object for each test, so each test gets a fresh reverse.
	 */
	private final SalesForceReverse reverse = new SalesForceReverse();
	private MdNode server;
	private ISalesForceConnection connection;

	@Before
	public void connect() throws Exception {
		server = TestDesigner.sampleServer();
		SalesForceConnectionComposite.connect(server, true, true);
		connection = (ISalesForceConnection) server.getConnection();
		reverse.setConnection(connection);
		reverse.setNode(server);
	}

	@Test
	public void listsTheSObjects() throws Exception {
		List<MdNode> sObjects = reverse.getMdNodeChildren(SalesForceReverse.SF_SOBJECTS, null, null);
		// Nodes print as their names; the fourth, Invoice__c, is the custom sObject checked below.
		assertEquals("[Account, Contact, Opportunity, Invoice__c]", sObjects.toString());
		MdNode invoice = sObjects.get(3);
		assertEquals(SalesForceReverse.SF_SOBJECTS, invoice.getDefType());
		assertEquals("Invoices", invoice.getAttributeValue("pluralLabel"));
		assertEquals("a01", invoice.getAttributeValue("keyPrefix"));
		assertEquals("true", invoice.getAttributeValue("custom"));
	}

	@Test
	public void reversesFieldsExchangeTreeAndReferences() throws Exception {
		List<MdNode> sObjects = reverse.getMdNodeChildren(SalesForceReverse.SF_SOBJECTS, null, null);
		// Opportunity is left unselected; the result keeps selection order, with one node per
		// sObject.
		List<MdNode> reversed = reverse.doReverse(new Object[] { sObjects.get(0), sObjects.get(1), sObjects.get(3) });
		MdNode account = reversed.get(0);
		MdNode contact = reversed.get(1);
		MdNode invoice = reversed.get(2);
		// the location field is left out
		assertEquals("[Id, Name, AnnualRevenue, SForceExchangeOutput]", account.getNode().toString());
		// Fields come first, then one node per external-id field (Number__c again, at index 5),
		// then the exchange output node last.
		assertEquals("[Id, Number__c, Amount__c, Paid__c, Contact__c, Number__c, SForceExchangeOutput]", invoice.getNode().toString());
		assertEquals(SalesForceReverse.SF_EXTERNALID, invoice.getNode().get(5).getDefType());
		MdNode paid = invoice.getNode().get(3);
		// position counts from 1, so the fourth child has position 4, and type reads boolean
		// rather than the API's _boolean.
		assertEquals("4", paid.getAttributeValue("position"));
		assertEquals("boolean", paid.getAttributeValue("type"));
		assertEquals("true", invoice.getNode().get(1).getAttributeValue("externalId"));
		MdNode output = invoice.getNode().get(6);
		assertEquals("[Id, Status, IsSuccess, IsCreated, Error]", output.getNode().toString());
		assertEquals("[StatusCode, Message, Field]", output.getNode().get(4).getNode().toString());

		server.getNode().addAll(reversed);
		MdNode accountId = contact.getNode().get(2);
		Attribute ref = accountId.getAttributeByShortCode("ref");
		// The ref attribute of Contact's third child resolves to the Account node once the
		// reversed nodes sit under the server.
		assertEquals(List.of(account), reverse.getAttributeRefResolver().resolve(accountId, ref));
	}

	@Test
	public void reversingTheServerReturnsItsSObjects() throws Exception {
		List<MdNode> reversed = reverse.doReverse(new Object[] { server });
		// Selecting the server returns the server node first, then all four sObjects.
		assertEquals("[SalesforceSample, Account, Contact, Opportunity, Invoice__c]", reversed.toString());
	}

	@Test
	public void reportsAFailedReverse() throws Exception {
		List<MdNode> sObjects = reverse.getMdNodeChildren(SalesForceReverse.SF_SOBJECTS, null, null);
		// Logging out after listing makes doReverse fail, and that failure must come out as
		// ReverseException.
		connection.logout();
		assertThrows(ReverseException.class, () -> reverse.doReverse(sObjects.toArray()));
	}

	@Test
	public void filterTakesOnlyItsWildcards() throws Exception {
		Shell shell = new Shell();
		// The overrides supply the server node and ignore the page callbacks, so the composite
		// runs outside a dialog.
		SalesForceReverseComposite composite = new SalesForceReverseComposite(shell, SWT.NONE) {
			@Override
			public MdNode getNode() {
				return server;
			}

			@Override
			public void handlePageComplete(boolean complete) {
			}

			@Override
			public void handleEvent() {
			}
		};
		// The viewer is private, so reflection reads the field named ctv; renaming that field
		// breaks this test.
		Field field = SalesForceReverseComposite.class.getDeclaredField("ctv");
		field.setAccessible(true);
		CheckboxTreeViewer viewer = (CheckboxTreeViewer) field.get(composite);
		viewer.setInput(reverse.getMdNodeChildren(SalesForceReverse.SF_SOBJECTS, null, null));
		Text filter = (Text) ((Composite) composite.getChildren()[0]).getChildren()[1];
		// setText fires SWT's Modify event, which is enough for the filter to apply. % acts as a
		// wildcard like *, so %un* keeps Account and Opportunity; ( is taken literally, so
		// Invoice(* keeps nothing.
		filter.setText("%un*");
		assertEquals(2, viewer.getTree().getItemCount());
		filter.setText("Invoice(*");
		assertEquals(0, viewer.getTree().getItemCount());
		shell.dispose();
	}

	@Test
	public void refusesWhatIsNotAConnection() {
		assertThrows(ReverseException.class, () -> reverse.setConnection("not a connection"));
	}

	@Test
	public void closeLogsOut() {
		// close alone logs the connection out, which shows as IllegalStateException from
		// getMetaData.
		reverse.close();
		assertThrows(IllegalStateException.class, () -> connection.getMetaData());
	}
}

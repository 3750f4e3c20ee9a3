/*
 * Builds an SWT form for a SalesForce server node, with fields for name, authentication endpoint,
 * login, password and security token, plus a button that opens or closes a live connection stored
 * on that node. MdControlManager binds the fields to node attributes. The static connect method
 * reads the same attributes back through evaluate calls, picks an IReverser for the node's module
 * and logs in, routing the credentials through an IExternalValueResolver when it says they need
 * resolution. The node's connection slot is the shared state: isConnected, connectOrDisconnect,
 * disConnect and the button all read or replace it. Subclasses supply handleErrorMessage and
 * handleConnection to report validation errors and connection changes.
 */
package com.zenriza.addons.salesforce.properties;

import com.zenriza.addons.salesforce.Messages;
import com.zenriza.addons.salesforce.core.IReverser;
import com.zenriza.addons.salesforce.core.ISalesForceConnection;
import com.zenriza.addons.salesforce.reverse.SalesForceLoadReverser;
import com.zenriza.engine.objects.data.baseobjects.SemaphoreManagerI;
import com.zenriza.md.ui.editor.ui.MdControlManager;
import com.zenriza.ui.custom.out.services.IExternalValueResolver;
import com.semarchy.xdi.designer.core.utils.E4InjectorHelper;
import com.stambia.md.MdNode;

import java.util.logging.Logger;

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * The constructor builds every widget, so the fields and button exist before setVisible or
 * connectOrDisconnect touch them.
 */
public abstract class SalesForceConnectionComposite extends Composite {

	/**
	 * Size of the text field for sizing
	 */
	private static final int SIZING_TEXT_FIELD_WIDTH = 250;

	/**
	 * Binds registered widgets to attributes of sfServer; the constructor registers all controls
	 * and then calls init once.
	 */
	private MdControlManager mcm;

	private Text nameField;
	/**
	 * Node being edited; its attributes feed connect, and its connection slot is what isConnected
	 * tests.
	 */
	private MdNode sfServer;

	private Button connect;
	private static final Logger LOGGER = Logger.getLogger(SalesForceConnectionComposite.class.getName());

	private Text host;

	private Text login;

	private Text password;

	private Text securityToken;

	/**
	 * Constructor
	 * @param parent
	 *            the parent
	 * @param style
	 *            the style
	 */
	public SalesForceConnectionComposite(Composite parent, int style, MdNode _sfServer) {
		super(parent, style);
		this.sfServer = _sfServer;
		// grab root layout
		Composite composite = this;
		GridLayout layout = new GridLayout();
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		composite.setFont(parent.getFont());

		Composite nameGroup = new Composite(composite, SWT.NONE);

		GridLayout nameLayout = new GridLayout();
		// Four columns, so each row is a one-column label followed by a text field that spans the
		// other three.
		nameLayout.numColumns = 4;
		nameLayout.marginWidth = 10;
		nameGroup.setLayout(nameLayout);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		nameGroup.setLayoutData(data);
		mcm = new MdControlManager();

		Label label = new Label(nameGroup, SWT.WRAP);
		label.setText("Name"); //$NON-NLS-1$
		nameField = new Text(nameGroup, SWT.BORDER);
		nameField.addKeyListener(new KeyListener() {
			
			@Override
			public void keyReleased(KeyEvent e) {
				// Validation runs on every key release: a name must start with a letter and
				// contain only letters and digits, so "abc1" clears the error while "1abc" or
				// "my-org" shows SalesForceConnectionComposite_1.
				if(nameField.getText() != null) {
					if(!nameField.getText().matches("[A-Za-z][A-Za-z0-9]*")) { //$NON-NLS-1$
						handleErrorMessage(Messages.SalesForceConnectionComposite_1);
					} else {
						handleErrorMessage(null);
					}
				}
				// Checked after the pattern test, so an empty name, which also fails the pattern,
				// ends up with SalesForceConnectionComposite_2 instead.
				if(nameField.getText() == null || nameField.getText().isEmpty()) {
					handleErrorMessage(Messages.SalesForceConnectionComposite_2);
				}
				
			}
			
			@Override
			public void keyPressed(KeyEvent paramKeyEvent) {
			}
		});
		mcm.addControl(nameField, sfServer, null, 3, true, false);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 3;
		data.widthHint = SIZING_TEXT_FIELD_WIDTH;
		nameField.setLayoutData(data);
		
		mcm.addControl(new Label(nameGroup, SWT.WRAP), sfServer, "authEndPoint", 0, true, false); //$NON-NLS-1$
		host = new Text(nameGroup, SWT.BORDER);
		mcm.addControl(host, sfServer, "authEndPoint", 1, true, true); //$NON-NLS-1$
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 3;
		data.widthHint = SIZING_TEXT_FIELD_WIDTH;
		host.setLayoutData(data);
		
		
		mcm.addControl(new Label(nameGroup, SWT.WRAP), sfServer, "login", 0, true, false); //$NON-NLS-1$
		login = new Text(nameGroup, SWT.BORDER);
		mcm.addControl(login, sfServer, "login", 1, true, true); //$NON-NLS-1$
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 3;
		data.widthHint = SIZING_TEXT_FIELD_WIDTH;
		login.setLayoutData(data);
		
		
		mcm.addControl(new Label(nameGroup, SWT.WRAP), sfServer, "password", 0, true, false); //$NON-NLS-1$
		// SWT.PASSWORD masks the typed characters.
		password = new Text(nameGroup, SWT.PASSWORD | SWT.BORDER);
		mcm.addControl(password, sfServer, "password", 1, true, true); //$NON-NLS-1$
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 3;
		data.widthHint = SIZING_TEXT_FIELD_WIDTH;
		password.setLayoutData(data);
		
		
		mcm.addControl(new Label(nameGroup, SWT.WRAP), sfServer, "securityToken", 0, true, false); //$NON-NLS-1$
		securityToken = new Text(nameGroup, SWT.BORDER);
		mcm.addControl(securityToken, sfServer, "securityToken", 1, true, true); //$NON-NLS-1$
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 3;
		data.widthHint = SIZING_TEXT_FIELD_WIDTH;
		securityToken.setLayoutData(data);
		connect = new Button(nameGroup, SWT.BORDER);

		data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = 3;
		connect.setLayoutData(data);
		connect.setText(Messages.SalesForceConnectionComposite_11);
		connect.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				try {
					// The button toggles: it connects when the node has no connection and
					// disconnects otherwise, then connectOrDisconnect refreshes the label and
					// field states from the node.
					if (!isConnected(sfServer)) {
						connect(sfServer,  true,true);
						connectOrDisconnect();
						// Reached only when connect returns without throwing, so the success
						// dialog never follows a failed login.
						MessageDialog.openInformation(getShell(), Messages.SalesForceConnectionComposite_12, Messages.SalesForceConnectionComposite_13);
					} else {
						disConnect(sfServer);
						connectOrDisconnect();
					}
				} catch (Throwable e) {
					// Unwraps one level of cause so the dialog shows the underlying error; the
					// self-cause check keeps t from being replaced by itself.
					Throwable t = e;
					if (t.getCause() != null && t.getCause() != t) {
						t = t.getCause();
					}
					// StatusManager.BLOCK shows the error modally, with
					// SalesForceConnectionComposite_14 as the summary and t attached.
					StatusManager.getManager().handle(new Status(IStatus.ERROR, "com.zenriza.addons.salesforce", Messages.SalesForceConnectionComposite_14, t), //$NON-NLS-1$
							StatusManager.BLOCK);
				}
			}
		});
				
		// Runs after every control has been registered with mcm.
		mcm.init();

	}

	/**
	 * Shows t.toString(), which is the exception class name followed by its message.
	 */
	public static void printException(Throwable t, Shell shell) {
		MessageDialog.openError(shell, Messages.SalesForceConnectionComposite_15, t.toString());
	}

	public static boolean isConnected(MdNode sfServer) throws Exception {

		// A node counts as connected exactly when it holds a non-null connection object. connect
		// stores that object only after login succeeds, and disConnect clears it.
		if (sfServer.getConnection() != null) {
			return true;
		}

		return false;
	}

	/**
	 * show or hide the property page
	 */
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// Refreshes on show so the button text and field states match the node's current
		// connection.
		if (visible) {
			try {
				connectOrDisconnect();
			} catch (Throwable e) {

				printException(e, getShell());
			}
		}
	}

	/**
	 * When the property page is closed disconnect from SF
	 */
	@Override
	public void dispose() {
		super.dispose();
		try {
			// Disconnects on dispose, so closing the page ends any session opened from it; a
			// failure is only logged, so disposal still completes.
			disConnect(sfServer);
		} catch (Exception e) {
			LOGGER.warning(e.getMessage());
		}

	}

	public void connectOrDisconnect() throws Exception {

		boolean connected = isConnected(sfServer);
		if (connected) {
			connect.setText(Messages.SalesForceConnectionComposite_21);
		} else {
			connect.setText(Messages.SalesForceConnectionComposite_22);
		}
		// While connected, the connection fields are disabled so the values behind the open
		// session cannot be edited; the name field stays editable.
		host.setEnabled(!connected);
		password.setEnabled(!connected);
		login.setEnabled(!connected);
		securityToken.setEnabled(!connected);
		// Subclass hook, called after the widgets have been updated.
		handleConnection(connected);
	}

	public abstract void handleConnection(boolean isConnected);
	
	public abstract void handleErrorMessage(String errorMessage);


	/**
	 * Opens a connection and logs in; the connection is stored on the node only after login
	 * succeeds, so a thrown exception leaves the node's slot as it was. Being static synchronized,
	 * connect and disConnect run one at a time across all nodes.
	 */
	public  static synchronized void connect(final MdNode sfServer,  final  boolean reinit ,final boolean forceReconnection) throws Exception {
		final IExternalValueResolver resolver = E4InjectorHelper.getService(IExternalValueResolver.class);		
		final String login = sfServer.evaluate("@login"); //$NON-NLS-1$
		
		String password = sfServer.evaluate("@password"); //$NON-NLS-1$
		// Non-empty passwords are passed through SemaphoreManagerI.getStringAsciiInfo before use;
		// if that throws, a warning is logged and the stored value is used unchanged.
		if(password != null && !password.isEmpty()) {
			try {
				final SemaphoreManagerI semaphoreManager = new SemaphoreManagerI();
				semaphoreManager.getIsSemaphore("Incorrect Semaphore"); //$NON-NLS-1$
				password = semaphoreManager.getStringAsciiInfo(password);
			} catch (Exception e) {
				LOGGER.warning(e.getMessage());
			}
		}
		final String securityToken = sfServer.evaluate("@securityToken"); //$NON-NLS-1$
		String authenticationEndPoint = sfServer.evaluate("@authEndPoint"); //$NON-NLS-1$
		// An empty endpoint becomes null, so reverser.connect receives null rather than "".
		if(authenticationEndPoint != null && authenticationEndPoint.isEmpty()) {
			authenticationEndPoint = null;
		}
		sfServer.evaluate("@maxRowPerBatch"); //$NON-NLS-1$
		sfServer.evaluate("@timeOut"); //$NON-NLS-1$
		sfServer.evaluate("@sleepingTime"); //$NON-NLS-1$
		String authenticationProperties = null;
		// Authentication properties are optional: an XPath failure leaves them null, and they are
		// applied only when non-empty.
		try {
			authenticationProperties = sfServer.evaluate("@authentication/ref:getRef()/internal:toJavaProperties()");
		} catch (final XPathExpressionException e2) {
			LOGGER.warning(e2.getMessage());
		}
		

		String module = null;
		try {
			// An XPath failure leaves module null, and that null is passed to loadReverser as is.
			module = sfServer.evaluateXpathExpression("INTERNAL_MODULE"); //$NON-NLS-1$
		} catch (final XPathExpressionException e1) {

		}
		final IReverser reverser = SalesForceLoadReverser.INSTANCE.loadReverser(module);
	
		String proxyHost = sfServer.evaluate("@proxyHost"); //$NON-NLS-1$
		String proxyPort = sfServer.evaluate("@proxyPort"); //$NON-NLS-1$
		String proxyUser = sfServer.evaluate("@proxyUser"); //$NON-NLS-1$
		String proxyPassword = sfServer.evaluate("@proxyPassowrd"); //$NON-NLS-1$
		
		// The raw attribute values are checked for any that need external resolution; if none do,
		// the values read above are used directly in the else branch.
		final String[] valuesToResolve = { sfServer.evaluate("@login"), sfServer.evaluate("@password"), 
				sfServer.evaluate("@securityToken"), sfServer.evaluate("@authEndPoint"), sfServer.evaluate("@proxyHost"),  //$NON-NLS-7$
				sfServer.evaluate("@proxyPort"), sfServer.evaluate("@proxyUser"), sfServer.evaluate("@proxyPassowrd")}; //$NON-NLS-1$
		
		if (resolver.needResolution(valuesToResolve)) {
			// Effectively final copies, so the anonymous runner can capture locals that were
			// reassigned above.
			final String passwordToResolve = password;
			final String authenticationToResolve = authenticationEndPoint;
			final String authenticationPropertiesEnclosingScope = authenticationProperties;
			final String proxyPasswordToResolve = proxyPassword;
	
			resolver.executeSecured(new IExternalValueResolver.SecuredRunner() {

				@Override
				public void run() throws Exception {
					final String securedLogin = resolver.resolve(login);
					final String	securedPassword = resolver.resolve(passwordToResolve);
					final String	securedSecurityToken = resolver.resolve(securityToken);
					final String	securedAuthEndpoint = resolver.resolve(authenticationToResolve);
					
					// The login, password, token and endpoint each go through resolver.resolve
					// before opening the connection; proxy settings are then applied before login
					// is called.
					final ISalesForceConnection connToResolve = reverser.connect(securedLogin, securedPassword, securedSecurityToken, securedAuthEndpoint);
					if(authenticationPropertiesEnclosingScope != null && !authenticationPropertiesEnclosingScope.isEmpty()) {
						connToResolve.setAuthenticationProperties(authenticationPropertiesEnclosingScope);
					}
					final String user = resolver.resolve(proxyUser);
					
					if(user != null&& !user.isEmpty()) {
						connToResolve.setProxyUsername(user);
					}
					
					// The proxy password is resolved first and then passed through
					// getStringAsciiInfo; if that throws, a warning is logged and no proxy
					// password is set.
					final String passwd = resolver.resolve(proxyPasswordToResolve);
					if( passwd != null && !passwd.isEmpty()) {
						try {
							final SemaphoreManagerI semaphoreManager = new SemaphoreManagerI();
							semaphoreManager.getIsSemaphore("Incorrect Semaphore"); //$NON-NLS-1$

							connToResolve.setProxyPassword(semaphoreManager.getStringAsciiInfo(passwd));
						} catch (Exception e) {
							LOGGER.warning(e.getMessage());
						}
					}
					
					final String securedHost = resolver.resolve(proxyHost);
					if(securedHost != null && !securedHost.isEmpty()) {
						connToResolve.setProxyHost(securedHost);
					}					
					
					final String securedPort = resolver.resolve(proxyPort);
					// A port that is not an integer, such as "80a", makes Integer.valueOf throw
					// NumberFormatException; a warning is logged, no proxy port is set, and login
					// still proceeds.
					if(securedPort != null && !securedPort.isEmpty()) {
						try {
							connToResolve.setProxyPort(Integer.valueOf(securedPort));
						} catch (Exception e) {
							LOGGER.warning(e.getMessage());
						}
					}
					// login runs before setConnection, so the node only ever holds a connection
					// that has logged in.
					connToResolve.login();
					sfServer.setConnection(connToResolve);

				}

				@Override
				public Exception getFailure() {
					// Failure this runner hands to the resolver, carrying message
					// SalesForceConnectionComposite_6.
					return new Exception(Messages.SalesForceConnectionComposite_6);
				}
			});
		} else {
			// Without resolution, the same steps as the secured runner apply to the raw values
			// read above.
			ISalesForceConnection conn = reverser.connect(login, password, securityToken, authenticationEndPoint);
			if(authenticationProperties != null && !authenticationProperties.isEmpty()) {
				conn.setAuthenticationProperties(authenticationProperties);
			}
			
			if(proxyHost != null && !proxyHost.isEmpty()) {
				conn.setProxyHost(proxyHost);
			}
			
			if(proxyPort != null && !proxyPort.isEmpty()) {
				try {
					conn.setProxyPort(Integer.valueOf(proxyPort));
				} catch (Exception e) {
					LOGGER.warning(e.getMessage());
				}
			}
			if(proxyUser != null && !proxyUser.isEmpty()) {
				conn.setProxyUsername(proxyUser);

			}
			
			// If the transform throws, setProxyPassword is skipped entirely and the connection has
			// no proxy password.
			if(proxyPassword != null && !proxyPassword.isEmpty()) {
				try {
					final SemaphoreManagerI semaphoreManager = new SemaphoreManagerI();
					semaphoreManager.getIsSemaphore("Incorrect Semaphore"); //$NON-NLS-1$
					proxyPassword = semaphoreManager.getStringAsciiInfo(proxyPassword);
					conn.setProxyPassword(proxyPassword);
				} catch (Exception e) {

					LOGGER.warning(e.getMessage());
				}
			}
			conn.login();
			sfServer.setConnection(conn);
		}
	}
	
	/**
	 * Returns the input unchanged when it is null or empty, or when the transform throws;
	 * otherwise returns the getStringAsciiInfo result.
	 */
	private static synchronized String decryptString(String expression) {
		if(expression != null && !expression.isEmpty()) {
			try {
				final SemaphoreManagerI semaphoreManager = new SemaphoreManagerI();
				semaphoreManager.getIsSemaphore("Incorrect Semaphore"); //$NON-NLS-1$
				expression = semaphoreManager.getStringAsciiInfo(expression);
			} catch (Exception e) {
				LOGGER.warning(e.getMessage());
			}
		}
		return expression;
	}
	
	public  static synchronized void disConnect(MdNode sfServer) {
		// The cast expects any connection stored on the node to be an ISalesForceConnection.
		ISalesForceConnection connection = (ISalesForceConnection)sfServer.getConnection();
	
		if (connection != null) {
			try {
				connection.logout();
			} catch (Exception e) {
				LOGGER.warning(e.getMessage());
			}
		}
		// Cleared even when logout throws, so isConnected reports false after this call.
		sfServer.setConnection(null);
	}

}

package com.zenriza.addons.salesforce;

import com.stambia.md.MdNode;
import com.zenriza.designer.ModuleClassLoaderProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.eclipse.osgi.launch.EquinoxFactory;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

/**
 * The designer's part in the tests: the add-on started in an embedded Equinox framework, whose bundle context
 * holds the module class loader service, and the server node of the sample metadata.
 */
public class TestDesigner {
	public static synchronized MdNode sampleServer() throws Exception {
		// The Activator stays set once started, so the framework and services start only once per
		// JVM; synchronized stops two callers from both starting them.
		if (Activator.getDefault() == null) {
			Framework framework = new EquinoxFactory()
					.newFramework(Map.of(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString()));
			framework.start();
			new Activator().start(framework.getBundleContext());
			new ModuleClassLoaderProvider().start(framework.getBundleContext());
		}
		// The file is parsed anew on each call, so attributes a test changes, such as a wrong
		// password, never reach the next test.
		return MdNode.load(new File("stubs/salesforce/sample-metadata.xml")).evaluateMdNode("server");
	}
}

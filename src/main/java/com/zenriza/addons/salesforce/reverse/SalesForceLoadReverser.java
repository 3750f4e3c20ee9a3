/*
 * Returns instances of a reverser implementation loaded from a named module, using a class loader
 * that the editor service supplies and that must be able to load that implementation class.
 */
package com.zenriza.addons.salesforce.reverse;

import com.zenriza.addons.salesforce.Activator;
import com.zenriza.addons.salesforce.core.IReverser;
import com.semarchy.xdi.designer.core.services.IModuleClassLoaderProvider;

import jakarta.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;

public class SalesForceLoadReverser {
	
	/**
	 * Created when the class initializes; its constructor must therefore find the bundle's service
	 * context at that point.
	 */
	public static SalesForceLoadReverser INSTANCE = new SalesForceLoadReverser();
	
	@Inject
	private IModuleClassLoaderProvider clProvider;
	
	private SalesForceLoadReverser() {
		/*
		 * Injection de l'accès aux services de l'éditeur
		 */
		IEclipseContext ctx = EclipseContextFactory.getServiceContext(Activator.getDefault().getBundle().getBundleContext());
		// Fills clProvider from the service context; loadReverser depends on this injection having
		// succeeded.
		ContextInjectionFactory.inject(this, ctx);
	}

	public IReverser loadReverser(String moduleName) throws Exception{
		// The validator rejects a candidate loader by throwing when it cannot load the
		// implementation class.
		final ClassLoader cl = this.clProvider.getClassLoader(SalesForceLoadReverser.class.getClassLoader(), moduleName, new IModuleClassLoaderProvider.ClassLoaderValidator() {
			public void checkClassLoader(ClassLoader toValidate) throws Exception {
				toValidate.loadClass("com.stambia.salesforce.connector.SalesForceReverser");
			}
		});
		// Checks that the interface is visible through the same loader before casting the
		// implementation to it.
		cl.loadClass("com.zenriza.addons.salesforce.core.IReverser");
		Class<IReverser> reverserClass = (Class<IReverser>) cl.loadClass("com.stambia.salesforce.connector.SalesForceReverser");
		// Each call creates a new instance, which needs an accessible no-argument constructor.
		return reverserClass.newInstance();
	}
	
	
}

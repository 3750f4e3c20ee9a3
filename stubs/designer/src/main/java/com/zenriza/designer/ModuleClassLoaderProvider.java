/*
 * Stand-in for the designer's module class loader service, registered by this bundle when it starts:
 * a module is the folder of its jars under the modules folder (setting "designer.modules").
 */
package com.zenriza.designer;

import com.semarchy.xdi.designer.core.services.IModuleClassLoaderProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class ModuleClassLoaderProvider implements IModuleClassLoaderProvider, BundleActivator {
	@Override
	public ClassLoader getClassLoader(ClassLoader parent, String moduleName, ClassLoaderValidator validator) throws Exception {
		File module = new File(System.getProperty("designer.modules", "stubs/salesforce/target/modules"), moduleName);
		File[] files = module.listFiles((dir, name) -> name.endsWith(".jar"));
		if (files == null)
			throw new FileNotFoundException(module.getPath());
		List<URL> jars = new ArrayList<>();
		for (File jar : files)
			jars.add(jar.toURI().toURL());
		ClassLoader loader = new URLClassLoader(jars.toArray(new URL[0]), parent);
		validator.checkClassLoader(loader);
		return loader;
	}

	@Override
	public void start(BundleContext context) {
		context.registerService(IModuleClassLoaderProvider.class, this, null);
	}

	@Override
	public void stop(BundleContext context) {
	}
}

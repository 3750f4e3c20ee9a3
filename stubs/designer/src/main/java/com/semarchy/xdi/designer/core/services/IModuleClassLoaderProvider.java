/* Stand-in for the designer's service that gives the class loader of a module. */
package com.semarchy.xdi.designer.core.services;

public interface IModuleClassLoaderProvider {
	interface ClassLoaderValidator {
		void checkClassLoader(ClassLoader toValidate) throws Exception;
	}

	ClassLoader getClassLoader(ClassLoader parent, String moduleName, ClassLoaderValidator validator) throws Exception;
}

/* Stand-in for the designer's service finder: finds services with ServiceLoader. */
package com.semarchy.xdi.designer.core.utils;

import java.util.ServiceLoader;

public class E4InjectorHelper {
	public static <T> T getService(Class<T> type) {
		return ServiceLoader.load(type, E4InjectorHelper.class.getClassLoader()).findFirst().orElse(null);
	}
}

/* Stand-in for the designer's resolver of external values written ${NAME}. */
package com.zenriza.ui.custom.out.services;

public interface IExternalValueResolver {
	interface SecuredRunner {
		void run() throws Exception;

		Exception getFailure();
	}

	boolean needResolution(String[] values);

	String resolve(String value);

	void executeSecured(SecuredRunner runner) throws Exception;
}

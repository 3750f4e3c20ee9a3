/* Stand-in for the designer's external value resolver: ${NAME} is read from the environment. */
package com.zenriza.designer;

import com.zenriza.ui.custom.out.services.IExternalValueResolver;

import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExternalValueResolver implements IExternalValueResolver {
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{(\\w+)\\}");

	@Override
	public boolean needResolution(String[] values) {
		return Arrays.stream(values).anyMatch(value -> value != null && VARIABLE.matcher(value).find());
	}

	@Override
	public String resolve(String value) {
		return value == null ? null
				: VARIABLE.matcher(value).replaceAll(m -> Matcher.quoteReplacement(Objects.toString(System.getenv(m.group(1)), "")));
	}

	@Override
	public void executeSecured(SecuredRunner runner) throws Exception {
		try {
			runner.run();
		} catch (Exception e) {
			Exception failure = runner.getFailure();
			failure.initCause(e);
			throw failure;
		}
	}
}

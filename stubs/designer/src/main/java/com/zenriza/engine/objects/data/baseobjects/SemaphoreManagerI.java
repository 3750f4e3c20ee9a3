/* Stand-in for the designer's secret store: a stored secret is written "{enc}" followed by its Base64 form. */
package com.zenriza.engine.objects.data.baseobjects;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class SemaphoreManagerI {
	private static final String PREFIX = "{enc}";
	private String failure = "Not an encrypted value";

	/** Sets the message of the failure when a value is not encrypted. */
	public void getIsSemaphore(String failure) {
		this.failure = failure;
	}

	public String getStringAsciiInfo(String encrypted) throws Exception {
		if (!encrypted.startsWith(PREFIX))
			throw new Exception(failure);
		return new String(Base64.getDecoder().decode(encrypted.substring(PREFIX.length())), StandardCharsets.UTF_8);
	}
}

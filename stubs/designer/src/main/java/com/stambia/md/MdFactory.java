/* Stand-in for the designer's metadata factory. */
package com.stambia.md;

public class MdFactory {
	public static final MdFactory eINSTANCE = new MdFactory();

	public Attribute createAttribute() {
		return new Attribute();
	}
}

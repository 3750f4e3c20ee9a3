/* Stand-in for the designer's property types. */
package com.stambia.tech;

public enum PropertyType {
	STRING, REFERENCE
}

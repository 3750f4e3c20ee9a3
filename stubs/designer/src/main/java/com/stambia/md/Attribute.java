/* Stand-in for the designer's attribute: a node attribute typed by a technology property. */
package com.stambia.md;

import com.stambia.tech.Property;

public class Attribute {
	private String defType;

	public String getDefType() {
		return defType;
	}

	public void setDefType(String defType) {
		this.defType = defType;
	}

	public Property getTechProperty() {
		return Property.get(defType);
	}
}

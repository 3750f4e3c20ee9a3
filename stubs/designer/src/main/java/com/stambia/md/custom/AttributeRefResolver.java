/* Stand-in for the designer's reference resolver: what an attribute of a reversed node refers to. */
package com.stambia.md.custom;

import com.stambia.md.Attribute;
import com.stambia.md.MdNode;

import java.util.List;

public interface AttributeRefResolver {
	List<Object> resolve(MdNode context, Attribute attribute);
}

/* Stand-in for the designer's reverse listener. */
package com.stambia.md.custom;

import com.stambia.md.custom.exception.ReverseException;

public interface ReverseListener {
	void reverseStart(ReverseEvent event) throws ReverseException;

	void objectReverseStart(ReverseEvent event) throws ReverseException;

	void objectReverseEnd(ReverseEvent event) throws ReverseException;
}

/* Stand-in for the designer's reverse event. */
package com.stambia.md.custom;

import org.eclipse.core.runtime.IProgressMonitor;

public class ReverseEvent {
	public final String objectType;
	public final Object data;
	public final IProgressMonitor monitor;

	public ReverseEvent(String objectType, Object data, IProgressMonitor monitor) {
		this.objectType = objectType;
		this.data = data;
		this.monitor = monitor;
	}
}

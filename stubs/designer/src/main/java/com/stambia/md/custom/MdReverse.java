/* Stand-in for the designer's reverse engine: what a technology implements to read metadata from a server. */
package com.stambia.md.custom;

import com.stambia.md.Attribute;
import com.stambia.md.MdNode;
import com.stambia.md.custom.exception.ReverseException;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class MdReverse {
	private final List<ReverseListener> listeners = new ArrayList<>();
	private IProgressMonitor monitor;

	public interface Notification {
		void send(ReverseListener listener, ReverseEvent event) throws ReverseException;
	}

	public void addReverseListener(ReverseListener listener) {
		listeners.add(listener);
	}

	public void setProgressMonitor(IProgressMonitor monitor) {
		this.monitor = monitor;
	}

	public void fire(Notification notification, String objectType, Object data) throws ReverseException {
		for (ReverseListener listener : listeners)
			notification.send(listener, new ReverseEvent(objectType, data, monitor));
	}

	public abstract void setConnection(Object connection) throws ReverseException;

	public abstract void setNode(MdNode node);

	public abstract void setConf(String conf);

	public abstract List<String> getChildren(String type, String parentName, String nameFilter, String... typesFilter) throws ReverseException;

	public abstract List<MdNode> getMdNodeChildren(String type, String parentName, String nameFilter, String... typesFilter) throws ReverseException;

	public abstract List<MdNode> doReverse(Object[] selectedChildren) throws ReverseException;

	public abstract AttributeRefResolver getAttributeRefResolver();

	public abstract List<Attribute> getMandatoryField();

	public abstract void close();
}

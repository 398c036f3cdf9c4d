/*
 * Base for one step of a routing path, wrapping an element of type E. Subclasses supply its id and
 * its text form through appendTo.
 */
package com.lanvovel.updater.agent.oci.entity;

public abstract class PathNode<E> {
	
	protected final E element;
	
	protected PathNode(E element) {
		this.element = element;
	}
	
	public abstract String getId();

	public E getElement() {
		return element;
	}
	
	public abstract StringBuilder appendTo(StringBuilder buf);
	
}

/*
 * Immutable route over an address range of type E, with a rank. The source and dest are held as
 * longs, and Route4 and Route6 print them as unsigned values.
 */
package com.lanvovel.updater.agent.oci.entity;

import com.lanvovel.updater.agent.routes.IRoute;

public abstract class Route<E> implements IRoute<E> {
	
	protected final long source;
	protected final long dest;
	protected final E range;
	protected final int rank;
	
	public Route(long source, long dest, E range, int rank) {
		
		this.source = source;
		this.dest = dest;
		this.range = range;
		this.rank = rank;
	}

	public long getSource() {
		return source;
	}

	public long getDest() {
		return dest;
	}

	public E getRange() {
		return range;
	}

	@Override
	public int getRank() {
		return rank;
	}	
}

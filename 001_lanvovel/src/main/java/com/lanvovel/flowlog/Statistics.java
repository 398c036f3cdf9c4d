/*
 * Adds the data-set and record counts of exporters into atomic totals that allow concurrent
 * updates.
 */
package com.lanvovel.flowlog;

import java.util.concurrent.atomic.AtomicLong;

public final class Statistics {
	
	private final AtomicLong dataSetCount = new AtomicLong();
	private final AtomicLong recordsCount = new AtomicLong();
	
	/**
	 * Adds the exporter's current totals, so calling this twice for the same exporter counts them
	 * twice.
	 */
	public void update(ILogExporter<?> exp) {
		dataSetCount.addAndGet(exp.getDataSetCount());
		recordsCount.addAndGet(exp.getRecordsCount());
	}
	
	public long getDataSetCount() {
		return dataSetCount.get();
	}
	
	public long getRecordsCount() {
		return recordsCount.get();
	}
	
	@Override
	public String toString() {
		return "ipfix_msgs=" + Long.toUnsignedString(dataSetCount.get())
				+ " recs=" + Long.toUnsignedString(recordsCount.get());
	}

}

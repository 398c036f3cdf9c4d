/*
 * Resolves the exporter address for a flow log; the cache-only lookup may return null.
 */
package com.lanvovel.flowlog;

public interface IExporterIPAware<E extends IFlowLog> {
	
	public static final Integer DEFAULT_EXPORTER_ADDRESS = -1;
	
	Integer getExpIPFromCache(E flowLog);
	int getExpIP(E flowLog);
	
}

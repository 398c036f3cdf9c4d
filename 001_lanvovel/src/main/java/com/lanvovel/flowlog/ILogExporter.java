/*
 * Takes messages or parsed flow logs, flushes pending output and reports counts.
 */
package com.lanvovel.flowlog;

public interface ILogExporter<E extends IFlowLog> {
	
	int getDataSetCount();
	int getRecordsCount();
	
	boolean export(String message);
	
	void export(E flowLog);
	
	void flush();
	
}

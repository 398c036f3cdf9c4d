/*
 * Writes one flow log with its exporter address, and may throw on overflow or bad numbers.
 */
package com.lanvovel.flowlog;

import java.nio.BufferOverflowException;

public interface ILogWriter<E extends IFlowLog> {

	void write(int expIp, E flowLog) throws BufferOverflowException, NumberFormatException;
	
}

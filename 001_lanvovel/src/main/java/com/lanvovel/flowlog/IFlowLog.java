/*
 * Gives writers a flow's addresses, ports, protocol and IP family.
 */
package com.lanvovel.flowlog;

public interface IFlowLog {

	byte[] getSrcAddr();
	byte[] getDestAddr();
	short getSrcPort();
	short getDestPort();
	byte getProtocol();
	boolean isIpv4();
	
}

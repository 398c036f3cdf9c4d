/*
 * Serializes one VPC flow log per write call into a caller-owned ByteBuffer as a fixed binary
 * layout. Each record holds a 4-byte exporter IPv4 header, then fixed-width ASCII id fields padded
 * with zero bytes, addresses, ports, counters, times, flags and packet addresses. The layout is
 * positional, so the order of the put calls defines the record format.
 */
package com.lanvovel.updater.agent.aws;

import com.lanvovel.flowlog.ILogWriter;
import com.lanvovel.updater.agent.aws.entity.VpcFlowLog;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class VpcFlowLogWriter implements ILogWriter<VpcFlowLog>
{
	private final ByteBuffer buf;

	public VpcFlowLogWriter(ByteBuffer buf)
	{
		this.buf = buf;
	}

	/**
	 * Note: Not thread-safe.
	 * Resets the buffer to its previous position in case of an exception.
	 */
	@Override
	public void write(int exporterIPv4Address, VpcFlowLog flowLog)
			throws BufferOverflowException, NumberFormatException
	{
		// Marking first lets a failed record, such as an overflow on a full buffer, roll back to
		// its start so no partial record stays. This replaces any mark the caller had set.
		buf.mark();
		try {
			writeFlowLog(exporterIPv4Address, flowLog);
		}
		catch (Exception e) {
			buf.reset();
			throw e;
		}
	}

	private void writeFlowLog(int exporterIPv4Address, VpcFlowLog flowLog)
	{
		// header -> 4 byte
		buf.putInt(exporterIPv4Address);

		// data
		putString(flowLog.getAccountId(), VpcUtils.IE_ACC_ID_LENGTH);
		putString(flowLog.getVpcId(), VpcUtils.IE_VPC_ID_LENGTH);
		putString(flowLog.getNetworkInterfaceId(), VpcUtils.IE_ENI_ID_LENGTH);

		// Address arrays are written at their own length, whatever size the parser produced.
		buf.put(flowLog.getSrcAddr());
		buf.put(flowLog.getDestAddr());
		buf.putShort(flowLog.getSrcPort()); 	// 2
		buf.putShort(flowLog.getDestPort());	// 2
		buf.put(flowLog.getProtocol());			// 1
		buf.putLong(flowLog.getPackets());		// 8
		buf.putLong(flowLog.getBytes());  		// 8
		buf.putLong(flowLog.getStartTime()); 	// 8
		buf.putLong(flowLog.getEndTime()); 		// 8
		buf.put(flowLog.getAction());			// 1

		putString(flowLog.getSubnetId(), VpcUtils.IE_SUBNET_ID_LENGTH);
		putString(flowLog.getInstanceId(), VpcUtils.IE_INSTANCE_ID_LENGTH);

		buf.putShort(flowLog.getTcpFlags());	// 2
		buf.put(flowLog.getType());				// 1

		buf.put(flowLog.getPktSrcAddr());
		buf.put(flowLog.getPktDestAddr());
	}

	/**
	 * Writes exactly len bytes. A longer id keeps its rightmost len characters, a shorter one is
	 * padded with zeros, and null becomes all zeros, e.g. len 8 turns "abcdefghij" into
	 * "cdefghij", and "vpc-1" into 5 bytes plus 3 zero bytes. The padding count relies on US_ASCII
	 * giving one byte per char.
	 */
	private void putString(String str, int len)
	{
		if (str != null) {
			// trim ID's to max length by right side
			if (str.length() > len) {
				str = str.substring(str.length() - len);
			}
			buf.put(str.getBytes(StandardCharsets.US_ASCII));
			skipBytes(len - str.length());
		}
		else {
			skipBytes(len);
		}
	}

	private void skipBytes(int n)
	{
		for (int i = 0; i < n; i++) {
			buf.put((byte)0x00);
		}
	}
}

/*
 * Turns one JSON flow-log message into a VcnFlowLog by streaming through it with Gson's
 * JsonReader. parse walks the top-level object and hands "data" to readData, which fills the flow
 * fields, and "oracle" to readOracle, which takes only the subnet id. Both helpers advance the
 * shared reader and write into the shared flowLog. Because of this, each instance handles exactly
 * one message and parse is meant to be called once.
 */
package com.lanvovel.updater.agent.oci;

import com.google.common.net.InetAddresses;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.updater.agent.FlowLogFormatException;
import com.lanvovel.updater.agent.oci.entity.VcnFlowLog;

import java.io.IOException;

import org.apache.commons.io.input.CharSequenceReader;

public class VcnFlowLogParser {
	
	private final JsonReader reader;
	private final VcnFlowLog flowLog;
	
	public VcnFlowLogParser(String message) {
		reader = new JsonReader(new CharSequenceReader(message));
		flowLog = new VcnFlowLog();
	}
	
	public VcnFlowLog parse() throws FlowLogFormatException {
		
		try {
	
			reader.beginObject();

			// Bit 1 marks "data" as read and bit 2 marks "oracle". Once both are set (value 3),
			// the loop stops and any later top-level keys are never read.
			int readFlags = 0;
			while(reader.hasNext() && readFlags != 3) {
				
				final String s = reader.nextName();
				
			    switch (s) {
			      case "data":
			    	// A status other than "ok" abandons the record. The finally block still closes
			    	// the reader.
			    	if (!readData())
			    		return null;
						
			    	// set 'data' flag
			    	readFlags |= 1;
			        break;
			        
			      case "oracle":
						// readFlags == 1 means "data" came first, so "oracle" is the last object
						// needed and readOracle may leave it unconsumed. If "oracle" comes first,
						// readFlags is 0, so readOracle skips its remaining members and closes the
						// object so the loop can continue.
						readOracle(readFlags == 1);
						// set 'oracle' flag
						readFlags |= 2;
			        break;
			        
			      default:
			        reader.skipValue();
			        break;
			    }
			}
			
		} catch (Exception e) {
			// Every failure is wrapped here, including wrong token types, bad numbers and invalid
			// address literals.
			throw new FlowLogFormatException("Json read failed: " + e);
		}
		finally {
			try { reader.close(); } catch (Exception e) {}
		}
		
	    // These checks run after reading, so a message with no "data" object also fails here.
	    if (flowLog.getSrcAddr() == null)
	    	throw new FlowLogFormatException("Src address is null");
	    
	    if (flowLog.getDestAddr() == null)
	    	throw new FlowLogFormatException("Dest address is null");
		
		if (flowLog.getSrcAddr().length != flowLog.getDestAddr().length) {
			if (flowLog.getSrcAddr().length == Integer.BYTES) {
				flowLog.setSrcAddr(InetAddressUtils.toIPv4Mapped(flowLog.getSrcAddr()));
			}
			else if (flowLog.getDestAddr().length == Integer.BYTES) {
				flowLog.setDestAddr(InetAddressUtils.toIPv4Mapped(flowLog.getDestAddr()));
			}
		}
		
		return flowLog;
	}
	
	private boolean readData() throws IOException {

		reader.beginObject();

		while(reader.hasNext()) {

		    switch (reader.nextName()) {
			
		    case "status":
		    	if (!"ok".equalsIgnoreCase(getString()))
		    		return false;
		    	break;
		    	
		    case "sourceAddress":
		        flowLog.setSrcAddr(getAddress());
		        break;
		        
		    case "destinationAddress":
		        flowLog.setDestAddr(getAddress());
		        break;
		        
		    case "protocol":
		        // The cast keeps the low 8 bits: 6 stays 6, while 200 is stored as -56.
		        flowLog.setProtocol((byte)reader.nextLong());
		        break;
		        
		    case "bytesOut":
		        flowLog.setBytes(getUint64());
		        break;
		        
		    case "packets":
		        flowLog.setPackets(getUint64());
		        break;
		        
		    case "startTime":
		        flowLog.setStartTime(reader.nextLong());
		        break;
		        
		    case "endTime":
		        flowLog.setEndTime(reader.nextLong());
		        break;
		        
		    case "sourcePort":
		        // The cast keeps the low 16 bits: 443 stays 443, while 50000 is stored as -15536.
		        // The same holds for the destination port.
		        flowLog.setSrcPort((short)reader.nextLong());
		    	break;
		    	
		    case "destinationPort":
		        flowLog.setDestPort((short)reader.nextLong());
		        break;
		        
		    case "action":
		    	// Any value other than "accept", including null, is recorded as 1.
		    	flowLog.setAction("accept".equalsIgnoreCase(getString()) ? (byte)0 : (byte)1);
		    	break;
		    	
		    default:
		    	reader.skipValue();
		    }
		}
		
		reader.endObject();

		return true;
	}
	
	private void readOracle(boolean lastElement) throws IOException {

		reader.beginObject();

		while(reader.hasNext()) {
			
			final String s = reader.nextName();
			
			if ("vnicsubnetocid".equals(s)) {
				flowLog.setSubnetId(getString());
				// Stops at the subnet id, leaving the object's remaining members unread for the
				// caller's branch below to handle.
				break;
			}
			else {
		        reader.skipValue();
			}
		}
		
		// As the last needed element, the object is left open. parse then ends its loop because
		// readFlags becomes 3, and closes the reader.
		if (lastElement) {
			return;
		}
		
		// Skips the rest of the members and closes the object so the reader is back at the top
		// level.
		skip();
		reader.endObject();
	}
	
	private void skip() throws IOException {
		while(reader.hasNext())
			reader.skipValue();
	}
	
	private String getString() throws IOException {
		
		// A JSON null is consumed and returned as null, so callers can compare it without a type
		// error.
		if (reader.peek() == JsonToken.NULL) {
			reader.nextNull();
			return null;
		}
		
		return reader.nextString();
	}
	
	/**
	 * A number is read as a signed long, a JSON null becomes 0, and a string is parsed as
	 * unsigned. For example, "18446744073709551615" yields -1, which keeps the full 64-bit value.
	 */
	private long getUint64() throws IOException {
		
		final JsonToken t = reader.peek();
		
		if (t == JsonToken.NUMBER)
			return reader.nextLong();
		
		if (t == JsonToken.NULL) {
			reader.nextNull();
			return 0;
		}
	
		return Long.parseUnsignedLong(reader.nextString());
	}
	
	private byte[] getAddress() throws IOException {
		// InetAddresses.forString accepts only literal addresses and does no DNS lookup. An
		// invalid literal throws IllegalArgumentException, which parse wraps.
		return InetAddresses.forString(reader.nextString()).getAddress();
	}
}

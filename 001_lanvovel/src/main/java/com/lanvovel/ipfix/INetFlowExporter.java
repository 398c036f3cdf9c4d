/*
 * Sends IPFIX data sets, template sets and options template sets to a collector at an address and
 * port.
 */
package com.lanvovel.ipfix;

import com.lanvovel.ipfix.packet.DataSet;
import com.lanvovel.ipfix.packet.OptionsTemplateRecord;
import com.lanvovel.ipfix.packet.TemplateRecord;
import com.lanvovel.ipfix.packet.TemplateSet;

import java.net.InetAddress;

public interface INetFlowExporter extends AutoCloseable {
	
	InetAddress getCollectorAddress();
	int getCollectorPort();
	void setCollectorPort(int port);

	void sendDataSet(DataSet dataSet);

	void sendTemplateSet(TemplateSet<TemplateRecord> templateSet);
	void sendOptionsTemplateSet(TemplateSet<OptionsTemplateRecord> optionsTemplateSet);

	/**
	 * Overrides close without a checked exception, so try-with-resources needs no catch.
	 */
	@Override
	void close();

}

/*
 * Parses raw log messages into flow logs and batches them into two buffers, one for IPv4 and one
 * for IPv6, each tied to its own template. Each record is written with an exporter address from
 * the provider. A buffer is sent as a data set when the next record would not fit. Callers must
 * call flush() at the end to send partly filled buffers.
 */
package com.lanvovel.flowlog;

import com.lanvovel.ipfix.ITemplateAware;
import com.lanvovel.ipfix.IpfixExporterWrapper;
import com.lanvovel.ipfix.packet.TemplateRecord;

import java.nio.ByteBuffer;
import java.util.Queue;

public abstract class FlowLogExporter<E extends IFlowLog> implements ILogExporter<E> {

	private final IpfixExporterWrapper exporter;
	private final IExporterIPAware<E> expIpProvider;
	private final ByteBuffer buf4;
	private final ByteBuffer buf6;
	private final ILogWriter<E> writer4;
	private final ILogWriter<E> writer6;
	
	/**
	 * Totals for this instance only; nothing in the class resets them.
	 */
	private int dataSetCount = 0;
	private int recordsCount = 0;
	
	/**
	 * When null, every parsed log gets its address from getExpIP instead of the cache.
	 */
	private final Queue<E> flowLogsWithoutExporter;
	
	public FlowLogExporter(IpfixExporterWrapper exporter, IExporterIPAware<E> expIpProvider, Queue<E> flowLogsWithoutExporter) {
		this.exporter = exporter;
		this.expIpProvider = expIpProvider;
		this.buf4 = exporter.allocateBuffer();
		this.buf6 = exporter.allocateBuffer();
		this.writer4 = newLogWriter(buf4);
		this.writer6 = newLogWriter(buf6);
		this.flowLogsWithoutExporter = flowLogsWithoutExporter;
	}
	
	public IpfixExporterWrapper getExporter() {
		return exporter;
	}
	
	protected abstract ILogWriter<E> newLogWriter(ByteBuffer buf);

	protected abstract ITemplateAware<TemplateRecord> getIpv4TmplCtx();
	protected abstract ITemplateAware<TemplateRecord> getIpv6TmplCtx();
	
	protected abstract E parse(String m);
	
	@Override
	public int getDataSetCount() {
		return dataSetCount;
	}
	
	@Override
	public int getRecordsCount() {
		return recordsCount;
	}
	
	@Override
	public boolean export(String m) {
		// A null result is dropped with false, and nothing is written or counted.
		E flowLog = parse(m);
		if(flowLog == null)
			return false;
		
		// Logs whose exporter address is not cached yet are queued instead of written
		if(flowLogsWithoutExporter != null) {
			Integer expIp = expIpProvider.getExpIPFromCache(flowLog);
			if(expIp != null) {
				write(expIp, flowLog);
				return true;
			} else {
				flowLogsWithoutExporter.add(flowLog);
				return false;
			}
		} else {
			export(flowLog);
			return true;
		}
	}
	
	@Override
	public void export(E flowLog) {
		int expIp = expIpProvider.getExpIP(flowLog);
		write(expIp, flowLog);
	}
	
	private void write(int expIp, E flowLog) {
		if(flowLog.isIpv4()) {
			// The buffer is sent first when fewer bytes remain than one record needs, e.g. 15 left
			// for a 20-byte record, so no record is split across data sets.
			if(buf4.remaining() < getIpv4TmplCtx().getRecordSize()) {
				flush(buf4, getIpv4TmplCtx());
			}
			
			writer4.write(expIp, flowLog);
		} else {
			if(buf6.remaining() < getIpv6TmplCtx().getRecordSize()) {
				flush(buf6, getIpv6TmplCtx());
			}
			
			writer6.write(expIp, flowLog);
		}
		
		recordsCount++;
	}
	
	private void flush(ByteBuffer buf, ITemplateAware<?> tmplAware) {
		// flip sets the limit to the written length and the position to zero, so only the written
		// records are sent.
		buf.flip();
		exporter.sendDataSet(buf, tmplAware);
		dataSetCount++;
	}

	@Override
	public void flush() {
		// A position of zero means nothing is pending, so no empty data set is sent.
		if(buf4.position() > 0) {
			flush(buf4, getIpv4TmplCtx());
		}
		
		if(buf6.position() > 0) {
			flush(buf6, getIpv6TmplCtx());
		}
	}

}

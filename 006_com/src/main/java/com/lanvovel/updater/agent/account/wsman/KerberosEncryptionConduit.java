package com.lanvovel.updater.agent.account.wsman;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.cxf.Bus;
import org.apache.cxf.io.CacheAndWriteOutputStream;
import org.apache.cxf.message.Message;
import org.apache.cxf.service.model.EndpointInfo;
import org.apache.cxf.transport.http.Address;
import org.apache.cxf.transport.http.asyncclient.AsyncHTTPConduit;
import org.apache.cxf.transport.http.asyncclient.AsyncHTTPConduitFactory;
import org.apache.cxf.transport.http.asyncclient.CXFHttpRequest;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.apache.cxf.ws.addressing.EndpointReferenceType;
import org.apache.http.HttpEntity;

/**
 * Async HTTP conduit for Kerberos message encryption over plain HTTP: its request entity follows
 * the encryption state, and a request sent again after the authentication exchange is read from
 * a cache that answers with the sealed body once the context is established.
 */
public class KerberosEncryptionConduit extends AsyncHTTPConduit {

	public KerberosEncryptionConduit(Bus bus, EndpointInfo ei, EndpointReferenceType target, AsyncHTTPConduitFactory factory) throws IOException {
		super(bus, ei, target, factory);
	}

	@Override
	protected void setupConnection(Message message, Address address, HTTPClientPolicy csPolicy) throws IOException {
		super.setupConnection(message, address, csPolicy);
		CXFHttpRequest request = message.get(CXFHttpRequest.class);
		if (request != null) {
			HttpEntity old = request.getEntity();
			KerberosEncryptionAwareHttpEntity entity = new KerberosEncryptionAwareHttpEntity(message);
			if (old != null) {
				entity.setChunked(old.isChunked());
				entity.setContentType(old.getContentType());
			}
			request.setEntity(entity);
		}
	}

	@Override
	protected OutputStream createOutputStream(Message message, boolean needToCacheRequest, boolean isChunking, int chunkThreshold) throws IOException {
		CXFHttpRequest request = message.get(CXFHttpRequest.class);
		if (request == null) {
			return super.createOutputStream(message, needToCacheRequest, isChunking, chunkThreshold);
		}
		AsyncWrappedOutputStream out = new EncryptionAwareOutputStream(message, needToCacheRequest, isChunking, chunkThreshold,
				getConduitName(), request.getURI());
		request.setOutputStream(out);
		return out;
	}

	private class EncryptionAwareOutputStream extends AsyncWrappedOutputStream {

		EncryptionAwareOutputStream(Message message, boolean needToCacheRequest, boolean isChunking, int chunkThreshold,
				String conduitName, java.net.URI uri) {
			super(message, needToCacheRequest, isChunking, chunkThreshold, conduitName, uri);
		}

		@Override
		protected void setupWrappedStream() throws IOException {
			super.setupWrappedStream();
			if (cachedStream != null) {
				cachedStream = new CacheAndWriteOutputStream(cachedStream.getFlowThroughStream()) {
					@Override
					public byte[] getBytes() throws IOException {
						KerberosEncryptAndSignOutputStream.Content c = appropriate();
						return c != null ? c.getBytes() : super.getBytes();
					}

					@Override
					public InputStream getInputStream() throws IOException {
						KerberosEncryptAndSignOutputStream.Content c = appropriate();
						return c != null ? new ByteArrayInputStream(c.getBytes()) : super.getInputStream();
					}
				};
				wrappedStream = cachedStream;
			}
		}

		private KerberosEncryptAndSignOutputStream.Content appropriate() throws IOException {
			KerberosEncryptAndSignOutputStream out = outMessage.getContent(KerberosEncryptAndSignOutputStream.class);
			return out != null ? out.getAppropriate() : null;
		}
	}
}

package com.lanvovel.updater.agent.account.wsman;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.cxf.message.Message;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Collects the SOAP request and, once the Kerberos context is established, ships it sealed as
 * the WinRM multipart/encrypted body: a part naming the original type and length, then a part
 * with the little-endian length of the token's overhead and the GSS wrap token itself.
 * Before that the plain request goes out, and the HTTP layer sends it again after the
 * authentication exchange, sealed then (see {@link KerberosEncryptionConduit}).
 */
public class KerberosEncryptAndSignOutputStream extends OutputStream {

	static final String BOUNDARY = "Encrypted Boundary";
	static final String PROTOCOL = "application/HTTP-Kerberos-session-encrypted";
	static final String ENCRYPTED_TYPE = "multipart/encrypted;protocol=\"" + PROTOCOL + "\";boundary=\"" + BOUNDARY + "\"";
	private static final String DEFAULT_TYPE = "application/soap+xml;charset=UTF-8";

	private final ByteArrayOutputStream plain = new ByteArrayOutputStream();
	private final Message message;
	private final OutputStream wrapped;
	private final KerberosSecurityContext securityContext;
	private final String originalType;
	private GSSContext encryptedWith;
	private Content encrypted;
	private boolean closed;

	/**
	 * A body and its content type.
	 */
	public static final class Content {
		private final byte[] bytes;
		private final String type;

		Content(byte[] bytes, String type) {
			this.bytes = bytes;
			this.type = type;
		}

		public byte[] getBytes() {
			return bytes;
		}

		public String getType() {
			return type;
		}
	}

	public KerberosEncryptAndSignOutputStream(Message message, OutputStream wrapped, KerberosSecurityContext securityContext) {
		this.message = message;
		this.wrapped = wrapped;
		this.securityContext = securityContext;
		Object type = message.get(Message.CONTENT_TYPE);
		this.originalType = type != null ? type.toString() : DEFAULT_TYPE;
	}

	@Override
	public void write(int b) {
		plain.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) {
		plain.write(b, off, len);
	}

	@Override
	public void close() throws IOException {
		if (closed) {
			return;
		}
		closed = true;
		try {
			Content content = getAppropriate();
			message.put(Message.CONTENT_TYPE, content.getType());
			wrapped.write(content.getBytes());
		} finally {
			wrapped.close();
		}
	}

	/**
	 * The sealed body once the context is established (sealed once per context), else the plain
	 * one.
	 */
	public synchronized Content getAppropriate() throws IOException {
		GSSContext ctx = securityContext.getContext();
		if (ctx == null || !ctx.isEstablished()) {
			return new Content(plain.toByteArray(), originalType);
		}
		if (encrypted == null || encryptedWith != ctx) {
			encrypted = new Content(seal(ctx, plain.toByteArray(), originalType), ENCRYPTED_TYPE);
			encryptedWith = ctx;
		}
		return encrypted;
	}

	static byte[] seal(GSSContext ctx, byte[] data, String originalType) throws IOException {
		byte[] token;
		try {
			token = ctx.wrap(data, 0, data.length, new MessageProp(0, true));
		} catch (GSSException e) {
			throw new IOException("Kerberos message encryption failed: " + e.getMessage(), e);
		}
		int overhead = token.length - data.length;
		ByteArrayOutputStream out = new ByteArrayOutputStream(token.length + 256);
		out.writeBytes(("--" + BOUNDARY + "\r\n\tContent-Type: " + PROTOCOL + "\r\n\tOriginalContent: type=" + originalType
				+ ";Length=" + data.length + "\r\n--" + BOUNDARY + "\r\n\tContent-Type: application/octet-stream\r\n")
				.getBytes(StandardCharsets.US_ASCII));
		out.write(overhead & 0xff);
		out.write((overhead >>> 8) & 0xff);
		out.write((overhead >>> 16) & 0xff);
		out.write((overhead >>> 24) & 0xff);
		out.writeBytes(token);
		out.writeBytes(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.US_ASCII));
		return out.toByteArray();
	}
}

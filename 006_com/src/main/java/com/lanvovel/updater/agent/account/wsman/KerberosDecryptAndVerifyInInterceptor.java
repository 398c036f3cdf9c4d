package com.lanvovel.updater.agent.account.wsman;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Unwraps a multipart/encrypted reply with the Kerberos context and verifies its integrity and
 * declared length; the SOAP layer then reads the plain reply with its original content type.
 */
public class KerberosDecryptAndVerifyInInterceptor extends AbstractPhaseInterceptor<Message> {

	private static final Pattern ORIGINAL = Pattern.compile("OriginalContent:\\s*type=([^\\r\\n]*?);\\s*Length=(\\d+)", Pattern.CASE_INSENSITIVE);
	private static final byte[] DATA_PART = "application/octet-stream\r\n".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] END = ("--" + KerberosEncryptAndSignOutputStream.BOUNDARY + "--").getBytes(StandardCharsets.US_ASCII);

	private final KerberosSecurityContext securityContext;

	public KerberosDecryptAndVerifyInInterceptor(KerberosSecurityContext securityContext) {
		super(Phase.RECEIVE);
		this.securityContext = securityContext;
	}

	@Override
	public void handleMessage(Message message) {
		Object type = message.get(Message.CONTENT_TYPE);
		InputStream in = message.getContent(InputStream.class);
		if (type == null || in == null || !type.toString().toLowerCase().startsWith("multipart/encrypted")) {
			return;
		}
		try {
			byte[] body = in.readAllBytes();
			message.setContent(InputStream.class, new ByteArrayInputStream(unseal(securityContext.getContext(), body, message)));
		} catch (IOException | GSSException e) {
			throw new Fault(new IOException("Kerberos message decryption failed: " + e.getMessage(), e));
		}
	}

	static byte[] unseal(GSSContext ctx, byte[] body, Message message) throws IOException, GSSException {
		if (ctx == null || !ctx.isEstablished()) {
			throw new IOException("no established Kerberos context");
		}
		Matcher m = ORIGINAL.matcher(new String(body, 0, Math.min(body.length, 1024), StandardCharsets.US_ASCII));
		int data = indexOf(body, DATA_PART, 0);
		if (!m.find() || data < 0) {
			throw new IOException("malformed encrypted message");
		}
		int start = data + DATA_PART.length + 4;
		int end = indexOf(body, END, start);
		if (end < 0) {
			throw new IOException("encrypted message without its closing boundary");
		}
		MessageProp prop = new MessageProp(0, true);
		byte[] plain = ctx.unwrap(body, start, end - start, prop);
		if (!prop.getPrivacy() || plain.length != Integer.parseInt(m.group(2))) {
			throw new IOException("encrypted message not sealed or of another length than declared");
		}
		if (message != null) {
			message.put(Message.CONTENT_TYPE, m.group(1));
		}
		return plain;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}

package com.lanvovel.updater.agent.account.wsman;

import java.io.IOException;

import org.apache.cxf.message.Message;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHeaders;
import org.apache.http.entity.BasicHttpEntity;

/**
 * The request entity of {@link KerberosEncryptionConduit}: once the authentication exchange has
 * established the Kerberos context, it switches the request's content headers to the sealed body.
 */
public class KerberosEncryptionAwareHttpEntity extends BasicHttpEntity {

	private final Message message;

	public KerberosEncryptionAwareHttpEntity(Message message) {
		this.message = message;
	}

	public void refreshHeaders(HttpEntityEnclosingRequest request) {
		KerberosEncryptAndSignOutputStream out = message.getContent(KerberosEncryptAndSignOutputStream.class);
		if (out == null) {
			return;
		}
		try {
			KerberosEncryptAndSignOutputStream.Content content = out.getAppropriate();
			setContentType(content.getType());
			request.setHeader(HttpHeaders.CONTENT_TYPE, content.getType());
			if (request.containsHeader(HttpHeaders.CONTENT_LENGTH)) {
				request.setHeader(HttpHeaders.CONTENT_LENGTH, Integer.toString(content.getBytes().length));
			}
		} catch (IOException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}

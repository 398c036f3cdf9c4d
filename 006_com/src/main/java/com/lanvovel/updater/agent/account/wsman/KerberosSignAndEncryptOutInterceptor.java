/*
 * Swaps each outgoing CXF message's output stream for a KerberosEncryptAndSignOutputStream that
 * wraps the original stream and uses the shared security context.
 */
package com.lanvovel.updater.agent.account.wsman;

import java.io.OutputStream;

import org.apache.cxf.interceptor.StaxOutInterceptor;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;

/**
 * Wraps output stream into encrypting.
 */
public class KerberosSignAndEncryptOutInterceptor extends AbstractPhaseInterceptor<Message> {

	private static final String APPLIED = KerberosSignAndEncryptOutInterceptor.class.getSimpleName() + ".APPLIED";

	private final KerberosSecurityContext securityContext;

	public KerberosSignAndEncryptOutInterceptor(KerberosSecurityContext securityContext) {
		// Runs in PRE_STREAM ahead of StaxOutInterceptor, so the wrapper is in place before the
		// XML writer is created on the stream.
		super(Phase.PRE_STREAM);
		this.addBefore(StaxOutInterceptor.class.getName());
		this.securityContext = securityContext;
	}

	public void handleMessage(Message message) {
		// The APPLIED marker stops a second run on the same message from wrapping the stream
		// twice.
		if (message.containsKey(APPLIED)) {
			return;
		}
		message.put(APPLIED, Boolean.TRUE);
		OutputStream outputStream = message.getContent(OutputStream.class);
		KerberosEncryptAndSignOutputStream encryptingStream = new KerberosEncryptAndSignOutputStream(message, outputStream, securityContext);
		message.setContent(OutputStream.class, encryptingStream);
		// The wrapper is also stored under its own type, so later stages can fetch it without
		// unwrapping the OutputStream content.
		message.setContent(KerberosEncryptAndSignOutputStream.class, encryptingStream);
	}
}

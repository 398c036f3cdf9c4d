/*
 * Holds the one GSS context shared by the authentication scheme and the encryption components, and
 * disposes a context whenever it is replaced or released.
 */
package com.lanvovel.updater.agent.account.wsman;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;

/**
 * Kerberos security context.
 */
public class KerberosSecurityContext {

	/**
	 * Volatile so that a context set on one thread is seen by other threads.
	 */
	private volatile GSSContext context;

	public GSSContext getContext() {
		return context;
	}

	public void setContext(GSSContext context) {
		GSSContext old = this.context;
		this.context = context;
		if (old != null) {
			if (old != context) {
				try {
					old.dispose();
				} catch (GSSException e) {
				}
			}
		}
	}

	public boolean isReady() {
		GSSContext ctx = context;
		return ctx != null && ctx.isEstablished();
	}

	public void dispose() {
		GSSContext ctx = context;
		context = null;
		if (ctx != null) {
			try {
				ctx.dispose();
			} catch (GSSException e) {
			}
		}
	}

}

/*
 * Sends HTTP Kerberos authentication through HttpClient's Kerberos scheme, but renames the token's
 * scheme in the Authorization header from "Negotiate" to "Kerberos". When a shared
 * KerberosSecurityContext is given, the token comes from a GSS context built here that requests
 * confidentiality and integrity. That context is then stored in the shared holder for later
 * message encryption. After each authenticate call, a request entity of type
 * KerberosEncryptionAwareHttpEntity refreshes its headers once the stored context is established.
 * Provider builds a new scheme with the same flags and the same holder each time HttpClient asks
 * for one.
 */
package com.lanvovel.updater.agent.account.wsman;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.KerberosCredentials;
import org.apache.http.impl.auth.KerberosScheme;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Kerberos security scheme that replaces authorization header prefix.
 */
public class KerberosNamedScheme extends KerberosScheme {

	private static final String NEGOTIATE_PREFIX = "Negotiate ";

	private static final String KERBEROS_PREFIX = "Kerberos ";

	private final static String KERBEROS_OID = "1.2.840.113554.1.2.2";

	private final KerberosSecurityContext securityContext;

	public KerberosNamedScheme(boolean stripPort, boolean useCanonicalHostname, KerberosSecurityContext securityContext) {
		super(stripPort, useCanonicalHostname);
		this.securityContext = securityContext;
	}

	@Override
	public Header authenticate(Credentials credentials, HttpRequest request, HttpContext context) throws AuthenticationException {
		// The base authenticate obtains its token through generateToken, which may just have
		// stored a new context in the shared holder. The entity refresh runs after it, so it sees
		// that context.
		Header header = rewriteSchemeName(super.authenticate(credentials, request, context));
		refreshEntityHeaders(request);
		return header;
	}

	@Override
	protected byte[] generateToken(byte[] input, String authServer, Credentials credentials) throws GSSException {
		// Without a shared holder, the parent's token generation is used unchanged and no context
		// is kept.
		if (securityContext == null) {
			return super.generateToken(input, authServer, credentials);
		}
		Oid oid = new Oid(KERBEROS_OID);
		GSSManager manager = getManager();
		// authServer is the host chosen by the base scheme from the stripPort and
		// useCanonicalHostname flags, so the service name becomes "HTTP@" followed by that host.
		GSSName serverName = manager.createName("HTTP@" + authServer, GSSName.NT_HOSTBASED_SERVICE);
		GSSCredential gssCredential = null;
		// Other credential types leave gssCredential null, which lets JGSS fall back to the
		// default initiator credentials.
		if (credentials instanceof KerberosCredentials) {
			gssCredential = ((KerberosCredentials) credentials).getGSSCredential();
		}
		GSSContext gssContext = manager.createContext(serverName.canonicalize(oid), oid, gssCredential, GSSContext.DEFAULT_LIFETIME);
		byte[] token;
		try {
			// Confidentiality and integrity are requested so the established context can also
			// protect message bodies; mutual authentication is turned off.
			gssContext.requestMutualAuth(false);
			gssContext.requestConf(true);
			gssContext.requestInteg(true);
			// On the first round, input is null and an empty array is passed instead, so
			// initSecContext produces the initial token.
			token = input != null ? gssContext.initSecContext(input, 0, input.length) : gssContext.initSecContext(new byte[0], 0, 0);
		} catch (GSSException | RuntimeException e) {
			// On failure, the partly built context is disposed. A failure while disposing is
			// swallowed so that the original exception is rethrown unchanged.
			try {
				gssContext.dispose();
			} catch (GSSException ignored) {
				// the original failure is reported below
			}
			throw e;
		}
		// The context is stored only after initSecContext succeeds. setContext disposes an
		// earlier, different context, so each handshake replaces the previous one.
		securityContext.setContext(gssContext);
		return token;
	}

	private void refreshEntityHeaders(HttpRequest request) {
		// Entities are refreshed only once the stored context reports established, never while the
		// handshake is still in progress.
		if (securityContext != null && securityContext.isReady()) {
			if (request instanceof HttpEntityEnclosingRequest) {
				if (((HttpEntityEnclosingRequest) request).getEntity() instanceof KerberosEncryptionAwareHttpEntity) {
					((KerberosEncryptionAwareHttpEntity) ((HttpEntityEnclosingRequest) request).getEntity()).refreshHeaders((HttpEntityEnclosingRequest) request);
				}
			}
		}
	}

	static Header rewriteSchemeName(Header header) {
		String value = header.getValue();
		// Example: "Negotiate abc" becomes "Kerberos abc" under the same header name. A null value
		// or any other prefix returns the original header object.
		if (value != null && value.startsWith(NEGOTIATE_PREFIX)) {
			return new BasicHeader(header.getName(), KERBEROS_PREFIX + value.substring(NEGOTIATE_PREFIX.length()));
		}
		return header;
	}

	/**
	 * Captures the constructor flags and the shared holder once, so every scheme it creates shares
	 * the same KerberosSecurityContext.
	 */
	public static class Provider implements AuthSchemeProvider {
		private final boolean stripPort;
		private final boolean useCanonicalHostname;
		private final KerberosSecurityContext securityContext;

		public Provider(boolean stripPort, boolean useCanonicalHostname, KerberosSecurityContext securityContext) {
			this.stripPort = stripPort;
			this.useCanonicalHostname = useCanonicalHostname;
			this.securityContext = securityContext;
		}

		@Override
		public AuthScheme create(HttpContext context) {
			return new KerberosNamedScheme(stripPort, useCanonicalHostname, securityContext);
		}
	}
}

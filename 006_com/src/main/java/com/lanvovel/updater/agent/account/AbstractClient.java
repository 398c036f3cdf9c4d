package com.lanvovel.updater.agent.account;

import com.lanvovel.updater.agent.account.entity.IdentityProvider;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @param <I> IDP type
 */
public abstract class AbstractClient<I extends IdentityProvider> {

	/**
	 * Instance logger
	 */
	protected Log log = LogFactory.getLog(this.getClass());

	/** Identity provider settings */
	protected final I idp;

	/** Client is stopped flag */
	protected final AtomicBoolean stopped = new AtomicBoolean();

	/**
	 * @param idp IDP
	 */
	protected AbstractClient( I idp ) {
		this.idp = idp;
	}

	/**
	 * Stop client
	 */
	public void stop() {
		// The flag only ever goes from false to true here, so a stopped client stays stopped. A
		// new client must be built to run again.
		stopped.set( true );
		if ( log.isDebugEnabled() ) {
			log.debug("Stopped: " + idp);
		}
	}

}

/*
 * Unchecked exception whose fixed message states the account agent is stopped.
 */
package com.lanvovel.updater.agent.account;

public class AgentStoppedException extends IllegalStateException {

	public AgentStoppedException() {
		super( "Account agent is stopped" );
	}

}

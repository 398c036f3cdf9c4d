/*
 * Account agent for IPv6 addresses under watch list 15. It takes the sessions and connections that
 * the IPv4 agent leaves out.
 */
package com.lanvovel.updater.agent.account;

import com.lanvovel.updater.agent.account.entity.AccountSession;
import com.lanvovel.updater.agent.account.entity.DCSessions;
import com.lanvovel.updater.agent.account.entity.IdentityProvider;
import com.lanvovel.updater.agent.account.entity.WConnection;
import com.lanvovel.updater.agent.account.entity.WConnectionProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Agent that monitors active user accounts by IPv6 addresses
 */
public class AccountIPv6ChildAgent extends AccountChildAgent {

	/** Source watch-list ID */
	static private final int WL_ID = 15;

	/** Agent ID */
	static private final int AGENT_ID = MODULE_ID * 100 + WL_ID;

	/**
	 * The agent ID is 10062 * 100 + 15 = 1006215.
	 */
	public int getId() {
		return AGENT_ID;
	}

	public String getName() {
		return "User identity IPv6 monitor";
	}

	public int getWatchListId() {
		return WL_ID;
	}

	@Override
	protected List<AccountSession> getSessions( Map<String, DCSessions> sessionsMap ) {
		final List<AccountSession> sessions = new ArrayList<>();

		for ( final DCSessions dcs : sessionsMap.values() ) {
			for ( final AccountSession as : dcs.getSessions().values() ) {

				// Any colon marks an IPv6 session address, and null addresses are skipped.
				if ( as.getAddress() != null && as.getAddress().indexOf( ':' ) >= 0 ) {
					sessions.add( as );
				}

			}
		}

		return sessions;
	}

	@Override
	protected <IDP extends IdentityProvider> List<Map.Entry<WConnection, ? extends WConnectionProperties<IDP>>> toEntryList( Map<WConnection, ? extends WConnectionProperties<IDP>> consMap ) {
		final List<Map.Entry<WConnection, ? extends WConnectionProperties<IDP>>> consList = new ArrayList<>();
		consMap.entrySet().forEach( e -> {
			// Every connection that AgentUtils.isIpv4 rejects lands here, so the two agents split
			// the connections between them with no overlap.
			if ( ! AgentUtils.isIpv4( e.getKey().getAddress() ) ) {
				consList.add( e );
			}
		} );

		return consList;
	}

}

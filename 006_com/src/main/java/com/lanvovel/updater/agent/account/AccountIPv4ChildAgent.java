/*
 * Account agent for IPv4 addresses. It reports under watch list 14 and takes only IPv4 sessions
 * and connections from the shared sources.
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
 * Agent that monitors active user accounts by IPv4 addresses
 */
public class AccountIPv4ChildAgent extends AccountChildAgent {

	/** Source watch-list ID */
	static private final int WL_ID = 14;

	/** Agent ID */
	static private final int AGENT_ID = MODULE_ID * 100 + WL_ID;

	/**
	 * The agent ID is 10062 * 100 + 14 = 1006214.
	 */
	public int getId() {
		return AGENT_ID;
	}

	public String getName() {
		return "User identity IPv4 monitor";
	}

	public int getWatchListId() {
		return WL_ID;
	}

	@Override
	protected List<AccountSession> getSessions( Map<String, DCSessions> sessionsMap ) {
		final List<AccountSession> sessions = new ArrayList<>();

		for ( final DCSessions dcs : sessionsMap.values() ) {

			for ( final AccountSession as : dcs.getSessions().values() ) {
				// A session address without a colon counts as IPv4. Sessions with no address are
				// skipped here, and the IPv6 agent skips them too.
				if ( as.getAddress() != null && as.getAddress().indexOf( ':' ) < 0 ) {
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
			// Connections are tested with AgentUtils.isIpv4 rather than the colon check used for
			// sessions.
			if ( AgentUtils.isIpv4( e.getKey().getAddress() ) ) {
				consList.add( e );
			}
		} );

		return consList;
	}

}

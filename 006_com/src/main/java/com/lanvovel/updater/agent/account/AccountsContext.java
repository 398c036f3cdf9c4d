package com.lanvovel.updater.agent.account;

import com.lanvovel.updater.agent.account.entity.AddressFormatter;
import com.lanvovel.updater.agent.account.entity.AzureIdp;
import com.lanvovel.updater.agent.account.entity.DCSessions;
import com.lanvovel.updater.agent.account.entity.SyslogIdp;
import com.lanvovel.updater.agent.account.entity.WConnection;
import com.lanvovel.updater.agent.account.entity.WConnectionProperties;
import com.lanvovel.updater.agent.account.entity.WorkstationConnections;
import com.lanvovel.updater.agent.account.okta.OktaConnectionProperties;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

/**
 * This holds process-wide static state shared by the IDP readers and the child agents. The getters
 * return the stored maps themselves, so callers see later changes to them.
 */
public final class AccountsContext {

	/** Connection to DC or sessions monitoring flag */
	private static final AtomicBoolean connectionsMonitored = new AtomicBoolean();

	/** Max accounts per IP address */
	private static final AtomicInteger maxAccountsPerIp = new AtomicInteger();

	/** Excluded account name pattern */
	private static final AtomicReference<Pattern> excludeAccountPattern = new AtomicReference<>();

	/** User sessions by DC */
	private static Map<String, DCSessions> dcSessions;

	/** Direct connection to DCs workstation connections */
	private static WorkstationConnections connections;

	/** Syslog connections */
	private static Map<WConnection, WConnectionProperties<SyslogIdp>> syslogConnections;

	/** Azure AD connections */
	private static Map<WConnection, WConnectionProperties<AzureIdp>> azureConnections;

	/** Okta connections */
	private static Map<WConnection, OktaConnectionProperties> oktaConnections;

	/**
	 * @return Connection to DC or sessions monitoring flag
	 */
	public static boolean isConnectionsMonitored() {
		return connectionsMonitored.get();
	}

	/**
	 * @param monitored Connection to DC or sessions monitoring
	 */
	public static void setConnectionsMonitored(boolean monitored) {
		AccountsContext.connectionsMonitored.set( monitored );
	}

	/**
	 * @return Max accounts per IP address
	 */
	public static int getMaxAccountsPerIp() {
		return maxAccountsPerIp.get();
	}

	/**
	 * @param maxAccounts Max accounts per IP address
	 */
	public static void setMaxAccountsPerIp(int maxAccounts) {
		// The limit is stored as given and stays 0 until it is set.
		AccountsContext.maxAccountsPerIp.set( maxAccounts );
	}

	/**
	 * @param accountName account name
	 * @return true if account should not be included into results
	 */
	public static boolean isExcludeAccount( String accountName ) {
		final Pattern p = excludeAccountPattern.get();
		// A null pattern excludes nothing. matches() needs the whole name to match, so "svc.*"
		// excludes "svc_backup" but not "my_svc".
		return p != null && p.matcher( accountName ).matches();
	}

	/**
	 * @param p Excluded account name pattern
	 */
	public static void setExcludeAccountPattern( final Pattern p ) {
		excludeAccountPattern.set( p );
	}

	/**
	 * @return User sessions by DC
	 */
	public static Map<String, DCSessions> getDcSessions() {
		return dcSessions;
	}

	/**
	 * @param dcSessions User sessions by DC
	 */
	public static void setDcSessions(Map<String, DCSessions> dcSessions) {
		AccountsContext.dcSessions = dcSessions;
	}

	/**
	 * @return Direct connection to DCs workstation connections
	 */
	public static WorkstationConnections getConnections() {
		return connections;
	}

	/**
	 * @param connections Direct connection to DCs workstation connections
	 */
	public static void setConnections(WorkstationConnections connections) {
		AccountsContext.connections = connections;
	}

	/**
	 * @return Syslog connections
	 */
	public static Map<WConnection, WConnectionProperties<SyslogIdp>> getSyslogConnections() {
		return syslogConnections;
	}

	/**
	 * @param syslogConnections Syslog connections
	 */
	public static void setSyslogConnections(Map<WConnection, WConnectionProperties<SyslogIdp>> syslogConnections) {
		AccountsContext.syslogConnections = syslogConnections;
	}

	/**
	 * @return Azure AD connections
	 */
	public static Map<WConnection, WConnectionProperties<AzureIdp>> getAzureConnections() {
		return azureConnections;
	}

	/**
	 * @param azureConnections Azure AD connections
	 */
	public static void setAzureConnections(Map<WConnection, WConnectionProperties<AzureIdp>> azureConnections) {
		AccountsContext.azureConnections = azureConnections;
	}

	/**
	 * @return Okta connections
	 */
	public static Map<WConnection, OktaConnectionProperties> getOktaConnections() {
		return oktaConnections;
	}

	/**
	 * @param oktaConnections Okta connections
	 */
	public static void setOktaConnections( Map<WConnection, OktaConnectionProperties> oktaConnections ) {
		AccountsContext.oktaConnections = oktaConnections;
	}

	/**
	 * Clears all sessions and connections
	 */
	public static void clear() {
		// Only the data sources are reset here. The monitoring flag, the per-IP limit and the
		// exclusion pattern stay as they are.
		setDcSessions( null );
		setConnections( null );
		setSyslogConnections( null );
		setAzureConnections( null );
		setOktaConnections( null );
	}

	/**
	 * Removes accounts matching the excluded account name pattern
	 */
	public static void excludeAccountsByRegexp() {
		final Pattern p = excludeAccountPattern.get();
		// Without a pattern, all data stays untouched.
		if ( p == null )
			return;

		// filter sessions
		if ( dcSessions != null ) {
			// Sessions are matched on the session's account name, while connection maps are
			// matched on the key's account name.
			dcSessions.forEach( (dc, s) ->
					s.getSessions().entrySet().removeIf( e -> p.matcher( e.getValue().getAccountName() ).matches() ) );
		}

		// filter direct connections
		if ( connections != null ) {
			remove( connections.getConnections(), p );
		}
		remove( syslogConnections, p );
		remove( azureConnections, p );
		remove( oktaConnections, p );
	}

	/**
	 * @param fmt filter IPs here
	 */
	public static void excludeAccountsByIPs( final AddressFormatter fmt ) {
		// An empty exclusion list skips every scan.
		if ( fmt.excludeSize() == 0 ) {
			return;
		}

		// filter sessions
		if ( dcSessions != null ) {
			dcSessions.forEach( (dc, s) ->
					s.getSessions().entrySet().removeIf( e -> fmt.contains( e.getValue().getAddress() ) ) );
		}

		// filter direct connections
		if ( connections != null ) {
			remove( connections.getConnections(), fmt );
		}
		remove( syslogConnections, fmt );
		remove( azureConnections, fmt );
		remove( oktaConnections, fmt );
	}

	/**
	 * Removes account if it is in exclusion list
	 * @param connections source map
	 * @param p account name pattern
	 */
	private static void remove( final Map<WConnection, ?> connections, final Pattern p ) {
		if ( connections != null ) {
			connections.entrySet().removeIf(
					e -> p.matcher( e.getKey().getAccountName() ).matches() );
		}
	}

	/**
	 * Removes host IP if it is in exclusion list
	 * @param connections source map
	 * @param fmt address formatter
	 */
	private static void remove( final Map<WConnection, ?> connections, final AddressFormatter fmt ) {
		// A null map is skipped, so each source can be absent independently.
		if ( connections != null ) {
			connections.entrySet().removeIf(
					e -> fmt.contains( e.getKey().getAddress() ) );
		}
	}

}

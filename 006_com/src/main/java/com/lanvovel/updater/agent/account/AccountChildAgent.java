/*
 * Builds account-per-IP watch-list rows from the session and connection maps held in
 * AccountsContext, then reports them either as CSV rows or as a diff against the last accepted
 * rows. Both readWatchList and getDataSetOperations stage a freshly built, address-sorted list in
 * tmpRecords. onSuccess promotes that list to records, which is the baseline for the next diff.
 * onFail, and any stop other than SCHEDULE, drops both lists. Subclasses decide, by address
 * family, which sessions and connections belong to them.
 */
package com.lanvovel.updater.agent.account;

import com.lanvovel.nf2sl.service.entity.DataSetOps;
import com.lanvovel.nf2sl.service.entity.WLOperation;
import com.lanvovel.updater.agent.AgentOperation;
import com.lanvovel.updater.agent.ParentAwareAgent;
import com.lanvovel.updater.agent.account.entity.AccountRecordCollection;
import com.lanvovel.updater.agent.account.entity.AccountSession;
import com.lanvovel.updater.agent.account.entity.AzureIdp;
import com.lanvovel.updater.agent.account.entity.DCIdp;
import com.lanvovel.updater.agent.account.entity.DCSessions;
import com.lanvovel.updater.agent.account.entity.IPRecord;
import com.lanvovel.updater.agent.account.entity.IdentityProvider;
import com.lanvovel.updater.agent.account.entity.OktaIdp;
import com.lanvovel.updater.agent.account.entity.SyslogIdp;
import com.lanvovel.updater.agent.account.entity.WConnection;
import com.lanvovel.updater.agent.account.entity.WConnectionProperties;
import com.lanvovel.updater.agent.account.entity.WorkstationConnections;
import com.lanvovel.updater.agent.account.okta.OktaConnectionProperties;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Agent that monitors active user accounts by IP address
 */
abstract class AccountChildAgent extends ParentAwareAgent {

	/** Agent Module ID */
	static protected final int MODULE_ID = 10062;

	/** Instance logger */
	protected final Log log = LogFactory.getLog( this.getClass() );

	/**
	 * Last accepted rows, sorted by address. This stays null until onSuccess promotes a staged
	 * list, and clear resets it to null.
	 */
	private List<IPRecord> records;

	/**
	 * Rows built by the latest read, kept until onSuccess or onFail decides what happens to them.
	 */
	private List<IPRecord> tmpRecords;

	/**
	 * Next ID to give a data set operation. It keeps counting across calls and restarts at 1 only
	 * on a non-SCHEDULE stop.
	 */
	private long operationID = 1L;

	/**
	 * The parent ID is derived from the module ID: 10062 * 10 = 100620.
	 */
	public Integer getParentId() {
		return MODULE_ID * 10;
	}

	public int getModuleId() {
		return MODULE_ID;
	}

	@Override
	public synchronized void stop( final AgentOperation op ) {
		super.stop( op );

		// A SCHEDULE stop keeps the baseline so the next run can still diff against it. Any other
		// stop forgets it, so getDataSetOperations returns null until a new list is accepted.
		if ( op != AgentOperation.SCHEDULE ) {
			clear();
			operationID = 1L;
		}
	}

	/**
	 * @param sessionsMap DC sessions
	 * @return sessions handled by this agent
	 */
	protected abstract List<AccountSession> getSessions( Map<String, DCSessions> sessionsMap );

	/**
	 * @param consMap connections
	 * @return connections handled by this agent
	 * @param <IDP> idp type
	 */
	protected abstract <IDP extends IdentityProvider> List<Map.Entry<WConnection, ? extends WConnectionProperties<IDP>>> toEntryList( Map<WConnection, ? extends WConnectionProperties<IDP>> consMap );

	public synchronized void readWatchList( final Writer out ) throws IOException {

		assertNotNull( out );

		// The list is staged before the empty check, so an empty result still becomes an empty,
		// non-null baseline after onSuccess.
		tmpRecords = getRecords();

		// if no records were detected
		if ( tmpRecords.isEmpty() ) {
			return;
		}

		final CSVWriter writer = new CSVWriter( out );

		for ( final IPRecord r : tmpRecords ) {
			writer.writeNext( recordToArray( r ) );
		}

		writer.flush();
	}

	public synchronized List<DataSetOps> getDataSetOperations() {

		// if no records were read
		if ( records == null ) {
			// Null signals that there is no baseline to diff against, which is different from an
			// empty list of operations.
			return null;
		}

		tmpRecords = getRecords();

		final List<DataSetOps> unsetOps = new ArrayList<>();
		final List<DataSetOps> setOps = new ArrayList<>();

		// Merge walk over the two lists in the order that compare defines. Equal rows need no
		// change. A row that sorts lower is taken as missing from the other side: a lower old row
		// is unset and a lower new row is set. For example, old [A1, B1] and new [B1, C1] give
		// unset A1, then B1 matches, then set C1. The walk relies on getRecords sorting by
		// address, which is compare's first key.
		final Iterator<IPRecord> oldIter = records.iterator();
		final Iterator<IPRecord> newIter = tmpRecords.iterator();

		IPRecord oldRec;
		IPRecord newRec;

		oldRec = next( oldIter );
		newRec = next( newIter );

		while ( oldRec != null && newRec != null ) {

			final int res = compare( oldRec, newRec );

			// ===
			if ( res == 0 ) {
				oldRec = next( oldIter );
				newRec = next( newIter );
			}
			// <
			else if ( res < 0 ) {
				unsetOps.add( getUnsetOp(oldRec) );

				oldRec = next( oldIter );
			}
			// >
			else {
				setOps.add( getSetOp(newRec) );

				newRec = next( newIter );
			}

		}

		// When one list runs out, the other side still holds one record already fetched by next.
		// That record must be emitted before the rest of its iterator is drained.
		if ( oldRec != null ) {
			unsetOps.add( getUnsetOp(oldRec) );
		}
		if ( newRec != null ) {
			setOps.add( getSetOp( newRec ) );
		}

		oldIter.forEachRemaining( r -> unsetOps.add( getUnsetOp( r ) ) );
		newIter.forEachRemaining( r -> setOps.add( getSetOp( r ) ) );

		log.info( "unset=" + unsetOps.size() + " set=" + setOps.size() );

		// All unsets come first in the result, then all sets, and each is numbered from
		// operationID in that order.
		unsetOps.addAll( setOps );
		unsetOps.forEach( o -> o.setId( operationID++ ) );
		return unsetOps;
	}

	private DataSetOps getSetOp( final IPRecord r ) {
		// The ID 0 is overwritten when getDataSetOperations numbers the finished list.
		return new DataSetOps( 0L, WLOperation.SET, recordToArray( r ) );
	}

	private DataSetOps getUnsetOp( final IPRecord r ) {
		return new DataSetOps( 0L, WLOperation.UNSET, recordToArray( r ) );
	}

	/**
	 * @return records sorted by address
	 */
	private List<IPRecord> getRecords() {

		// The collection is capped by the configured maximum accounts per IP and is fed from every
		// source before being flattened to a list.
		final AccountRecordCollection records = new AccountRecordCollection( AccountsContext.getMaxAccountsPerIp(), log );

		// Syslog, Azure AD and Okta connections are always included. The monitoring flag then
		// picks either direct workstation connections or DC sessions, never both.
		syslogConnectionsToRecords( records );

		azureConnectionsToRecords( records );

		oktaConnectionsToRecords( records );

		// if workstation connections are monitored
		if ( AccountsContext.isConnectionsMonitored() ) {
			connectionsToRecords( records );
		}
		// if DC sessions are monitored
		else {
			sessionsToRecords( records );
		}

		final List<IPRecord> recList = records.toList();

		if ( recList.isEmpty() ) {
			return recList;
		}

		// Sorting by address gives the order that the diff in getDataSetOperations walks.
		recList.sort( Comparator.comparing( IPRecord::getAddress ) );

		// if debug log is enabled
		if ( log.isDebugEnabled() ) {
			// The debug dump uses the same columns as the watch list and quotes the two name
			// lists.
			final StringBuilder buf = new StringBuilder( "address,idp,account,total" );
			for ( final IPRecord r : recList ) {
				buf.append('\n').append( r.getAddress() )
						.append(',').append('\"').append( r.getIdpNames() ).append('\"')
						.append(',').append('\"').append( r.getAccountNames() ).append('\"')
						.append(',').append( r.getTotalAccounts() );
			}
			log.debug( buf );
		}

		return recList;
	}

	/**
	 * @param records target records collection
	 */
	private void sessionsToRecords( final AccountRecordCollection records ) {
		final Map<String, DCSessions> sessionsMap = AccountsContext.getDcSessions();
		// A missing map and an empty filtered list are logged separately, and both leave the
		// collection untouched.
		if ( sessionsMap == null ) {
			log.info( "No DC sessions map" );
			return;
		}

		final List<AccountSession> sessions = getSessions( sessionsMap );
		if ( sessions.isEmpty() ) {
			log.info( "Empty DC sessions" );
			return;
		}

		sessions.forEach( records::put );
	}

	/**
	 * @param records target records collection
	 */
	private void connectionsToRecords( final AccountRecordCollection records ) {
		final WorkstationConnections connections = AccountsContext.getConnections();
		if ( connections != null ) {

			// toEntryList keeps only the connections of this agent's address family.
			final List<Map.Entry<WConnection, ? extends WConnectionProperties<DCIdp>>>
					wCons = toEntryList( connections.getConnections() );

			connectionsToRecords( records, wCons );
		}
		else {
			log.info( "No DC workstation connections object" );
		}
	}

	/**
	 * @param records target records collection
	 */
	private void syslogConnectionsToRecords( final AccountRecordCollection records ) {
		// detect syslog connections
		final Map<WConnection, WConnectionProperties<SyslogIdp>> connections
				= AccountsContext.getSyslogConnections();

		// if syslog connections are present
		if ( connections != null ) {
			final List<Map.Entry<WConnection, ? extends WConnectionProperties<SyslogIdp>>>
					entries = toEntryList( connections );

			connectionsToRecords( records, entries );
		}
		else {
			log.info( "No syslog connections" );
		}
	}

	/**
	 * @param records target records collection
	 */
	private void azureConnectionsToRecords( final AccountRecordCollection records ) {
		// detect Azure AD connections
		final Map<WConnection, WConnectionProperties<AzureIdp>> connections
				= AccountsContext.getAzureConnections();

		// if Azure AD connections are present
		if ( connections != null ) {
			final List<Map.Entry<WConnection, ? extends WConnectionProperties<AzureIdp>>>
					entries = toEntryList( connections );

			connectionsToRecords( records, entries );
		}
		else {
			log.info( "No Azure AD connections" );
		}
	}

	/**
	 * @param records target records collection
	 */
	private void oktaConnectionsToRecords( final AccountRecordCollection records ) {
		// detect Okta connections
		final Map<WConnection, OktaConnectionProperties> connections = AccountsContext.getOktaConnections();

		// if Okta connections are present
		if ( connections != null ) {
			final List<Map.Entry<WConnection, ? extends WConnectionProperties<OktaIdp>>> entries = toEntryList( connections );

			connectionsToRecords( records, entries );
		}
		else {
			log.info( "No Okta connections" );
		}
	}

	/**
	 * @param records target records collection
	 * @param wCons workstation connections
	 * @param <IDP> idp type
	 */
	private <IDP extends IdentityProvider> void connectionsToRecords( final AccountRecordCollection records,
			final List<Map.Entry<WConnection, ? extends WConnectionProperties<IDP>>> wCons ) {
		// A null or empty list adds nothing.
		if ( CollectionUtils.isEmpty( wCons ) ) {
			return;
		}

		wCons.forEach( records::put );
	}

	/**
	 * Promotes the staged rows to the baseline. If nothing is staged, this sets the baseline to
	 * null.
	 */
	public synchronized void onSuccess() {
		this.records = tmpRecords;
		this.tmpRecords = null;
	}

	public synchronized void onFail() {
		clear();
	}

	private void clear() {
		this.tmpRecords = null;
		this.records = null;
	}

	/**
	 * @param r record
	 * @return watch list row
	 */
	private static String[] recordToArray( final IPRecord r ) {
		// Columns are, in order, address, IdP names, account names and total. The same row feeds
		// the CSV and both operation kinds, and the total is printed as an unsigned decimal.
		return new String[] {
				r.getAddress(),
				r.getIdpNames(),
				r.getAccountNames(),
				Integer.toUnsignedString( r.getTotalAccounts() ) };
	}

	/**
	 * @param first first record
	 * @param second second record
	 * @return comparison result
	 */
	private static int compare( final IPRecord first, final IPRecord second ) {
		// Orders by address, then total accounts, then account names, then IdP names. It returns 0
		// only when all four match, so a changed account list at one address yields an unset of
		// the old row plus a set of the new one.
		int cmp;

		// address
		cmp = first.getAddress().compareTo( second.getAddress() );
		if ( cmp != 0 ) return cmp;

		// total accounts count
		cmp = Integer.compare( first.getTotalAccounts(), second.getTotalAccounts() );
		if ( cmp != 0 ) return cmp;

		// account names
		cmp = first.getAccountNames().compareTo( second.getAccountNames() );
		if ( cmp != 0 ) return cmp;

		// idps
		cmp = first.getIdpNames().compareTo( second.getIdpNames() );
		return cmp;
	}

	/**
	 * @param iter iterator
	 * @param <E> element type
	 * @return next or null
	 */
	private static <E> E next( final Iterator<E> iter ) {
		// Returns null at the end, so the merge loop can test for exhaustion with a null check.
		return iter.hasNext() ? iter.next() : null;
	}

}

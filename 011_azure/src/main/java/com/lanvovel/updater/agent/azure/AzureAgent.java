/*
 * Runs an agent that reads Azure network data through an AzureClient and exports it as IPFIX,
 * using four NSG templates for IPv4 and IPv6. Settings arrive through updateCustomParams and
 * updateListParams and are held as fields. A change to credentials, concurrency or storage
 * accounts sets paramsChanged, which decides whether stop keeps or closes the current client. init
 * always calls stop first, then builds a client if none is left and hands pending VNet records to
 * the shared AzureContext. On SCHEDULE it starts a background sync and schedules the storage
 * consumers. readWatchList syncs and publishes interface records and routes into the static
 * AzureAgentContext, and finish clears them.
 */
package com.lanvovel.updater.agent.azure;

import com.lanvovel.ipfix.INetFlowExporter;
import com.lanvovel.ipfix.packet.TemplateRecord;
import com.lanvovel.ipfix.packet.TemplateSet;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.TmplNumberFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplPasswordFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplStringFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.entity.CustomParameter;
import com.lanvovel.nf2sl.service.util.CustomParamUtils;
import com.lanvovel.updater.agent.AgentOperation;
import com.lanvovel.updater.agent.IpfixExportableAgent;
import com.lanvovel.updater.agent.azure.entity.StorageAccountConfig;
import com.lanvovel.updater.agent.azure.entity.VNetRoute;
import com.lanvovel.updater.agent.azure.entity.VNetRouteIPv6;
import com.lanvovel.updater.agent.azure.entity.WLRecord;
import com.lanvovel.updater.agent.azure.ipfix.NsgIpfixTemplate4Context;
import com.lanvovel.updater.agent.azure.ipfix.NsgIpfixTemplate4ContextEx;
import com.lanvovel.updater.agent.azure.ipfix.NsgIpfixTemplate6Context;
import com.lanvovel.updater.agent.azure.ipfix.NsgIpfixTemplate6ContextEx;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;

public class AzureAgent extends IpfixExportableAgent {

	/**
	 * Agent identifier
	 */
	static final int AGENT_ID = 104010;

	/**
	 * Each ID links an entry built in getCustomParams to its lookup in updateCustomParams, so the
	 * two must stay in step.
	 */
	private static final int SUBSCRIPTION_PARAM_ID = 1;
	private static final int TENANT_PARAM_ID = 2;
	private static final int APP_PARAM_ID = 3;
	private static final int SECRET_KEY_PARAM_ID = 4;
	private static final int CONCURRENCY_PARAM_ID = 5;
	private static final int MTU_PARAM_ID = 6;
	private static final int LOG_LEVEL_PARAM_ID = 7;

	/**
	 * Params
	 */

	private String subscriptionID;
	private String tenantID;
	private String applicationID;
	/**
	 * Kept as a char array and compared with Arrays.equals, so a null key and a missing key count
	 * as equal.
	 */
	private char[] secretKey;
	private int concurrency = 4;
	private int mtu = 1500;
	/**
	 * Set by updateCustomParams and updateListParams, cleared at the end of init; stop reads it to
	 * decide whether a scheduled client can keep running.
	 */
	private boolean paramsChanged;

	/**
	 * Lists
	 */

	private List<StorageAccountConfig> storageConfigs;

	/**
	 * Internal state
	 */

	private volatile AgentOperation agentOp;
	/**
	 * Passed to every client through its builder; it receives imported VNet records and yields the
	 * networks that sync exports.
	 */
	private final AzureContext context = new AzureContext();
	private volatile AzureClient client;
	/**
	 * True only when the current client was built for SCHEDULE with the storage configs; clients
	 * built for other operations get an empty list, so stop always replaces them.
	 */
	private volatile boolean scheduledClient;
	/**
	 * The data set ID of the VNet watch list, shared by getDataRecords in updateListParams and by
	 * export in sync.
	 */
	private final AtomicLong vnetDataSetId = new AtomicLong();
	/**
	 * VNet records waiting for the next init, which imports them into the context and then drops
	 * them.
	 */
	private List<DataRecordDto> vnetDataRecords;
	/**
	 * Stops two syncs from running against the client at the same time; a second caller waits for
	 * the running one instead.
	 */
	private final Lock syncLock = new ReentrantLock();

	@Override
	protected Collection<String> buildLoggerCategories() {
		return Collections.singleton(getClass().getPackage().getName());
	}

	@Override
	protected TemplateSet<TemplateRecord> buildTemplateSet() {
		return new TemplateSet<>(
				NsgIpfixTemplate4Context.getInstance().getTemplateRecord(),
				NsgIpfixTemplate6Context.getInstance().getTemplateRecord(),
				NsgIpfixTemplate4ContextEx.getInstance().getTemplateRecord(),
				NsgIpfixTemplate6ContextEx.getInstance().getTemplateRecord()
		);
	}

	@Override
	public int getId() {
		return AGENT_ID;
	}

	@Override
	public String getName() {
		return "Microsoft Azure Flow Logs";
	}

	@Override
	public int getModuleId() {
		return 0;
	}

	@Override
	public int getWatchListId() {
		return 0;
	}

	@Override
	public String getDefaultCronExpr() {
		// Six-field cron with seconds first: fires at second 0, minute 0 of every hour.
		return "0 0 0/1 * * *";
	}

	@Override
	public List<CustomParameter> getCustomParams() {
		final CustomParameter subscriptionParam = new CustomParameter(
				SUBSCRIPTION_PARAM_ID,
				"Subscription ID",
				new TmplStringFieldTypeDto(),
				"");
		subscriptionParam.setValue(subscriptionID);

		final CustomParameter tenantParam = new CustomParameter(
				TENANT_PARAM_ID,
				"Tenant ID",
				new TmplStringFieldTypeDto(),
				"");
		tenantParam.setValue(tenantID);

		final CustomParameter applicationParam = new CustomParameter(
				APP_PARAM_ID,
				"Application ID",
				new TmplStringFieldTypeDto(),
				"");
		applicationParam.setValue(applicationID);

		final CustomParameter secretKeyParam = new CustomParameter(
				SECRET_KEY_PARAM_ID,
				"Secret key",
				new TmplPasswordFieldTypeDto(),
				"");
		// A missing key is shown as an empty string rather than null.
		secretKeyParam.setValue(secretKey != null ? new String(secretKey) : "");

		final CustomParameter concurrencyParam = new CustomParameter(
				CONCURRENCY_PARAM_ID,
				"Concurrency",
				new TmplNumberFieldTypeDto("number", 1L, 256L),
				"4");
		concurrencyParam.setValue(String.valueOf(concurrency));

		final CustomParameter mtuParam = new CustomParameter(
				MTU_PARAM_ID,
				"Max IPFIX packet size",
				new TmplNumberFieldTypeDto("number", 512L, 3800L),
				String.valueOf(1500));
		mtuParam.setValue(String.valueOf(mtu));

		final CustomParameter logLevelParam = new CustomParameter(
				LOG_LEVEL_PARAM_ID,
				"Log level",
				CustomParamUtils.buildLogLevelType(),
				Level.INFO.toString());
		logLevelParam.setValue(logLevel.toString());

		return Arrays.asList(subscriptionParam, tenantParam, applicationParam,
				secretKeyParam, concurrencyParam, mtuParam, logLevelParam);
	}

	@Override
	public void updateCustomParams(List<CustomParameter> params) {
		final String subscriptionID = getCustomParameterValue(
				params, SUBSCRIPTION_PARAM_ID);
		final String tenantID = getCustomParameterValue(
				params, TENANT_PARAM_ID);
		final String appID = getCustomParameterValue(params, APP_PARAM_ID);
		final String key = getCustomParameterValue(params, SECRET_KEY_PARAM_ID);
		// Both numbers are parsed before any field or the log level changes, so a missing or
		// non-numeric value throws NumberFormatException and leaves the agent unchanged.
		final int concurrency = Integer.parseInt(getCustomParameterValue(params,
				CONCURRENCY_PARAM_ID));
		final int mtu = Integer.parseInt(getCustomParameterValue(params,
				MTU_PARAM_ID));

		final String logLevel = getCustomParameterValue(params,
				LOG_LEVEL_PARAM_ID);
		setLogLevel(logLevel);

		if (!StringUtils.equals(subscriptionID, this.subscriptionID)) {
			this.subscriptionID = subscriptionID;
			paramsChanged = true;
		}
		if (!StringUtils.equals(tenantID, this.tenantID)) {
			this.tenantID = tenantID;
			paramsChanged = true;
		}
		if (!StringUtils.equals(appID, applicationID)) {
			applicationID = appID;
			paramsChanged = true;
		}
		// A null key becomes a null array; Arrays.equals treats two nulls as equal, so clearing an
		// already empty key does not set paramsChanged.
		final char[] secretKey = key != null ? key.toCharArray() : null;
		if (!Arrays.equals(secretKey, this.secretKey)) {
			this.secretKey = secretKey;
			paramsChanged = true;
		}
		if (concurrency != this.concurrency) {
			this.concurrency = concurrency;
			paramsChanged = true;
		}
		// An MTU change goes straight to the exporter wrapper and does not set paramsChanged, so
		// it never forces a client rebuild.
		if (mtu != this.mtu) {
			this.mtu = mtu;
			exporterWrapper.setMtu(this.mtu);
		}

		// Only whether a secret is present is logged, never its value.
		log.info("Params: subscriptionID=" + this.subscriptionID + " tenantID=" + this.tenantID +
				" applicationID=" + applicationID + " secretKey=" + (this.secretKey != null ? "*" : "<empty>") +
				" concurrency=" + this.concurrency + " mtu=" + this.mtu);
	}

	@Override
	public List<WatchListDto> getListParams() {
		return Arrays.asList(
				AzureAgentUtils.buildStorageAccountWatchList(),
				AzureAgentUtils.buildVNetWatchList()
		);
	}

	@Override
	public void updateListParams(List<WatchListDto> wLists) {
		if (CollectionUtils.isEmpty(wLists)) {
			return;
		}

		// Indexes follow getListParams: 0 is storage accounts and 1 is IPFIX exporters, so a
		// non-empty list must hold at least two entries.
		final WatchListDto accounts = wLists.get(0);
		if (accounts != null && accounts.getDataSet() != null && accounts.getDataSet().getDataRecords() != null) {
			// The storage list is replaced as a whole and paramsChanged is set even when the
			// content is the same. The three values are account name, access key and queue name,
			// in the template's field order.
			storageConfigs = new ArrayList<>(accounts.getDataSet().getDataRecords().size());
			for (final DataRecordDto rec : accounts.getDataSet().getDataRecords()) {
				final String[] values = rec.getStringValues();
				storageConfigs.add(new StorageAccountConfig(values[0], values[1], values[2]));
			}

			paramsChanged = true;
		}

		vnetDataRecords = getDataRecords(wLists.get(1), vnetDataSetId, vnetDataRecords);
	}

	@Override
	public void init(AgentOperation op) {
		// Runs first so an outdated client is closed; a scheduled client with unchanged parameters
		// survives and is reused below.
		stop(op);

		final boolean initClient = client == null;
		if (initClient) {
			final AzureClient.Builder bld = AzureClient.newBuilder();
			bld.setSubscriptionID(subscriptionID);
			bld.setTenantID(tenantID);
			bld.setApplicationID(applicationID);
			bld.setSecretKey(secretKey);
			// Only a SCHEDULE client gets storage accounts to consume; other operations build a
			// client for discovery only.
			bld.setStorageConfigs(op == AgentOperation.SCHEDULE
					? storageConfigs
					: Collections.emptyList());
			scheduledClient = op == AgentOperation.SCHEDULE;
			bld.setConcurrency(concurrency);
			bld.setExporter(exporterWrapper);
			bld.setLogService(logService);
			bld.setContext(context);
			client = bld.build();
		}

		// Pending VNet records are imported only once, then dropped.
		if (CollectionUtils.isNotEmpty(vnetDataRecords)) {
			context.importNetworks(vnetDataRecords);
			vnetDataRecords = null;
		}

		if (op == AgentOperation.SCHEDULE) {
			// With no storage consumers the IPFIX exporter is never configured and only a warning
			// is logged.
			if (client.getStorageConsumersSize() == 0) {
				logService.warn(409, "azure.empty.storage.config",
						new Object[] { getName() });
			} else {
				configureIpfixExporter();

				// Only a newly built client is synced and scheduled. This runs on a separate
				// thread so init returns at once, and failures there are only logged.
				if (initClient) {
					new Thread(() -> {
						try {
							sync(true);
							client.scheduleStorageConsumers();
						} catch (Throwable e) {
							log.error("Agent async init failed", e);
						}
					}).start();
				}
			}
		}

		// Cleared only after init has applied the changes, so the next SCHEDULE stop can keep the
		// client.
		paramsChanged = false;
	}

	@Override
	public void stop(AgentOperation op) {
		// Recorded before any early return so isClosed sees CANCEL at once.
		this.agentOp = op;

		// A client built for SCHEDULE whose parameters have not changed keeps running across
		// scheduled runs.
		if (op == AgentOperation.SCHEDULE && !paramsChanged && scheduledClient) {
			return;
		}

		if (client != null) {
			log.info("Close azure client");
			closeQuietly(client);
			client = null;
		}

		// A SCHEDULE run keeps the exporter open for the running consumers. getAndSet(null) makes
		// sure only one caller closes it.
		if (op != AgentOperation.SCHEDULE) {
			final INetFlowExporter exp = ipfixExporter.getAndSet(null);
			if (exp != null) {
				log.info("Close IPFIX exporter");
				closeQuietly(exp);
			}
		}
	}

	@Override
	public void readWatchList(Writer out) {
		// Routes are synced only when there is an output writer.
		sync(out != null);

		if (agentOp == AgentOperation.SCHEDULE && client.getStorageConsumersSize() > 0) {
			configureIpfixExporter();
			client.scheduleStorageConsumers();
		}

		// Reuses the records that sync(true) just published; otherwise asks the client again.
		List<WLRecord> wlRecords = AzureAgentContext.getWlRecords();
		if (wlRecords == null) {
			wlRecords = client.syncInterfaces();
		}
		// Without a writer the call only refreshes state and publishes nothing.
		if (out == null) {
			return;
		}

		// Duplicates are marked before publishing so readers see one preferred record per key.
		AzureAgentUtils.markDuplicateWLRecords(wlRecords);
		AzureAgentContext.setWlRecords(wlRecords);

		final List<VNetRoute> routes = client.getNetworkRoutes();
		final List<VNetRouteIPv6> routesIPv6 = client.getNetworkRoutesIPv6();
		// Routes are read first and then cleared on the client; the published lists keep their own
		// references.
		client.cleanRoutes();

		AzureAgentContext.setRoutes(routes);
		AzureAgentContext.setRoutesIPv6(routesIPv6);
	}

	/**
	 * Order matters: subscriptions, then networks, then export of the network data set, then
	 * interfaces. Each step builds on the client state left by the one before.
	 */
	private void sync(boolean syncRoutes) {
		if (isClosed()) {
			return;
		}

		// tryLock either runs the sync or falls through to wait for the one in progress, so one
		// call never runs twice at once.
		if (syncLock.tryLock()) {
			try {
				final long start = System.nanoTime();

				client.syncSubscriptions();
				client.syncNetworks(syncRoutes);

				export(vnetDataSetId, "IPFIX Exporters",
						context.exportNetworks());

				final List<WLRecord> wlRecords = client.syncInterfaces();
				if (syncRoutes) {
					AzureAgentContext.setWlRecords(wlRecords);
				}

				if (log.isDebugEnabled()) {
					// Nanoseconds divided by 1,000,000 give milliseconds, so 2,500,000,000 ns is
					// logged as 2500.
					log.debug("Sync in " + (System.nanoTime() - start) / 1000000L);
				}
			} finally {
				syncLock.unlock();
			}
		} else {
			// wait for the sync() already in progress
			syncLock.lock();
			syncLock.unlock();
		}
	}

	@Override
	public void finish() {
		// Frees the client's routes and clears the published lists so the next run starts empty.
		client.cleanRoutes();

		AzureAgentContext.setWlRecords(null);
		AzureAgentContext.setRoutes(null);
		AzureAgentContext.setRoutesIPv6(null);
	}

	/**
	 * Copies the volatile client to a local once, so a concurrent stop setting it to null cannot
	 * cause a null dereference between the check and isClosed().
	 */
	protected boolean isClosed() {
		final AzureClient c = client;
		return agentOp == AgentOperation.CANCEL || c == null || c.isClosed();
	}
}

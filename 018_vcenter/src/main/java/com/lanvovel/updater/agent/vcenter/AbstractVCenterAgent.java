/*
 * Turns a vCenter configuration watch list into one service object per vCenter, pushes VDS and
 * portgroup IPFIX settings to those services, reads their state, and uploads VDS and portgroup
 * data sets through the controller service. updateListParams only stores pending configuration in
 * atomic fields. init consumes it: it builds the services (in parallel on a lazily created pool
 * when there is more than one record), applies the VDS configuration, then shuts the pool down and
 * calls vCenterLogout on each service. readWatchList reads every configured service, uploads both
 * CSV data sets and hands the list to the subclass for output. Subclasses supply the vCenter watch
 * list, the service builder and the record writer.
 */
package com.lanvovel.updater.agent.vcenter;

import com.lanvovel.nf2sl.coss.Const;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.data.dto.TmplNumberFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.entity.CustomParameter;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.CustomParamUtils;
import com.lanvovel.updater.IControllerService;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.AgentConfigurationException;
import com.lanvovel.updater.agent.AgentOperation;
import com.lanvovel.updater.agent.IAgent;
import com.lanvovel.updater.agent.vcenter.entity.VCenter;
import com.lanvovel.updater.agent.vcenter.entity.VMInfo;
import com.lanvovel.updater.agent.vcenter.entity.VMNicInfo;
import com.lanvovel.updater.agent.vcenter.entity.VdsInfo;
import com.lanvovel.updater.agent.vcenter.entity.VdsPortGroup;
import com.lanvovel.updater.agent.vcenter.service.AbstractVCenterService;
import com.lanvovel.updater.agent.vcenter.service.AbstractVCenterServiceBuilder;
import com.opencsv.CSVWriter;
import com.vmware.vim25.VMwareIpfixConfig;
import com.vmware.vim25.VirtualMachinePowerState;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.output.StringBuilderWriter;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

public abstract class AbstractVCenterAgent<S extends AbstractVCenterService> implements IAgent {

	/**
	 * Named outside the subclass package, so the message announcing a new level is not filtered by
	 * the level that setLogLevel has just applied to that package.
	 */
	private static final Log globalLog = LogFactory.getLog("VCenterAgent");
	
	protected final Log log = LogFactory.getLog(getClass());

	/**
	 * These ids must match the positions that updateCustomParams checks: id 4 at index 0 and id 5
	 * at index 1.
	 */
	private static final int LOG_LEVEL_PARAM_ID = 4;
	private static final int SMPL_OPTS_PARAM_ID = 5;

	/**
	 * Upper bound on pool threads; a pool for fewer records gets one thread per record.
	 */
	private static final int THREAD_COUNT = 20;

	protected ILogService logService;
	protected IControllerService ctrlService;

	/**
	 * Created lazily by getThreadPool, shared by both parallel phases of one init, and discarded
	 * by shutdownThreadPool at the end of that init.
	 */
	protected ThreadPoolExecutor threadPool;
	private Level logLevel = Level.DEBUG;
	/**
	 * When false, updateVdsDataSet writes the CSV but sends no CollectorSet options template or
	 * data.
	 */
	private boolean enableSmplOptions = true;

	/**
	 * Volatile because init replaces it while the background data set thread reads it. It is only
	 * ever replaced as a whole by configureVCenters. Null means nothing is configured, which makes
	 * init throw.
	 */
	protected volatile List<S> vcServiceList;

	/**
	 * Pending configuration written by updateListParams and consumed once by init; compareAndSet
	 * there keeps any newer value stored in the meantime.
	 */
	private final AtomicReference<DataSetDto> vCenterDS = new AtomicReference<>();
	private final AtomicReference<VDSConfigurator> vdsConf = new AtomicReference<>();
	/**
	 * Zero means no data set id has been received, and the matching update method then skips the
	 * upload. Values persist across init calls.
	 */
	private final AtomicLong portGroupsDataSetId = new AtomicLong();
	private final AtomicLong vdsDataSetId = new AtomicLong();

	public void setLogService(ILogService logService) {
		this.logService = logService;
	}

	public void setControllerService(IControllerService ctrlService) {
		this.ctrlService = ctrlService;
	}

	@Override
	public List<CustomParameter> getCustomParams() {
		CustomParameter logLevelParam = new CustomParameter(LOG_LEVEL_PARAM_ID, "Log level", CustomParamUtils.buildLogLevelType(), Level.DEBUG.toString());
		logLevelParam.setValue(logLevel.toString());

		CustomParameter enableSmplOptParam = new CustomParameter(SMPL_OPTS_PARAM_ID, "Enable sampling", new TmplNumberFieldTypeDto("number", 0L, 1L), "1");
		enableSmplOptParam.setValue(enableSmplOptions ? "1" : "0");

		return Arrays.asList(logLevelParam, enableSmplOptParam);
	}

	@Override
	public void updateCustomParams(List<CustomParameter> params) {
		// Expects the two parameters in the order getCustomParams returns them;
		// getCustomParameterValue rejects a swapped order by id.
		if (params.size() != 2) {
			throw new IllegalArgumentException("Wrong custom parameters");
		}

		String logLevel = getCustomParameterValue(params.get(0), LOG_LEVEL_PARAM_ID);
		setLogLevel(logLevel);

		String enableSmplStr = getCustomParameterValue(params.get(1), SMPL_OPTS_PARAM_ID);
		// Only the exact trimmed value "0" disables sampling; "1", any other text or a null value
		// enables it.
		enableSmplOptions = !"0".equals(enableSmplStr);
	}

	@Override
	public List<WatchListDto> getListParams() {
		// The order matters: updateListParams reads index 0 as vCenters, 1 as VDS and 2 as
		// portgroups.
		WatchListDto wl = getVCenterListParam();
		WatchListDto vdsWL = WLUtils.getVdsWatchList();
		WatchListDto pgWL = WLUtils.getPortgroupWatchList();

		return Arrays.asList(wl, vdsWL, pgWL);
	}

	protected abstract WatchListDto getVCenterListParam();

	@Override
	public synchronized void updateListParams(List<WatchListDto> wLists) {
		if (CollectionUtils.isEmpty(wLists)) {
			return;
		}

		// Stored even if the VDS lists are missing; a null data set here later makes
		// configureVCenters keep the current services.
		vCenterDS.set(wLists.get(0).getDataSet());

		// All three lists are required; with only one or two, any pending VDS configuration is
		// left unchanged.
		if (wLists.size() <= 2) {
			log.warn("VDS and Portgroup watch lists aren't provided");
			return;
		}

		try {
			// The new configurator is published only after both data sets are applied, so a
			// failure leaves the previous pending value. The VDS data set id may already have been
			// updated by that point.
			VDSConfigurator vdsConf = new VDSConfigurator(logService);
			setVdsConfig(vdsConf, wLists.get(1));
			setPortgroupConfig(vdsConf, wLists.get(2));
			this.vdsConf.set(vdsConf);
		} catch (Throwable e) {
			log.warn("VDS conf save failed", e);
		}
	}

	@Override
	public void init(AgentOperation op) {
		// Pending configuration is used once. vCenterDS is cleared only after configureVCenters
		// returns, so if building fails it is retried on the next init. vdsConf is always cleared
		// unless a newer one was stored meanwhile. The pool and sessions are closed in every case.
		if (vCenterDS.get() != null || vdsConf.get() != null) {
			try {
				DataSetDto ds = vCenterDS.get();
				configureVCenters(ds);
				vCenterDS.compareAndSet(ds, null);

				VDSConfigurator conf = vdsConf.get();
				try {
					configureVDS(conf);
				} catch (Throwable e) {
					log.warn("VDS configuration failed", e);
				} finally {
					vdsConf.compareAndSet(conf, null);
				}
			} finally {
				shutdownThreadPool();
				logoutAll();
			}
		}

		// Checked on every call, so init keeps failing with a NOTICE-level configuration error
		// until a non-empty vCenter data set has been applied.
		if (vcServiceList == null) {
			throw new AgentConfigurationException(LogLevel.NOTICE, "vCenter configuration list is not provided");
		}
	}

	/**
	 * A null data set or a null record list keeps the current services. An empty list clears them.
	 * Otherwise they are rebuilt, and any builder or validation exception propagates so that init
	 * retries later.
	 */
	private void configureVCenters(DataSetDto ds) {
		if (ds == null) {
			return;
		}

		if (ds.getDataRecords() == null) {
			log.debug("Configuration data set is not provided");
			return;
		}

		if (ds.getDataRecords().isEmpty()) {
			vcServiceList = null;
			log.debug("Configuration data set is empty");
			return;
		}

		log.info("vCenters data records size: " + ds.getDataRecords().size());

		vcServiceList = (ds.getDataRecords().size() == 1)
				? configureSingleService(ds) : configureServiceList(ds);
	}

	/**
	 * Builds on the caller thread; duplicate validation is skipped because a single record cannot
	 * repeat.
	 */
	private List<S> configureSingleService(DataSetDto ds) {
		// special case for single record dataset (in order not to configure thread pool)
		DataRecordDto record = ds.getDataRecords().get(0);
		AbstractVCenterServiceBuilder<S> builder = getVCenterServiceBuilder(record, logService);
		S svc = builder.call();
		return Collections.singletonList(svc);
	}

	private List<S> configureServiceList(DataSetDto ds) {
		// Runs before anything is submitted, so a duplicate aborts without contacting any vCenter.
		validateVCenterDuplicates(ds);

		int recordsSize = ds.getDataRecords().size();
		// The queue holds every record, so no submit is rejected. For example, 30 records give 20
		// running threads and 10 queued tasks in a queue with capacity 30.
		ThreadPoolExecutor pool = getThreadPool(recordsSize);
		List<Future<S>> futures = new ArrayList<>(recordsSize);

		for (DataRecordDto record : ds.getDataRecords()) {
			futures.add(pool.submit(getVCenterServiceBuilder(record, logService)));
		}

		List<S> vcServiceList = new ArrayList<>(recordsSize);

		int failed = 0;
		int idx = 0;
		StringBuilder errors = new StringBuilder();

		// Futures are awaited in submission order, so idx is the record's zero-based position and
		// idx + 1 is the row reported to the user.
		for (Future<S> f : futures) {
			try {
				vcServiceList.add(f.get());
			} catch (InterruptedException e) {
				log.warn (idx + " configuration data record thread interrupted", e);
			} catch (ExecutionException e) {
				log.warn(idx + " vCenter configuration failed", e);

				// Joins messages with a single sentence break. For example, "Row 1: bad host."
				// gets a space appended, while a message with no trailing period gets ". ".
				if (failed > 0) {
					if (errors.charAt(errors.length() - 1) == '.') {
						errors.append(' ');
					} else {
						errors.append(". ");
					}
				}

				errors.append(String.format("Row %d: %s", idx + 1, e.getCause().getMessage()));
				failed ++;
			}

			idx ++;
		}

		// An interrupted wait does not increment failed but leaves the list short, so the size
		// check also catches it. Services that were built are logged out before the exception is
		// thrown.
		if (failed > 0 || vcServiceList.size() != recordsSize) {
			for (S svc : vcServiceList) {
				svc.vCenterLogout();
			}
			throw new WatchListException("vCenters configurations has " + failed + " error(s). " + errors);
		}

		return vcServiceList;
	}

	/**
	 * The key is the first column in lower case, so "Host" and "HOST" count as duplicates.
	 */
	private void validateVCenterDuplicates(DataSetDto ds) {
		Map<String, DataRecordDto> vCenters = new HashMap<>();

		for (DataRecordDto rec : ds.getDataRecords()) {
			DataRecordDto prev = vCenters.put(rec.getValue(0).toLowerCase(), rec);

			if (prev != null) {
				throw new IllegalArgumentException("Duplicate vCenter: " + rec.getValue(0));
			}
		}
	}

	/**
	 * Records the data set id so that later uploads target this set; without a data set, the
	 * previous id and records stay as they are.
	 */
	private void setVdsConfig(VDSConfigurator vdsConf, WatchListDto vdsWList) {
		if (vdsWList.getDataSet() != null) {
			vdsDataSetId.set(vdsWList.getDataSet().getId());
			vdsConf.setVdsRecords(vdsWList.getDataSet().getDataRecords());
		} else {
			log.debug("VDS data set for update is not provided");
		}
	}

	private void setPortgroupConfig(VDSConfigurator vdsConf, WatchListDto pgWList) {
		if (pgWList.getDataSet() != null) {
			portGroupsDataSetId.set(pgWList.getDataSet().getId());
			vdsConf.setPortgroupRecords(pgWList.getDataSet().getDataRecords());
		} else {
			log.debug("Portgroup data set for update is not provided");
		}
	}

	private void configureVDS(VDSConfigurator vdsConf) {
		if (vdsConf == null) {
			return;
		}

		if (CollectionUtils.isEmpty(vcServiceList)) {
			return;
		}

		// With one service, configure runs on the caller thread and its exceptions reach init's
		// catch block.
		if (vcServiceList.size() == 1) {
			// special case for single vCenter (in order not to configure thread pool)
			vdsConf.configure(vcServiceList.get(0));
		} else {
			ThreadPoolExecutor pool = getThreadPool(vcServiceList.size());
			List<Future<?>> futures = new ArrayList<>(vcServiceList.size());

			for (S vmSvc : vcServiceList) {
				futures.add(pool.submit(new VDSConfiguratorTask(vmSvc, vdsConf)));
			}

			int idx = 0;

			// Per-vCenter failures are only logged, so one failing vCenter does not stop the
			// others or init.
			for (Future<?> f : futures) {
				try {
					f.get();
				} catch (InterruptedException e) {
					log.warn(idx + " portgroups thread interrupted", e);
				} catch (ExecutionException e) {
					log.warn(idx + " portgroups configuration failed", e);
				}

				idx ++;
			}
		}

		// Runs in a separate thread, so init does not wait for the uploads. The snapshot is taken
		// under the agent monitor, the same lock held by updateListParams and readVCenters. It
		// follows vcServiceList order and skips vCenters whose UUID has no updated entry.
		if (!vdsConf.getVCMapUpdated().isEmpty()) {
			// update the VDS and portgroup data sets asynchronously with the updated vCenters
			new Thread(() -> {
				List<VCenter> vCenters;

				synchronized (AbstractVCenterAgent.this) {
					vCenters = new ArrayList<>(vcServiceList.size());

					for (S svc : vcServiceList) {
						VCenter vc = vdsConf.getVCMapUpdated().get(svc.getVCenterUUID());

						if (vc != null) {
							vCenters.add(vc);
						}
					}
				}

				updateVdsDataSet(vCenters);
				updatePortGroupDataSet(vCenters);
			}).start();
		}
	}

	protected abstract AbstractVCenterServiceBuilder<S> getVCenterServiceBuilder(
			DataRecordDto record, ILogService logService);

	/**
	 * Once created, the pool is reused and later sizes are ignored until shutdownThreadPool runs.
	 * Callers pass at least 2, which ArrayBlockingQueue requires to be positive.
	 */
	protected synchronized ThreadPoolExecutor getThreadPool(int recordsSize) {
		if (threadPool == null) {
			BlockingQueue<Runnable> queue = new ArrayBlockingQueue<>(recordsSize);
			int threadCount = Math.min(recordsSize, THREAD_COUNT);
			threadPool = new ThreadPoolExecutor(threadCount, threadCount, 0L, TimeUnit.MILLISECONDS, queue);
			log.trace("Thread pool initialized");
		}

		return threadPool;
	}

	protected synchronized void shutdownThreadPool() {
		if (threadPool != null) {
			// By this point init has awaited every future, so shutdownNow mostly frees idle
			// threads; the next init creates a fresh pool sized for its own record count.
			threadPool.shutdownNow();
			threadPool = null;
			log.trace("Thread pool shutdown");
		}
	}

	protected synchronized void logoutAll() {
		if (CollectionUtils.isNotEmpty(vcServiceList)) {
			for (S svc : vcServiceList) {
				svc.vCenterLogout();
			}
		}
	}

	protected void setLogLevel(String logLevel) {
		// Log4j's Level.toLevel returns DEBUG for a null or unrecognised name. The chosen level is
		// then applied to every logger under the subclass's package.
		this.logLevel = Level.toLevel(logLevel);
		globalLog.info("Set log level: " + this.logLevel);

		String packageName = getClass().getPackage().getName();
		Configurator.setLevel(packageName, this.logLevel);
	}

	protected String getCustomParameterValue(CustomParameter p, int expectedId) {
		if (p.getId() != expectedId) {
			throw new IllegalArgumentException("Unexpected custom parameter: " + p.getId() + ", expected " + expectedId);
		}

		// Trims surrounding whitespace; a null value stays null.
		return StringUtils.trim(p.getValue());
	}

	@Override
	public void readWatchList(Writer out) throws IOException {
		// Throws WatchListException when no service is configured. Both data sets are uploaded
		// before the subclass writes the records.
		List<VCenter> vCenters = readVCenters();

		updateVdsDataSet(vCenters);
		updatePortGroupDataSet(vCenters);

		sendDataRecords(out, vCenters);
	}

	protected abstract void sendDataRecords(Writer out, List<VCenter> vCenters) throws IOException;

	protected synchronized List<VCenter> readVCenters() {
		if (CollectionUtils.isEmpty(vcServiceList)) {
			throw new WatchListException("No vCenter is configured, please add at least one");
		}

		List<VCenter> vCenters = new ArrayList<>(vcServiceList.size());

		// A service that returns null from read is skipped, so the result can be shorter than the
		// service list.
		for (S svc : vcServiceList) {
			VCenter vc = svc.read();

			if (vc != null) {
				vCenters.add(vc);
			}
		}

		return vCenters;
	}

	/**
	 * Writes one ten-column CSV row for each VDS that has an IPFIX configuration, with "0" when no
	 * collector port is set. Failures are logged and reported through logService with code 500 but
	 * not rethrown, so readWatchList continues. The CollectorSet is flushed and closed in every
	 * case.
	 */
	private void updateVdsDataSet(List<VCenter> vCenters) {
		CollectorSet cs = null;

		try {
			long dsId = vdsDataSetId.get();

			if (dsId == 0) {
				return;
			}

			if (enableSmplOptions) {
				cs = new CollectorSet(vCenters);
				cs.sendOptionsTemplate();
			} else {
				log.debug("IPFIX sampling disabled");
			}

			StringBuilderWriter buf = new StringBuilderWriter();

			// The writer is closed before buf is read, so every row is flushed into the buffer.
			try (CSVWriter writer = new CSVWriter(buf)) {
				for (VCenter vc : vCenters) {
					if (vc.getVdsMap() == null) {
						continue;
					}

					for (VdsInfo vds : vc.getVdsMap().values()) {
						VMwareIpfixConfig conf = vds.getIpfixConfig();

						if (conf != null) {
							writer.writeNext(new String[] {
									vc.getName(),
									vc.getUuid(),
									vds.getId(),
									vds.getName(),
									vds.getIp(),
									conf.getCollectorIpAddress(),
									conf.getCollectorPort() != null ? vds.getIpfixConfig().getCollectorPort().toString() : "0",
									String.valueOf(conf.getSamplingRate()),
									conf.isInternalFlowsOnly() ? "1" : "0",
									vds.getConfigVersion()
							});

							if (cs != null) {
								cs.sendOptionsData(vds);
							}
						}
					}
				}
			}

			byte[] data = buf.toString().getBytes(Const.Protocol.CHARSET);

			// Zero bytes means no rows were written; the upload is skipped and the stored data set
			// is left as it was.
			if (data.length > 0) {
				InputStream input = new ByteArrayInputStream(data);
				log.info("Updating VDS data set ...");
				ctrlService.updateDataSet(getId(), dsId, input);
			} else {
				log.info("VDS data set is empty, nothing to update");
			}
		} catch (Exception e) {
			log.warn("VDS data set update failed", e);
			logService.warn(500, "netops.vc.vds.ds.failed", new Object[] {e.getMessage()});
		} finally {
			if (cs != null) {
				cs.flush();
				cs.close();
			}
		}
	}

	/**
	 * Writes one six-column row for each portgroup whose IPFIX flag is set, true or false;
	 * portgroups with a null flag are omitted. Errors are handled the same way as in
	 * updateVdsDataSet.
	 */
	private void updatePortGroupDataSet(List<VCenter> vCenters) {
		try {
			long dsId = portGroupsDataSetId.get();

			if (dsId != 0) {
				StringBuilderWriter buf = new StringBuilderWriter();

				try (CSVWriter writer = new CSVWriter(buf)) {
					for (VCenter vc : vCenters) {
						if (vc.getPortGroups() == null) {
							continue;
						}

						for (VdsPortGroup pg : vc.getPortGroups().values()) {
							if (pg.isIpfixEnabled() != null) {
								writer.writeNext(new String[] {
										vc.getName(),
										vc.getUuid(),
										pg.getId(),
										pg.getName(),
										pg.isIpfixEnabled() ? "1" : "0",
										pg.getConfigVersion()
								});
							}
						}
					}
				}

				byte[] data = buf.toString().getBytes(Const.Protocol.CHARSET);

				if (data.length > 0) {
					InputStream input = new ByteArrayInputStream(data);
					log.info("Updating portgroup data set ...");
					ctrlService.updateDataSet(getId(), dsId, input);
				} else {
					log.info("Portroup data set is empty, nothing to update");
				}
			}
		} catch (Exception e) {
			log.warn("Portgroup data set update failed", e);
			logService.warn(500, "netops.vc.pg.ds.failed", new Object[] {e.getMessage()});
		}
	}

	/**
	 * Ensures that each vNIC, compared by VMNicInfo equality, stays on only one VM across all
	 * vCenters. Powered on beats suspended, and suspended beats powered off; any state other than
	 * these two counts as powered on. For example, if VM A is off and VM B is on, B keeps the vNIC
	 * in either order. On a tie, the later VM takes the vNIC only if the earlier holder's copy is
	 * disconnected or has no portgroup.
	 */
	protected void removeDuplicateVmNics(List<VCenter> vCenters) {
		Map<VMNicInfo, VMInfo> vnicVmMap = new HashMap<>();

		for (VCenter vc : vCenters) {
			for (VMInfo vm : vc.getVirtualMachines()) {
				Iterator<VMNicInfo> ipIter = vm.getIpNicSet().iterator();

				while (ipIter.hasNext()) {
					VMNicInfo nicInfo = ipIter.next();
					VMInfo prevValue = vnicVmMap.get(nicInfo);

					if (prevValue != null) {
						boolean removePrevious = true;

						if (prevValue.getPowerState() == VirtualMachinePowerState.POWERED_OFF) {
							if (vm.getPowerState() == VirtualMachinePowerState.POWERED_OFF) {
								// both VMs are powered off so check the connection status
								removePrevious = isVmNicDisconnected(prevValue, nicInfo);
							} else {
								removePrevious = true;
							}
						} else if (vm.getPowerState() == VirtualMachinePowerState.POWERED_OFF) {
							removePrevious = false;
						} else if (prevValue.getPowerState() == VirtualMachinePowerState.SUSPENDED) {
							if (vm.getPowerState() == VirtualMachinePowerState.SUSPENDED) {
								// both VMs are suspended so check the connection status
								removePrevious = isVmNicDisconnected(prevValue, nicInfo);
							} else {
								removePrevious = true;
							}
						} else if (vm.getPowerState() == VirtualMachinePowerState.SUSPENDED) {
							removePrevious = false;
						} else {
							removePrevious = isVmNicDisconnected(prevValue, nicInfo);
							log.warn("Two virtual machines have same vNic: ip=" + nicInfo.getIpAddress() + " vds=" + nicInfo.getVdsIP() + " pk=" + nicInfo.getPortKey());
						}

						if (removePrevious) {
							prevValue.getIpNicSet().remove(nicInfo);
							vnicVmMap.put(nicInfo, vm); // replace previous VM with new one
						} else {
							// Removing through the iterator avoids a
							// ConcurrentModificationException on the set being walked.
							ipIter.remove();
						}
					} else {
						vnicVmMap.put(nicInfo, vm);
					}
				}
			}
		}
	}

	/**
	 * Returns false when the vNIC is not found, so the earlier holder keeps it.
	 */
	private static boolean isVmNicDisconnected(VMInfo vm, VMNicInfo nicInfo) {
		for (VMNicInfo nic : vm.getIpNicSet()) {
			if (nic.equals(nicInfo)) {
				return !nic.isConnected() || nic.getPortGroup() == null;
			}
		}

		return false;
	}
}

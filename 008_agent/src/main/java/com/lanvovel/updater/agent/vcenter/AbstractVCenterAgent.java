/*
 * Connects to one or more vCenters, keeps a client service per configured vCenter, and exports
 * what they read as CSV rows and data-set updates. A synchronized updateListParams builds the
 * clients from the first watch list, hands the VDS and portgroup tables to a VDSConfigurator,
 * applies them to each vCenter, and then always shuts down the shared thread pool and logs every
 * client out. readWatchList reads all vCenters, uploads VDS and portgroup rows to the data sets
 * whose ids the last update recorded, removes vNICs claimed by more than one VM, and passes the
 * result to the subclass's sendDataRecords. Lists of more than one vCenter are worked in parallel
 * on a bounded pool.
 */
package com.lanvovel.updater.agent.vcenter;

import au.com.bytecode.opencsv.CSVWriter;

import com.lanvovel.nf2sl.coss.Const;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.TmplStringFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.entity.CustomParameter;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.updater.IControllerService;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.IAgent;
import com.lanvovel.updater.agent.vcenter.entity.VCenter;
import com.lanvovel.updater.agent.vcenter.entity.VMInfo;
import com.lanvovel.updater.agent.vcenter.entity.VMNicInfo;
import com.lanvovel.updater.agent.vcenter.entity.VdsInfo;
import com.lanvovel.updater.agent.vcenter.entity.VdsPortGroup;
import com.vmware.vim25.VirtualMachinePowerState;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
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

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Subclasses supply the watch list for vCenter configuration, the builder that turns one
 * configuration record into a client S, and the output format of the discovered data.
 */
public abstract class AbstractVCenterAgent<S extends AbstractVCenterService> implements IAgent {
    protected final Log log = LogFactory.getLog(getClass());

    private static final int VM_NAME_MAX_LENGTH = 100;
    private static final int PG_NAME_MAX_LENTH = 128;
    /**
     * Parses the hex literal as a long, so the string is "4294967295", the largest unsigned 32-bit
     * value; getPortKey returns it when a vNIC has no usable port key.
     */
    private static final String DEFAULT_PORT_ID = String.valueOf(0xffff_ffffL);
    /**
     * Only custom parameter this agent accepts; getCustomParams and updateCustomParams both check
     * against this id.
     */
    private static final int LOG_LEVEL_PARAM_ID = 4;
    protected static final String UNKNOWN_IP = "255.255.255.255";
    /**
     * Upper bound on pool threads; getThreadPool uses min(workload, 20).
     */
    private static final int THREAD_COUNT = 20;

    protected ILogService logService;
    protected IControllerService ctrlService;
    protected ThreadPoolExecutor threadPool;

    private Level logLevel = Level.DEBUG;
    /**
     * List of vCenter client for all configured vCenters
     * Access with [this] synchronization
     */
    protected volatile List<S> vcServiceList;
    /**
     * Stays 0 until updateListParams receives a portgroup data set; 0 makes updatePortGroupDataSet
     * skip the upload. Atomic because the background thread started by configureVDS reads it.
     */
    private final AtomicLong portGroupsDataSetId = new AtomicLong();
    /**
     * Same rule as portGroupsDataSetId, for the VDS data set used by updateVdsDataSet.
     */
    private final AtomicLong vdsDataSetId = new AtomicLong();

    public void setLogService(ILogService logService) {
        this.logService = logService;
    }

    public void setControllerService(IControllerService ctrlService) {
        this.ctrlService = ctrlService;
    }

    @Override
    public List<CustomParameter> getCustomParams() {
        // "DEBUG" is the template default, and the value shown is the level currently applied by
        // setLogLevel.
        CustomParameter logLevelParam = new CustomParameter(LOG_LEVEL_PARAM_ID,
                "Log level", new TmplStringFieldTypeDto(), "DEBUG");
        logLevelParam.setValue(logLevel.toString());

        return Arrays.asList(logLevelParam);
    }

    @Override
    public void updateCustomParams(List<CustomParameter> params) {
        // Exactly one parameter is accepted; its id is then checked by getCustomParameterValue, so
        // any other id also throws IllegalArgumentException.
        if (params.size() != 1) {
            throw new IllegalArgumentException("Wrong custom parameters");
        }
        String logLevel = getCustomParameterValue(params.get(0), LOG_LEVEL_PARAM_ID);
        setLogLevel(logLevel);
    }

    @Override
    public List<WatchListDto> getListParams() {
        WatchListDto wl = getVCenterListParam();
        WatchListDto vdsWL = WLUtils.getVdsWatchList();
        WatchListDto pgWL = WLUtils.getPortgroupWatchList();

        // The order vCenter, VDS, portgroup matters: updateListParams reads these lists by index
        // 0, 1 and 2.
        return Arrays.asList(wl, vdsWL, pgWL);
    }

    /**
     * Implementation must provide own configuration watch list bean
     * @return configuration watch list
     */
    protected abstract WatchListDto getVCenterListParam();

    /**
     * Reconfigure VCenter adapter and related VDS/portgroups.
     *
     * @param wLists - vCenter, VDS and portgroup watch lists
     */
    @Override
    public synchronized void updateListParams(List<WatchListDto> wLists) {
        // A null or empty list changes nothing, and the finally block is not reached, so the pool
        // and logins are left as they are.
        if (CollectionUtils.isEmpty(wLists)) {
            return;
        }

        try {
            // A WatchListException from here skips the VDS step, but the finally block still shuts
            // down the pool and logs out whatever client list is current.
            configureVCenters(wLists.get(0));

            // Both the VDS list (index 1) and the portgroup list (index 2) are needed; with two or
            // fewer lists only the vCenter clients are reconfigured.
            if (wLists.size() <= 2) {
                log.warn("VDS and Portgroup watch lists aren't provided");
                return;
            }

            try {
                // fetch the current VDS/portgroups info
                VDSConfigurator vdsConf = new VDSConfigurator(logService);
                // VDS records must be set before configureVDS runs; when no vCenter is configured
                // the configurator receives no records, but the data set ids are still saved.
                setVdsConfig(vdsConf, wLists.get(1));
                setPortgroupConfig(vdsConf, wLists.get(2));
                // reconfigure VDSs
                configureVDS(vdsConf);

            } catch (Throwable e) {
                // exception must not interrupt adapter update process (logout call on finally block)
                // catch exception and just log it!
                log.warn(e.getMessage(), e);
            }

        } finally {
            // Shutdown thread pool after all vCenters reconfigured
            shutdownThreadPool();
            // Runs after shutdownThreadPool, so any background vCenter work has been interrupted
            // before the clients log out.
            logoutAll();
        }
    }

    /**
     * Create or drop (to reconfigure later) vCenter clients
     * @param vcWL vCenter configuration watchlist
     * @throws WatchListException on configuration errors
     */
    private void configureVCenters(WatchListDto vcWL) {
        // Three cases: a missing data set keeps the current clients, an empty one drops all of
        // them, and one or more records replace the list.
        final DataSetDto ds = vcWL.getDataSet();
        // prepare services for all specified vCenters
        if (ds == null || ds.getDataRecords() == null) {
            log.debug("Configuration data set is not provided");
        } else if (ds.getDataRecords().isEmpty()) {
            // no vCenter configured, drop the clients
            vcServiceList = null;
            // Reported through logService with code 400 so the empty configuration is visible
            // outside the local log.
            logService.warn(400, "netops.vc.config.empty", getName());
        } else {
            log.info("vCenters data records size: " + ds.getDataRecords().size());
            // A single record is built on the calling thread without creating a pool; two or more
            // are built in parallel. Either way the list is assigned only after every build
            // returns, so a failed build leaves the previous list in place.
            vcServiceList = (ds.getDataRecords().size() == 1)
                    ? configureSingleService(ds)
                    : configureServiceList(ds);
        }
    }

    private List<S> configureSingleService(DataSetDto ds) {
        DataRecordDto record = ds.getDataRecords().get(0);
        AbstractVCenterServiceBuilder<S> builder = getVCenterServiceBuilder(record, logService);
        // Runs the builder directly; any exception from call() propagates to updateListParams.
        S svc = builder.call();
        return Collections.singletonList(svc);
    }

    private List<S> configureServiceList(DataSetDto ds) {
        int recordsSize = ds.getDataRecords().size();
        // The pool's queue capacity equals recordsSize, so every submit fits even when only 20
        // threads run, e.g. 35 records give 20 threads and 15 queued builders.
        ThreadPoolExecutor pool = getThreadPool(recordsSize);
        List<Future<S>> futures = new ArrayList<>(recordsSize);
        for (DataRecordDto record : ds.getDataRecords()) {
            futures.add(pool.submit(getVCenterServiceBuilder(record, logService)));
        }
        List<S> vcServiceList = new ArrayList<>(recordsSize);
        int failed = 0;
        int idx = 0;
        StringBuilder errors = new StringBuilder();
        // Futures are awaited in submission order, so idx matches the record's position and the
        // resulting list keeps the record order.
        for (Future<S> f : futures) {
            try {
                vcServiceList.add(f.get());
            } catch (InterruptedException e) {
                // An interrupted wait is not counted in failed, but the missing client still makes
                // the size check below throw.
                log.warn(idx + " configuration data record thread interrupted", e);
            } catch (ExecutionException e) {
                log.warn(idx + " vCenter configuration failed", e);
                // Joins messages so they read as sentences: after "Row 1: Login failed." only a
                // space is added, otherwise ". " is added, giving "Row 1: x. Row 2: y".
                if (failed > 0) {
                    if (errors.charAt(errors.length() - 1) == '.') {
                        errors.append(' ');
                    } else {
                        errors.append(". ");
                    }
                }
                // Rows are numbered from 1 for the user, so the first record's failure is "Row 1".
                errors.append(String.format("Row %d: %s", idx + 1, e.getCause().getMessage()));
                failed++;
            }
            idx++;
        }
        // Any failure rejects the whole list; the exception reaches configureVCenters before
        // assignment, so no partly built list replaces the current one.
        if (failed > 0 || vcServiceList.size() != recordsSize) {
            throw new WatchListException("vCenters configurations has " + failed
                    + " error(s). " + errors.toString());
        }
        return vcServiceList;
    }

    /**
     * Read whole VDS configuration table, initialize local cached dataset.
     * @param vdsConf - VDS/networks configurer
     * @param vdsWList - VDS watchlist dto
     */
    private void setVdsConfig(VDSConfigurator vdsConf, WatchListDto vdsWList) {
        if (vdsWList.getDataSet() != null) {
            // The id is saved even when no vCenter is configured, so later readWatchList calls
            // still know which data set to update.
            vdsDataSetId.set(vdsWList.getDataSet().getId());
            if (CollectionUtils.isEmpty(vcServiceList)) {
                return;
            }
            // Passes the full table, not just changed rows; the configurator uses it for every
            // vCenter.
            vdsConf.setVdsRecords(vdsWList.getDataSet().getDataRecords());
        } else {
            log.debug("VDS data set for update is not provided");
        }
    }

    /**
     * Read whole portgroup configuration table, initialize local cached dataset.
     * @param vdsConf - VDS/networks configurer (as portgroup owner)
     * @param pgWList - portgroup watchlist dto
     */
    private void setPortgroupConfig(VDSConfigurator vdsConf, WatchListDto pgWList) {
        if (pgWList.getDataSet() != null) {
            // The portgroup id is handled like the VDS id: saved before the client check.
            portGroupsDataSetId.set(pgWList.getDataSet().getId());
            if (CollectionUtils.isEmpty(vcServiceList)) {
                return;
            }
            vdsConf.setPortgroupRecords(pgWList.getDataSet().getDataRecords());
        } else {
            log.debug("Portgroup data set for update is not provided");
        }
    }

    private void configureVDS(VDSConfigurator vdsConf) {
        // Without clients there is nothing to apply, and no background upload is started.
        if (CollectionUtils.isEmpty(vcServiceList)) {
            return;
        }

        // A single vCenter is configured on the calling thread; several share the configurator
        // across pool tasks, each task given one client.
        if (vcServiceList.size() == 1) {
            vdsConf.configure(vcServiceList.get(0));
        } else {
            // vcServiceList.size() equals the record count used when the pool was created, so the
            // existing pool's queue is large enough.
            ThreadPoolExecutor pool = getThreadPool(vcServiceList.size());
            List<Future<?>> futures = new ArrayList<>(vcServiceList.size());
            for (S vmSvc : vcServiceList) {
                futures.add(pool.submit(new VDSConfiguratorTask(vmSvc, vdsConf)));
            }
            int idx = 0;
            // Failures are only logged, so one vCenter that cannot be configured does not stop the
            // others or the upload below.
            for (Future<?> f : futures) {
                try {
                    f.get();
                } catch (InterruptedException e) {
                    log.warn(idx + " portgroups thread interrupted", e);
                } catch (ExecutionException e) {
                    log.warn(idx + " portgroups configuration failed", e);
                }
                idx++;
            }
        }

        // Upload happens only when at least one vCenter reported an updated VCenter in the
        // configurator's map.
        if (vdsConf.getVCMapUpdated().size() != 0) {
            // push updated VDS/portgroup data of configured vCenters in background
            new Thread(() -> {
                List<VCenter> vCenters;

                // Takes the agent lock, the same one as updateListParams and readVCenters, to copy
                // a consistent view of vcServiceList; the slower uploads run after the lock is
                // released.
                synchronized (AbstractVCenterAgent.this) {
                    vCenters = new ArrayList<>(vcServiceList.size());
                    for (S svc : vcServiceList) {
                        // The updated map is keyed by vCenter UUID; services with no entry are
                        // skipped, and the copied list keeps the service order.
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

    /**
     * Returns a Callable-style builder whose call() creates and connects one client; it runs
     * either directly or on the pool.
     */
    protected abstract AbstractVCenterServiceBuilder<S> getVCenterServiceBuilder(DataRecordDto record, ILogService logService);

    /**
     * Prepare pool for shared workload
     *
     * @param recordsSize - workload size
     * @return initialized thread pool
     */
    protected synchronized ThreadPoolExecutor getThreadPool(int recordsSize) {
        // The pool is created once and reused until shutdownThreadPool clears it; later calls
        // ignore recordsSize, so the first caller fixes both thread count and queue capacity.
        if (threadPool == null) {
            BlockingQueue<Runnable> queue = new ArrayBlockingQueue<>(recordsSize);
            int threadCount = Math.min(recordsSize, THREAD_COUNT);
            // Core and maximum size are equal, so the pool never grows past threadCount and the
            // keep-alive of 0 has no effect on core threads.
            threadPool = new ThreadPoolExecutor(threadCount, threadCount, 0L,
                    TimeUnit.MILLISECONDS, queue);
            log.trace("Thread pool initialized");
        }
        return threadPool;
    }

    /**
     * Shutdown thread pool if created and reset reference
     */
    protected synchronized void shutdownThreadPool() {
        if (threadPool != null) {
            // shutdownNow interrupts running tasks and drops queued ones; clearing the field lets
            // the next update build a fresh pool sized for its own workload.
            threadPool.shutdownNow();
            threadPool = null;
            log.trace("Thread pool shutdown");
        }
    }

    protected synchronized void logoutAll() {
        // Logs out each client of the current list after every update; the list itself is kept for
        // later reads.
        if (CollectionUtils.isNotEmpty(vcServiceList)) {
            for (S svc : vcServiceList) {
                svc.vCenterLogout();
            }
        }
    }

    /**
     * Set the given level on the logger of this agent's package
     */
    protected void setLogLevel(String logLevel) {
        // Only a logger already registered under exactly this class's package name is changed; if
        // none exists, the stored level and the logger stay as they were.
        Enumeration categories = Logger.getRootLogger().getLoggerRepository().getCurrentCategories();
        String packageName = getClass().getPackage().getName();
        while (categories.hasMoreElements()) {
            Category cat = (Category) categories.nextElement();
            if (packageName.equals(cat.getName())) {
                log.info("Trace level changed: " + logLevel);
                // Level.toLevel falls back to DEBUG for an unrecognized name, so a typo sets DEBUG
                // rather than failing.
                this.logLevel = Level.toLevel(logLevel);
                cat.setLevel(this.logLevel);
                break;
            }
        }
    }

    /**
     * Check that the custom parameter has the expected ID and return its trimmed value
     */
    protected String getCustomParameterValue(CustomParameter param, int expectedId) {
        if (param.getId() != expectedId) {
            throw new IllegalArgumentException("Unexpected custom parameter: " + param.getId() + ", expected " + expectedId);
        }
        // Trimming lets " INFO " match a level name; a null value stays null.
        return StringUtils.trim(param.getValue());
    }

    @Override
    public void init() {
        // no initialization required at start, initialize with update
    }

    @Override
    public void readWatchList(Writer out) throws IOException {
        // Throws WatchListException when no vCenter is configured, so nothing is uploaded or
        // written.
        List<VCenter> vCenters = readVCenters();

        // Data-set uploads use the data as read, before removeDuplicateVmNics changes the VMs'
        // vNIC sets.
        updateVdsDataSet(vCenters);
        updatePortGroupDataSet(vCenters);
        // Must run before sendDataRecords so each vNIC is written for only one VM.
        removeDuplicateVmNics(vCenters);

        sendDataRecords(out, vCenters);
    }

    protected abstract void sendDataRecords(Writer out, List<VCenter> vCenters) throws IOException;

    /**
     * Read vCenter-related data from all configured vCenters.
     *
     * @return list of VCenter nodes with discovered vCenter-related data
     */
    protected synchronized List<VCenter> readVCenters() {
        if (CollectionUtils.isEmpty(vcServiceList)) {
            throw new WatchListException("No vCenter is configured, please add at least one");
        }

        List<VCenter> vCenters = new ArrayList<>(vcServiceList.size());
        for (S svc : vcServiceList) {
            // An exception from any read stops the loop and reaches the caller; no partial list is
            // returned.
            vCenters.add(svc.read());
        }
        return vCenters;
    }

    /**
     * Send obtained VDS-related data
     */
    private void updateVdsDataSet(List<VCenter> vCenters) {
        try {
            long dsId = vdsDataSetId.get();
            // 0 means no VDS data set id has been received yet, so no upload is attempted.
            if (dsId != 0) {
                StringWriter buf = new StringWriter();
                try (CSVWriter writer = new CSVWriter(buf)) {
                    for (VCenter vc : vCenters) {
                        if (vc.getVdsMap() == null) {
                            continue;
                        }
                        for (VdsInfo vds : vc.getVdsMap().values()) {
                            // Only switches that report an IPFIX configuration produce a row.
                            if (vds.getIpfixConfig() == null) {
                                continue;
                            }
                            // Eleven columns per row: vCenter name and UUID, switch id, name and
                            // IP, collector address and port (0 when unset), sampling rate,
                            // internal-flows flag as 1 or 0, and configuration version.
                            writer.writeNext(new String[]{
                                    vc.getName(),
                                    vc.getUuid(),
                                    vds.getId(),
                                    vds.getName(),
                                    vds.getIp(),
                                    vds.getIpfixConfig().getCollectorIpAddress(),
                                    vds.getIpfixConfig().getCollectorPort() != null
                                            ? vds.getIpfixConfig().getCollectorPort().toString() : "0",
                                    String.valueOf(vds.getIpfixConfig().getSamplingRate()),
                                    vds.getIpfixConfig().isInternalFlowsOnly() ? "1" : "0",
                                    vds.getConfigVersion()
                            });
                        }
                    }
                }
                // The CSV writer is closed first so all rows are flushed into buf before it is
                // encoded.
                byte[] data = buf.toString().getBytes(Const.Protocol.CHARSET);
                // No rows produce an empty buffer, which is logged and not sent.
                if (data.length > 0) {
                    InputStream input = new ByteArrayInputStream(data);
                    log.info("Updating VDS data set ...");
                    ctrlService.updateDataSet(getId(), dsId, input);
                } else {
                    log.info("VDS data set is empty, nothing to update");
                }
            }
        } catch (Exception e) {
            log.warn("VDS data set update failed", e);
            logService.warn(500, "netops.vc.vds.ds.failed", e.getMessage());
        }
    }

    /**
     * Send obtained portgroup-related data
     */
    private void updatePortGroupDataSet(List<VCenter> vCenters) {
        try {
            long dsId = portGroupsDataSetId.get();
            // Same 0-means-unknown rule as for the VDS data set.
            if (dsId != 0) {
                StringWriter buf = new StringWriter();
                try (CSVWriter writer = new CSVWriter(buf)) {
                    for (VCenter vc : vCenters) {
                        if (vc.getPortGroups() == null) {
                            continue;
                        }
                        for (VdsPortGroup pg : vc.getPortGroups().values()) {
                            // A null IPFIX flag means the portgroup's state is unknown, so it is
                            // left out rather than written as 0.
                            if (pg.isIpfixEnabled() == null) {
                                continue;
                            }
                            // Six columns: vCenter name and UUID, portgroup id and name, IPFIX
                            // flag as 1 or 0, configuration version.
                            writer.writeNext(new String[]{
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
            logService.warn(500, "netops.vc.pg.ds.failed", e.getMessage());
        }
    }

    protected static String getVdsIp(VMNicInfo nic) {
        // Both null and empty VDS addresses become UNKNOWN_IP.
        return StringUtils.defaultIfEmpty(nic.getVdsIP(), UNKNOWN_IP);
    }

    protected String getPortKey(VMNicInfo nic) {
        // Port keys are unsigned 32-bit values that may arrive negative; e.g. "-1" parses to -1,
        // the int cast keeps its bits, and toUnsignedString gives "4294967295", while "17" is
        // returned unchanged.
        if (StringUtils.isNotEmpty(nic.getPortKey())) {
            try {
                // unsigned 32-bit integer here
                long pk = Long.parseLong(nic.getPortKey());
                return pk >= 0 ? nic.getPortKey()
                        : Integer.toUnsignedString((int) pk);
            } catch (NumberFormatException e) {
                // A non-numeric key is logged and replaced by DEFAULT_PORT_ID instead of failing
                // the whole export.
                log.warn(e.getMessage());
            }
        }
        return DEFAULT_PORT_ID;
    }

    protected static String getPortGroupName(VMNicInfo nic) {
        if (nic.getPortGroup() == null || nic.getPortGroup().getName() == null) {
            return "";
        }
        // abbreviate limits the result to 128 characters including the trailing "..." when a name
        // is longer.
        return StringUtils.abbreviate(nic.getPortGroup().getName(), PG_NAME_MAX_LENTH);
    }

    protected static String getVmName(VMInfo vm) {
        // Like the portgroup name, limited to 100 characters including the "..."; a null name
        // stays null.
        return StringUtils.abbreviate(vm.getName(), VM_NAME_MAX_LENGTH);
    }

    /**
     *  Removes vNICs shared by several VMs: a powered-on VM wins over a suspended one,
     *  a suspended one over a powered-off one; on equal power state the previous
     *  vNIC is dropped only if it is disconnected.
     */
    protected void removeDuplicateVmNics(List<VCenter> vCenters) {
        // Maps each vNIC, matched by VMNicInfo equality, to the VM that currently keeps it; it
        // spans all vCenters, so a duplicate across two vCenters is also removed.
        Map<VMNicInfo, VMInfo> vnicVmMap = new HashMap<>();
        for (VCenter vc : vCenters) {
            for (VMInfo vm : vc.getVirtualMachines()) {
                Iterator<VMNicInfo> ipIter = vm.getIpNicSet().iterator();
                while (ipIter.hasNext()) {
                    VMNicInfo nicInfo = ipIter.next();
                    // prevValue is the VM that claimed this vNIC earlier; the rank is POWERED_ON
                    // over SUSPENDED over POWERED_OFF.
                    VMInfo prevValue = vnicVmMap.get(nicInfo);
                    if (prevValue != null) {
                        // VM instance which was put into Map already
                        boolean removePrevious = true;
                        // Example: previous VM off and current one on, so the previous copy is
                        // dropped; both off, so it is dropped only if the previous copy is
                        // disconnected.
                        if (prevValue.getPowerState() == VirtualMachinePowerState.POWERED_OFF) {
                            // Current VM either ON/SUSPENDED or OFF
                            if (vm.getPowerState() == VirtualMachinePowerState.POWERED_OFF) {
                                // if previous vNIC is disconnected drop it
                                removePrevious = isVmNicDisconnected(prevValue, nicInfo);

                            } else {
                                // current vm made power on - reload as new
                                removePrevious = true;
                            }
                        } else if (vm.getPowerState() == VirtualMachinePowerState.POWERED_OFF) {
                            // drop current nic from list
                            removePrevious = false;

                        } else if (prevValue.getPowerState() == VirtualMachinePowerState.SUSPENDED) {
                            // Reached when the previous VM is suspended and the current one is not
                            // off: a suspended pair compares connection, a powered-on current VM
                            // wins.
                            if (vm.getPowerState() == VirtualMachinePowerState.SUSPENDED) {
                                // if previous vNIC is disconnected drop it
                                removePrevious = isVmNicDisconnected(prevValue, nicInfo);

                            } else { // vm.getPowerState() == POWERED_ON
                                // current vm made power on - reload as new
                                removePrevious = true;
                            }
                        } else if (vm.getPowerState() == VirtualMachinePowerState.SUSPENDED) {
                            // drop current nic from list
                            removePrevious = false;

                        } else { // both VMs are POWERED_ON
                            // With both VMs on, the earlier copy is kept unless it is disconnected
                            // or has no portgroup; the duplicate is logged either way.
                            removePrevious = isVmNicDisconnected(prevValue, nicInfo);
                            log.warn("Two virtual machines have same vNic: ip=" + nicInfo.getIp()
                                    + " vds=" + nicInfo.getVdsIP() + " pk=" + nicInfo.getPortKey());
                        }

                        // Exactly one copy survives: the previous VM loses the vNIC and the map
                        // moves to the current VM, or the current VM loses it through its own
                        // iterator, which avoids a ConcurrentModificationException.
                        if (removePrevious) {
                            // remove vNIC from parent VM (drop previously added one)
                            prevValue.getIpNicSet().remove(nicInfo);
                            // Updating the map lets a third VM with the same vNIC be compared with
                            // the winner, not the removed copy.
                            vnicVmMap.put(nicInfo, vm);
                        } else {
                            // remove vNIC from current VM
                            ipIter.remove();
                        }
                        // continue and read next vNIC
                    } else {
                        vnicVmMap.put(nicInfo, vm);
                    }
                }
            }
        }
    }

    /**
     * Looks up the VM's own copy of the vNIC, as it may differ in connection state from the equal
     * one passed in; a vNIC with no portgroup counts as disconnected.
     */
    private static boolean isVmNicDisconnected(VMInfo vm, VMNicInfo nicInfo) {
        for (VMNicInfo nic : vm.getIpNicSet()) {
            if (nic.equals(nicInfo)) {
                return !nic.isConnected() || nic.getPortGroup() == null;
            }
        }
        // If the VM no longer holds an equal vNIC, it is treated as connected, which keeps the
        // previous copy in the equal-state cases.
        return false;
    }
}

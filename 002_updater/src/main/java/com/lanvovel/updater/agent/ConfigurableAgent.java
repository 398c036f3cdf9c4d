package com.lanvovel.updater.agent;

import com.lanvovel.nf2sl.coss.Const;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.entity.CustomParameter;
import com.lanvovel.updater.IControllerService;
import com.lanvovel.updater.ILogService;
import com.opencsv.CSVWriter;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Base of the agents that the controller configures with custom parameters (one of them the log
 * level of the agent's logger categories) and that push their discovered rows back to the
 * controller as configuration data sets.
 */
public abstract class ConfigurableAgent implements IAgent {

    /**
     * Logs outside the agent's categories, so its messages show whatever level the agent has.
     */
    protected static final Log globalLog = LogFactory.getLog(ConfigurableAgent.class);

    protected final Log log = LogFactory.getLog(getClass());
    protected ILogService logService;
    protected IControllerService ctrlService;
    protected volatile Level logLevel = Level.INFO;

    /**
     * The logger categories (e.g. the agent's package) that the log level parameter sets.
     */
    protected abstract Collection<String> buildLoggerCategories();

    /**
     * True once the agent is cancelled or its clients are closed: failures then are not reported.
     */
    protected abstract boolean isClosed();

    @Override
    public void setLogService(ILogService logService) {
        this.logService = logService;
    }

    @Override
    public void setControllerService(IControllerService ctrlService) {
        this.ctrlService = ctrlService;
    }

    /**
     * The value of the parameter with this id, or null when the list has none.
     */
    protected String getCustomParameterValue(List<CustomParameter> params, int id) {
        if (params != null) {
            for (CustomParameter p : params) {
                if (p.getId() == id) {
                    return p.getValue();
                }
            }
        }
        return null;
    }

    /**
     * An unknown or empty level means INFO.
     */
    protected void setLogLevel(String level) {
        logLevel = Level.toLevel(level, Level.INFO);
        setLog4jLevel(logLevel);
    }

    protected void setLog4jLevel(Level level) {
        for (String category : buildLoggerCategories()) {
            Configurator.setLevel(category, level);
            globalLog.info(category + ": " + level);
        }
    }

    /**
     * Keeps the id of the watch list's data set, the one export uploads to, and returns its records
     * when the controller sent them, else the previous ones.
     */
    protected List<DataRecordDto> getDataRecords(WatchListDto wList, AtomicLong dataSetId, List<DataRecordDto> prev) {
        DataSetDto ds = wList != null ? wList.getDataSet() : null;
        if (ds == null) {
            return prev;
        }
        dataSetId.set(ds.getId());
        return ds.getDataRecords() != null ? ds.getDataRecords() : prev;
    }

    /**
     * Replaces the records of the data set (an id kept by getDataRecords; 0 means none) with these,
     * as CSV. A failure is logged and reported, not thrown.
     */
    protected void export(AtomicLong dataSetId, String name, List<DataRecordDto> records) {
        long dsId = dataSetId.get();
        if (dsId == 0 || records == null) {
            log.debug(name + " data set is not exported: " + (dsId == 0 ? "no data set id" : "no records"));
            return;
        }
        try {
            StringWriter buf = new StringWriter();
            try (CSVWriter writer = new CSVWriter(buf)) {
                for (DataRecordDto rec : records) {
                    writer.writeNext(rec.getStringValues());
                }
            }
            log.debug("Updating " + name + " data set, size " + records.size());
            ctrlService.updateDataSet(getId(), dsId, new ByteArrayInputStream(buf.toString().getBytes(Const.Protocol.CHARSET)));
        } catch (Exception e) {
            log.warn(name + " data set update failed", e);
            if (!isClosed()) {
                logService.warn(500, "updater.agent.dataset.failed", getName(), name, e);
            }
        }
    }

    protected void closeQuietly(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                log.warn("Close failed: " + closeable, e);
            }
        }
    }
}

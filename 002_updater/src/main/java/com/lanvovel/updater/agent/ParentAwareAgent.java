package com.lanvovel.updater.agent;

import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.entity.CustomParameter;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.updater.IControllerService;
import com.lanvovel.updater.ILogService;

import java.io.Writer;
import java.util.List;

/**
 * A child agent: it has no schedule and no parameters of its own, and runs after its parent
 * (getParentId) has read the data the child writes.
 */
public abstract class ParentAwareAgent implements IAgent {

    @Override
    public abstract Integer getParentId();

    @Override
    public String getDefaultCronExpr() {
        return null;
    }

    @Override
    public void setLogService(ILogService logService) {
        // not used
    }

    @Override
    public void setControllerService(IControllerService ctrlService) {
        // not used
    }

    @Override
    public List<CustomParameter> getCustomParams() {
        return null;
    }

    @Override
    public void updateCustomParams(List<CustomParameter> params) {
        // no parameters
    }

    @Override
    public List<WatchListDto> getListParams() {
        return null;
    }

    @Override
    public void updateListParams(List<WatchListDto> wLists) {
        // no watch-list parameters
    }

    protected void assertNotNull(Writer out) {
        if (out == null) {
            throw new WatchListException("Null output");
        }
    }
}

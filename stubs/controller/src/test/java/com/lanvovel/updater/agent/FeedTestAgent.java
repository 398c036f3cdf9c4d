package com.lanvovel.updater.agent;

import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.entity.CustomParameter;
import com.lanvovel.updater.IControllerService;
import com.lanvovel.updater.ILogService;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * Agent 300 of the tests: its watch list is one address.
 */
public class FeedTestAgent implements IAgent {

    @Override
    public int getId() {
        return 300;
    }

    @Override
    public String getName() {
        return "Feed test agent";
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
        return "0 0 1 1 *";
    }

    @Override
    public void setLogService(ILogService logService) {
    }

    @Override
    public void setControllerService(IControllerService ctrlService) {
    }

    @Override
    public List<CustomParameter> getCustomParams() {
        return List.of();
    }

    @Override
    public void updateCustomParams(List<CustomParameter> params) {
    }

    @Override
    public List<WatchListDto> getListParams() {
        return null;
    }

    @Override
    public void updateListParams(List<WatchListDto> wLists) {
    }

    @Override
    public void readWatchList(Writer out) throws IOException {
        out.write("192.0.2.1\n");
    }
}

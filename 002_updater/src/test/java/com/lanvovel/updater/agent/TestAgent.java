/*
 * Provides test agents that keep fixed ids and one password parameter holding "s3cret". They
 * record callbacks in events as "params", "read", "success" and "fail", so tests can see which
 * calls the code under test made. The four nested subclasses only fix the id and parent id; their
 * public no-argument constructors let ServiceLoader create them. Public volatile fields let a test
 * change the watch list or inject a failure that another thread then reads.
 */
package com.lanvovel.updater.agent;

import com.lanvovel.nf2sl.data.dto.TmplPasswordFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.service.entity.CustomParameter;
import com.lanvovel.updater.IControllerService;
import com.lanvovel.updater.ILogService;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Agents that the tests find through ServiceLoader: parent 100 with children 101 and 102, and a
 * single agent 200 with a password parameter. Each writes its watch list, or throws the failure
 * a test sets.
 */
public abstract class TestAgent implements IAgent {

    private final int id;
    private final Integer parentId;
    /**
     * A CopyOnWriteArrayList lets the test read appends made from other threads without locking.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    public volatile String watchList;
    public volatile RuntimeException failure;
    public ILogService logService;
    private List<CustomParameter> params = new ArrayList<>();
    private List<WatchListDto> lists;

    TestAgent(int id, Integer parentId) {
        this.id = id;
        this.parentId = parentId;
        this.watchList = "10.0.0." + (id % 100) + "\n";
        // The password field type is what makes the registration send this value blanked.
        CustomParameter secret = new CustomParameter(1, "secret", new TmplPasswordFieldTypeDto(), "");
        secret.setValue("s3cret");
        params.add(secret);
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public Integer getParentId() {
        return parentId;
    }

    @Override
    public String getName() {
        return "test agent " + id;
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
        return "0 * * * * *";
    }

    @Override
    public void setLogService(ILogService logService) {
        this.logService = logService;
    }

    @Override
    public void setControllerService(IControllerService ctrlService) {
    }

    @Override
    public List<CustomParameter> getCustomParams() {
        return params;
    }

    @Override
    public void updateCustomParams(List<CustomParameter> params) {
        events.add("params");
        // The list instance is replaced rather than edited, so a test can check by identity which
        // list the agent holds.
        this.params = params;
    }

    @Override
    public List<WatchListDto> getListParams() {
        return lists;
    }

    @Override
    public void updateListParams(List<WatchListDto> wLists) {
        lists = wLists;
    }

    @Override
    public void readWatchList(Writer out) throws IOException {
        events.add("read");
        // "read" is recorded before the failure is thrown, so a test sees the attempt either way.
        if (failure != null) {
            throw failure;
        }
        // A null writer records the read without writing anything.
        if (out != null) {
            out.write(watchList);
        }
    }

    @Override
    public void onSuccess() {
        events.add("success");
    }

    @Override
    public void onFail() {
        events.add("fail");
    }

    public static class Parent extends TestAgent {
        public Parent() {
            super(100, null);
        }
    }

    public static class ChildA extends TestAgent {
        public ChildA() {
            super(101, 100);
        }
    }

    public static class ChildB extends TestAgent {
        public ChildB() {
            super(102, 100);
        }
    }

    public static class Single extends TestAgent {
        public Single() {
            super(200, null);
        }
    }
}

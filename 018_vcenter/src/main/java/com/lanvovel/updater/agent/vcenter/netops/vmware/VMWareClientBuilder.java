/*
 * Gathers an address and credentials through chained setters and produces a REST client from the
 * subclass's getClient. build returns null and logs at info when any of the three values is null
 * or empty. Otherwise it calls testCredentials. If that throws any exception, it reports warning
 * 503 through the log service with the NetOps agent name, the address and the message.
 */
package com.lanvovel.updater.agent.vcenter.netops.vmware;

import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.vcenter.netops.NetOpsVMAgent;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class VMWareClientBuilder {

    protected final Log log = LogFactory.getLog(getClass());

    private final ILogService logService;
    protected String address;
    protected String userName;
    protected String password;

    protected VMWareClientBuilder(ILogService logService) {
        this.logService = logService;
    }

    public VMWareClientBuilder setAddress(String address) {
        this.address = address;
        return this;
    }

    public VMWareClientBuilder setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public VMWareClientBuilder setPassword(String password) {
        this.password = password;
        return this;
    }

    public IVMWareRestClient build() {
        if(StringUtils.isNotEmpty(address) && StringUtils.isNotEmpty(userName) && StringUtils.isNotEmpty(password)) {
            IVMWareRestClient client = getClient();
            try {
                client.testCredentials();
            } catch (Exception e) {
                logService.warn(503, "netops.rest.login.failed", new Object[] {
                        NetOpsVMAgent.AGENT_NAME, address, e.getMessage()});
            }

            // The client is returned even after a failed credential test, so callers may get one
            // whose later requests fail.
            return client;
        } else {
            log.info("Credentials or address aren't provided");
            return null;
        }
    }

    protected abstract IVMWareRestClient getClient();
}

/*
 * Collects the address, user name and password through chained setters, then creates a client
 * through the subclass's getClient. build returns null when any of the three is null or empty.
 */
package com.lanvovel.updater.agent.netops.vmware;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class VMWareClientBuilder {

    protected final Log log = LogFactory.getLog(this.getClass());

    protected String address;
    protected String userName;
    protected String password;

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
        IVMWareRestClient client;

        if (StringUtils.isNotEmpty(address) && StringUtils.isNotEmpty(userName) && StringUtils.isNotEmpty(password)) {
            client = getClient();
            // testCredentials throws when the manager rejects the request, so a returned client
            // has already completed one successful call.
            client.testCredentials();
        } else {
            log.info("Credentials or address aren't provided");
            return null;
        }

        return client;
    }

    protected abstract IVMWareRestClient getClient();
}

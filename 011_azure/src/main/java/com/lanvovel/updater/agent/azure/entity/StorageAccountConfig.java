/*
 * Holds a storage account name, access key and queue name, and rejects a missing name or queue at
 * construction.
 */
package com.lanvovel.updater.agent.azure.entity;

import org.apache.commons.lang3.StringUtils;

public class StorageAccountConfig {

    private final String name;

    private final char[] key;

    private final String queueName;

    public StorageAccountConfig(String name, String key, String queueName) {
        // StringUtils.isEmpty is true for both null and "", so either value is rejected here.
        if (StringUtils.isEmpty(name)) {
            throw new IllegalArgumentException("Storage account name is a required field");
        }

        if (StringUtils.isEmpty(queueName)) {
            throw new IllegalArgumentException("Storage queue name is a required field");
        }

        this.name = name;
        // The key is not validated. A null key throws NullPointerException here, after both checks
        // have passed.
        this.key = key.toCharArray();
        this.queueName = queueName;
    }

    public String getName() {
        return name;
    }

    /**
     * Builds a new String from the stored chars on each call.
     */
    public String getKey() {
        return new String(key);
    }

    public String getQueueName() {
        return queueName;
    }

}

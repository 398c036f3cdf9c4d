/*
 * An immutable description of one virtual machine, with its id, name, region and running flag.
 */
package com.lanvovel.updater.agent.azure.entity;

public class AzureVM {

    private final String id;

    private final String name;

    private final String region;

    private final boolean running;

    public AzureVM(String id, String name, String region, boolean isRunning) {
        // The id is lowercased, so a null id throws NullPointerException. Name and region are
        // stored exactly as given.
        this.id = id.toLowerCase();
        this.name = name;
        this.region = region;
        this.running = isRunning;
    }

    public String getId() { return id; }

    public String getName() {
        return name;
    }

    public String getRegion() {
        return region;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public String toString() {
        // Name is the only value quoted in the output.
        return "VM{" +
                "id=" + id +
                " name='" + name + '\'' +
                " region=" + region +
                " running=" + running +
                '}';
    }
}

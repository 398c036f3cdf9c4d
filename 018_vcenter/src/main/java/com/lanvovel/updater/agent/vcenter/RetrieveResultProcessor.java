/*
 * Base for handlers of property-collector ObjectContent results. Each subclass names the managed
 * object type and the properties it needs, and process handles one returned object per call. The
 * class holds the shared logger and a helper that pulls VM ids from a property holding managed
 * object references.
 */
package com.lanvovel.updater.agent.vcenter;

import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;

public abstract class RetrieveResultProcessor {

    protected static final String PROP_NAME = "name";

    protected final Log log;

    protected RetrieveResultProcessor(Log log) {
        this.log = log;
    }

    public abstract void process(ObjectContent oc);

    public abstract String getType();

    public abstract String[] getProperties();

    /**
     * Returns an empty set, never null, when the array is missing or empty. Only references of
     * type VirtualMachine are kept, and duplicate ids collapse.
     */
    protected Set<String> getVmSet(DynamicProperty dp) {
        Set<String> vmIds = new HashSet<>();
        ArrayOfManagedObjectReference vms = (ArrayOfManagedObjectReference)dp.getVal();
        if (vms != null && CollectionUtils.isNotEmpty(vms.getManagedObjectReference())) {
            for (ManagedObjectReference ref: vms.getManagedObjectReference()) {
                if ("VirtualMachine".equals(ref.getType())) {
                    vmIds.add(ref.getValue());
                }
            }
        }
        return vmIds;
    }
}

/*
 * Base class for handlers of property-retrieval results. Subclasses name the managed object type
 * and property paths to fetch and convert each ObjectContent. They share an injected log and a
 * helper that extracts virtual machine ids from a reference-array property.
 */
package com.lanvovel.updater.agent.vcenter;

import com.vmware.vim25.ArrayOfManagedObjectReference;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;

public abstract class RetrieveResultProcessor {
    /**
     * Property path shared by subclasses that read the object's display name.
     */
    protected static final String PROP_NAME = "name";

    protected final Log log;

    protected RetrieveResultProcessor(Log log) {
        this.log = log;
    }

    public abstract void process(ObjectContent oc);

    public abstract String getType();

    public abstract String[] getProperties();

    /**
     * The value is cast to ArrayOfManagedObjectReference, so another type fails with
     * ClassCastException. A null or empty array gives an empty set. References of any type other
     * than VirtualMachine are skipped, and duplicate ids collapse.
     */
    protected Set<String> getVmSet(DynamicProperty dp) {
        Set<String> vmIds = new HashSet<>();
        ArrayOfManagedObjectReference vms = (ArrayOfManagedObjectReference) dp.getVal();
        if (vms != null) {
            if (CollectionUtils.isNotEmpty(vms.getManagedObjectReference())) {
                for (ManagedObjectReference ref : vms.getManagedObjectReference()) {
                    if ("VirtualMachine".equals(ref.getType())) {
                        vmIds.add(ref.getValue());
                    }
                }
            }
        }
        return vmIds;
    }
}

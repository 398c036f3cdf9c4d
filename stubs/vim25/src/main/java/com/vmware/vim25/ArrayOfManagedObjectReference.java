/*
 * The getter creates the list when first called.
 */
package com.vmware.vim25;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "ArrayOfManagedObjectReference")
public class ArrayOfManagedObjectReference {
    @XmlElement(name = "ManagedObjectReference")
    protected List<ManagedObjectReference> managedObjectReference;

    public List<ManagedObjectReference> getManagedObjectReference() {
        if (managedObjectReference == null) {
            managedObjectReference = new ArrayList<>();
        }
        return managedObjectReference;
    }
}

package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlType;

/**
 * Keeps only five of the vSphere ServiceContent members, and by default JAXB skips the rest, such
 * as searchIndex and taskManager, when unmarshalling.
 */
@XmlType(name = "ServiceContent")
public class ServiceContent {
    protected ManagedObjectReference rootFolder;
    protected ManagedObjectReference propertyCollector;
    protected ManagedObjectReference viewManager;
    protected AboutInfo about;
    protected ManagedObjectReference sessionManager;

    public ManagedObjectReference getRootFolder() {
        return rootFolder;
    }

    public void setRootFolder(ManagedObjectReference value) {
        this.rootFolder = value;
    }

    public ManagedObjectReference getPropertyCollector() {
        return propertyCollector;
    }

    public void setPropertyCollector(ManagedObjectReference value) {
        this.propertyCollector = value;
    }

    public ManagedObjectReference getViewManager() {
        return viewManager;
    }

    public void setViewManager(ManagedObjectReference value) {
        this.viewManager = value;
    }

    public AboutInfo getAbout() {
        return about;
    }

    public void setAbout(AboutInfo value) {
        this.about = value;
    }

    public ManagedObjectReference getSessionManager() {
        return sessionManager;
    }

    public void setSessionManager(ManagedObjectReference value) {
        this.sessionManager = value;
    }
}

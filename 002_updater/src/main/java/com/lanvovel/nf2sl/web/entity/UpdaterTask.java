/*
 * Generic JAXB envelope pairing a task id with one content element. Because content is a lax
 * any-element, JAXB unmarshals it as whichever XmlSeeAlso class has the matching root element
 * name. The receiver can then pick the action by the content's runtime type.
 */
package com.lanvovel.nf2sl.web.entity;

import com.lanvovel.nf2sl.service.entity.ConfigurableAgent;
import com.lanvovel.nf2sl.service.entity.LoadBalancerPool;
import com.lanvovel.nf2sl.service.entity.UpdaterTargetPeer;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSeeAlso;

/**
 * A task the controller pushes over the websocket; the content's type selects the action.
 */
@XmlRootElement(name = "task")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({ConfigurableAgent.class, ActionElement.class, ServerStatus.class, CertificateUpload.class,
        CertificateDelete.class, NfoNodeModeEvent.class, UpdaterTargetsEvent.class, UpdaterAgentsAssignedEvent.class,
        UpdaterTargetPeer.class, UpdaterTargetPeerDeleteEvent.class, LoadBalancerPool.class,
        LoadBalancerPoolDeleteEvent.class})
public class UpdaterTask<T> {

    private Long taskId;
    // With lax set, a root element of a known class becomes that object, and an unknown element is
    // kept as a DOM Element instead of failing.
    @XmlAnyElement(lax = true)
    private T content;

    // For JAXB only.
    UpdaterTask() {
    }

    public UpdaterTask(Long taskId, T content) {
        this.taskId = taskId;
        this.content = content;
    }

    public Long getTaskId() {
        return taskId;
    }

    public T getContent() {
        return content;
    }
}

/*
 * JAXB envelope for the answer to one task: the task id, a log message and a content element.
 */
package com.lanvovel.nf2sl.web.entity;

import com.lanvovel.nf2sl.data.dto.UpdaterLogDto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlSeeAlso;

/**
 * The updater's answer to a task: a log message, a result, or both.
 */
@XmlRootElement(name = "taskResponse")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlSeeAlso({AgentTaskResult.class, ListElement.class})
public class UpdaterTaskResponse<T> {

    private Long taskId;
    private UpdaterLogDto msg;
    // A lax any-element like UpdaterTask's content; AgentTaskResult and ListElement are known to
    // the context through XmlSeeAlso.
    @XmlAnyElement(lax = true)
    private T content;

    // For JAXB only.
    UpdaterTaskResponse() {
    }

    public UpdaterTaskResponse(Long taskId, UpdaterLogDto msg, T content) {
        this.taskId = taskId;
        this.msg = msg;
        this.content = content;
    }
}

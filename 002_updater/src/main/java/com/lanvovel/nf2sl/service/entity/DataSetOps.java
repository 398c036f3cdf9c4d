/*
 * XML element dataSetOps: an id, a SET or UNSET operation, and row values written as repeated
 * value elements. Only the id can change after construction, through setId.
 */
package com.lanvovel.nf2sl.service.entity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * An incremental change of an agent's data set: a row set or unset.
 */
@XmlRootElement(name = "dataSetOps")
@XmlAccessorType(XmlAccessType.FIELD)
public class DataSetOps {

    private long id;
    private WLOperation operation;
    @XmlElement(name = "value")
    private String[] values;

    /**
     * Used by JAXB.
     */
    DataSetOps() {
    }

    public DataSetOps(long id, WLOperation operation, String[] values) {
        this.id = id;
        this.operation = operation;
        this.values = values;
    }

    public void setId(long id) {
        this.id = id;
    }

    public WLOperation getOperation() {
        return operation;
    }
}

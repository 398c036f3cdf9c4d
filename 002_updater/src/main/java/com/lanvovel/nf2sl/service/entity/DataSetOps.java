package com.lanvovel.nf2sl.service.entity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * An incremental change of an agent's data set.
 */
@XmlRootElement(name = "dataSetOps")
@XmlAccessorType(XmlAccessType.FIELD)
public class DataSetOps {
}

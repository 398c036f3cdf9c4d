/*
 * JAXB-mapped row whose values are written as repeated value elements through field access; the
 * no-argument constructor serves unmarshalling.
 */
package com.lanvovel.nf2sl.data.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * One row of a data set: its field values in the template order.
 */
@XmlRootElement(name = "dataRecord")
@XmlAccessorType(XmlAccessType.FIELD)
public class DataRecordDto {

    @XmlElement(name = "value")
    private String[] values;

    public DataRecordDto() {
    }

    public DataRecordDto(String... values) {
        this.values = values;
    }

    public String[] getStringValues() {
        return values;
    }

    public String getValue(int index) {
        // The index must fall within the array; there is no bounds or null check.
        return values[index];
    }
}

package com.lanvovel.nf2sl.data.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

import java.util.List;

/**
 * Data set of a watch list. The controller sends its id and size; the records are downloaded
 * separately.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DataSetDto {

    private long id;
    private int total;
    @XmlElement(name = "dataRecord")
    private List<DataRecordDto> dataRecords;

    public long getId() {
        return id;
    }

    public int getTotal() {
        return total;
    }

    public List<DataRecordDto> getDataRecords() {
        return dataRecords;
    }

    public void setDataRecords(List<DataRecordDto> dataRecords) {
        this.dataRecords = dataRecords;
    }
}

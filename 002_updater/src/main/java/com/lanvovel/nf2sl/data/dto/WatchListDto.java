package com.lanvovel.nf2sl.data.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class WatchListDto {

    private int id;
    private String name;
    private boolean editable;
    private DataSetDto dataSet;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isEditable() {
        return editable;
    }

    public DataSetDto getDataSet() {
        return dataSet;
    }
}

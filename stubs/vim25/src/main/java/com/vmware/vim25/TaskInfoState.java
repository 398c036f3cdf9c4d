package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "TaskInfoState")
@XmlEnum
public enum TaskInfoState {
    @XmlEnumValue("queued") QUEUED("queued"),
    @XmlEnumValue("running") RUNNING("running"),
    @XmlEnumValue("success") SUCCESS("success"),
    @XmlEnumValue("error") ERROR("error");

    private final String value;

    TaskInfoState(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}

package com.lanvovel.nf2sl.web.entity;

import com.lanvovel.nf2sl.data.dto.NfoNodeMode;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "nodeModeEvent")
@XmlAccessorType(XmlAccessType.FIELD)
public class NfoNodeModeEvent {

    private NfoNodeMode modeNew;
    private NfoNodeMode modeOld;

    public NfoNodeMode getModeNew() {
        return modeNew;
    }

    public NfoNodeMode getModeOld() {
        return modeOld;
    }
}

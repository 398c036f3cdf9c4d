/*
 * XML element moduleState carrying one module id; JAXB binds the field directly, so the getter
 * only serves Java callers.
 */
package com.lanvovel.nf2sl.data.dto;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "moduleState")
@XmlAccessorType(XmlAccessType.FIELD)
public class ModuleStateDto {

    private int moduleId;

    public int getModuleId() {
        return moduleId;
    }
}

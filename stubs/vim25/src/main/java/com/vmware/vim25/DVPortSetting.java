package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlType;

/**
 * Empty here, unlike the vSphere class, which holds the port's policies.
 */
@XmlType(name = "DVPortSetting")
public class DVPortSetting {
}

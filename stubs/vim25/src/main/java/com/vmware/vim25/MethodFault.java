package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlType;

/**
 * Empty here, unlike the vSphere MethodFault, which carries faultCause and faultMessage.
 */
@XmlType(name = "MethodFault")
public class MethodFault {
}

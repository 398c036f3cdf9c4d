package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "RuntimeFault")
public class RuntimeFault extends MethodFault {
}

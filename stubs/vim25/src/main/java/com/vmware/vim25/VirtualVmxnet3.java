package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "VirtualVmxnet3")
public class VirtualVmxnet3 extends VirtualEthernetCard {
}

package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "VirtualPCNet32")
public class VirtualPCNet32 extends VirtualEthernetCard {
}

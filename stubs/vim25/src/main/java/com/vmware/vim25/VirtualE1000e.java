package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "VirtualE1000e")
public class VirtualE1000e extends VirtualEthernetCard {
}

package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "VirtualE1000")
public class VirtualE1000 extends VirtualEthernetCard {
}

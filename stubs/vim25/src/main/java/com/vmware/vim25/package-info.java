/**
 * Not VMware's SDK: the project's own small code-first binding of the vSphere API (vim25) for
 * 018_vcenter, with just the types, members and operations that it calls. Elements are qualified
 * in the urn:vim25 namespace; elements these classes do not name are skipped when read.
 */
@XmlSchema(namespace = "urn:vim25", elementFormDefault = XmlNsForm.QUALIFIED)
@XmlAccessorType(XmlAccessType.FIELD)
package com.vmware.vim25;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;

package com.lanvovel.nf2sl.service.entity;

/**
 * SNMP credentials of the controller (JSON).
 */
public class SnmpCredentials {
}

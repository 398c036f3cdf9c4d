/*
 * Tells the OID checker whether a rule came from hasOID (SCALAR) or hasBranch (BRANCH).
 */
package com.lanvovel.updater.agent.snmp.classification;

public enum OidRuleType {
    SCALAR,
    BRANCH
}

/*
 * Shared IPFIX field specifiers under enterprise number 39001, reused by both VPC template
 * contexts; the first three borrow ids of standard information elements, the rest use raw ids.
 */
package com.lanvovel.updater.agent.aws;

import com.lanvovel.ipfix.InformationElement;
import com.lanvovel.ipfix.packet.FieldSpecifier;

/**
 * AWS VPC custom field specifiers for the pen of 39001.
 */
public interface VpcIpfixCustomFields {

    FieldSpecifier VPC_ID = new FieldSpecifier(
            InformationElement.IPFIX_virtualStationUUID.getId(),
            22, 39001);
    FieldSpecifier ENI_ID = new FieldSpecifier(
            InformationElement.IPFIX_virtualStationInterfaceId.getId(), 22, 39001);

    FieldSpecifier ACTION = new FieldSpecifier(InformationElement.IPFIX_flowDirection.getId(),
            1, 39001);


    /**
     * Raw ids 120 to 123 are taken as given; editing one changes both templates built from these
     * constants.
     */
    FieldSpecifier ACCOUNT_ID = new FieldSpecifier(120, 12, 39001);
    FieldSpecifier SUBNET_ID = new FieldSpecifier(121, 24, 39001);
    FieldSpecifier INSTANCE_ID = new FieldSpecifier(122, 19, 39001);
    FieldSpecifier TYPE = new FieldSpecifier(123, 1, 39001);
}

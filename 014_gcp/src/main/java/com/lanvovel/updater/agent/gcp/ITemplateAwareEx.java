package com.lanvovel.updater.agent.gcp;

import com.lanvovel.ipfix.ITemplateAware;
import com.lanvovel.ipfix.InformationElement;
import com.lanvovel.ipfix.packet.FieldSpecifier;
import com.lanvovel.ipfix.packet.TemplateRecord;

import java.util.Arrays;
import java.util.List;

/**
 * <p>A {@link ITemplateAware} descendant for vendor specific templates that
 * contain certain additional fields describing flow source and destination.
 *
 */
public interface ITemplateAwareEx extends ITemplateAware<TemplateRecord> {

    /** The length of the metadata field in a template. */
    int NFL_FLD_LENGTH = 63;

    /** The length of the continent field in a template. */
    int NFL_CONTINENT_LENGTH = 13;

    /** The length of the country code field in a template. */
    int NFL_CC_LENGTH = 3;

    /** Vendor specific information element identifier. */
    int IPFIX_nfl_gcp_src_project_id = 100;

    /** Vendor specific information element identifier. */
    int IPFIX_nfl_gcp_src_project_name = 101;

    /** Vendor specific information element identifier. */
    int IPFIX_nfl_gcp_src_vpc_name = 102;

    /** Vendor specific information element identifier. */
    int IPFIX_nfl_gcp_src_subnet_name = 103;

    /** Vendor specific information element identifier. */
    int IPFIX_nfl_gcp_src_vm_name = 104;

    /** Vendor specific information element identifier. */
    int IPFIX_nfl_gcp_src_vm_region = 105;

    /** Vendor specific information element identifier. */
    int IPFIX_nfl_gcp_src_vm_zone = 106;

    /** Vendor specific information element identifier. */
    int IPFIX_nfl_gcp_dst_project_id = 110;

    /** Vendor specific information element identifier. */
    int IPFIX_nfl_gcp_dst_project_name = 111;

    /** Vendor specific information element identifier. */
    int IPFIX_nfl_gcp_dst_vpc_name = 112;

    /** Vendor specific information element identifier. */
    int IPFIX_nfl_gcp_dst_subnet_name = 113;

    /** Vendor specific information element identifier. */
    int IPFIX_nfl_gcp_dst_vm_name = 114;

    /** Vendor specific information element identifier. */
    int IPFIX_nfl_gcp_dst_vm_region = 115;

    /** Vendor specific information element identifier. */
    int IPFIX_nfl_gcp_dst_vm_zone = 116;

    /** Vendor specific information element identifier. */
    int IPFIX_nfl_gcp_rtt_msec = 118;

    /** Vendor specific information element identifier. */
    int IPFIX_nfl_gcp_subnet_id = 119;

    /** Vendor specific information element identifier. */
    int IPFIX_nfl_gcp_continent = 90;

    /** Vendor specific information element identifier. */
    int IPFIX_nfl_gcp_country = 91;

    /** Vendor specific information element identifier. */
    int IPFIX_nfl_gcp_region = 92;

    /** Vendor specific information element identifier. */
    int IPFIX_nfl_gcp_city = 93;

    /** Flow metadata fields. */
    List<FieldSpecifier> metadataFields = Arrays.asList(
            new FieldSpecifier(IPFIX_nfl_gcp_src_project_id, NFL_FLD_LENGTH, 39001),
            new FieldSpecifier(IPFIX_nfl_gcp_src_vpc_name, NFL_FLD_LENGTH, 39001),
            new FieldSpecifier(IPFIX_nfl_gcp_src_vm_name, NFL_FLD_LENGTH, 39001),
            new FieldSpecifier(IPFIX_nfl_gcp_src_vm_zone, NFL_FLD_LENGTH, 39001),
            new FieldSpecifier(IPFIX_nfl_gcp_src_subnet_name, NFL_FLD_LENGTH, 39001),
            new FieldSpecifier(IPFIX_nfl_gcp_dst_project_id, NFL_FLD_LENGTH, 39001),
            new FieldSpecifier(IPFIX_nfl_gcp_dst_vpc_name, NFL_FLD_LENGTH, 39001),
            new FieldSpecifier(IPFIX_nfl_gcp_dst_vm_name, NFL_FLD_LENGTH, 39001),
            new FieldSpecifier(IPFIX_nfl_gcp_dst_vm_zone, NFL_FLD_LENGTH, 39001),
            new FieldSpecifier(IPFIX_nfl_gcp_dst_subnet_name, NFL_FLD_LENGTH, 39001)
    );

    /** Metadata length in bytes. */
    int METADATA_LENGTH = metadataFields.stream().mapToInt(FieldSpecifier::getLength).sum() / 2;

    /** Geo related data fields. */
    List<FieldSpecifier> geoDataFields = Arrays.asList(
            new FieldSpecifier(IPFIX_nfl_gcp_continent, NFL_CONTINENT_LENGTH, 39001),
            new FieldSpecifier(IPFIX_nfl_gcp_country, NFL_CC_LENGTH, 39001),
            new FieldSpecifier(IPFIX_nfl_gcp_region, NFL_FLD_LENGTH, 39001),
            new FieldSpecifier(IPFIX_nfl_gcp_city, NFL_FLD_LENGTH, 39001),
            new FieldSpecifier(InformationElement.IPFIX_bgpSourceAsNumber),
            new FieldSpecifier(InformationElement.IPFIX_bgpDestinationAsNumber)
    );

    /** Geo data length in bytes. */
    int GEO_DATA_LENGTH = geoDataFields.stream().mapToInt(FieldSpecifier::getLength).sum();
}

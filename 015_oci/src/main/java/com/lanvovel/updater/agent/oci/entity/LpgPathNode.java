package com.lanvovel.updater.agent.oci.entity;

import com.lanvovel.updater.agent.oci.OciAgentUtils;
import com.oracle.bmc.core.model.LocalPeeringGateway;

public final class LpgPathNode extends PathNode<LocalPeeringGateway> {

	public LpgPathNode(LocalPeeringGateway element) {
		super(element);
	}

	@Override
	public String getId() {
		return element.getId();
	}

	@Override
	public StringBuilder appendTo(StringBuilder buf) {
		 // Prints the quoted gateway name and the truncated LPG, VCN and route table OCIDs, then
		 // returns the builder for chaining.
		 buf.append("{lpgName=\"").append(element.getDisplayName()).append("\"");
		 buf.append(",lpgId=").append(OciAgentUtils.truncateOcid(element.getId()));
		 buf.append(",vcnId=").append(OciAgentUtils.truncateOcid(element.getVcnId()));
		 buf.append(",vcnTblId=").append(OciAgentUtils.truncateOcid(element.getRouteTableId())); 
		 return buf.append('}');
	}
}

/*
 * Path node whose element is just a DRG route table OCID. That string is its id, and appendTo
 * prints it shortened.
 */
package com.lanvovel.updater.agent.oci.entity;

import com.lanvovel.updater.agent.oci.OciAgentUtils;

public final class DrgRouteTableNode extends PathNode<String> {

	public DrgRouteTableNode(String drgRouteTableId) {
		super(drgRouteTableId);
	}

	@Override
	public String getId() {
		return element;
	}
	

	@Override
	public StringBuilder appendTo(StringBuilder buf) {
		return buf.append("{drgTblId=").append(OciAgentUtils.truncateOcid(element)).append('}');
	}
}

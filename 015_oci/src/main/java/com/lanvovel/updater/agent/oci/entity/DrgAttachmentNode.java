/*
 * Path node wrapping an OCI DRG attachment and identified by the attachment's own id.
 */
package com.lanvovel.updater.agent.oci.entity;

import com.lanvovel.updater.agent.oci.OciAgentUtils;
import com.oracle.bmc.core.model.DrgAttachment;

public final class DrgAttachmentNode extends PathNode<DrgAttachment> {

	public DrgAttachmentNode(DrgAttachment element) {
		super(element);
	}

	@Override
	public String getId() {
		return element.getId();
	}

	@Override
	public StringBuilder appendTo(StringBuilder buf) {
		 // Writes a brace-enclosed form with the display name quoted and every OCID shortened by
		 // truncateOcid. It returns the same builder so calls can be chained.
		 buf.append("{drgAttName=\"").append(element.getDisplayName()).append("\"");
		 buf.append(",id=").append(OciAgentUtils.truncateOcid(element.getId()));
		 buf.append(",drgId=").append(OciAgentUtils.truncateOcid(element.getDrgId()));
		 buf.append(",drgTblId=").append(OciAgentUtils.truncateOcid(element.getDrgRouteTableId()));
		 buf.append(",vcnTblId=").append(OciAgentUtils.truncateOcid(element.getRouteTableId())); 
		 return buf.append('}');
	}
}

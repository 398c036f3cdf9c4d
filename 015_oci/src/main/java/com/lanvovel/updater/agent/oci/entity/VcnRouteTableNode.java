/*
 * Wraps a route table as a path node identified by the table id. When printed, it shows the quoted
 * table name, the truncated table id and the truncated id of its VCN, so a path entry can be tied
 * back to its network.
 */
package com.lanvovel.updater.agent.oci.entity;

import com.lanvovel.updater.agent.oci.OciAgentUtils;

public final class VcnRouteTableNode extends PathNode<VcnRouteTable> {

    public VcnRouteTableNode(VcnRouteTable element) {
        super(element);
    }

    @Override
    public String getId() {
        return element.getId();
    }

    @Override
    public StringBuilder appendTo(StringBuilder buf) {
        return buf.append("{vcnTblName=\"")
                .append(element.getName())
                .append("\",id=")
                .append(OciAgentUtils.truncateOcid(element.getId()))
                .append(",vcnId=")
                .append(OciAgentUtils.truncateOcid(element.getVcnId()))
                .append('}');
    }
}

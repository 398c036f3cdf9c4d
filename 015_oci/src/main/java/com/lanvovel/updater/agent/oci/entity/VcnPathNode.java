/*
 * Wraps a VCN as a path node whose id is the VCN id. When a path is printed, the node shows as the
 * quoted VCN name plus its truncated id.
 */
package com.lanvovel.updater.agent.oci.entity;

import com.lanvovel.updater.agent.oci.OciAgentUtils;

public final class VcnPathNode extends PathNode<OciVcn> {

    public VcnPathNode(OciVcn element) {
        super(element);
    }

    @Override
    public String getId() {
        return element.getId();
    }

    @Override
    public StringBuilder appendTo(StringBuilder buf) {
        return buf.append("{vcnName=\"").append(element.getName())
                .append("\",id=").append(OciAgentUtils.truncateOcid(element.getId()))
                .append('}');
    }
}

/*
 * Base for the flow-log agents that run under the AWS parent agent and export its watch list. Rows
 * come from the shared AwsAgentContext, are skipped when flagged duplicate, and are written as CSV
 * lines built by toLine, which subclasses may override.
 */
package com.lanvovel.updater.agent.aws;

import com.lanvovel.nf2sl.data.dto.AgentStatus;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.updater.agent.ParentAwareAgent;
import com.lanvovel.updater.agent.aws.entity.VpcEntity;
import com.lanvovel.updater.agent.aws.entity.WLRecord;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

abstract class VpcFlowLogChildAgent extends ParentAwareAgent
{
	private static final String DEFAULT_IPV4 = "0.0.0.0";
	private static final String DEFAULT_IPV6 = "::";

	@Override
	public Integer getParentId()
	{
		return AwsAgent.AGENT_ID;
	}

	@Override
	public boolean isSchedulable(AgentStatus status)
	{
		// Both enabled and disabled agents are scheduled, and any other status is not.
		return status == AgentStatus.ENABLED || status == AgentStatus.DISABLED;
	}

	@Override
	public void readWatchList(Writer out) throws IOException
	{
		assertNotNull(out);

		List<WLRecord> wlRecords = AwsAgentContext.getWlRecords();
		if (CollectionUtils.isEmpty(wlRecords)) {
			// An empty or null list is treated as a failure instead of writing an empty watch
			// list.
			throw new WatchListException("EC2 instances list is empty");
		}

		CSVWriter writer = new CSVWriter(out);
		for (WLRecord rec : wlRecords) {
			if (rec.isDuplicate()) {
				continue; // skip duplicates
			}
			writer.writeNext(toLine(rec));
		}
		// The writer is flushed but not closed, because the stream belongs to the caller.
		writer.flush();
	}

	/**
	 * Builds eight columns. Both IPv4 and IPv6 are filled, with the unused family set to its
	 * all-zero address. Instance ids keep their rightmost characters, while names and region are
	 * shortened with an ellipsis by StringUtils.abbreviate.
	 */
	protected String[] toLine(WLRecord rec)
	{
		String ipv4;
		String ipv6;
		if (rec.isIpv4()) {
			ipv4 = rec.getIpAddress();
			ipv6 = DEFAULT_IPV6;
		}
		else {
			ipv4 = DEFAULT_IPV4;
			ipv6 = rec.getIpAddress();
		}

		// A public address that is not valid IPv4 falls back to 0.0.0.0.
		String publicIp = rec.getIpv4PublicAddress() != null && VpcUtils.isIPv4(rec.getIpv4PublicAddress()) ? rec.getIpv4PublicAddress() : DEFAULT_IPV4;

		// The VPC name column is null when the VPC is not in the cache.
		VpcEntity e = AwsAgentContext.getVpcContext().getVpcById(rec.getVpcId());
		return new String[] {
				ipv4,
				ipv6,
				publicIp,
				StringUtils.right(rec.getInstanceId(), VpcUtils.MAX_INST_ID_LENGTH),
				StringUtils.abbreviate(rec.getInstanceName(), VpcUtils.MAX_NAME_LENGTH),
				VpcUtils.formatVpcId(rec.getVpcId()),
				e != null ? StringUtils.abbreviate(e.getName(), VpcUtils.MAX_NAME_LENGTH) : null,
				StringUtils.abbreviate(rec.getRegion(), VpcUtils.MAX_REGION_LENGTH)
		};
	}
}

/*
 * Holds the shared AWS state that sync passes refresh and flow-log processing reads: VPCs,
 * ENI-to-VPC mappings, log group/stream pairs, flow-log format configs and computed VPC routes.
 * VPCs, stream pairs and flow-log configs follow a mark-and-sweep cycle. A before-sync call bumps
 * a version counter, puts during the sync stamp entries with it, and the after-sync call drops
 * entries with another version. ENI mappings go into a second map that is filled during the sync
 * and swapped in whole at the end. The maps are concurrent so readers can run while a sync writes.
 */
package com.lanvovel.updater.agent.aws;

import com.lanvovel.flowlog.IExporterIPAware;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.updater.agent.ILogParser;
import com.lanvovel.updater.agent.aws.entity.AwsRoute;
import com.lanvovel.updater.agent.aws.entity.AwsRoute6;
import com.lanvovel.updater.agent.aws.entity.FlowLogConfig;
import com.lanvovel.updater.agent.aws.entity.FlowLogConfigKey;
import com.lanvovel.updater.agent.aws.entity.GroupStreamPair;
import com.lanvovel.updater.agent.aws.entity.VpcEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import software.amazon.awssdk.services.cloudwatchlogs.model.LogStream;
import software.amazon.awssdk.services.ec2.model.TrafficType;
import software.amazon.awssdk.services.ec2.model.Vpc;

public final class VpcContext
{
	private static final Log	log	= LogFactory.getLog(VpcContext.class);

	private final Map<String, VpcEntity>	vpcCache	= new ConcurrentHashMap<>();
	/**
	 * Key and value are the same object, so putIfAbsent returns the existing instance for an equal
	 * pair and its state survives across syncs.
	 */
	private final Map<GroupStreamPair, GroupStreamPair> groupStreams = new ConcurrentHashMap<>();

	// filled during sync, then swapped in as the active ENI cache
	private volatile Map<String, VpcEntity>	eniVpcCacheTmp	= new ConcurrentHashMap<>();
	/**
	 * Readers use eniVpcCache. Both fields point at the same map until beforeSyncVpc replaces the
	 * temporary one.
	 */
	private volatile Map<String, VpcEntity>	eniVpcCache		= eniVpcCacheTmp;

	private final Map<FlowLogConfigKey, FlowLogConfig>	flowLogs	= new ConcurrentHashMap<>();

	private volatile Map<String, List<AwsRoute>> vpcRoutes;
	private volatile Map<String, List<AwsRoute6>> vpcIpv6Routes;

	/**
	 * Only the before-sync methods increment these. The after-sync methods remove entries whose
	 * version differs.
	 */
	private volatile int	vpcVersion;
	private volatile int	streamVersion;
	private volatile int	flowLogsVersion;

	public VpcEntity getVpcByEniID(String eni)
	{
		if (eni == null) {
			return null;
		}

		VpcEntity vpc = eniVpcCache.get(eni);
		if (vpc != null) {
			return vpc;
		}

		// The two maps differ only while a sync runs, so ENIs found in the current pass can be
		// resolved before the swap.
		if (eniVpcCacheTmp != eniVpcCache) {
			return eniVpcCacheTmp.get(eni);
		}

		return null;
	}

	public void putEniVpc(String eni, VpcEntity vpc)
	{
		eniVpcCacheTmp.put(eni, vpc);
	}

	public VpcEntity getVpcById(String vpcId)
	{
		return vpcCache.get(vpcId);
	}

	public void beforeSyncVpc()
	{
		vpcVersion++;
		eniVpcCacheTmp = new ConcurrentHashMap<>();

		// Interface counts restart at zero each pass, and getVpcRecords exports only VPCs whose
		// count is above zero.
		vpcCache.values().forEach(vpc -> vpc.setIfCount(0));
	}

	public void afterSyncVpc()
	{
		// remove vpc's which were not updated during the last sync
		vpcCache.entrySet().removeIf(e -> e.getValue().getVersion() != vpcVersion);
		// Swapping the reference publishes the whole new ENI map at once. ENIs not seen in this
		// sync go away with the old map.
		eniVpcCache = eniVpcCacheTmp;

		log.info("c_vpc=" + vpcCache.size() + " c_eni=" + eniVpcCache.size());
	}

	public VpcEntity putVpc(Vpc vpc, String region)
	{
		if (log.isTraceEnabled()) {
			log.trace(region + " " + vpc);
		}
		String name = VpcUtils.getNameTag(vpc.tags());

		VpcEntity e = vpcCache.get(vpc.vpcId());
		if (e != null) {
			e = updateVpcEntity(vpc, name, region, e);
		}
		else {
			// A new VPC takes its exporter IPv4 from its CIDR block.
			e = new VpcEntity(vpc.vpcId(),
					name,
					vpc.ownerId(),
					region,
					InetAddressUtils.cidrGetIP(vpc.cidrBlock()));
			// If another thread inserted the same id first, that entry is updated instead.
			VpcEntity eOld = vpcCache.putIfAbsent(e.getId(), e);
			if (eOld != null) {
				log.warn("vpcEntities map concurrent put");
				e = updateVpcEntity(vpc, name, region, eOld);
			}
			else {
				if (log.isDebugEnabled()) {
					log.debug(String.format("Vpc id=%s name=%s region=%s owner=%s cidr=%s isDefault=%s",
							vpc.vpcId(), name, region, vpc.ownerId(), vpc.cidrBlock(), vpc.isDefault()));
				}
			}
		}

		// Stamping the current version keeps this VPC from being removed by afterSyncVpc.
		e.setVersion(vpcVersion);
		return e;
	}

	/**
	 * Adds a placeholder with the default exporter address only when the id is absent, and stamps
	 * no version.
	 */
	public void putUnknownVpc(String vpcId, String accountId, String region)
	{
		vpcCache.putIfAbsent(vpcId,
				new VpcEntity(vpcId,
						null,
						accountId,
						region,
						IExporterIPAware.DEFAULT_EXPORTER_ADDRESS));
	}

	private VpcEntity updateVpcEntity(Vpc vpc, String name, String region, VpcEntity e)
	{
		// Builds a fresh entity, so only the constructor fields carry over from the old one. An
		// exporter IP other than the default is kept, such as one restored by importVpcs. The
		// default is replaced by the address derived from the CIDR.
		e = new VpcEntity(vpc.vpcId(),
				name,
				vpc.ownerId(),
				region,
				e.getExporterIPv4() != IExporterIPAware.DEFAULT_EXPORTER_ADDRESS ?
						e.getExporterIPv4() :
						InetAddressUtils.cidrGetIP(vpc.cidrBlock()));
		vpcCache.put(e.getId(), e);
		return e;
	}

	public void importVpcs(List<DataRecordDto> records)
	{
		for (DataRecordDto r : records) {
			String[] values = r.getStringValues();
			// owner, region, name, id, ifCount, exporterIP
			String vpcId = values[3];
			if (StringUtils.isEmpty(vpcId)) {
				log.warn("vpc data set: empty vpc id");
				return;
			}

			// update
			int expIp = InetAddressUtils.ip4StringToInt(values[5]);
			VpcEntity e = vpcCache.get(vpcId);
			if (e != null) {
				e.setExporterIPv4(expIp);
				continue;
			}

			// put
			e = vpcCache.putIfAbsent(vpcId, new VpcEntity(vpcId,
					values[2],
					values[0],
					values[1],
					expIp));
			if (e != null) {
				log.warn("vpcEntities map concurrent import");
				e.setExporterIPv4(expIp);
			}
		}
	}

	public List<DataRecordDto> getVpcRecords()
	{
		// Writes the same six-column layout that importVpcs reads.
		List<DataRecordDto> records = new ArrayList<>(vpcCache.size());
		vpcCache.values().forEach(vpc -> {
			if (vpc.getIfCount() > 0) {
				records.add(new DataRecordDto(new String[]{
						vpc.getOwnerId(),
						vpc.getRegion(),
						vpc.getName(),
						vpc.getId(),
						String.valueOf(vpc.getIfCount()),
						InetAddressUtils.ip4ToString(vpc.getExporterIPv4())
				}));
			}
		});
		return records;
	}

	public void beforeSyncLogStream()
	{
		streamVersion++;
	}

	public void afterSyncLogStream()
	{
		groupStreams.keySet()
			.removeIf(p -> p.getVersion() != streamVersion);

		if (log.isDebugEnabled()) {
			log.debug("LogStream count " + groupStreams.size());
		}
	}

	public GroupStreamPair putLogStream(String agentId, String group, LogStream ls)
	{
		GroupStreamPair pair = new GroupStreamPair(agentId, group, ls.logStreamName());
		GroupStreamPair oldPair = groupStreams.putIfAbsent(pair, pair);
		if (oldPair != null) {
			pair = oldPair;
		}
		else {
			// Only a newly seen pair gets the current time. An existing pair keeps its last event
			// timestamp.
			pair.setLastEventTimestamp(System.currentTimeMillis());
		}
		pair.setVersion(streamVersion);

		if (log.isTraceEnabled()) {
			log.trace(ls);
		}
		return pair;
	}

	public void beforeSyncFlowLogs()
	{
		flowLogsVersion++;
	}

	public void afterSyncFlowLogs()
	{
		flowLogs.entrySet()
				.removeIf(e -> e.getValue().getVersion() != flowLogsVersion);
		if (log.isDebugEnabled()) {
			log.debug("FlowLogs config count " + flowLogs.size());
		}
	}

	public void setFlowLogFormat(String groupName, String resourceId, String format, TrafficType filter)
	{
		FlowLogConfigKey key = new FlowLogConfigKey(groupName, resourceId, filter);
		FlowLogConfig conf = flowLogs.get(key);
		// The config is rebuilt only when the key is new or its format text changed.
		if (conf == null || !StringUtils.equals(format, conf.getFlowLogFormat())) {
			try {
				conf = new FlowLogConfig(format);
			}
			catch (Exception e) {
				log.warn("Format set failed: resourceId=" + resourceId + " groupName=" + groupName + " format=" + format, e);
				// A format that fails to build still stores an entry, so the key is stamped with
				// the current version.
				conf = new FlowLogConfig(null);
			}
			flowLogs.put(key, conf);
		}
		conf.setVersion(flowLogsVersion);
	}

	/**
	 * To get a parser for given group/interfaceId/filter.
	 * Lookup sequence: interfaceId -> VPC of the interface -> ALL
	 *
	 * @return ILogParser, or null if none configured
	 */
	public ILogParser getLogParser(String groupName, String interfaceId, TrafficType filter)
	{
		FlowLogConfig conf;
		if (interfaceId != null) {
			conf = flowLogs.get(new FlowLogConfigKey(groupName, interfaceId, filter));
			if (conf != null) {
				return conf.getParser();
			}

			VpcEntity vpc = getVpcByEniID(interfaceId);
			if (vpc != null) {
				conf = flowLogs.get(new FlowLogConfigKey(groupName, vpc.getId(), filter));
				if (conf != null) {
					return conf.getParser();
				}
			}
		}

		// The last fallback is the group-wide entry, keyed without a resource id.
		conf = flowLogs.get(new FlowLogConfigKey(groupName, filter));
		return conf != null ? conf.getParser() : null;
	}

	/**
	 * The route maps are replaced whole through volatile fields, and after cleanRoutes these
	 * getters return null.
	 */
	public Map<String, List<AwsRoute>> getVpcRoutes()
	{
		return vpcRoutes;
	}

	public void setVpcRoutes(Map<String, List<AwsRoute>> vpcRoutes)
	{
		this.vpcRoutes = vpcRoutes;
	}

	public Map<String, List<AwsRoute6>> getVpcIpv6Routes()
	{
		return vpcIpv6Routes;
	}

	public void setVpcIpv6Routes(Map<String, List<AwsRoute6>> vpcIpv6Routes)
	{
		this.vpcIpv6Routes = vpcIpv6Routes;
	}

	public void cleanRoutes()
	{
		vpcRoutes = null;
		vpcIpv6Routes = null;
	}
}

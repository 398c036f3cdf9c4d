/*
 * Connects a flow-log agent to Google Cloud: it authenticates, queries the Compute API for
 * subnetworks, VM instances and network peerings across every configured project, and starts a
 * Pub/Sub subscriber whose exporters call back into this client to map a flow log's subnet to an
 * exporter IPv4 address. The sync methods share state. syncSubnets fills subnetUrlMap and the
 * context cache, getInstances counts instances per subnet from that map, and getRoutes uses both.
 * They should therefore run in that order, after init has created the thread pool. Sampling rates
 * per subnet are sent as IPFIX records through a shared sampling exporter.
 */
package com.lanvovel.updater.agent.gcp;

import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.gax.core.FixedCredentialsProvider;
import com.google.api.services.compute.Compute;
import com.google.api.services.compute.model.Instance;
import com.google.api.services.compute.model.InstanceAggregatedList;
import com.google.api.services.compute.model.InstancesScopedList;
import com.google.api.services.compute.model.Network;
import com.google.api.services.compute.model.NetworkInterface;
import com.google.api.services.compute.model.NetworkList;
import com.google.api.services.compute.model.NetworkPeering;
import com.google.api.services.compute.model.Subnetwork;
import com.google.api.services.compute.model.SubnetworkAggregatedList;
import com.google.api.services.compute.model.SubnetworksScopedList;
import com.google.auth.Credentials;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.ComputeEngineCredentials;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.pubsub.v1.ProjectSubscriptionName;
import com.lanvovel.flowlog.FlowLogExporter;
import com.lanvovel.flowlog.IExporterIPAware;
import com.lanvovel.ipfix.IpfixExporterWrapper;
import com.lanvovel.ipfix.sampling.ProbabilisticSamplingRecord;
import com.lanvovel.ipfix.sampling.ProbabilisticSamplingTemplateContext;
import com.lanvovel.ipfix.sampling.ProbabilisticSamplingWriter;
import com.lanvovel.ipfix.sampling.SamplingExporter;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.util.IP4Range;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.AgentConfigurationException;
import com.lanvovel.updater.agent.gcp.entity.GcpRoute;
import com.lanvovel.updater.agent.gcp.entity.SubnetEntity;
import com.lanvovel.updater.agent.gcp.entity.VpcFlowLog;
import com.lanvovel.updater.agent.gcp.entity.WLRecord;
import com.lanvovel.updater.agent.gcp.pubsub.MultiStreamSubscriber;

import java.io.Closeable;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GcpClient
	implements IExporterIPAware<VpcFlowLog>, Closeable
{
	/**
	 * Used for local diagnostics; problems that must reach the agent's own log stream go through
	 * logService instead.
	 */
	private static final Log log = LogFactory.getLog(GcpClient.class);

	/**
	 * Holds the project IDs and the subnet cache keyed by numeric subnet ID, which
	 * getExpIPFromCache reads on each flow log.
	 */
	private final GcpContext context;

	private final Compute computeService;

	private final ILogService logService;

	/**
	 * Consumed by subscribe and set to null once the subscriber has started, so a second
	 * successful start cannot happen.
	 */
	private MultiStreamSubscriber.Builder subscriberBuilder;

	private MultiStreamSubscriber subscriber;

	/**
	 * Shared with FlowLogExporterBuilder, so a change made after construction still reaches the
	 * subscriber's exporter builder.
	 */
	private final AtomicBoolean appendMetadata = new AtomicBoolean();

	/**
	 * Keyed by the subnetwork selfLink URL, the form an instance's network interface and a
	 * network's subnet list refer to; syncSubnets rebuilds it and the other sync methods only read
	 * it.
	 */
	private final Map<String, SubnetEntity> subnetUrlMap = new HashMap<>();

	/**
	 * Created by init; parallelForEach needs it whenever there is more than one project.
	 */
	private ExecutorService clientPool;

	private final SamplingExporter<ProbabilisticSamplingRecord> smplExporter;

	private final AtomicBoolean closed = new AtomicBoolean();

	private GcpClient(Builder bld)
	{
		context = bld.context;
		logService = bld.logService;

		Credentials credentials;
		// A key file, when given, takes precedence; otherwise the Compute Engine service account
		// of the host is used.
		if (bld.credPath != null)
		{
			try (FileInputStream credStream = new FileInputStream(bld.credPath))
			{
				credentials = GoogleCredentials.fromStream(credStream)
					.createScoped("https://www.googleapis.com/auth/cloud-platform");
			} catch (Exception e)
			{
				log.warn("Invalid GCP credentials", e);
				throw new AgentConfigurationException(LogLevel.ERROR, "Invalid GCP credentials: " + e);
			}
		} else
		{
			try
			{
				ComputeEngineCredentials cred = ComputeEngineCredentials.create();
				final String account = cred.getAccount();
				log.info("Running on Compute Engine, use service account: " + account);
				credentials = cred;
			} catch (Exception ex)
			{
				if (log.isInfoEnabled())
				{
					log.info("ComputeEngineCredentials init failed: " + String.valueOf(ex.getCause() != null ? ex.getCause() : ex));
				}
				// Raised when neither a key file is set nor Compute Engine credentials can be
				// created and queried.
				throw new AgentConfigurationException(LogLevel.ERROR, "GCP credentials not provided");
			}
		}

		try
		{
			final HttpTransport httpTransport = GoogleNetHttpTransport.newTrustedTransport();
			final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();

			// One credential object serves both the Compute client here and the Pub/Sub subscriber
			// below.
			Compute.Builder computeBuilder = new Compute.Builder(httpTransport, jsonFactory, new HttpCredentialsAdapter(credentials))
				.setApplicationName("EDFN-agent/1");
			// -DgcpComputeRootUrl=http://host:port/ aims the Compute calls at another server.
			String rootUrl = System.getProperty("gcpComputeRootUrl");
			if (rootUrl != null)
			{
				computeBuilder.setRootUrl(rootUrl);
			}
			computeService = computeBuilder.build();

		} catch (Exception e)
		{
			throw new NfiException("GCP compute service configuration failed: " + e, e);
		}

		subscriberBuilder = MultiStreamSubscriber.newBuilder();
		subscriberBuilder.setSubscription(bld.subscriptionName);
		subscriberBuilder.setCredentialsProvider(FixedCredentialsProvider.create(credentials));
		subscriberBuilder.setFlowLogExporterBuilder(new FlowLogExporterBuilder(bld.exporter));
		subscriberBuilder.setStreamCount(bld.pullCnt);
		subscriberBuilder.setConcurrency(bld.threadCnt);
		subscriberBuilder.setLogService(logService);

		smplExporter = new SamplingExporter<>(bld.exporter,
			ProbabilisticSamplingTemplateContext.getInstance(), ProbabilisticSamplingWriter::new);

		closed.set(false);
	}

	public void init()
	{
		// Idempotent: a second call keeps the existing pool.
		if (clientPool != null)
		{
			log.trace("Already initialized");
			return;
		}

		log.info("Init with " + context.getProjectIdsSize() + " projects");

		// At least eight core threads, or one per project if there are more. Because the
		// SynchronousQueue holds no tasks and the maximum is unbounded, every submitted project
		// starts running at once instead of waiting in a queue.
		int size = Math.max(8, context.getProjectIdsSize());
		clientPool = new ThreadPoolExecutor(size, Integer.MAX_VALUE, 60L, TimeUnit.MINUTES, new SynchronousQueue<>());
	}

	/**
	 * Any non-zero value turns metadata appending on; zero turns it off.
	 */
	public void setAppendMetadata(int appendMetadata)
	{
		this.appendMetadata.set(appendMetadata != 0);
	}

	public void subscribe()
	{
		// After close nothing is started, even though the builder may still be present.
		if (isClosed())
		{
			return;
		}
		if (subscriber != null)
		{
			log.trace("Already subscribed");
			return;
		}
		log.info("Starting subscriber");
		subscriber = subscriberBuilder.build();
		try
		{
			subscriber.start();
			// Dropping the builder only after a successful start means a failed start can be
			// retried by calling subscribe again.
			subscriberBuilder = null;
		} catch (Exception e)
		{
			log.error("subscriber start failed");
			try
			{
				// Close the half-started subscriber before rethrowing so its resources are
				// released and the field is left null for a retry.
				subscriber.close();
			} catch (Exception ex)
			{
				log.warn("subscriber close failed", ex);
			}
			subscriber = null;
			throw e;
		}
	}

	/**
	 * Lists every network interface that has an IP and a known subnetwork as one WLRecord, and
	 * increments the matching subnet's instance count as a side effect. Interfaces whose subnet is
	 * missing from subnetUrlMap are skipped, so syncSubnets must have run first.
	 */
	public List<WLRecord> getInstances()
	{
		final List<WLRecord> records = new ArrayList<>();
		final AtomicBoolean hasExceptions = new AtomicBoolean();

		Compute.Instances computeInstances = computeService.instances();

		forEachProject(projectId ->
		{
			int size = 0;
			try
			{
				Compute.Instances.AggregatedList request = computeInstances.aggregatedList(projectId);

				InstanceAggregatedList response;
				// Aggregated lists are paged; each page's token is fed back into the same request
				// until the response carries none.
				do
				{
					response = request.execute();
					if (response.getItems() == null)
					{
						log.debug(projectId + ": instances response: null items");
						continue;
					}
					for (Map.Entry<String, InstancesScopedList> entry : response.getItems().entrySet())
					{
						InstancesScopedList instances = entry.getValue();
						if (instances == null || CollectionUtils.isEmpty(instances.getInstances()))
						{
							continue;
						}

						for (Instance inst : instances.getInstances())
						{
							if (inst == null || CollectionUtils.isEmpty(inst.getNetworkInterfaces()))
							{
								continue;
							}

							for (NetworkInterface netIf : inst.getNetworkInterfaces())
							{
								if (StringUtils.isEmpty(netIf.getNetworkIP()) || StringUtils.isEmpty(netIf.getSubnetwork()))
								{
									continue;
								}
								SubnetEntity s = subnetUrlMap.get(netIf.getSubnetwork());
								if (s == null)
								{
									log.warn(projectId + ": instance: " + inst.getName()
										+ ": subnetwork not found: " + netIf.getSubnetwork());
									continue;
								}

								s.incrementAndGetInstancesCount();

								// Project callbacks run on several pool threads, so both the
								// shared list and the per-project counter are updated under this
								// lock.
								synchronized (records)
								{
									records.add(new WLRecord(
										netIf.getNetworkIP(),
										projectId,
										inst.getName(),
										StringUtils.substringAfterLast(netIf.getNetwork(), "/networks/"),
										s.getId(),
										s.getName(),
										StringUtils.substringAfterLast(inst.getZone(), "/zones/"),
										inst.getStatus()
									));
									size++;
								}
							}
						}
					}
					request.setPageToken(response.getNextPageToken());
				} while (response.getNextPageToken() != null);
			} catch (Exception e)
			{
				log.warn(projectId + ": instances sync failed", e);
				logService.warn(500, "gcp.instances.sync.failed", projectId, e);
				hasExceptions.set(true);
			}
			if (log.isInfoEnabled())
			{
				log.info(projectId + ": sync " + size + " instances");
			}
		});

		// A failing project is tolerated as long as at least one record was collected; the call
		// fails only when nothing came back.
		if (hasExceptions.get() && records.isEmpty())
		{
			throw new NfiException("VM Instances synchronization failed due to previous errors");
		}
		records.sort(Comparator.comparing(WLRecord::getProjectId).thenComparing(WLRecord::getNetwork)
			.thenComparing(WLRecord::getIpAddress));
		return records;
	}

	/**
	 * Rebuilds the subnet caches from all projects, publishes one sampling record per
	 * flow-log-enabled subnet, then replaces the context's cache. As with instances, it throws
	 * only if some project failed and no subnet at all was collected.
	 */
	public void syncSubnets()
	{
		subnetUrlMap.clear();
		// A new map replaces the context cache as a whole at the end, so readers see either the
		// old set or the full new one.
		final Map<Long, SubnetEntity> cache = new ConcurrentHashMap<>();
		final AtomicBoolean hasExceptions = new AtomicBoolean();

		Compute.Subnetworks computeSubnets = computeService.subnetworks();

		forEachProject(projectId ->
		{
			int size = 0;
			try
			{
				Compute.Subnetworks.AggregatedList subnetRequest = computeSubnets.aggregatedList(projectId);

				SubnetworkAggregatedList response;
				do
				{
					response = subnetRequest.execute();
					if (response.getItems() == null)
					{
						log.debug(projectId + ": subnet response: null items");
						continue;
					}
					for (Map.Entry<String, SubnetworksScopedList> entry : response.getItems().entrySet())
					{
						SubnetworksScopedList subnets = entry.getValue();
						if (subnets == null || subnets.getSubnetworks() == null)
						{
							continue;
						}

						for (Subnetwork s : subnets.getSubnetworks())
						{
							Long key = s.getId().longValue();
							// The previous entity for the same ID, if any, is looked up so its
							// exporter address carries over.
							SubnetEntity e = context.getSubnet(key);
							e = updateSubnetEntity(projectId, s, e);
							cache.put(key, e);

							if (log.isTraceEnabled())
							{
								log.trace(s);
							}
							if (log.isDebugEnabled())
							{
								log.debug(e);
							}

							synchronized (subnetUrlMap)
							{
								subnetUrlMap.put(s.getSelfLink(), e);
								size++;
							}
						}
					}

					subnetRequest.setPageToken(response.getNextPageToken());
				} while (response.getNextPageToken() != null);
			} catch (Exception e)
			{
				log.warn(projectId + ": subnetwork sync failed", e);
				logService.warn(500, "gcp.subnets.project.sync.failed", projectId, e);
				hasExceptions.set(true);
			}
			if (log.isInfoEnabled())
			{
				log.info(projectId + ": sync " + size + " subnets");
			}
		});

		if (hasExceptions.get() && cache.isEmpty())
		{
			throw new NfiException("Subnetworks synchronization failed due to previous errors");
		}

		exportSampling(cache);
		// Sampling is exported before the cache swap, and its failures are only logged, so the
		// cache is updated even when the exporter cannot send.
		context.setSubnetCache(cache);
	}

	/**
	 * Builds a fresh entity from the API data. The region is the last path part of the region URL;
	 * for example, ".../regions/us-east1" gives "us-east1".
	 */
	private static SubnetEntity updateSubnetEntity(String projectId, Subnetwork subnet, SubnetEntity e)
	{
		String region = StringUtils.substringAfterLast(subnet.getRegion(), "/regions/");

		Float sampling = subnet.getLogConfig() != null ? subnet.getLogConfig().getFlowSampling() : null;

		// keep the previously known exporter address, otherwise derive it from the CIDR range
		return new SubnetEntity(subnet.getId().longValue(), projectId, subnet.getName(), region,
			subnet.getIpCidrRange(), subnet.getEnableFlowLogs(), sampling,
			e != null && e.getExporterIPv4() != null ? e.getExporterIPv4()
				: InetAddressUtils.cidrGetIP(subnet.getIpCidrRange()));
	}

	/**
	 * Builds routes between peered networks. For each peering whose target network was listed from
	 * a configured project, every source subnet with flow logs enabled and at least one instance
	 * is paired with every target subnet that has instances and a parsable CIDR. For example, two
	 * such source subnets and three target subnets give six routes. It relies on subnetUrlMap and
	 * the instance counts left by syncSubnets and getInstances.
	 */
	public List<GcpRoute> getRoutes()
	{
		final Map<String, Network> networkMap = new HashMap<>();
		// The total number of peerings lets the method return early when there are none and sizes
		// the result list.
		final AtomicInteger peeringCount = new AtomicInteger();

		Compute.Networks computeNetworks = computeService.networks();
		forEachProject(projectId ->
		{
			try
			{
				Compute.Networks.List networkRequest = computeNetworks.list(projectId);

				NetworkList response;
				do
				{
					response = networkRequest.execute();
					if (response.getItems() == null)
					{
						log.debug(projectId + ": network response: null items");
						continue;
					}

					for (Network n : response.getItems())
					{
						synchronized (networkMap)
						{
							networkMap.put(n.getSelfLink(), n);
						}
						if (n.getPeerings() != null)
						{
							peeringCount.addAndGet(n.getPeerings().size());
						}
						log.debug(n);
					}
					networkRequest.setPageToken(response.getNextPageToken());
				} while (response.getNextPageToken() != null);
			} catch (Exception e)
			{
				log.warn(projectId + ": routes sync failed", e);
				logService.warn(500, "gcp.routes.sync.failed", projectId, e);
			}
		});

		if (log.isInfoEnabled())
		{
			log.info("Total peerings " + peeringCount.get());
		}

		if (peeringCount.get() == 0)
		{
			return Collections.emptyList();
		}

		final List<GcpRoute> peerings = new ArrayList<>(peeringCount.get());

		networkMap.forEach((link, n) ->
		{
			if (n.getPeerings() == null)
			{
				return;
			}

			for (NetworkPeering np : n.getPeerings())
			{
				if (log.isDebugEnabled())
				{
					log.debug("Peering: " + n.getSelfLink() + " - " + np.getNetwork());
				}
				log.trace(np);

				// Peerings to networks outside the listed projects cannot be resolved and are
				// skipped.
				Network dstNet = networkMap.get(np.getNetwork());
				if (dstNet == null)
				{
					log.debug(np.getNetwork() + " peering not found");
					continue;
				}

				for (String src : n.getSubnetworks())
				{
					SubnetEntity srcSubnet = subnetUrlMap.get(src);
					if (srcSubnet == null || !srcSubnet.isFlowLogsEnabled() || srcSubnet.getInstancesCount() == 0)
					{
						continue;
					}

					for (String dst : dstNet.getSubnetworks())
					{
						SubnetEntity dstSubnet = subnetUrlMap.get(dst);
						if (dstSubnet == null)
						{
							continue;
						}
						if (dstSubnet.getInstancesCount() == 0)
						{
							continue;
						}

						IP4Range r = InetAddressUtils.cidrToRange(dstSubnet.getIpCidrRange());
						if (r == null)
						{
							continue;
						}

						peerings.add(new GcpRoute(srcSubnet.getId(), dstSubnet.getId(), r));
					}
				}
			}
		});

		if (log.isInfoEnabled())
		{
			log.info("Total routes " + peerings.size());
		}
		return peerings;
	}

	/**
	 * Answers only from the context cache; null means the subnet ID is unknown.
	 */
	@Override
	public Integer getExpIPFromCache(VpcFlowLog flowLog)
	{
		SubnetEntity s = context.getSubnet(flowLog.getSubnetId());
		return s != null ? s.getExporterIPv4() : null;
	}

	/**
	 * On a cache miss it falls back to a Compute API lookup. It always returns an address, because
	 * searchSubnet supplies a placeholder entity when the lookup fails.
	 */
	@Override
	public int getExpIP(VpcFlowLog flowLog)
	{
		Integer expIp = getExpIPFromCache(flowLog);
		if (expIp != null)
		{
			return expIp;
		}

		if (log.isDebugEnabled())
		{
			log.debug(Long.toUnsignedString(flowLog.getSubnetId()) + " network interface is not cached");
		}
		return searchSubnet(flowLog).getExporterIPv4();
	}

	/**
	 * Fetches one subnetwork by project, region and ID. It sends that subnet's sampling record
	 * immediately, then stores the entity, or a placeholder with flow logs enabled and the default
	 * exporter address, in the context. Later lookups of the same ID can then be served from the
	 * cache instead of calling the API again.
	 */
	private SubnetEntity searchSubnet(VpcFlowLog flowLog)
	{
		SubnetEntity subnet = null;
		// Flow logs carry a zone, while the subnetworks API expects a region, so the zone is
		// converted first.
		String region = GcpAgentUtils.zoneToRegion(flowLog.getLocation());
		try
		{
			Subnetwork s = computeService.subnetworks()
				.get(flowLog.getProjectId(), region, Long.toUnsignedString(flowLog.getSubnetId()))
				.execute();
			if (s != null)
			{
				Integer expIp = InetAddressUtils.cidrGetIP(s.getIpCidrRange());
				if (expIp == null)
				{
					expIp = DEFAULT_EXPORTER_ADDRESS;
				}
				Float sampling = s.getLogConfig() != null ? s.getLogConfig().getFlowSampling() : null;
				subnet = new SubnetEntity(flowLog.getSubnetId(), flowLog.getProjectId(),
					s.getName(), StringUtils.substringAfterLast(s.getRegion(), "/regions/"), s.getIpCidrRange(),
					BooleanUtils.isTrue(s.getEnableFlowLogs()), sampling, expIp);
				if (smplExporter.getExporter().getExporter() != null)
				{
					// The same lock as the bulk export, so a single record cannot interleave with
					// a full template-and-records batch.
					synchronized (smplExporter)
					{
						try
						{
							exportSampling(subnet);
							smplExporter.flush();
						} catch (Exception e)
						{
							log.warn(flowLog.getSubnetId() + ": sampling send failed: " + e);
						}
					}
				}
			}
		} catch (Exception e)
		{
			log.warn(flowLog.getSubnetId() + " subnetwork search failed: " + e);
		}

		if (subnet == null)
		{
			log.info(flowLog.getSubnetId() + " subnetwork not found");
			subnet = new SubnetEntity(flowLog.getSubnetId(),
				flowLog.getProjectId(),
				null, region, null, true, null, DEFAULT_EXPORTER_ADDRESS);
		}

		context.addSubnet(subnet);

		// Registers the project so that later syncs also query it.
		if (flowLog.getProjectId() != null)
		{
			context.addProjectId(flowLog.getProjectId());
		}

		return subnet;
	}

	public boolean isClosed()
	{
		return closed.get();
	}

	/**
	 * Sets the closed flag first so a concurrent subscribe returns early. Failures while closing
	 * the subscriber are logged and swallowed, and the pool is shut down without waiting for
	 * running tasks.
	 */
	@Override
	public void close()
	{
		closed.set(true);
		if (subscriber != null)
		{
			log.info("Stop subscriber");
			try
			{
				subscriber.close();
			} catch (Throwable t)
			{
				log.warn("Subscriber close failed", t);
			}
			subscriber = null;
		}
		if (clientPool != null)
		{
			clientPool.shutdown();
		}
	}

	/**
	 * Iterates over a copy of the project IDs, because searchSubnet may add projects to the
	 * context while a sync is running.
	 */
	private void forEachProject(Consumer<String> action)
	{
		List<String> col = new ArrayList<>(context.getProjectIds());
		parallelForEach(col, action);
	}

	/**
	 * Runs the action once per element on clientPool and blocks until all of them finish. With one
	 * element it runs on the calling thread; with none the latch starts at zero and the call
	 * returns at once.
	 */
	private <E> void parallelForEach(Collection<E> col, Consumer<? super E> action)
	{
		//do not spawn threads if we have only one projectId
		if (col.size() == 1)
		{
			action.accept(col.iterator().next());
			return;
		}

		final CountDownLatch doneSignal = new CountDownLatch(col.size());
		final AtomicReference<Throwable> excRef = new AtomicReference<>();

		for (E e : col)
		{
			clientPool.execute(() ->
			{
				try
				{
					action.accept(e);
				} catch (Throwable t)
				{
					// Only the first failure is kept and rethrown after all tasks finish; later
					// ones are just logged.
					excRef.compareAndSet(null, t);
					log.warn(t);
					return;
				} finally
				{
					// Counting down in finally ensures a failing task cannot leave the caller
					// waiting forever.
					doneSignal.countDown();
				}
			});
		}

		try
		{
			doneSignal.await();
		} catch (InterruptedException e)
		{
			log.warn("forEach interrupted");
			// Restores the interrupt flag before converting the interruption into an unchecked
			// exception.
			Thread.currentThread().interrupt();
			throw new NfiException("forEach interrupted", e);
		}

		if (excRef.get() != null)
		{
			throw new NfiException(excRef.toString(), excRef.get());
		}
	}

	/**
	 * Sends the template, then one record for each subnet with flow logs enabled, then flushes.
	 * Nothing is sent when the wrapper has no underlying exporter, and send errors are logged
	 * rather than thrown.
	 */
	void exportSampling(Map<Long, SubnetEntity> cache)
	{
		if (smplExporter.getExporter().getExporter() != null)
		{
			synchronized (smplExporter)
			{
				try
				{
					smplExporter.sendTemplate();

					cache.forEach((k, v) ->
					{
						if (v.isFlowLogsEnabled())
						{
							exportSampling(v);
						}
					});
					smplExporter.flush();
					log.info(String.format("Sampling ipfix_msgs=%d records=%d",
						smplExporter.getDataSetCount(), smplExporter.getRecordsCount()));
				} catch (Exception e)
				{
					log.warn("Sampling send failed: " + e);
				}
			}
		}
	}

	/**
	 * A subnet without a known exporter address is reported under the default exporter address.
	 */
	private void exportSampling(SubnetEntity subnet)
	{
		int expIp = subnet.getExporterIPv4() != null ? subnet.getExporterIPv4() : DEFAULT_EXPORTER_ADDRESS;
		smplExporter.export(new ProbabilisticSamplingRecord(subnet.getId(), expIp, subnet.getSampling()));
	}

	/**
	 * Passed to the subscriber so each exporter it builds gets the shared IPFIX exporter and this
	 * client as its exporter-address resolver.
	 */
	private class FlowLogExporterBuilder
		implements IFlowLogExporterBuilder
	{
		private final IpfixExporterWrapper exporter;

		public FlowLogExporterBuilder(IpfixExporterWrapper exporter)
		{
			this.exporter = exporter;
		}

		@Override
		public AtomicBoolean getAppendMetadata()
		{
			return appendMetadata;
		}

		@Override
		public IpfixExporterWrapper getExporter()
		{
			return exporter;
		}

		@Override
		public FlowLogExporter<VpcFlowLog> build()
		{
			return new GcpFlowLogExporter(exporter, GcpClient.this);
		}

		@Override
		public FlowLogExporter<VpcFlowLog> buildWithMetadata()
		{
			return new GcpFlowLogMetadataExporter(exporter, GcpClient.this);
		}
	}

	public static Builder newBuilder()
	{
		return new Builder();
	}

	public static class Builder
	{
		private GcpContext context;
		private String credPath;
		private String projectId;
		private String subscriptionName;
		private int pullCnt;
		private int threadCnt;
		private IpfixExporterWrapper exporter;
		private ILogService logService;

		public Builder()
		{

		}

		public void setContext(GcpContext context)
		{
			this.context = context;
		}

		public void setCredPath(String credPath)
		{
			this.credPath = credPath;
		}

		public void setProjectId(String projectId)
		{
			this.projectId = projectId;
		}

		public void setSubscriptionName(String subscriptionName)
		{
			this.subscriptionName = subscriptionName;
		}

		public void setPullCnt(int pullCnt)
		{
			this.pullCnt = pullCnt;
		}

		public void setThreadCnt(int threadCnt)
		{
			this.threadCnt = threadCnt;
		}

		public void setExporter(IpfixExporterWrapper exporter)
		{
			this.exporter = exporter;
		}

		public void setLogService(ILogService logService)
		{
			this.logService = logService;
		}

		/**
		 * An entirely empty configuration is reported at NOTICE level as "not configured"; a
		 * partial one fails with the specific missing or invalid parameter. A bare subscription
		 * name is qualified with the project, for example project "p1" and name "flows" become
		 * "projects/p1/subscriptions/flows", while a name containing '/' must already be in that
		 * full form.
		 */
		public GcpClient build()
		{
			if (StringUtils.isEmpty(credPath) && StringUtils.isEmpty(projectId) && StringUtils.isEmpty(subscriptionName))
			{
				throw new AgentConfigurationException(LogLevel.NOTICE, "GCP agent is not configured");
			}

			if (StringUtils.isEmpty(projectId))
			{
				throw new IllegalArgumentException("GCP project ID is not provided");
			}
			if (StringUtils.isEmpty(subscriptionName))
			{
				throw new IllegalArgumentException("GCP subscription name is not provided");
			}
			if (pullCnt <= 0)
			{
				throw new IllegalArgumentException("Invalid Subscribers count parameter");
			}
			if (threadCnt <= 0)
			{
				throw new IllegalArgumentException("Invalid Concurrency parameter");
			}
			if (subscriptionName.indexOf('/') >= 0)
			{
				if (!ProjectSubscriptionName.isParsableFrom(subscriptionName))
				{
					throw new IllegalArgumentException("Invalid subscription name format: " + subscriptionName);
				}
			} else
			{
				subscriptionName = ProjectSubscriptionName.format(projectId, subscriptionName);
			}
			return new GcpClient(this);
		}
	}
}

/*
 * Combines three kinds of threat sources into one watch list agent: plain threat feeds built by
 * subclasses, TAXII 2.1 collections and OTX pulses. Settings reach the agent through the custom
 * parameter builders and getters, configureOtxAgent and updateListParams, which only store values
 * and raw list rows. init turns the stored values and rows into child agents, rejecting a name or
 * URL repeated across both lists. readWatchList runs OTX, then TAXII, and writes their merged
 * indicators in one call. It then streams each threat feed's output to the same writer. The active
 * flag is set by init and cleared by stop, so a running readWatchList can stop between child
 * agents.
 */
package com.lanvovel.updater.agent;

import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.IpfixTemplateDto;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.data.dto.TemplateDto;
import com.lanvovel.nf2sl.data.dto.TemplateField;
import com.lanvovel.nf2sl.data.dto.TmplFieldDefinitionDto;
import com.lanvovel.nf2sl.data.dto.TmplNumberFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplPasswordFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplStringFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.WLFieldOption;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.data.dto.WatchListTemplate;
import com.lanvovel.nf2sl.service.entity.CustomParameter;
import com.lanvovel.nf2sl.service.exception.AgentInterruptedException;
import com.lanvovel.nf2sl.service.exception.CustomParameterException;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.updater.IControllerService;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.otx.OtxAgent;
import com.lanvovel.updater.agent.taxii.TaxiiAgent;
import com.lanvovel.updater.agent.taxii.ThreatIndicatorsBuilder;

import java.io.IOException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A base class for cumulative threat feeds updaters combining threat feeds,
 * TAXII collections and OTX pulses.
 */
public abstract class AdditionalThreatFeedsAgent implements IAgent {
	/**
	 * Logger named after the runtime subclass, since getClass() is evaluated per instance.
	 */
	protected final Log							log							= LogFactory.getLog(getClass());

	private static final String DEFAULT_OTX_URL = "https://otx.alienvault.com";

	/**
	 * Default number of OTX pulses fetched per request, and also the default of the limit
	 * parameter, whose field type allows 1 to 100.
	 */
	private static final int DEFAULT_OTX_LIMIT = 10;

	/**
	 * These lengths size the list template columns built below: list names, the TAXII user name,
	 * URLs and patterns.
	 */
	protected static final int MAX_NAME_LENGTH = 64;

	protected static final int MAX_AUTH_LENGTH = 256;

	protected static final int MAX_URL_LENGTH = 1024;

	protected static final int MAX_PATTERN_LENGTH = 1024;

	/**
	 * Decides whether the threat feeds list gets an IPv6 pattern column, and is passed on to the
	 * OTX agent, each TAXII agent and the indicators builder.
	 */
	private final boolean ipv6Support;

	protected ILogService logService;

	protected volatile OtxAgent otxAgent;

	// list of configured TAXII agents
	protected volatile List<TaxiiAgent> taxiiAgents;

	// list of configured threat feed agents
	protected volatile List<ThreatFeedAgent> agentList;

	/**
	 * When true, each failing TAXII collection or threat feed gets an error entry written to the
	 * output; the matching parameter maps "1" to true.
	 */
	protected volatile boolean enableFeedErrorReporting = true;

	/**
	 * OTX settings read by init; they change only through configureOtxAgent, so new values take
	 * effect at the next init.
	 */
	private volatile String otxUrl = DEFAULT_OTX_URL;

	private volatile String otxKey = null;

	private volatile int otxLimit = DEFAULT_OTX_LIMIT;

	private volatile boolean resolveDomains = true;

	// raw records of threat feed agents
	private volatile List<DataRecordDto> threatFeedRecords;

	/**
	 * Rows of the TAXII list as last received; unlike the threat feed rows they are kept after
	 * init, so every init rebuilds the TAXII agents from them.
	 */
	private volatile List<DataRecordDto> taxiiRecords;

	/**
	 * Run flag: set at the end of a successful init, cleared first thing in stop, and polled
	 * before each TAXII collection and threat feed is read.
	 */
	private final AtomicBoolean active = new AtomicBoolean();

	/**
	 * Initializes the threat feeds agent
	 * 
	 * @param ipv6Support	IPv6 addresses support flag
	 */
	public AdditionalThreatFeedsAgent(final boolean ipv6Support) {
		this.ipv6Support = ipv6Support;
	}

	@Override
	public void setLogService(final ILogService logService) {
		this.logService = logService;
	}

	/**
	 * The controller service is not needed here and is ignored.
	 */
	@Override
	public void setControllerService(IControllerService ctrlService) {}

	/**
	 * Builds the bit parameter from the current flag; the getter below treats only the text "1" as
	 * true, so null or any other value means false.
	 */
	protected CustomParameter buildEnableFeedErrorReportingParam(final int id) {
		CustomParameter param = new CustomParameter(
				id, "Ignore invalid feeds", new TmplNumberFieldTypeDto("bit", 0l, 1l), "1");

		param.setValue(enableFeedErrorReporting ? "1" : "0");
		return param;
	}

	protected boolean getEnableFeedErrorReportingParam(final CustomParameter param) {
		return "1".equals(param.getValue());
	}

	protected CustomParameter buildOtxUrlParam(final int id) {
		final CustomParameter param =
				new CustomParameter(id, "OTX provider URL", new TmplStringFieldTypeDto(), DEFAULT_OTX_URL);

		param.setValue(otxUrl);
		return param;
	}

	/**
	 * Validates the value by parsing it as a java.net.URL and returns the parsed form; a malformed
	 * value becomes a CustomParameterException carrying the parser's message.
	 */
	protected String getOtxUrlParam(final CustomParameter param) {
		try {
			URL url = new URL(param.getValue());
			return url.toString();
		} catch (final MalformedURLException e) {
			throw new CustomParameterException("Invalid OTX URL: " + e.getMessage());
		}
	}

	/**
	 * The key is shown as a password field; its getter returns the value unchanged, and an empty
	 * or null key makes init leave OTX disabled.
	 */
	protected CustomParameter buildOtxKeyParam(final int id) {
		final CustomParameter param = new CustomParameter(
				id, "OTX API key", new TmplPasswordFieldTypeDto("password"), "");
		param.setValue(otxKey);
		return param;
	}

	protected String getOtxKeyParam(final CustomParameter param) {
		return param.getValue();
	}

	protected CustomParameter buildOtxLimitParam(final int id) {
		CustomParameter param = new CustomParameter(
				id, "OTX pulses per request", new TmplNumberFieldTypeDto("limit", 1l, 100l), Integer.toString(DEFAULT_OTX_LIMIT));

		param.setValue(Integer.toString(otxLimit));
		return param;
	}

	/**
	 * Integer.parseInt throws NumberFormatException for non-numeric text; the 1 to 100 range lives
	 * only in the field type and is not checked here.
	 */
	protected int getOtxLimit(final CustomParameter param) {
		return Integer.parseInt(param.getValue());
	}

	protected CustomParameter buildResolveDomainsParam(final int id) {
		CustomParameter param = new CustomParameter(
				id, "Enable DNS lookup for domain indicators", new TmplNumberFieldTypeDto("bit", 0l, 1l), "1");

		param.setValue(resolveDomains ? "1" : "0");
		return param;
	}

	protected boolean getResolveDomains(CustomParameter param) {
		return "1".equals(param.getValue());
	}

	/**
	 * Only stores the settings; the OtxAgent is rebuilt from them at the next init, and only when
	 * both URL and key are non-empty.
	 */
	protected void configureOtxAgent(final String otxUrl, final String otxKey, final int otxLimit,
			final boolean resolveDomains) {
		this.otxUrl = otxUrl;
		this.otxKey = otxKey;
		this.otxLimit = otxLimit;
		this.resolveDomains = resolveDomains;
	}

	@Override
	public List<WatchListDto> getListParams() {
		// Order matters: updateListParams reads index 0 as the threat feeds list and index 1 as
		// the TAXII list.
		return List.of(
				buildFeedsList(),
				buildTaxiiList() );
	}

	@Override
	public void updateListParams(final List<WatchListDto> wLists) {
		// A null or empty list leaves the stored rows unchanged; any count other than exactly two
		// is rejected.
		if ( CollectionUtils.isEmpty(wLists) ) {
			return;
		}
		if ( wLists.size() != 2 ) {
			throw new IllegalArgumentException("Unexpected watch lists count: " + wLists.size());
		}
		setThreatFeeds(wLists.get(0).getDataSet());
		setTaxiiRecords(wLists.get(1).getDataSet());
	}

	private void setThreatFeeds(final DataSetDto ds) {
		// A missing data set or record list keeps the previously stored rows instead of clearing
		// them.
		if ( ds == null || ds.getDataRecords() == null ) {
			log.debug("Threat feeds data set is not provided");
			return;
		}
		log.info("Threat feeds list size: " + ds.getDataRecords().size());
		threatFeedRecords = ds.getDataRecords();
	}

	private void setTaxiiRecords(final DataSetDto ds) {
		if ( ds == null || ds.getDataRecords() == null ) {
			log.debug("TAXII data set is not provided");
			return;
		}
		log.info("TAXII list size: " + ds.getDataRecords().size());
		taxiiRecords = ds.getDataRecords();
	}

	/**
	 * Rebuilds the child agents from stored settings and rows. Throws AgentConfigurationException
	 * at NOTICE level when OTX, TAXII and threat feeds all end up unconfigured, and active then
	 * stays unset.
	 */
	@Override
	public synchronized void init(final AgentOperation op) {
		if ( !StringUtils.isEmpty(otxUrl) && !StringUtils.isEmpty(otxKey) ) {
			otxAgent = new OtxAgent(getId(), getModuleId(), getWatchListId(), getName(),
					otxUrl, otxKey, otxLimit, resolveDomains, ipv6Support);
			otxAgent.setLogService(logService);
		} else {
			otxAgent = null;
		}
		// Shared by both duplicate checks, so a name or URL used once in the TAXII list and again
		// in the threat feeds list is also rejected.
		final Set<String> names = new HashSet<>();
		final Set<String> urls = new HashSet<>();
		// A null row list and an empty one both leave no TAXII agents; the rows themselves stay
		// stored.
		if ( taxiiRecords != null ) {
			if ( taxiiRecords.isEmpty() ) {
				taxiiAgents = null;
			} else {
				final List<TaxiiAgent> agents = toTaxiiAgentList(taxiiRecords);
				checkDuplicate(names, urls, agents);
				taxiiAgents = agents;
			}
		} else {
			taxiiAgents = null;
		}
		// With no new threat feed rows, agentList keeps whatever an earlier init built, and that
		// list is not checked for duplicates again.
		if (threatFeedRecords != null) {
			if (threatFeedRecords.isEmpty()) {
				agentList = null;
			} else {
				final List<ThreatFeedAgent> agentList = toAgentList(threatFeedRecords);
				checkDuplicate(names, urls, agentList);
				this.agentList = agentList;
			}
			// The rows are dropped once converted, so later inits reuse the built agents until
			// updateListParams supplies new rows.
			threatFeedRecords = null;
		}
		if (agentList == null && otxAgent == null && taxiiAgents == null) {
			throw new AgentConfigurationException(LogLevel.NOTICE, "agent isn't configured");
		}
		active.set(true);
	}

	@Override
	public synchronized void stop(final AgentOperation op) {
		// Clearing active first makes a running readWatchList stop before its next child agent.
		active.set(false);
		if ( otxAgent != null ) {
			otxAgent.stop(op);
			otxAgent = null;
		}
		if ( taxiiAgents != null ) {
			taxiiAgents.forEach(a -> a.stop(op));
			taxiiAgents = null;
		}
		// Threat feed agents are stopped but the list is kept, so a later init without new rows
		// reuses it.
		if (agentList != null) {
			agentList.forEach(a -> a.stop(op));
		}
	}

	/**
	 * Build a specific threat feed agent
	 * @param values	parameter values for the agent
	 * @return an initialized instance of specific threat feed agent
	 */
	protected abstract ThreatFeedAgent buildThreatFeedAgent(final String[] values);

	/**
	 * Row layout follows buildTaxiiList: name, collection objects URL, user name, password. A row
	 * with fewer than four values throws ArrayIndexOutOfBoundsException, which toTaxiiAgentList
	 * reports with the entry number.
	 */
	private TaxiiAgent buildTaxiiAgent(final String[] values) {
		return TaxiiAgent.builder()
				.agentId(getId())
				.moduleId(getModuleId())
				.watchListId(getWatchListId())
				.name(values[0])
				.serverUrl(values[1])
				.userName(values[2])
				.password(values[3])
				.resolveDomains(resolveDomains)
				.ipv6Support(ipv6Support)
				.build();
	}

	/**
	 * The line counter starts at 1 and grows only after a successful build, so it names the
	 * failing row. If the third row throws, the message reads "Threat feeds entry 3: ..." and no
	 * agents from this call are kept.
	 */
	private List<ThreatFeedAgent> toAgentList(final List<DataRecordDto> dsRecords) {
		final List<ThreatFeedAgent> agentList =	new ArrayList<>(dsRecords.size());

		int line = 1;
		for (final DataRecordDto rec : dsRecords) {
			final String[] values = rec.getStringValues();
			try {
				agentList.add(buildThreatFeedAgent(values));
				++line;
			} catch (final Exception e) {
				throw new CustomParameterException("Threat feeds entry " + line + ": " + e.getMessage(), e);
			}
		}
		return agentList;
	}

	private List<TaxiiAgent> toTaxiiAgentList(final List<DataRecordDto> dsRecords) {
		final List<TaxiiAgent> agentList = new ArrayList<>(dsRecords.size());

		int line = 1;
		for (final DataRecordDto rec : dsRecords) {
			final String[] values = rec.getStringValues();
			try {
				agentList.add(buildTaxiiAgent(values));
				++line;
			} catch (final Exception e) {
				throw new CustomParameterException("TAXII collections entry " + line + ": " + e.getMessage(), e);
			}
		}
		return agentList;
	}

	/**
	 * Set.add returns false for a value already present, which marks a duplicate. Names and URLs
	 * are checked separately, so two entries that share only a URL are still rejected.
	 */
	private static void checkDuplicate(final Set<String> names, final Set<String> urls, final List<? extends UrlAgent> agentList) {
		for (final UrlAgent agent : agentList) {
			if ( !names.add(agent.getName()) ) {
				throw new CustomParameterException("Duplicate name: " + agent.getName());
			}
			if ( !urls.add(agent.getURL()) ) {
				throw new CustomParameterException("Duplicate File/URL: " + agent.getURL());
			}
		}
	}

	@Override
	public void readWatchList(final Writer out) throws IOException {
		// Volatile fields are copied to locals so a concurrent init or stop cannot swap the lists
		// mid-run.
		final OtxAgent otxAgent = this.otxAgent;
		final List<ThreatFeedAgent> agentList = this.agentList;
		final List<TaxiiAgent> taxiiAgents = this.taxiiAgents;
		if ( CollectionUtils.isEmpty(agentList) && CollectionUtils.isEmpty(taxiiAgents) && otxAgent == null ) {
			throw new WatchListException("Threat Feed list is empty, please add at least one feed, " +
					"TAXII collection, or configure OTX URL/key");
		}
		final ThreatIndicatorsBuilder indicatorsBuilder = new ThreatIndicatorsBuilder(
				getName(), resolveDomains, ipv6Support);
		// OTX errors are not caught on this path, so an OTX failure ends the whole run before
		// TAXII and threat feeds; TAXII failures are handled per collection.
		runOtxAgent(otxAgent, indicatorsBuilder);
		runTaxiiAgents(taxiiAgents, indicatorsBuilder, out);
		// OTX pulses and TAXII collections are written together in one call, before any threat
		// feed output.
		if ( !indicatorsBuilder.isEmpty() ) {
			List<ThreatIndicator> indicators = indicatorsBuilder.getThreatIndicators();
			writeThreatIndicators(out, indicators);
		}
		int successFeeds = 0;
		if ( CollectionUtils.isNotEmpty(agentList) ) {
			for (final ThreatFeedAgent agent : agentList) {
				if ( !active.get() ) {
					throw new AgentInterruptedException("Threat feeds interrupted");
				}
				try {
					agent.init(AgentOperation.RUN_NOW);
					agent.readWatchList(out);
					++successFeeds;
				} catch (final Exception e) {
					// A failing feed does not end the loop; it is logged under code 503 and, if
					// enabled, written as an error entry with the name wrapped in {{error}}
					// markers.
					if ( enableFeedErrorReporting ) {
						writeErrorFeed(out, "{{error}}" + agent.getName() + "{{error}}");
					}
					logService.warn(503, "threat.feeds.read.failed",
							new Object[] { getName(), agent.getName(), e.getMessage() });
				} finally {
					// Runs whether or not reading succeeded, so each child agent is finished and
					// stopped before the next one starts.
					agent.finish();
					agent.stop(AgentOperation.CANCEL);
				}
			}
			if ( log.isDebugEnabled() ) {
				log.debug(
						String.format("Threat feeds updated %d of %d",
								successFeeds, agentList.size()));
			}
		}
		// Fails only when nothing was produced at all. For example, two feeds that both fail with
		// no OTX or TAXII indicators throw, while one working feed out of two does not.
		if (successFeeds == 0 && indicatorsBuilder.isEmpty()) {
			throw new WatchListException("All threat feeds failed, nothing to be updated");
		}
	}

	/**
	 * Reads pulses with a null writer, since output goes through the builder. finish and stop run
	 * even when reading throws, and the exception then propagates.
	 */
	private void runOtxAgent(final OtxAgent otxAgent, final ThreatIndicatorsBuilder builder) throws IOException {
		if ( otxAgent != null ) {
			try {
				otxAgent.init(AgentOperation.RUN_NOW);
				otxAgent.readWatchList(null);
				builder.addAll(otxAgent.getPulses());
			} finally {
				otxAgent.finish();
				otxAgent.stop(AgentOperation.CANCEL);
			}
		}
	}

	private void runTaxiiAgents(final List<TaxiiAgent> agentList,
			final ThreatIndicatorsBuilder builder, Writer out) throws IOException {
		if ( CollectionUtils.isEmpty(agentList) ) {
			return;
		}
		int successCollections = 0;
		for (final TaxiiAgent agent : agentList) {
			if ( !active.get() ) {
				throw new AgentInterruptedException("TAXII collections interrupted");
			}
			try {
				agent.init(AgentOperation.RUN_NOW);
				agent.readWatchList(null);
				builder.add(agent.getCollection());
				++successCollections;
			} catch (final AgentInterruptedException e) {
				throw e;
			} catch (final Exception e) {
				if ( enableFeedErrorReporting ) {
					writeErrorFeed(out, "{{error}}" + agent.getName() + "{{error}}");
				}
				logService.warn(503, "threat.feeds.read.failed",
						new Object[] { getName(), agent.getName(), e.getMessage() });
			} finally {
				agent.finish();
				agent.stop(AgentOperation.CANCEL);
			}
		}
		// successCollections is only logged; readWatchList judges TAXII results solely by whether
		// the builder is empty.
		if ( log.isInfoEnabled() ) {
			log.info(
					String.format("TAXII collections updated %d of %d",
							successCollections, agentList.size()));
		}
	}

	/**
	 * Write an error entry for an erroneous threat feed
	 * @param out		output writer
	 * @param feedName	name of the erroneous threat feed
	 * @throws IOException
	 */
	protected abstract void writeErrorFeed(Writer out, String feedName) throws IOException;

	/**
	 * Write threat indicators
	 * @param out		output writer
	 * @param indicators	TAXII collection or OTX pulses
	 * @throws IOException
	 */
	protected abstract void writeThreatIndicators(Writer out, List<ThreatIndicator> indicators) throws IOException;

	/**
	 * Template for list 1. Its rows become the values arrays passed to buildThreatFeedAgent: name,
	 * feed file or URL, IPv4 pattern and, with IPv6 support, an IPv6 pattern. Fields and option
	 * labels stay in the same order.
	 */
	private WatchListDto buildFeedsList() {
		final TemplateDto tmpl = new IpfixTemplateDto();

		final List<TemplateField> fields = new ArrayList<>(4);
		fields.add(buildStringField(MAX_NAME_LENGTH));
		fields.add(buildStringField(MAX_URL_LENGTH));
		fields.add(buildStringField(MAX_PATTERN_LENGTH));
		if ( ipv6Support ) {
			fields.add(buildStringField(MAX_PATTERN_LENGTH));
		}
		tmpl.setFields(fields);

		final List<WLFieldOption> options = new ArrayList<>(fields.size());
		options.add(new WLFieldOption("List name"));
		options.add(new WLFieldOption("Feed file/URL"));
		options.add(new WLFieldOption("Pattern IPv4"));
		if ( ipv6Support ) {
			options.add(new WLFieldOption("Pattern IPv6"));
		}

		final WatchListTemplate wlTmpl = new WatchListTemplate(tmpl, options);
		return new WatchListDto(1, "Threat Feeds", wlTmpl);
	}

	/**
	 * Template for list 2, with four fixed columns matching the indexes read by buildTaxiiAgent.
	 */
	private WatchListDto buildTaxiiList() {
		final TemplateDto tmpl = new IpfixTemplateDto();

		tmpl.setFields(List.of(
				buildStringField(MAX_NAME_LENGTH),
				buildStringField(MAX_URL_LENGTH),
				buildStringField(MAX_AUTH_LENGTH),
				buildPasswordField() ));

		final List<WLFieldOption> options = List.of(
				new WLFieldOption("List name"),
				new WLFieldOption("TAXII 2.1 collection objects URL"),
				new WLFieldOption("Username (optional)"),
				new WLFieldOption("Password or API token") );

		final WatchListTemplate wlTmpl = new WatchListTemplate(tmpl, options);
		return new WatchListDto(2, "TAXII collections", wlTmpl);
	}

	private static TemplateField buildStringField(final int length) {
		TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(94, 0);
		fldDef.setType(new TmplStringFieldTypeDto("string", null));
		return new TemplateField(fldDef, length);
	}

	private static TemplateField buildPasswordField() {
		TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(999, 39001);
		fldDef.setType(new TmplPasswordFieldTypeDto("password"));
		return new TemplateField(fldDef, 256);
	}
}

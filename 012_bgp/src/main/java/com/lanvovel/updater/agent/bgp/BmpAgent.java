/*
 * Runs a BGP monitor that gathers routes from devices speaking BMP and writes them out as a
 * comma-separated watch list. updateCustomParams sets the listening server, dump timeout and log
 * level, and updateListParams sets the device list, MD5 keys and per-device logging rules. None of
 * these take effect until init, which calls stop and then, through the dispatcher, opens a
 * listening server and/or dials each active device. Every connection goes through one
 * BmpDeviceFactory that feeds the shared BgpInfo. readWatchList, getDataSetOperations, onSuccess
 * and onFail all work on that BgpInfo, and stop clears it.
 */
package com.lanvovel.updater.agent.bgp;

import com.google.common.net.InetAddresses;
import com.lanvovel.nf2sl.data.dto.DataRecordDto;
import com.lanvovel.nf2sl.data.dto.DataSetDto;
import com.lanvovel.nf2sl.data.dto.IpfixTemplateDto;
import com.lanvovel.nf2sl.data.dto.TemplateDto;
import com.lanvovel.nf2sl.data.dto.TmplNumberFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplStringFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.WLFieldOption;
import com.lanvovel.nf2sl.data.dto.WatchListDto;
import com.lanvovel.nf2sl.data.dto.WatchListTemplate;
import com.lanvovel.nf2sl.service.entity.CustomParameter;
import com.lanvovel.nf2sl.service.entity.DataSetOps;
import com.lanvovel.nf2sl.service.exception.AgentInterruptedException;
import com.lanvovel.nf2sl.service.exception.NfiException;
import com.lanvovel.nf2sl.service.exception.WatchListException;
import com.lanvovel.nf2sl.service.util.CustomParamUtils;
import com.lanvovel.nf2sl.service.util.InetAddressUtils;
import com.lanvovel.nf2sl.service.util.Int128;
import com.lanvovel.updater.IControllerService;
import com.lanvovel.updater.ILogService;
import com.lanvovel.updater.agent.AgentOperation;
import com.lanvovel.updater.agent.IAgent;
import com.lanvovel.updater.agent.bgp.bmp.BmpDeviceFactory;
import com.lanvovel.updater.agent.bgp.bmp.BmpDispatcherImpl;
import com.lanvovel.updater.agent.bgp.entity.BgpRoute;
import com.lanvovel.updater.agent.bgp.entity.IpPrefix;

import io.netty.channel.ChannelFuture;

import java.io.IOException;
import java.io.Writer;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import org.opendaylight.protocol.concepts.KeyMapping;

public class BmpAgent implements IAgent
{
	/**
	 * Used only to report log-level changes, under the fixed "BMP" category.
	 */
	private static final Log                          globalLog = LogFactory.getLog( "BMP" );
    private static final Log                          log = LogFactory.getLog( BmpAgent.class );
    /**
     * The package name, so a level set here covers every logger under this agent's package.
     */
    private static final String MAIN_LOG_CATEGORY = BmpAgent.class.getPackage().getName();
    private static final String BMP_LOG_CATEGORY = "org.opendaylight.protocol.bmp";

    private static final int MODULE_ID = 10070;
    private static final int WL_ID = 3;
    /**
     * Combines the module and watch-list ids: 10070 * 10 + 3 = 100703.
     */
    private static final int AGENT_ID = MODULE_ID * 10 + WL_ID;

    private static final int BMP_ADDRESS_PARAM_ID = 1;
    private static final int BMP_PORT_PARAM_ID = 2;
    private static final int BMP_DUMP_TIMEOUT_PARAM_ID = 3;
    private static final int LOG_LEVEL_PARAM_ID = 4;

    private static final int DEFAULT_PORT = 9000;
    private static final int DEFAULT_DUMP_TIMEOUT = 60;

    /**
     * Passed to AgentUtils.initBmpDispatcher, and only when a new dispatcher is created in init.
     */
    private static final int RECONNECTION_DELAY = 30000;

    private BmpDispatcherImpl dispatcher;
    /**
     * Maps each device socket address to its exporter IPv4 address. It is null when the device
     * list is empty. Port-0 entries stay here for the exporter mapping but are never dialed.
     */
    private Map<InetSocketAddress, Inet4Address> clients;
    private KeyMapping keyMapping;
    /**
     * The number of device records, including those without a port, or 1 when the list is empty;
     * each init passes it to a new BgpInfo.
     */
    private int expectedClientsCount = 1;
    private ChannelFuture srvChannelFuture;
    private Collection<ChannelFuture> clientChannelFutures;
    private BmpDeviceFactory deviceFactory;
	/**
	 * Set by init and cleared by stop. Readers go through getBgpInfo, which fails once it is
	 * cleared, so an in-flight read stops instead of using a closed BgpInfo.
	 */
	private final AtomicReference<BgpInfo> bgpInfo = new AtomicReference<>();
	private String bmpAddress;
	private int bmpPort = DEFAULT_PORT;
    private long dumpTimeout = DEFAULT_DUMP_TIMEOUT;
    private Level logLevel = Level.INFO;
    private InetSocketAddress bmpServer;
    /**
     * Replaced as a whole map by configureLogDevices and never changed in place, so a reader sees
     * either the old map or the new one.
     */
    private volatile Map<InetAddress,Set<Int128>> logDevices;

	public BmpAgent()
	{
        // Starts with an empty key mapping, so init can pass a non-null mapping even if no device
        // list was ever applied.
        keyMapping = KeyMapping.of();
	}

    @Override
    public int getId()
    {
        return AGENT_ID;
    }

    @Override
    public int getModuleId()
    {
        return MODULE_ID;
    }

    @Override
    public int getWatchListId()
    {
        return WL_ID;
    }

    @Override
	public String getName()
	{
		return "BGP monitor";
	}

	@Override
	public String getDefaultCronExpr()
	{
		// A six-field cron expression whose first field is seconds: it fires every 30 seconds,
		// starting at second 0.
		return "0/30 * * * * *";
	}

    @Override
    public void setLogService( ILogService logService )
    {

    }

    @Override
    public void setControllerService( IControllerService ctrlService )
    {

    }

    @Override
    public List<CustomParameter> getCustomParams()
    {
        // The list order and ids (1 to 4) must match what updateCustomParams reads by index. Each
        // value reflects the current field, not the default.
        CustomParameter bmpAddrParam = new CustomParameter( BMP_ADDRESS_PARAM_ID, "BMP listening address",
                                                            new TmplStringFieldTypeDto(), "" );
        bmpAddrParam.setValue( bmpAddress );

        CustomParameter bmpPortParam = new CustomParameter( BMP_PORT_PARAM_ID, "BMP listening port",
                                                            new TmplNumberFieldTypeDto( "uint16", 1L, 65535L ),
                                                            String.valueOf( DEFAULT_PORT ) );
        bmpPortParam.setValue( String.valueOf( bmpPort ) );

        CustomParameter bmpDumpTimeoutParam = new CustomParameter( BMP_DUMP_TIMEOUT_PARAM_ID, "Initial dump timeout, sec",
                                                            new TmplNumberFieldTypeDto( "uint32", 5L, 3600L ),
                                                            String.valueOf( DEFAULT_DUMP_TIMEOUT ) );
        bmpDumpTimeoutParam.setValue( String.valueOf( dumpTimeout ) );

        CustomParameter logLevelParam = new CustomParameter( LOG_LEVEL_PARAM_ID, "Log level", CustomParamUtils.buildLogLevelType(),
                                                                                    Level.INFO.toString() );
        logLevelParam.setValue(logLevel.toString());

        return Arrays.asList( bmpAddrParam, bmpPortParam, bmpDumpTimeoutParam, logLevelParam );
    }

    @Override
    public void updateCustomParams( List<CustomParameter> params )
    {
        // A null list keeps the current settings. Every value is parsed and checked before any
        // field is assigned, so a bad port or timeout leaves the previous settings in place. A
        // non-numeric or null value makes parseInt/parseLong throw NumberFormatException.
        if ( params == null )
        {
            return;
        }

        if ( params.size() != 4 )
        {
            throw new IllegalArgumentException( "Wrong custom parameters size: " + params.size() );
        }

        String addrStr = getCustomParameterValue( params.get( 0 ), BMP_ADDRESS_PARAM_ID );
        InetAddress address = validateAddress(addrStr);

        int port = Integer.parseInt( getCustomParameterValue( params.get( 1 ), BMP_PORT_PARAM_ID ) );
        if ( !InetAddressUtils.isValidPort( port ) )
        {
            throw new IllegalArgumentException( "Invalid BMP port: " + port );
        }

        long dumpTimeout = Long.parseLong( getCustomParameterValue( params.get( 2 ), BMP_DUMP_TIMEOUT_PARAM_ID ) );
        if ( dumpTimeout <= 0 )
        {
            throw new IllegalArgumentException( "Invalid dump timeout: " + dumpTimeout );
        }

        String logLevel = getCustomParameterValue( params.get( 3 ), LOG_LEVEL_PARAM_ID );
        // Applied at once, unlike the other settings, which wait for the next init.
        setLogLevel( logLevel );

        bmpPort = port;
        bmpAddress = addrStr;
        // An empty address gives a null bmpServer, so init starts no listening server and only
        // dials active devices. updateListParams also reads this field to reject port-0 devices.
        bmpServer = address != null ? new InetSocketAddress(address, port) : null;
        this.dumpTimeout = dumpTimeout;
        log.info("Set BMP listening server: " + bmpServer);
        log.info("Set dump timeout: " + dumpTimeout);
    }

    /**
     * Parameters are matched by position, and the id check catches a list in the wrong order. The
     * value is trimmed, and a null value stays null.
     */
    protected static String getCustomParameterValue( CustomParameter p, int expectedId )
    {
        if ( p.getId() != expectedId )
        {
            throw new IllegalArgumentException( "Unexpected custom parameter: " + p.getId() + ", expected " + expectedId );
        }

        return StringUtils.trim( p.getValue() );
    }

    /**
     * Returns null for an empty string. getByName also resolves host names, and the result must be
     * bound to a local interface. Lookup and interface errors become IllegalArgumentException, so
     * callers see one exception type.
     */
    private static InetAddress validateAddress(String addressStr)
    {
        if(StringUtils.isEmpty(addressStr)){
            return null;
        }

        try
        {
            InetAddress addr = InetAddress.getByName( addressStr );

            if ( !AgentUtils.isInterfaceAddress( addr ) )
            {
                throw new IllegalArgumentException("BMP listening address is not assigned to any network interface: " + addressStr);
            }

            return addr;
        }
        catch ( UnknownHostException | SocketException e )
        {
            throw new IllegalArgumentException( "Invalid BMP listening address: " + e);
        }
    }

    protected void setLogLevel( String logLevel )
    {
        // log4j's Level.toLevel falls back to DEBUG for an unknown name. Levels are shared
        // constants, so == detects a repeat value and skips reconfiguring.
        Level level = Level.toLevel( logLevel );
        if ( level == this.logLevel )
        {
            return;
        }

        this.logLevel = Level.toLevel( logLevel );
        // For example, "WARN" sets both categories to WARN, while "TRACE" sets the BMP category to
        // TRACE and the main category to INFO.
        if ( this.logLevel != Level.TRACE )
        {
            setLogLevel( MAIN_LOG_CATEGORY, this.logLevel );
            setLogLevel( BMP_LOG_CATEGORY, this.logLevel );
        }
        else //TRACE applies to the BMP category only; the main category stays at INFO
        {
            setLogLevel( MAIN_LOG_CATEGORY, Level.INFO);
            setLogLevel( BMP_LOG_CATEGORY, this.logLevel );
        }
    }

    private static void setLogLevel(String category, Level level)
    {
        globalLog.info("" + category + ": " + level);
        Configurator.setLevel(category, level);
    }

	@Override
	public List<WatchListDto> getListParams()
	{
	    // Defines two watch lists. The column order of each is the value order that
	    // updateListParams and configureLogDevices read by index: list 1 holds the exporter IP,
	    // device IP, port and password, and list 2 holds the device IP, next hop and enabled flag.
	    TemplateDto tmpl = new IpfixTemplateDto();
	    tmpl.setFields( Arrays.asList( AgentUtils.createIPv4Address(), AgentUtils.createAddress(), AgentUtils.createPort(), AgentUtils.createMD5Password() ) );

	    WatchListTemplate wlTmpl = new WatchListTemplate(  tmpl, Arrays.asList( new WLFieldOption( "Device exporter IP" ),
                                                                                                new WLFieldOption( "BMP device IP" ),
                                                                                                new WLFieldOption( "BMP device port" ),
                                                                                                new WLFieldOption( "MD5 password (optional)" ) ) );
        tmpl = new IpfixTemplateDto();
        tmpl.setFields( Arrays.asList( AgentUtils.createAddress(), AgentUtils.createAddress(), AgentUtils.createBitField() ) );

        WatchListTemplate logWlTmpl = new WatchListTemplate(  tmpl, Arrays.asList( new WLFieldOption( "BMP device IP" ),
                                                                                                    new WLFieldOption( "Next Hop IP" ),
                                                                                                    new WLFieldOption( "Enabled" ) ) );

		return Arrays.asList( new WatchListDto( 1, "BMP devices", wlTmpl ), new WatchListDto( 2, "Logging", logWlTmpl ) );
	}

    @Override
    public void updateListParams( List<WatchListDto> wLists )
    {
        // An empty or null list keeps the current devices and logging rules.
        if ( CollectionUtils.isEmpty( wLists ) )
        {
            return;
        }

        if ( wLists.size() != 2 )
        {
            throw new IllegalArgumentException( "Unexpected watch lists count: " + wLists.size() );
        }

        DataSetDto ds = wLists.get( 0 ).getDataSet();

        // A missing data set or record list falls through to the end, which updates only the
        // logging rules and keeps the current clients.
        if(ds != null && ds.getDataRecords() != null){
            Map<InetAddress, String> keyMapping = new HashMap<>();

            // An empty list resets the clients, keys and expected count, so a later init works
            // only if a listening server is configured.
            if(ds.getDataRecords().isEmpty()) {
                log.info("BMP devices list is empty");
                configureLogDevices( wLists.get( 1 ).getDataSet() );
                this.clients = null;
                this.keyMapping = KeyMapping.of(keyMapping);
                this.expectedClientsCount = 1;
                return;
            }

            log.debug("BMP devices list size: " + ds.getDataRecords().size());

            Set<InetAddress> expAddresses = new HashSet<>();
            Set<InetAddress> bmpAddresses = new HashSet<>();

            Map<InetSocketAddress, Inet4Address> clients = new HashMap<>();

            for(DataRecordDto rec : ds.getDataRecords()){
                String[] values = rec.getStringValues();
                final String expIp = values[0];
                final String bmpIp = values[1];
                final String port = values[2];
                final String pwd = values[3];

                // Guava's forString rejects anything that is not an IP literal. The cast makes an
                // IPv6 exporter value fail with ClassCastException.
                Inet4Address expAddr = StringUtils.isNotEmpty(expIp) ? (Inet4Address)InetAddresses.forString(expIp) : null;
                InetAddress bmpAddr = StringUtils.isNotEmpty(bmpIp) ? InetAddresses.forString(bmpIp) : null;

                if(expAddr == null && bmpAddr == null) {
                    throw new IllegalArgumentException("At least one of device exporter IP or BMP device IP have to be specified");
                } else if (expAddr == null) {
                    //BMP exporter is an IPv4 device
                    if (bmpAddr instanceof Inet4Address) {
                        expAddr = (Inet4Address) bmpAddr;
                    } else {
                        throw new IllegalArgumentException( "Device exporter IP is a required field when BMP device IP has IPv6 format" );
                    }
                } else if (bmpAddr == null) {
                    bmpAddr = expAddr;
                }

                // Keys are stored per device IP, not per port.
                if(StringUtils.isNotEmpty(pwd)){
                    keyMapping.put(bmpAddr, pwd);
                }

                // Exporter and device IPs must each be unique across all records; the first repeat
                // aborts the whole update.
                if(!expAddresses.add(expAddr)){
                    throw new IllegalArgumentException("Duplicate Device exporter IP " + expAddr.getHostAddress());
                }

                if(!bmpAddresses.add(bmpAddr)){
                    throw new IllegalArgumentException("Duplicate BMP device IP " + bmpAddr.getHostAddress());
                }

                // A record with no port still registers its key and counts toward
                // expectedClientsCount, but it is not added to clients, so it gets no exporter
                // mapping. Port 0 marks a device that connects in to the listening server, and a
                // positive port is dialed by init.
                if(StringUtils.isNotEmpty(port)){
                    int p = Integer.parseInt(port);
                    InetSocketAddress sa = new InetSocketAddress( bmpAddr, p );

                    log.info("Add BMP device: expIP=" + expAddr + " dev=" + sa);

                    Inet4Address old = clients.put(sa, expAddr);

                    if(old != null ){
                        throw new IllegalArgumentException( "Duplicate BMP device " + sa );
                    }

                    // This depends on bmpServer, so custom params must be applied before list
                    // params for this check to see the configured address.
                    if(p == 0 && bmpServer == null){
                        throw new IllegalArgumentException( "BMP listening address is a required field when active BMP client is defined: " + bmpIp );
                    }
                }
            }

            // The fields below are assigned only after every record passes, so any exception above
            // leaves the previous configuration whole.
            configureLogDevices( wLists.get( 1 ).getDataSet() );

            log.info("KeyMapping size: " + keyMapping.size());

            this.clients = clients;
            this.keyMapping = KeyMapping.of(keyMapping);

            this.expectedClientsCount = ds.getDataRecords().size();
            return;
        }

        log.info("BMP devices list is not provided");
        configureLogDevices( wLists.get( 1 ).getDataSet() );
    }

    private void configureLogDevices(DataSetDto ds)
    {
        // A missing data set keeps the previous logging rules.
        if ( ds == null || ds.getDataRecords() == null )
        {
            return;
        }

        Map<InetAddress, Set<Int128>> logDevices = new HashMap<>();

        for( DataRecordDto rec : ds.getDataRecords() )
        {
            String[] values = rec.getStringValues();

            // Only rows whose enabled column is exactly "1" and which name a device IP count.
            if ( !"1".equals( values[2] ) || StringUtils.isEmpty( values[0] ) )
            {
                //skip disabled rule or incomplete rule
                continue;
            }

            final InetAddress devIp = InetAddresses.forString( values[0] );
            final Int128 nextHop = StringUtils.isNotEmpty( values[1] ) ?
                                      InetAddressUtils.inetAddressToInt128( InetAddresses.forString( values[1] ) ) :
                                      null;

            logDevices.compute( devIp, (k, nextHops) -> {
                if ( nextHops == null )
                {
                    nextHops = new HashSet<>();
                }

                if(nextHop != null)
                {
                    nextHops.add( nextHop );
                }

                return nextHops;
            } );
        }

        this.logDevices = logDevices;
    }

    /**
     * Uses whatever configuration the update methods last stored. Calling stop first makes a
     * repeated init replace the old server, clients and BgpInfo instead of adding to them.
     */
    public void init(AgentOperation op)
    {
        if (bmpServer == null && clients == null)
        {
            throw new NfiException( "BmpAgent is not configured: BMP listening address and port or at least one passive BMP device are required." );
        }

        stop( op );

        // stopDispatcher sets the field to null only after a successful close, so a dispatcher is
        // reused only when closing it failed.
        if ( dispatcher == null )
        {
            dispatcher = AgentUtils.initBmpDispatcher( RECONNECTION_DELAY );
        }

        // The factory gets the same BgpInfo instance that readWatchList later reads.
        bgpInfo.set( new BgpInfo( expectedClientsCount ) );


        deviceFactory = new BmpDeviceFactory( bgpInfo.get(), getBmpIpExporterIpMapping(), logDevices );

        if( bmpServer != null )
        {
            srvChannelFuture = dispatcher.createServer( bmpServer, deviceFactory, keyMapping );

            if ( log.isDebugEnabled() )
            {
                log.debug("Create BMP server: " + srvChannelFuture);
            }
        }
        else
        {
        	srvChannelFuture = null;
        }

        if ( clients != null )
        {
            clientChannelFutures = new ArrayList<>( clients.size() );

            // Only positive ports are dialed. Port-0 devices are expected to connect to the server
            // created above.
            for ( InetSocketAddress sa : clients.keySet() )
            {
                if ( sa.getPort() > 0 )
                {
                    ChannelFuture cf = dispatcher.createClient( sa, deviceFactory, keyMapping );
                    clientChannelFutures.add( cf );

                    if ( log.isDebugEnabled() )
                    {
                        log.debug( "Create BMP client: " + cf );
                    }
                }
            }
        }
        else
        {
            clientChannelFutures = null;
        }
	}

    @Override
    public void stop( AgentOperation op )
    {
        // Steps run in order: mark the dispatcher closing, close devices, cancel and close
        // channels, close devices again, close the dispatcher, and finally drop the factory and
        // BgpInfo. Each step logs its own failure and continues, so one failure does not stop the
        // teardown.
        if ( dispatcher != null )
        {
            dispatcher.beforeClose();
        }

        closeAllBmpDevices();
        stopChannelFutures();

        closeAllBmpDevices(); //second attempt, after the channels are stopped
        stopDispatcher();
        deviceFactory = null;

        // getAndSet makes sure only one caller closes a given BgpInfo. Once it is cleared,
        // getBgpInfo throws AgentInterruptedException for concurrent readers.
        BgpInfo inf = bgpInfo.getAndSet( null );
        if ( inf != null )
        {
            inf.close();
        }

        log.debug("All BmpDevices are stopped");
    }

    private void stopDispatcher()
    {
        if ( dispatcher != null )
        {
            try
            {
                // The field is cleared only when close succeeds.
                dispatcher.close();
                dispatcher = null;
            }
            catch ( Exception e )
            {
                log.warn( "BmpDispatcher close failed", e );
            }
        }
    }

    private void stopChannelFutures()
    {
        // Pending futures are cancelled, and a bound channel is closed with sync, which blocks
        // until the close completes. If an exception occurs, srvChannelFuture is left set.
        try
        {
            if ( srvChannelFuture != null )
            {
                if ( !srvChannelFuture.isDone() )
                {
                    if ( log.isDebugEnabled() )
                    {
                        log.debug( "Cancel BMP server: " + srvChannelFuture );
                    }

                    srvChannelFuture.cancel( true );
                }

                if ( srvChannelFuture.isSuccess() )
                {
                    srvChannelFuture.channel().close().sync();

                    if ( log.isDebugEnabled() )
                    {
                        log.debug( "BMP server stopped: " + srvChannelFuture + ", channel " + srvChannelFuture.channel() );
                    }
                }
            }

            srvChannelFuture = null;
        }
        catch ( Throwable e )
        {
            log.warn("Server ChannelFuture cancel failed", e);
        }

        if ( CollectionUtils.isNotEmpty( clientChannelFutures ) )
        {
            for ( ChannelFuture cf : clientChannelFutures )
            {
                // Each client future is handled in its own try, so a failure on one still lets the
                // others close.
                try
                {
                    if ( !cf.isDone() )
                    {
                        if ( log.isDebugEnabled() )
                        {
                            log.debug( "Cancel BMP client: " + cf );
                        }

                        cf.cancel( true );
                    }

                    if ( cf.isSuccess() )
                    {
                        cf.channel().close().sync();

                        if ( log.isDebugEnabled() )
                        {
                            log.debug( "BMP client stopped: " + cf + ", channel " + cf.channel() );
                        }
                    }
                }
                catch ( Throwable e )
                {
                    log.warn("Client ChannelFuture cancel failed", e);
                }
            }

            clientChannelFutures = null;
        }
    }

    private void closeAllBmpDevices()
    {
        if ( deviceFactory != null )
        {
            try
            {
                // Errors are only logged, so stop keeps going to the channel and dispatcher steps.
                deviceFactory.close();
            }
            catch ( Exception e )
            {
                log.warn( "BmpDevices close failed", e );
            }
        }
    }

	@Override
	public void readWatchList(Writer out) throws IOException
	{
		if (out == null)
		{
			throw new WatchListException("Null output");
		}

        // Waits for the initial dump for up to dumpTimeout, which the parameter label gives in
        // seconds. Each getBgpInfo call reads the reference again, so a stop between calls throws
        // AgentInterruptedException. IPv4 routes are always written before IPv6 routes.
        getBgpInfo().awaitDump( dumpTimeout );
		int ipv4lines =	writeDump( getBgpInfo().getDump4(), out );
        int ipv6lines =	writeDump( getBgpInfo().getDump6(), out );

		if (log.isInfoEnabled())
		{
			log.info("routes4=" + ipv4lines + " routes6=" + ipv6lines);
		}
	}

	/**
	 * Writes one line per route. For example, values {a, b, c} become "a,b,c\n", with no quoting
	 * or escaping. Returns the number of routes, which is also the number of lines written.
	 */
	private <P extends IpPrefix> int writeDump( final List<BgpRoute<P>> routes, Writer out ) throws IOException
	{
        for ( BgpRoute<P> r : routes )
        {
			final String[] values = BgpUtils.getRouteValues(r);

			out.write(values[0]);

			// the remaining values follow the first one, comma-separated
			for (int i = 1, valuesLength = values.length; i < valuesLength; i++)
			{
				out.write(',');
				out.write(values[i]);
			}

			out.write('\n');
        }
        return routes.size();
	}

    @Override
    public List<DataSetOps> getDataSetOperations()
    {
        // Throws AgentInterruptedException when the agent is not running.
        return getBgpInfo().getDumpDiff();
    }

    @Override
    public void onSuccess()
    {
        // Does nothing when stop has already cleared BgpInfo. onFail below follows the same rule.
        BgpInfo inf = bgpInfo.get();
        if ( inf != null )
        {
            inf.saveDump();
        }
    }

    @Override
    public void onFail()
    {
        BgpInfo inf = bgpInfo.get();
        if ( inf != null )
        {
            inf.dropDump( true );
        }
    }

    private BgpInfo getBgpInfo()
    {
        BgpInfo inf = bgpInfo.get();
        if ( inf == null )
        {
            throw new AgentInterruptedException( "BMP agent is interrupted." );
        }

        return inf;
    }

    /**
     * Keys the map by device IP alone, dropping the port. Device IPs are unique per update, so
     * entries cannot collide. Each exporter IPv4 is stored as the long from BgpUtils.ipv4ToLong.
     */
    private Map<InetAddress,Long> getBmpIpExporterIpMapping()
    {
        if ( clients == null )
        {
            return Collections.emptyMap();
        }

        Map<InetAddress,Long> map = new HashMap<>();
        for ( Map.Entry<InetSocketAddress, Inet4Address> e : clients.entrySet() )
        {
            long expIP = BgpUtils.ipv4ToLong( e.getValue() );
            map.put( e.getKey().getAddress(), expIP );
        }

        return map;
    }
}

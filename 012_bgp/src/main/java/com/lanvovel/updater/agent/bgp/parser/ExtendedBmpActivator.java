/*
 * Registers BMP message parsers with a BMP extension context. An Initiation parser tolerates empty
 * bodies, and a Route Monitoring parser decodes the embedded BGP message through the BGP message
 * registry captured at construction. Two further parsers discard Route Mirroring and Statistics
 * Report bodies. start returns every registration so the caller can close them.
 */
package com.lanvovel.updater.agent.bgp.parser;

import java.util.ArrayList;
import java.util.List;

import org.opendaylight.protocol.bgp.parser.spi.BGPExtensionConsumerContext;
import org.opendaylight.protocol.bgp.parser.spi.MessageRegistry;
import org.opendaylight.protocol.bmp.parser.message.InitiationHandler;
import org.opendaylight.protocol.bmp.spi.registry.BmpExtensionProviderActivator;
import org.opendaylight.protocol.bmp.spi.registry.BmpExtensionProviderContext;
import org.opendaylight.yangtools.concepts.Registration;

public class ExtendedBmpActivator implements BmpExtensionProviderActivator {

    /**
     * Taken from the consumer context once, in the constructor; start reuses this same registry on
     * every call.
     */
    private final MessageRegistry messageRegistry;

    public ExtendedBmpActivator(final BGPExtensionConsumerContext context) {
        this.messageRegistry = context.getMessageRegistry();
    }

    @Override
    public List<Registration> start(final BmpExtensionProviderContext bmpCtx) {
        final List<Registration> regs = new ArrayList<>();

        // Wraps the library Initiation handler, built with the context's Initiation TLV registry,
        // and registers the wrapper under the handler's own message type.
        final IgnoreEmptyInitiationParser initiationParser = new IgnoreEmptyInitiationParser(new InitiationHandler(bmpCtx.getBmpInitiationTlvRegistry()));
        regs.add(bmpCtx.registerBmpMessageParser(initiationParser.getBmpMessageType(), initiationParser));
        // The Route Monitoring parser decodes each embedded BGP message with the registry captured
        // at construction.
        final RouteMonitoringMessageParser routeMonitoringParser = new RouteMonitoringMessageParser(this.messageRegistry);
        regs.add(bmpCtx.registerBmpMessageParser(routeMonitoringParser.getBmpMessageType(), routeMonitoringParser));
        final SkipRouteMirroringMessageParser routeMirroringParser = new SkipRouteMirroringMessageParser();
        regs.add(bmpCtx.registerBmpMessageParser(routeMirroringParser.getBmpMessageType(), routeMirroringParser));
        // StatsReports are skipped
        final SkipStatisticsReportParser statParser = new SkipStatisticsReportParser();
        // Each parser supplies its own message type, so the registration key always matches the
        // parser.
        regs.add(bmpCtx.registerBmpMessageParser(statParser.getBmpMessageType(), statParser));
        return regs;
    }
}

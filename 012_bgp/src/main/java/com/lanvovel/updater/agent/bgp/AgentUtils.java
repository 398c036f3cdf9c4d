/*
 * Static helpers for the BGP agent. The create methods each build a TemplateField from a field
 * definition, a typed field DTO and a byte length. isInterfaceAddress checks whether an address is
 * bound to a local network interface. initBmpContext starts the BGP parser activators and then the
 * BMP ones, and initBmpDispatcher builds a BmpDispatcherImpl from the resulting BMP message
 * registry.
 */
package com.lanvovel.updater.agent.bgp;

import com.lanvovel.nf2sl.data.dto.TemplateField;
import com.lanvovel.nf2sl.data.dto.TmplFieldDefinitionDto;
import com.lanvovel.nf2sl.data.dto.TmplIPv4FieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplNumberFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplPasswordFieldTypeDto;
import com.lanvovel.nf2sl.data.dto.TmplStringFieldTypeDto;
import com.lanvovel.updater.agent.bgp.bmp.BmpDispatcherImpl;
import com.lanvovel.updater.agent.bgp.parser.BgpExtensionProviderContext;
import com.lanvovel.updater.agent.bgp.parser.ExtendedBgpActivator;
import com.lanvovel.updater.agent.bgp.parser.ExtendedBmpActivator;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;

import org.opendaylight.protocol.bgp.parser.impl.BGPActivator;
import org.opendaylight.protocol.bgp.parser.spi.BGPExtensionProviderActivator;
import org.opendaylight.protocol.bgp.parser.spi.BGPExtensionProviderContext;
import org.opendaylight.protocol.bmp.impl.session.DefaultBmpSessionFactory;
import org.opendaylight.protocol.bmp.parser.BmpActivator;
import org.opendaylight.protocol.bmp.spi.registry.BmpExtensionProviderActivator;
import org.opendaylight.protocol.bmp.spi.registry.BmpExtensionProviderContext;
import org.opendaylight.protocol.bmp.spi.registry.SimpleBmpExtensionProviderContext;

class AgentUtils {

    /**
     * Byte length passed to TemplateField for the string address field built by createAddress.
     */
    private static final int SVR_NAME_LENGTH = 256;

    /**
     * Password field max length
     */
    private static final int PWD_LENGTH = 256;

    /**
     * Throwing here blocks instantiation even through reflection, since the class is meant to hold
     * only static members.
     */
    private AgentUtils() {
        throw new UnsupportedOperationException();
    }

    public static TemplateField createIPv4Address() {
        final TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(8, 0);
        fldDef.setType(new TmplIPv4FieldTypeDto("ipv4"));
        return new TemplateField(fldDef, 4);
    }

    public static TemplateField createAddress() {
        final TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(82, 0);
        fldDef.setType(new TmplStringFieldTypeDto("string", null));
        return new TemplateField(fldDef, SVR_NAME_LENGTH);
    }

    /**
     * The uint16 type bounds the value to 0..65535 (0xFFFF), which fits the 2-byte length given to
     * TemplateField.
     */
    public static TemplateField createPort() {
        final TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(11, 0);
        fldDef.setType(new TmplNumberFieldTypeDto("uint16", 0L, 0xFFFFL));
        return new TemplateField(fldDef, 2);
    }

    public static TemplateField createMD5Password() {
        final TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(999, 39001);
        fldDef.setType(new TmplPasswordFieldTypeDto("password"));
        return new TemplateField(fldDef, PWD_LENGTH);
    }

    /**
     * Bounds 0 and 1 limit the value to a single flag, stored in one byte.
     */
    public static TemplateField createBitField() {
        final TmplFieldDefinitionDto fldDef = new TmplFieldDefinitionDto(61, 0);
        fldDef.setType(new TmplNumberFieldTypeDto("bit",0L,1L));
        return new TemplateField(fldDef, 1);
    }

    /**
     * NetworkInterface.getByInetAddress returns null when no local interface carries the address,
     * so true means the address is bound on this host; lookup failures surface as SocketException.
     */
    public static boolean isInterfaceAddress(final InetAddress address) throws SocketException {
        final NetworkInterface ni = NetworkInterface.getByInetAddress(address);
        return ni != null;
    }

    /**
     * Each call builds a fresh extension context, so two dispatchers never share a registry;
     * clientDelay is passed through unchanged.
     */
    public static BmpDispatcherImpl initBmpDispatcher(final int clientDelay) {
        BmpExtensionProviderContext bmpCtx = initBmpContext();
        return new BmpDispatcherImpl(bmpCtx.getBmpMessageRegistry(), new DefaultBmpSessionFactory(), clientDelay);
    }

    static BmpExtensionProviderContext initBmpContext() {
        BGPExtensionProviderContext bgpCtx = new BgpExtensionProviderContext();

        // The activators register their parsers into bgpCtx in list order, with the extended
        // activator first.
        for (BGPExtensionProviderActivator bgpActivator : Arrays.asList(
            new ExtendedBgpActivator(), new BGPActivator(), new org.opendaylight.protocol.bgp.inet.BGPActivator())) {
            bgpActivator.start(bgpCtx);
        }

        // The BMP activators start only after every BGP activator has run, because both receive
        // bgpCtx and depend on the parsers already registered in it.
        BmpExtensionProviderContext bmpCtx = new SimpleBmpExtensionProviderContext();
        for (BmpExtensionProviderActivator bmpActivator :
                Arrays.asList(new ExtendedBmpActivator(bgpCtx), new BmpActivator(bgpCtx))) {
            bmpActivator.start(bmpCtx);
        }

        return bmpCtx;
    }

}

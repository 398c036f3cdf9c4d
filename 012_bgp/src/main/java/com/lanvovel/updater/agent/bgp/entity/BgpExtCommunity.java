package com.lanvovel.updater.agent.bgp.entity;

import com.google.common.base.MoreObjects;

import org.opendaylight.yang.gen.v1.urn.opendaylight.params.xml.ns.yang.bgp.types.rev200120.extended.community.ExtendedCommunity;
import org.opendaylight.yangtools.yang.binding.CodeHelpers;
import org.opendaylight.yangtools.yang.binding.DataContainer;

/**
 * Adapts ExtCommunity to the OpenDaylight generated ExtendedCommunity binding interface, so it can
 * be passed where that type is expected. Equality and hashing go through the wrapped value.
 */
public class BgpExtCommunity implements ExtendedCommunity {

    @Override
    public Class<? extends DataContainer> implementedInterface() {
        // Returns this class itself rather than the ExtendedCommunity interface.
        return BgpExtCommunity.class;
    }

    private final ExtCommunity extCommunity;

    public BgpExtCommunity(ExtCommunity extCommunity) {
        // Assertion only; with assertions off, a null is stored and equals, hashCode and toString
        // then fail.
        assert extCommunity != null;
        this.extCommunity = extCommunity;
    }

    public ExtCommunity getExtCommunity() {
        return extCommunity;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BgpExtCommunity that = (BgpExtCommunity) o;
        return extCommunity.equals(that.extCommunity);
    }

    @Override
    public int hashCode() {
        return extCommunity.hashCode();
    }

    @Override
    public String toString() {
        MoreObjects.ToStringHelper helper = MoreObjects.toStringHelper("BgpExtCommunity");
        // The ints are boxed and printed signed here, unlike ExtCommunity.toString, which prints
        // the administrator and number unsigned.
        CodeHelpers.appendValue(helper, "type", extCommunity.getType());
        CodeHelpers.appendValue(helper, "subtype", extCommunity.getSubtype());
        CodeHelpers.appendValue(helper, "admin", extCommunity.getAdministrator());
        CodeHelpers.appendValue(helper, "value", extCommunity.getAssignedNumber());
        return helper.toString();
    }
}

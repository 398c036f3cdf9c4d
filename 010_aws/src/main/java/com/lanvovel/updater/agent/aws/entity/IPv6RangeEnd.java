/*
 * One end of an IPv6 route's range. It holds the low or high bound as an Int128, taken from the
 * route's range when the object is built.
 */
package com.lanvovel.updater.agent.aws.entity;

import com.lanvovel.nf2sl.service.util.Int128;

public class IPv6RangeEnd extends RouteEnd<AwsRoute6> {
    private final Int128 value;

    public IPv6RangeEnd(AwsRoute6 route, boolean low) {
        super(route, low);
        this.value = low ? route.getRange().getLow() : route.getRange().getHigh();
    }

    public Int128 getValue() {
        return value;
    }
}

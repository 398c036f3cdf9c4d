/*
 * One end of an IPv4 route's range. It holds the low or high address as an int, copied from the
 * route's range at construction.
 */
package com.lanvovel.updater.agent.aws.entity;

public class IPRangeEnd extends RouteEnd<AwsRoute> {
    private final int value;

    public IPRangeEnd(AwsRoute route, boolean low) {
        super(route, low);
        this.value = low ? route.getRange().getLow() : route.getRange().getHigh();
    }

    public int getValue() {
        return value;
    }
}

/*
 * One end of a route's address range: the route it belongs to and whether this is the low or high
 * bound. Subclasses add the bound value.
 */
package com.lanvovel.updater.agent.aws.entity;

public abstract class RouteEnd<R extends Route> {
    private final R route;
    private final boolean low;

    protected RouteEnd(R route, boolean low) {
        this.route = route;
        this.low = low;
    }

    public R getRoute() {
        return route;
    }

    public boolean isLow() {
        return low;
    }
}

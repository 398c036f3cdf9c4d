package com.lanvovel.updater.agent.routes;

/**
 * A route or labelled range: its address range (IP4Range or IP6Range) and its rank, the prefix
 * length for a CIDR route. Where routes overlap, DisjointRoutes keeps the better one.
 */
public interface IRoute<R> {

    R getRange();

    int getRank();
}

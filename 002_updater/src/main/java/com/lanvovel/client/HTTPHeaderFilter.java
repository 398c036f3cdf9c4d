/*
 * Client request filter that puts one fixed header on each request it sees; putSingle replaces any
 * values already set under that name.
 */
package com.lanvovel.client;

import jakarta.ws.rs.client.ClientRequestContext;
import jakarta.ws.rs.client.ClientRequestFilter;

/**
 * Sets one header on every request.
 */
public class HTTPHeaderFilter implements ClientRequestFilter {

    private final String name;
    private final String value;

    public HTTPHeaderFilter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public void filter(ClientRequestContext requestContext) {
        requestContext.getHeaders().putSingle(name, value);
    }
}

package com.lanvovel.updater.agent.vcenter.entity;

/**
 * Named entity interface.
 */
public interface INamedEntity {
    /**
     * VdsInfo and VdsPortGroup return null until setName has been called.
     */
    String getName();
}

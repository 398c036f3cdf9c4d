/*
 * Wraps one Azure management client that is bound to a single subscription and exposes its
 * network, security group, VM and interface collections. The Builder authenticates once, in its
 * constructor, with the given credentials. From that login it can list subscriptions or bind any
 * number of managers, one per subscription, so a caller needs one newBuilder per credential and
 * then one withSubscription or withDefaultSubscription call per subscription.
 */
package com.lanvovel.updater.agent.azure;

import com.microsoft.azure.credentials.AzureTokenCredentials;
import com.microsoft.azure.management.Azure;
import com.microsoft.azure.management.compute.VirtualMachines;
import com.microsoft.azure.management.network.NetworkInterfaces;
import com.microsoft.azure.management.network.NetworkSecurityGroups;
import com.microsoft.azure.management.network.Networks;
import com.microsoft.azure.management.resources.Subscriptions;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The management API of one subscription, from one login with the agent's credentials.
 */
public final class AzureManager {

    /**
     * The client is bound to one subscription, and every accessor below delegates to it.
     */
    private final Azure azure;

    private AzureManager(Azure azure) {
        this.azure = azure;
    }

    public static Builder newBuilder(AzureTokenCredentials credentials) {
        return new Builder(credentials);
    }

    public String subscriptionId() {
        return azure.subscriptionId();
    }

    public Networks networks() {
        return azure.networks();
    }

    public NetworkSecurityGroups networkSecurityGroups() {
        return azure.networkSecurityGroups();
    }

    public VirtualMachines virtualMachines() {
        return azure.virtualMachines();
    }

    public NetworkInterfaces networkInterfaces() {
        return azure.networkInterfaces();
    }

    public static final class Builder {
        private final AzureTokenCredentials credentials;
        private final Azure.Authenticated authenticated;

        private Builder(AzureTokenCredentials credentials) {
            this.credentials = credentials;
            // Authentication runs here, once per builder, and every manager the builder makes
            // shares this login.
            this.authenticated = Azure.authenticate(credentials);
        }

        public Subscriptions subscriptions() {
            return authenticated.subscriptions();
        }

        public AzureManager withSubscription(String subscriptionId) {
            // Each call returns a new manager, so one builder can serve several subscriptions.
            return new AzureManager(authenticated.withSubscription(subscriptionId));
        }

        public AzureManager withDefaultSubscription() {
            try {
                // The checked IOException is rethrown unchecked, so callers have no checked
                // exception to handle here.
                return new AzureManager(authenticated.withDefaultSubscription());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        public AzureTokenCredentials getCredentials() {
            return credentials;
        }
    }
}

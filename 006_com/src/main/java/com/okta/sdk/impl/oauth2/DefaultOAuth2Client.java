/*
 * Backs an OAuth 2 client resource with a property map held by the base instance resource. Three
 * string properties, keyed "client_id", "client_name" and "application_type", are declared once,
 * and each getter reads its value from that map.
 */
package com.okta.sdk.impl.oauth2;

import com.okta.sdk.impl.ds.InternalDataStore;
import com.okta.sdk.impl.resource.AbstractInstanceResource;
import com.okta.sdk.impl.resource.Property;
import com.okta.sdk.impl.resource.StringProperty;
import com.okta.sdk.resource.Resource;
import com.okta.sdk.resource.application.OAuth2Client;

import java.util.Map;

public class DefaultOAuth2Client extends AbstractInstanceResource<OAuth2Client> implements com.okta.sdk.oauth2.OAuth2Client {

    private static final StringProperty clientIdProperty = new StringProperty("client_id");
    private static final StringProperty clientNameProperty = new StringProperty("client_name");
    private static final StringProperty applicationTypeProperty = new StringProperty("application_type");

    /**
     * Built once from the three properties and shared by every instance; getPropertyDescriptors
     * returns this same map.
     */
    private static final Map<String, Property>
            PROPERTY_DESCRIPTORS = createPropertyDescriptorMap(
            clientIdProperty,
            clientNameProperty,
            applicationTypeProperty
    );

    public DefaultOAuth2Client(InternalDataStore dataStore) {
        super(dataStore);
    }

    /**
     * The given map supplies the values that the getters read, for example {"client_id": ...} for
     * getId.
     */
    public DefaultOAuth2Client(InternalDataStore dataStore, Map<String, Object> properties) {
        super(dataStore, properties);
    }

    public Map<String, Property> getPropertyDescriptors() {
        return PROPERTY_DESCRIPTORS;
    }

    /**
     * Reports the com.okta.sdk.oauth2 interface as the resource type, not the application-package
     * OAuth2Client named in the generic parameter.
     */
    public Class<? extends Resource> getResourceClass() {
        return com.okta.sdk.oauth2.OAuth2Client.class;
    }

    @Override
    public String getId() {
        // The id comes from the "client_id" key; the class has no separate id property.
        return getString(clientIdProperty);
    }

    @Override
    public String getName() {
        return getString(clientNameProperty);
    }

    @Override
    public String getApplicationType() {
        return getString(applicationTypeProperty);
    }
}

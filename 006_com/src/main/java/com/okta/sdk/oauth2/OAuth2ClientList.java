/*
 * Holds OAuth 2 clients as a collection resource whose entries sit under the "items" key. Both
 * ITEMS and getItemType give the element type as this package's OAuth2Client interface.
 */
package com.okta.sdk.oauth2;

import com.okta.sdk.impl.ds.InternalDataStore;
import com.okta.sdk.impl.resource.AbstractCollectionResource;
import com.okta.sdk.impl.resource.ArrayProperty;
import com.okta.sdk.impl.resource.Property;

import java.util.Map;

public class OAuth2ClientList extends AbstractCollectionResource<OAuth2Client> {
    private static final ArrayProperty<OAuth2Client> ITEMS = new ArrayProperty("items", OAuth2Client.class);
    private static final Map<String, Property> PROPERTY_DESCRIPTORS = createPropertyDescriptorMap(new Property[]{ITEMS});

    public OAuth2ClientList(InternalDataStore dataStore) {
        super(dataStore);
    }

    public OAuth2ClientList(InternalDataStore dataStore, Map<String, Object> properties) {
        super(dataStore, properties);
    }

    /**
     * The query parameters are passed to the base collection along with the properties.
     */
    public OAuth2ClientList(InternalDataStore dataStore, Map<String, Object> properties, Map<String, Object> queryParams) {
        super(dataStore, properties, queryParams);
    }

    /**
     * Names the same element class that ITEMS declares.
     */
    protected Class<OAuth2Client> getItemType() {
        return OAuth2Client.class;
    }

    public Map<String, Property> getPropertyDescriptors() {
        return PROPERTY_DESCRIPTORS;
    }
}

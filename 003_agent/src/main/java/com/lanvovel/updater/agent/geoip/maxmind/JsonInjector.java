/*
 * Supplies Jackson's injectable values during deserialization: the value id "locales" resolves to
 * the list given at construction, and any other id resolves to null.
 */
package com.lanvovel.updater.agent.geoip.maxmind;

import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.InjectableValues;

import java.util.List;

public class JsonInjector extends InjectableValues {
    private final List<String> locales;

    public JsonInjector(List<String> locales) {
        super();
        this.locales = locales;
    }

    @Override
    public Object findInjectableValue(Object valueId, DeserializationContext ctxt, BeanProperty forProperty,
            Object beanInstance) {
        return "locales".equals(valueId) ? locales : null;
    }
}

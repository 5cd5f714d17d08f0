/*
 * Stand-in for the property type that ConfigurationPropertyFactory hands out: get() reads the
 * current value each time it is called.
 */
package com.ibm.bi.config;

import java.util.function.Supplier;

public final class ConfigurationProperty<T> {

    private final Supplier<T> m_value;

    ConfigurationProperty(Supplier<T> _value) {
        m_value = _value;
    }

    public T get() {
        return m_value.get();
    }
}

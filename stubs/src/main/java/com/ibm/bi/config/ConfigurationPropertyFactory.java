/*
 * Stand-in for the configuration service client com.ibm.bi.config.ConfigurationPropertyFactory,
 * which no registry serves. Settings are Java system properties (-Dname=value).
 */
package com.ibm.bi.config;

public final class ConfigurationPropertyFactory {

    private static final ConfigurationPropertyFactory INSTANCE = new ConfigurationPropertyFactory();

    private ConfigurationPropertyFactory() {}

    public static ConfigurationPropertyFactory getInstance() {
        return INSTANCE;
    }

    public ConfigurationProperty<String> getStringProperty(String _name, String _default) {
        return new ConfigurationProperty<>(() -> System.getProperty(_name, _default));
    }

    public ConfigurationProperty<Integer> getIntProperty(String _name, Integer _default) {
        return new ConfigurationProperty<>(() -> Integer.getInteger(_name, _default));
    }
}

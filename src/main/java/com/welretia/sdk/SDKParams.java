package com.welretia.sdk;

import java.util.Properties;

/** The SDK params read from welretia_config.properties. */
public class SDKParams extends Properties {
    /** The value of key, or null when the key is absent. */
    public String getString(String key) {
        // An empty string value is returned as it is, not as null.
        return getProperty(key);
    }
}

/*
 * Looks up variables in the manager properties, loading them from the web config on first use.
 */
package com.obterel.KX.manager.config;

import com.obterel.KX.manager.main.Global;

import java.util.Properties;

/**
 * Provides SSI (server side include) variables, loaded from the manager properties.
 */
public class SSIEmulator {
    public static Properties SSIVariables = null;

    public static void loadSSIVariables() {
        WebConfig conf = Global.getWebConfig();
        SSIVariables = conf.getMangerProperties();
    }

    /**
     * Retries the load while the table is null. It returns an empty string only if loading still
     * yields null; otherwise it returns whatever getProperty gives, which is null for a missing
     * key.
     */
    public static String getVar(String key) {
        if (SSIVariables == null) loadSSIVariables();
        if (SSIVariables != null)
            return SSIVariables.getProperty(key);
        else
            return "";
    }
}

/*
 * String-to-String property map. It can be filled from JAX-RS query parameters, from a Jetty
 * MultiMap, or from a string that is either URL-encoded or made of backslash-separated key=value
 * sections, keeping only the first value of each key. toString(allowed) writes the map back out in
 * the backslash form, passing keys through AllowedProperties. combineProperties merges two maps
 * without overwriting.
 */
package com.obterel.KX.manager.serviceInterface;

import com.obterel.KX.manager.devices.AllowedProperties;
import com.obterel.KX.manager.util.Escaper;
import com.obterel.KX.manager.util.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

import org.eclipse.jetty.util.MultiMap;
import org.eclipse.jetty.util.UrlEncoded;

public class Properties extends HashMap<String, String> {
    public static final char DELIMITER = '\\';
    private static final long serialVersionUID = -3218736067261477697L;

    public Properties() {
        super();
    }

    /**
     * Keys whose value list is empty are skipped.
     */
    public Properties(MultivaluedMap<String, String> queryParams) {
        for (Entry<String, List<String>> e : queryParams.entrySet()) {
            List<String> valueList = e.getValue();
            if (valueList.size() > 0)
                put(e.getKey(), valueList.get(0));
        }
    }
    public Properties(String ppts){
        this(ppts,true);
    }
    /**
     * Adds to the current contents without clearing them. With urldecode the string is decoded as
     * a UTF-8 query string. Otherwise it is split on the delimiter and the sections are handed to
     * Utils.splitKeyValues, and a null string adds nothing.
     */
    public void fromString(String ppts, boolean urldecode){
        MultiMap<String> params = new MultiMap<String>();
        if (urldecode){
            UrlEncoded.decodeTo(ppts, params, "UTF-8");
        }
        else if (ppts!=null) {
            // split takes a regular expression, where a lone backslash is an unfinished escape, so
            // the delimiter is escaped with a second backslash; a=1\b=2 splits into a=1 and b=2.
            String[] sections = ppts.split("\\" + DELIMITER);
            Utils.splitKeyValues(sections, params);
        }
        loadFromMultiMap(params);
    }
    public Properties(String ppts, boolean urldecode) {
        fromString(ppts,urldecode);
    }

    public Properties(MultiMap<String> queryParams) {
        loadFromMultiMap(queryParams);
    }
    private void loadFromMultiMap(MultiMap<String> queryParams) {
        // Entries with null values are skipped. Only the first value of a repeated key is kept.
        for (Entry<String, Object> e : queryParams.entrySet()) {
            if (e.getValue() != null)
                put(e.getKey(), (String) queryParams.getValue(e.getKey(), 0));
        }
    }

    /**
     * Keys already in dest win: dest {a=1} and src {a=2, b=3} give {a=1, b=3}. dest itself is
     * changed and returned.
     */
    public static Properties combineProperties(Properties dest, Properties src) {
        for (Entry<String, String> e : src.entrySet()) {
            String key = e.getKey();
            if (dest.containsKey(key))
                continue;
            dest.put(key, e.getValue());
        }
        return dest;
    }

    /**
     * Keys for which allowed.getKey returns null are dropped, and every kept pair ends with the
     * delimiter, so {a=1} gives a=1\. Pair order follows HashMap iteration. Returns null, not an
     * empty string, when no key is kept.
     */
    public String toString(AllowedProperties allowed) {
        String strProperties = null;
        Escaper escaper = null;
        for (Entry<String, String> e : this.entrySet()) {
            String key = e.getKey();
            key = allowed.getKey(key);
            if (key != null) {
                if (strProperties == null)
                    strProperties = "";
                else
                    strProperties += DELIMITER;
                if (escaper != null) {
                    strProperties += escaper.escape(key) + "=" + escaper.escape(e.getValue());
                } else {
                    strProperties += key + "=" + e.getValue();
                }
            }
        }
        if (strProperties != null)
            strProperties += DELIMITER;
        return strProperties;
    }
}

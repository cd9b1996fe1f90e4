/*
 * Lets subclasses serialize themselves to JSON through OSMapper.toJson(this).
 */
package com.obterel.KX.manager.util;

public class OSMappable {
    public String toJson( ) {
        return OSMapper.toJson(this);
    }
}

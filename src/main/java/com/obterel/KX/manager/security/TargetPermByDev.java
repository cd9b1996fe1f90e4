/*
 * Holds the permissions granted on one target or target group, keyed by user id and by user group
 * id in two TargetPermMap fields. JSON goes through the Integer-map getters and setters, because
 * the TargetPermMap getters are marked @JsonIgnore, and the list setters rebuild the whole map.
 * setUserPerm and setUGroupPerm edit single entries, removing an entry when given null.
 */
package com.obterel.KX.manager.security;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;

public class TargetPermByDev {

    @JsonIgnore
    public TargetPermMap getUserPermPairs() {
        return _userPermPairs;
    }
    
    /**
     * Builds a new map on each call, so changing the result does not change the stored
     * permissions.
     */
    public Map<String, Integer> getUserPermList(){
        return _userPermPairs.toJSON();
    }

    public void setUserPermPairs(TargetPermMap userPermPairs) {
        this._userPermPairs = userPermPairs;
    }
    
    public void setUserPermList(Map<String, Integer> userPermPairs){
        this._userPermPairs = new TargetPermMap(userPermPairs);
    }

    @JsonIgnore
    public TargetPermMap getUgroupPermPairs() {
        return _ugroupPermPairs;
    }
    
    public Map<String, Integer> getUgroupPermList(){
        return _ugroupPermPairs.toJSON();
    }

    public void setUgroupPermPairs(TargetPermMap ugroupPermPairs) {
        this._ugroupPermPairs = ugroupPermPairs;
    }
    
    public void setUgroupPermList(Map<String, Integer> ugroupPermPairs){
        this._ugroupPermPairs = new TargetPermMap(ugroupPermPairs);
    }

    TargetPermMap _userPermPairs = new TargetPermMap();
    TargetPermMap _ugroupPermPairs = new TargetPermMap();

    public TargetPerm getUserPerm(String userid) {
        return _userPermPairs.get(userid);
    }

    public TargetPerm getUGroupPerm(String ugroupid) {
        return _ugroupPermPairs.get(ugroupid);
    }

    /**
     * A null perm removes the entry rather than storing null, so null from getUserPerm means there
     * is no entry.
     */
    public void setUserPerm(String userid, TargetPerm perm) {
        if (perm == null) {
            _userPermPairs.remove(userid);
        } else {
            _userPermPairs.put(userid, perm);
        }
    }

    public void setUGroupPerm(String ugroupid, TargetPerm perm) {
        if (perm == null) {
            _ugroupPermPairs.remove(ugroupid);
        } else {
            _ugroupPermPairs.put(ugroupid, perm);
        }
    }
}

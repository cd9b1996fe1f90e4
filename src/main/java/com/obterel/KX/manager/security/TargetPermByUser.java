/*
 * Holds one user's permissions keyed by target id and by target group id, and merges such sets
 * together. extend folds other instances into this one. applyTGroupPerms2Target then folds the
 * group entries that match a target's groups into that target's own entry. The copy constructor
 * gives an independent starting point for this merging. As in TargetPermByDev, JSON sees the
 * Integer-map properties, not the @JsonIgnore TargetPermMap getters.
 */
package com.obterel.KX.manager.security;

import com.obterel.KX.manager.devices.Target;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.eclipse.jetty.util.log.Log;

public class TargetPermByUser {
    
    private TargetPermMap _devPermPairs = new TargetPermMap();
    private TargetPermMap _dgroupPermPairs = new TargetPermMap();  
    
    public TargetPermByUser(){}
    
    /**
     * A null source leaves both maps empty.
     */
    public TargetPermByUser(TargetPermByUser src){
        this();
        if (src!=null){
            // deep copy so later extend() calls do not modify the source permissions
            for (Map.Entry<String, TargetPerm> e:src.getDevPermPairs().entrySet())
                _devPermPairs.put(e.getKey(), new TargetPerm(e.getValue()));
            
            for (Map.Entry<String, TargetPerm> e:src.getDgroupPermPairs().entrySet())
                _dgroupPermPairs.put(e.getKey(), new TargetPerm(e.getValue()));
        }
    }
    
    /**
     * Merges each argument in order. An id missing here gets a copy of the argument's TargetPerm,
     * and an id already present is extended in place. For example, if this holds T1 and an
     * argument holds T1 and T2, T1 is extended and T2 is copied in. Returns this so calls can be
     * chained; with no arguments nothing changes.
     */
    public TargetPermByUser extend(TargetPermByUser... args) {
        for (TargetPermByUser other : args) {
            for (Map.Entry<String, TargetPerm> e:other.getDevPermPairs().entrySet()){
                TargetPerm value = _devPermPairs.get(e.getKey());
                if (value==null)
                    _devPermPairs.put(e.getKey(), new TargetPerm(e.getValue()));
                else
                    value.extend(e.getValue());
            }
            for (Map.Entry<String, TargetPerm> e:other.getDgroupPermPairs().entrySet()){
                TargetPerm value = _dgroupPermPairs.get(e.getKey());
                if (value==null)
                    _dgroupPermPairs.put(e.getKey(), new TargetPerm(e.getValue()));
                else
                    value.extend(e.getValue());
            }
        }
        return this;
    }
    
    /**
     * Only groups with an entry here contribute, and they are packed at the front of an array
     * sized for all group ids. With groups g1, g2 and g3 where only g2 is known, the array is [g2,
     * null, null]. A target with no group ids is left unchanged.
     */
    public void applyTGroupPerms2Target(Target t){
        String[] tgroupIds = t.getTargetGroupIds();
        if (tgroupIds!=null && tgroupIds.length>0){
            TargetPerm tgpermValues[] = new TargetPerm[tgroupIds.length];
            int i=0;
            for (String tgid:tgroupIds){
                TargetPerm tgvalue = _dgroupPermPairs.get(tgid);
                if (tgvalue!=null)
                    tgpermValues[i++] = tgvalue;
            }
            TargetPerm tgCombinedResult = TargetPerm.combine(tgpermValues);
            // When combine yields null, the target's own entry is left untouched.
            if (tgCombinedResult==null)
                return;
            // With no entry for the target, the combined object itself is stored; otherwise it is
            // merged into the existing entry.
            TargetPerm tValue = _devPermPairs.get(t.getId());
            if (tValue==null)
                _devPermPairs.put(t.getId(), tgCombinedResult);
            else
                tValue.extend(tgCombinedResult);
        }
    }

    public TargetPerm getTargetPerm(String targetid) {
        if (_devPermPairs==null) Log.debug("@@@@@@@@@@@@@@@@@@@@@@");
        
        return _devPermPairs.get(targetid);
    }

    public TargetPerm getTGroupPerm(String tgroupid) {
        return _dgroupPermPairs.get(tgroupid);
    }

    /**
     * A null perm removes the entry, so a later getTargetPerm returns null for that id.
     */
    public void setTargetPerm(String targetid, TargetPerm perm) {
        if (perm == null) {
            _devPermPairs.remove(targetid);
        } else {
            _devPermPairs.put(targetid, perm);
        }
    }

    public void setTGroupPerm(String tgroupid, TargetPerm perm) {
        if (perm == null) {
            _dgroupPermPairs.remove(tgroupid);
        } else {
            _dgroupPermPairs.put(tgroupid, perm);
        }
    }

    @JsonIgnore
    public TargetPermMap getDevPermPairs() {
        return _devPermPairs;
    }
    
    public Map<String, Integer> getTargetPermList(){
        return _devPermPairs.toJSON();
    }
    
    public void setTargetPermList(Map<String, Integer> targetPermPair){
        _devPermPairs = new TargetPermMap(targetPermPair);
    }

    public void setDevPermPairs(TargetPermMap devPermPairs) {
        this._devPermPairs = devPermPairs;
    }

    @JsonIgnore
    public TargetPermMap getDgroupPermPairs() {
        return _dgroupPermPairs;
    }
    
    public Map<String, Integer> getTGroupPermList(){
        return _dgroupPermPairs.toJSON();
    }
    
    public void setTGroupPermList(Map<String, Integer> tgroupPermPair){
        _dgroupPermPairs = new TargetPermMap(tgroupPermPair);
    }
    
    public void setDgroupPermPairs(TargetPermMap dgroupPermPairs) {
        this._dgroupPermPairs = dgroupPermPairs;
    }
}

/*
 * Map from id to TargetPerm that converts to and from the id-to-Integer maps used for JSON.
 */
package com.obterel.KX.manager.security;

import java.util.HashMap;
import java.util.Map;

public class TargetPermMap extends HashMap<String, TargetPerm>{
	
	public TargetPermMap() {super();}
	
	/**
	 * Each Integer is cast to byte, which keeps only its low eight bits, so 257 is stored as 1.
	 */
	public TargetPermMap(Map<String,Integer> input){
		for(Map.Entry<String, Integer> e: input.entrySet())
			put(e.getKey(), new TargetPerm((byte)e.getValue().intValue()));
	}
	
	public Map<String, Integer> toJSON(){
		Map<String, Integer> tmp = new HashMap<String, Integer>();
		for(Map.Entry<String, TargetPerm> e:entrySet())
			tmp.put(e.getKey(), (int)(e.getValue().getPerm()));
		return tmp;
	}

}

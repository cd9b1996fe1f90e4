/*
 * Describes one field of a packet format: a type tag, a byte size and the bean property it maps
 * to. linkField resolves that property on a class to a getter (get or is prefix), a setter or a
 * public field. For array ('A') or object ('O') tags that have a sub-format, it builds a nested
 * PacketMatcher from the container's component type. getValue and setField then read and write the
 * property by reflection and wrap any failure in PacketFormatException. The constructor links at
 * once when it is given a class; otherwise linkField has to run before values are read or written.
 */
package com.obterel.KX.manager.messages;

import com.obterel.KX.manager.util.CACHE;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

final class FormatIndicator{
    private static final Logger LOG = Log.getLogger(FormatIndicator.class);
	public char type;
	public int size;
	public Field field;
	public Method getMethod;
	public Method setMethod;
	public String fieldName;
	public PacketMatcher subMatcher;
	private String _subFormat;

	/**
	 * Set only on the property-lookup path, so array or object indicators that take the container
	 * branch rebuild their sub-matcher on every linkField call.
	 */
	private Class<?> _clazz; //used to indicate previous field link.
	
	FormatIndicator(char type, int size, String fieldName, Class<?> clazz) throws PacketFormatException{
		this(type, size, fieldName, clazz, null);
	}
	
	FormatIndicator(char type, int size, 
			String fieldName, Class<?> clazz, String subFormat) throws PacketFormatException{
		if(((type == 'V') || (type == 'I') || (type == 'R'))
				&& (size != 2 && size != 4 && size != 8)){
			throw new PacketFormatException("Invalid size["+size + "] following tag [" + type + "]");
		}
		
		this.type = type;
		this.size = size;
		this.fieldName = fieldName;
		// Starts null so the first linkField call never takes the early return.
		_clazz = null;
		_subFormat = subFormat;
		
		if(clazz == null){
			return;
		}
		linkField(clazz);
	}
	
	/**
	 * Query get/set methods or field by related format indicators on demand.
	 * Here cache is used to make faster.
	 */
	boolean linkField(Class<?> clazz) throws PacketFormatException{
		// Calling again with the same class keeps the accessors resolved earlier.
		if(_clazz == clazz){
			return true;
		}
		// Cleared so that accessors from a previously linked class cannot carry over to this one.
		getMethod = null;
		setMethod = null;
		field = null;
		Class<?> arrayObjectClazz = null;
		// With a sub-format, an 'A' tag on an array class, or any 'O' tag, treats clazz itself as
		// the container and skips the property lookup.
		if((_subFormat != null) && 
				((type == 'A' && clazz.isArray()) || type == 'O')){ //array or object
			arrayObjectClazz = clazz;
		}else{
			// These early returns leave _clazz unset, so a later call retries; unnamed fields and
			// primitive arrays have no property to link.
			if(fieldName == null){
				return false;
			}
			if(clazz.isArray()){ //primitive array
				return false;
			}
			this._clazz = clazz;
			// For fieldName "sessionId" this gives "SessionId", so the lookups try getSessionId,
			// then isSessionId, and then setSessionId.
			String capitalizedName = fieldName.substring(0,1).toUpperCase() + 
					fieldName.substring(1);
			String getMethodName = "get" + capitalizedName;
			this.getMethod = CACHE.getMethod(this._clazz, getMethodName);
			if (getMethod == null){
				String isMethodName = "is" + capitalizedName;
				this.getMethod = CACHE.getMethod(this._clazz, isMethodName);
			}
			String setMethodName = "set" + capitalizedName;
			this.setMethod = CACHE.getMethod(this._clazz, setMethodName);
			// A public field is looked up only when an accessor is missing, and lookup failures
			// are swallowed. getValue prefers the getter and setField prefers the setter, so a
			// field found here fills in only for the missing side.
			if(getMethod == null || setMethod == null){
				try{
					Field accessible = clazz.getField(fieldName);
					accessible.setAccessible(true);
					this.field = accessible;
				}catch(Exception _ignore){}
			}
			// For an 'A' property, the container type comes from the getter's return type, or from
			// the field type when there is no getter.
			if(type == 'A' && (_subFormat != null)){
				if(getMethod != null){
					arrayObjectClazz = getMethod.getReturnType();
				}else if(field != null){
					arrayObjectClazz = field.getType();
				}
			}
		}
		// An 'A' tag gets a sub-matcher only when the container is an array; the element type
		// comes from getComponentType.
		if(arrayObjectClazz != null &&
				((type == 'A' && arrayObjectClazz.isArray()) || type == 'O')){
			Class<?> subClazz = arrayObjectClazz.getComponentType();
			subMatcher = new PacketMatcher(_subFormat, subClazz);
		}
		return true;
	}
	
	public Object getValue(Object paramObj) throws PacketFormatException {
		if (this.getMethod == null && this.field == null) {
			// An unlinked array or object indicator passes the whole parameter through, so the
			// sub-matcher works on the container itself.
			if(type == 'A' || type == 'O'){//array or object
				return paramObj;
			}
	        String errMsg = "Field({"+this.fieldName+"})"+": getMethod is not found or field is not public in class.";
	        LOG.debug(errMsg);
			throw new PacketFormatException(errMsg);
		}
		try {
			if (this.getMethod != null) {
				return this.getMethod.invoke(paramObj);
			}else{
				return this.field.get(paramObj);
			}
		} catch (Exception e) {
			throw new PacketFormatException("Get field value error: " + fieldName);
		}
	}
	/**
	 * Assign value to output object through get/set methods, or field.
	 */
	void setField(PacketParam target, Object value) throws PacketFormatException{
		if (this.setMethod == null && this.field == null) {
	        String errMsg = "Field({"+this.fieldName+"})"+": setMethod is not found or field is not public in class.";
	        LOG.debug(errMsg);
			throw new PacketFormatException(errMsg);
		}
		try {
			if(this.setMethod != null){
				this.setMethod.invoke(target, value);
			}else{
				this.field.set(target, value);
			}
		} catch (Exception e) {
			throw new PacketFormatException(e,"Assign field error.");
		}
	}

}

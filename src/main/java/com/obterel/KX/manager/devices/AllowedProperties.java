/*
 * Maps a fixed list of property names to one-argument setters on a class, then applies string
 * values from a Properties map to an object through those setters. The constructor resolves each
 * name to "set" plus the name with its first letter upper-cased, looked up through CACHE. A
 * missing setter, or one without exactly one parameter, leads to Global.shutdown with the fatal
 * error code. updateProperties walks the names in order, converts each value found to String, int
 * or boolean, and invokes the matching setter. getKey maps a name in any letter case to its listed
 * spelling.
 */
package com.obterel.KX.manager.devices;

import com.obterel.KX.manager.main.EC;
import com.obterel.KX.manager.main.Global;
import com.obterel.KX.manager.main.KEException;
import com.obterel.KX.manager.serviceInterface.Properties;
import com.obterel.KX.manager.util.CACHE;
import com.obterel.KX.manager.util.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

public class AllowedProperties {
	
	private class PropertyMethod{
		public String name;
		public Method setMethod;
		public Class<?> setParamType;
		public PropertyMethod(String methodName, Method m, Class<?> paramType) {
			this.name = methodName;
			this.setMethod = m;
			this.setParamType = paramType;
		}		
	}

	private static final Logger LOG  = Log.getLogger(AllowedProperties.class);
	
	private final String[] _propNames;
	
	/**
	 * Parallel to _propNames: entry i holds the setter resolved for name i.
	 */
	private final PropertyMethod[] _setMethods;
	
	private final Class<?> _clazz;
	
	public AllowedProperties(Class<?> clazz, String[] propNames) {
		_propNames=propNames;
		_clazz = clazz;
		_setMethods = new PropertyMethod[_propNames.length];
		try {
			getSetMethods();
		} catch (KEException e) {
			e.printStackTrace();
			Global.shutdown(EC.UNEXPECTED_FATAL_ERROR.getValue());
		}
	}

	public void getSetMethods() throws KEException {
		for(int i = 0;i < _propNames.length; ++i) {
			String key = _propNames[i];
			// For example, "location" becomes "setLocation".
			String capitalizedName = key.substring(0, 1).toUpperCase() + key.substring(1);
			String methodName = "set" + capitalizedName; //ucase the first letter, since all setter methods should have xxName-style.
			Method m = CACHE.getMethod(_clazz, methodName);	//keep it here, since this is just a cached variable.
			if (m == null) {
				throw new KEException(EC.UNEXPECTED_FATAL_ERROR, "Property is not defined: " + methodName); //shall only happened @ dev time, so FATAL ERROR
			}
			Class<?>[] pts = m.getParameterTypes();
			if (pts.length != 1) {
				throw new KEException(EC.UNEXPECTED_FATAL_ERROR, "Property method parameter number is not 1: " + methodName);
			}
			_setMethods[i] = new PropertyMethod(methodName, m, pts[0]);
		}
	}

	public void updateProperties(Object target, Properties ppts) {
		for(int i=0;i<_propNames.length;++i) {
			String key = _propNames[i];		//keep it here, since this is just a cached variable.
			String value = ppts.get(key);
			if (value == null) {
				// When the key as listed is absent, the lookup is retried once with the key
				// rewritten by Utils.toggleFirstChar.
				key = Utils.toggleFirstChar(key);
				value = ppts.get(key);
			}
			PropertyMethod pm = _setMethods[i];
			if (value != null) {
			    	Method setMethod = pm.setMethod;
				try {
					if (pm.setParamType == String.class) {
						setMethod.invoke(target, value);
					}
					else if ("int".equals(pm.setParamType.getName())) {
						// A non-numeric value throws NumberFormatException, which none of the
						// catch clauses below handle, so it leaves updateProperties and skips the
						// remaining names.
						int iValue = Integer.parseInt(value);
						setMethod.invoke(target, new Integer(iValue));						
					}
					else if ("boolean".equals(pm.setParamType.getName())) {
						// Only the exact string "0" gives false; "1", "false" or "" all give true.
						boolean bValue = !(value.equals("0")); //FALSE for "0", otherwise TRUE.
						setMethod.invoke(target, new Boolean(bValue));																		   					
					}
					else {
						LOG.debug("Parameter of method {} is not one of String, int or boolean", pm.name, _clazz);
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}		
			}
		}
	}

	public String getKey(String key) {
		for(int i=0;i<_propNames.length;++i) {
			// Case-insensitive. The first listed match wins, and null is returned when nothing
			// matches.
			if (key.equalsIgnoreCase(_propNames[i])) {
				return _propNames[i];
			}
		}
		return null;
	}


}

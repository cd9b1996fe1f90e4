/*
 * Memoizes, per class, the array of public methods from clazz.getMethods(), so repeated lookups by
 * class or by method name skip reflection. All lookups share one map held by a single static
 * instance.
 */
package com.obterel.KX.manager.util;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class CACHE {
    private static final CACHE _instance = new CACHE();
    private Map<Class<?>, ClassInfo> _classes = new HashMap<Class<?>, ClassInfo>();

    private class ClassInfo {
        public Method[] methods;
    }

    public static CACHE getInstance() {
        return _instance;
    }

    /**
     * Fills the map lazily: the first call for a class stores its methods, and later calls return
     * that same stored array.
     */
    private Method[] _getMethods(Class<?> clazz) {
        ClassInfo ci = _classes.get(clazz);

        if (ci == null) {
            Method[] methods = clazz.getMethods();

            ci = new ClassInfo();
            ci.methods = methods;
            _classes.put(clazz, ci);
        }

        return ci.methods;
    }

    public static Method[] getMethods(Class<?> clazz) {
        return getInstance()._getMethods(clazz);
    }

    /**
     * Returns the first public method with a matching name, so with overloads the pick depends on
     * array order; null when none matches.
     */
    public static Method getMethod(Class<?> clazz, String methodName) {
        Method[] allMethods = getInstance()._getMethods(clazz);

        if (allMethods == null) {
            return null;
        }

        for (int j = 0; j < allMethods.length; j++) {
            Method m = allMethods[j];

            if (methodName.equals(m.getName())) {
                return m;
            }
        }

        return null;
    }
}

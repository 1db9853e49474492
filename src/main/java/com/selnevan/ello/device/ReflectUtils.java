package com.selnevan.ello.device;

import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Reflect Utils Class
 *
 */
public class ReflectUtils {

	/**
	 * Gets the Class object associated with the class with the given string name. Same as Class.forName(className)
	 * @param className
	 * @return Class
	 */
	public static Class<?> classForName (String className) {
		// Turns the checked ClassNotFoundException into an unchecked ReflectException naming the
		// class.
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new ReflectException("Can't find class " + className + " by name", ex);
		}
	}
	
	/**
	 * 
	 * @param clazz
	 * @param name
	 * @param paramType
	 * @return Method Object
	 */
	public static Method findMethod(Class<?> clazz, String name, Class<?>... paramType) {
		// Finds only methods declared on clazz itself, not inherited ones. An empty paramType
		// means no arguments; a null array is rejected.
		if (clazz == null || TextUtils.isEmpty(name) || paramType == null)
			throw new IllegalArgumentException();
		try {
			Method method = clazz.getDeclaredMethod(name, paramType);
			method.setAccessible(true);
			return method;
		} catch (NoSuchMethodException ex) {
			// A method the platform does not have gives null; callers fall back on it.
			return null;
		} catch (Exception ex) {
			throw new ReflectException("Can't get Declared Method", ex);
		}
	}
	
	/**
	 * 
	 * @param clazz
	 * @param name
	 * @param paramType1
	 * @return Method Object
	 */
	public static Method findMethod(Class<?> clazz, String name, Class<?> paramType1) {
		// A call with exactly one Class argument binds to this overload, not the varargs one.
		if (clazz == null || TextUtils.isEmpty(name) || paramType1 == null)
			throw new IllegalArgumentException();
		try {
			Method method = clazz.getDeclaredMethod(name, paramType1);
			method.setAccessible(true);
			return method;
		} catch (NoSuchMethodException ex) {
			return null;
		} catch (Exception ex) {
			throw new ReflectException("Can't get Declared Method", ex);
		}
	}
}

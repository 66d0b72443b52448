package com.xk72.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class provides utility functionality that relates to dealing with Objects, including
 * normalized cloning, and comparing
 */
public class ObjectUtils {
	private static final Logger log = Logger.getLogger("com.xk72.util.ObjectUtils");
	/**
	 * Empty parameter list, used to look up getters that take no arguments.
	 */
	private static final Class<?>[] primitiveTypes = new Class[0];

	public static boolean equalsNullSafe(Object first, Object second) {
		if (first == second) return true;
		
		// Exactly one side is null here, because two nulls were caught by the identity test.
		if ((first != null) && (second != null)) {
			// examine the values
			return first.equals(second);
		}
		
		return false;
	}
	
	/**
	 * @return true if any one of the objects in the array matches the value supplied
	 */
	public static boolean containsObject(Object[] objs, Object value) {
		// A null array throws NullPointerException; null elements are compared safely.
		for (Object obj : objs) {
			if (equalsNullSafe(obj, value)) {
				return true;
			}
		}
		
		return false;
	}
	
	/** 
	 * @return a new list containing cloned versions of the values of the original list.
	 **/
	public static <T extends Copyable> List<T> cloneAll(List<T> values) {
		// Keeps null entries in place so indexes line up with the input; a null list throws.
		List<T> newList = new ArrayList<T>(values.size());
		
		for (T aValue : values) {
			if (aValue != null) {
				@SuppressWarnings("unchecked")
				T clone = (T)aValue.clone();
				newList.add(clone);
			} else {
				newList.add(null);
			}
		}
		
		return newList;
	}
	
	public static <T> List<T> removeNulls(List<T> values) {
		List<T> newList = new ArrayList<T>(values.size());
		
		for (T aValue : values) {
			if (aValue != null) newList.add(aValue);
		}
		
		return newList;
	}
	
	/**
	 * This method copies every property value from the source object, to the target.
	 * The target must be an instance of the source's type.  Properties that cannot be
	 * copied are logged and skipped.
	 */
	public static <T> void copyProperties(T sourceObj, T targetObj) {
		// The type comes from the source at run time, so a target of a subclass is accepted but a
		// target of a parent class is rejected.
		@SuppressWarnings("unchecked")
		Class<T> cls = (Class<T>)sourceObj.getClass();
		if (!cls.isInstance(targetObj)) {
			throw new IllegalArgumentException();
		}
		
		// getMethods returns public methods only, inherited ones included, so private and
		// protected properties are never copied.
		for (Method setterMethod : cls.getMethods()) {
			if (!setterMethod.getName().startsWith("set")) continue;
			
			// Check access modifiers
			int modifiers = setterMethod.getModifiers();
			if (Modifier.isStatic(modifiers) || Modifier.isAbstract(modifiers)) continue;
			
			// Check number and type of parameters
			if (setterMethod.isVarArgs()) continue;
			Class<?>[] paramTypes = setterMethod.getParameterTypes();
			// A property is copied only when its setter takes exactly one argument and a getter
			// with the same return type exists.
			if (paramTypes.length != 1) continue;
			
			if (log.isLoggable(Level.FINE)) log.fine("Found setter method " + setterMethod);
			
			// Check for a corresponding getter method
			Method getterMethod = findGetter(cls, paramTypes[0], setterMethod.getName());
			if (getterMethod == null) continue;
			
			// Actually set the value
			try {
				// Failures are logged at FINE and that property is skipped; the rest are still
				// copied.
				setterMethod.invoke(targetObj, getterMethod.invoke(sourceObj));
				if (log.isLoggable(Level.FINE)) {
					log.fine("Copied property: " + setterMethod.getName().substring(3));
				}
				
			} catch (IllegalArgumentException ex) {
				// Should not occur as it is validated previously
				log.log(Level.FINE, "", ex);
				
			} catch (IllegalAccessException ex) {
				// Should not occur as it is validated previously
				log.log(Level.FINE, "", ex);
				
			} catch (InvocationTargetException ex) {
				// an exception in the getter or setter call itself.
				log.log(Level.FINE, "", ex);
			}
		}
	}
	
	private static Method findGetter(Class<?> clazz, Class<?> returnType, String setterName) {
		// For setFoo tries getFoo first, then isFoo; the first public, non-static getter whose
		// return type equals the setter's parameter type wins.
		for (String getterMethodName : new String[] { "get" + setterName.substring(3), "is" + setterName.substring(3) }) {
			try {
				Method getterMethod = clazz.getMethod(getterMethodName, primitiveTypes);
				
				// Check access modifiers
				int modifiers = getterMethod.getModifiers();
				if (Modifier.isStatic(modifiers) || Modifier.isAbstract(modifiers)) continue;
				
				// Check return type matches input
				if (!getterMethod.getReturnType().equals(returnType)) continue;
				
				if (log.isLoggable(Level.FINE)) log.fine("Found getter method " + getterMethod);
				return getterMethod;
				
			} catch (SecurityException ex) {
				log.log(Level.FINE, "", ex);
				
			} catch (NoSuchMethodException ex) {
				// Somewhat expected
				if (log.isLoggable(Level.FINER)) log.log(Level.FINER, "", ex);
			}
		}
		
		return null;
	}
}

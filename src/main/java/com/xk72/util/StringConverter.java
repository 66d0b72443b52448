/*
 * Converts a string to a requested type by reflection: primitive targets are swapped for their
 * wrapper classes, then a public String constructor is tried, then a public valueOf(String). An
 * exception thrown inside either call becomes a ConversionException at once. A missing method
 * falls through to the next step, and a final ConversionException is thrown when neither step
 * works.
 */
package com.xk72.util;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * Provides a method for converting String values to other types
 */
public class StringConverter {
	
	private static final Class<?>[] stringParamTypes = { String.class };
	private static HashMap<Class<?>, Class<?>> wrapperTypes = new HashMap<Class<?>, Class<?>>();
	
	static {
		wrapperTypes.put(Boolean.TYPE, Boolean.class);
		wrapperTypes.put(Integer.TYPE, Integer.class);
		wrapperTypes.put(Double.TYPE, Double.class);
		wrapperTypes.put(Float.TYPE, Float.class);
		wrapperTypes.put(Byte.TYPE, Byte.class);
		wrapperTypes.put(Short.TYPE, Short.class);
		wrapperTypes.put(Long.TYPE, Long.class);
	}
	
	public static Object convert(String value, Class<?> targetType) throws ConversionException {
		if (value == null) return null;
		
		// Swap primitive types for their wrapper types
		Class<?> miscType = wrapperTypes.get(targetType);
		if (miscType != null) targetType = miscType;
		
		if ((targetType == String.class) || (targetType == Object.class)) {
			// Don't do any conversion
			return value;
		}
		
		// Empty input yields null for every other target, so blank text never reaches a
		// constructor or valueOf.
		if (value.length() == 0) return null;
		
		Exception ex = null;
		
		try {
			// For example, the Integer constructor turns "42" into 42, while "x" throws
			// NumberFormatException, which becomes the ConversionException cause.
			return targetType.getConstructor(stringParamTypes).newInstance(value);
		} catch (NoSuchMethodException e) {
		} catch (SecurityException e) {
			ex = e;
		} catch (InstantiationException e) {
			ex = e;
		} catch (IllegalAccessException e) {
			ex = e;
		} catch (IllegalArgumentException e) {
			ex = e;
		} catch (InvocationTargetException e) {
			throw new ConversionException(e.getTargetException());
		}
		
		try {
			// Invoked with a null receiver, which works for a static valueOf.
			return targetType.getMethod("valueOf", stringParamTypes).invoke(null, value);
		} catch (NoSuchMethodException e) {
		} catch (SecurityException e) {
			ex = e;
		} catch (IllegalAccessException e) {
			ex = e;
		} catch (InvocationTargetException e) {
			throw new ConversionException(e.getTargetException());
		}
		
		// The cause is the last recorded reflection error, or null when both lookups only found no
		// matching method.
		throw new ConversionException("Could not convert String to " + targetType.getName(), ex);
	}
	
}

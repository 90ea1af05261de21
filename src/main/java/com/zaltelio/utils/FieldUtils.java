package com.zaltelio.utils;

import java.lang.reflect.Field;

/**
 * @Description 通过反射读写任意访问级别的字段
 */
public class FieldUtils {

	/**
	 * The field is searched in obj.getClass() and its superclasses, so a Class object passed as
	 * obj gives a field of java.lang.Class itself, not a static field of that class.
	 */
	public static Object getField (Object obj, String name) {
		try {
			return findField(obj.getClass(), name).get(obj);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A boxed value fits a primitive field; Field.set unboxes and widens it.
	 */
	public static void setField (Object obj, String name, Object value) {
		try {
			findField(obj.getClass(), name).set(obj, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public static Object getStaticField (Class<?> c, String name) {
		try {
			// An instance field found here makes get(null) throw NullPointerException.
			return findField(c, name).get(null);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private static Field findField (Class<?> c, String name) {
		// The nearest declaring class wins, so a subclass field hides a superclass field of the
		// same name. Interfaces are not searched, so their constants are not found.
		for (Class<?> temp = c; temp != null; temp = temp.getSuperclass()) {
			try {
				Field field = temp.getDeclaredField(name);
				// This lets private fields be read and written.
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
			}
		}
		// The error names the class the search started from.
		throw new RuntimeException(new NoSuchFieldException(c.getName() + "." + name));
	}
}

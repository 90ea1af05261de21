package com.zaltelio.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * @Description 通过反射调用任意访问级别的构造方法
 */
public class ConstructorUtils {

	/**
	 * Null types means the no-argument constructor, and args is then ignored. An interface or
	 * abstract class that HashMap or ArrayList implements (a field declared as Map or List) is
	 * built as that class.
	 */
	public static Object callConstructor (Class<?> c, Class<?>[] types, Object[] args) {
		if (types == null) {
			// With no types, any args passed in are replaced by an empty array.
			types = new Class<?>[0];
			args = new Object[0];
		}
		if (c.isInterface() || Modifier.isAbstract(c.getModifiers())) {
			// A Map type becomes HashMap, and List or Collection becomes ArrayList; other abstract
			// types fail when instantiated.
			if (c.isAssignableFrom(HashMap.class)) {
				c = HashMap.class;
			} else if (c.isAssignableFrom(ArrayList.class)) {
				c = ArrayList.class;
			}
		}
		try {
			// The types must match exactly; an int parameter needs int.class, not Integer.class.
			Constructor<?> constructor = c.getDeclaredConstructor(types);
			// This reaches private constructors, which getDeclaredConstructor finds and
			// getConstructor would not.
			constructor.setAccessible(true);
			return constructor.newInstance(args);
		} catch (InvocationTargetException e) {
			// Exceptions the constructor throws go through MethodUtils.unwrap; lookup failures are
			// wrapped in RuntimeException.
			throw MethodUtils.unwrap(e);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}

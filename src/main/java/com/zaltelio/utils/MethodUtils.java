package com.zaltelio.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * @Description 通过反射调用任意访问级别的方法
 */
public class MethodUtils {

	public static Object callMethod (Object obj, String name, Class<?>[] types, Object[] args) {
		return invoke(findMethod(obj.getClass(), name, types), obj, args);
	}

	public static Object callStaticMethod (Class<?> c, String name, Class<?>[] types, Object[] args) {
		return invoke(findMethod(c, name, types), null, args);
	}

	/**
	 * Matches the name and the exact parameter types, in the class and then its superclasses.
	 */
	private static Method findMethod (Class<?> c, String name, Class<?>[] types) {
		// The nearest declaration wins, so an override in a subclass is found before the
		// superclass's version.
		for (Class<?> temp = c; temp != null; temp = temp.getSuperclass()) {
			try {
				Method method = temp.getDeclaredMethod(name, types);
				method.setAccessible(true);
				return method;
			} catch (NoSuchMethodException e) {
			}
		}
		// Callers see only unchecked exceptions; the checked cause is kept for its message.
		throw new RuntimeException(new NoSuchMethodException(c.getName() + "." + name));
	}

	private static Object invoke (Method method, Object obj, Object[] args) {
		try {
			return method.invoke(obj, args);
		} catch (InvocationTargetException e) {
			throw unwrap(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The invoked method's own exception, as it is when unchecked; an Error is thrown here.
	 */
	static RuntimeException unwrap (InvocationTargetException e) {
		Throwable cause = e.getCause();
		if (cause instanceof Error) {
			// An Error from the invoked method is thrown as it is, not wrapped or returned.
			throw (Error) cause;
		}
		return cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
	}
}

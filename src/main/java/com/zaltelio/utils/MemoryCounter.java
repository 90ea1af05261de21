package com.zaltelio.utils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.IdentityHashMap;

/**
 * @Description 估算对象占用的内存
 * A simple model: an object header of 12 bytes (16 for an array, length included), 4 bytes per
 * reference, primitives by their size, each object aligned up to 8 bytes.
 */
public class MemoryCounter {

	/**
	 * @param obj 对象
	 * @param filed false 只算对象本身; true 同时算出字段和数组元素引用的所有对象，每个只算一次
	 * @return 字节数
	 */
	public long estimate (Object obj, boolean filed) {
		IdentityHashMap<Object, Object> visited = new IdentityHashMap<Object, Object>();
		ArrayDeque<Object> next = new ArrayDeque<Object>();
		long result = 0;
		if (obj != null) {
			next.push(obj);
		}
		while (!next.isEmpty()) {
			Object temp = next.pop();
			// Identity, not equals, decides a visit: a shared or cyclic reference is counted once,
			// but two equal, distinct objects both count.
			if (visited.put(temp, temp) == null) {
				result += sizeOf(temp, filed ? next : null);
			}
		}
		return result;
	}

	/**
	 * The size of obj alone. When next is not null, the objects obj refers to are pushed on it.
	 */
	private static long sizeOf (Object obj, ArrayDeque<Object> next) {
		Class<?> c = obj.getClass();
		long size;
		if (c.isArray()) {
			int length = Array.getLength(obj);
			// The long cast keeps a huge length from overflowing int; an int[10] is 16 + 10 * 4 =
			// 56.
			size = 16 + (long) length * sizeOf(c.getComponentType());
			if (next != null && !c.getComponentType().isPrimitive()) {
				for (Object element : (Object[]) obj) {
					if (element != null) {
						next.push(element);
					}
				}
			}
		} else {
			size = 12;
			// Inherited instance fields count too, all the way up to Object.
			for (; c != null; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					if (Modifier.isStatic(field.getModifiers())) {
						continue;
					}
					size += sizeOf(field.getType());
					if (next != null && !field.getType().isPrimitive()) {
						try {
							field.setAccessible(true);
							Object value = field.get(obj);
							if (value != null) {
								next.push(value);
							}
						} catch (RuntimeException | IllegalAccessException e) {
							// Fields of JDK classes in modules not opened to us are not followed.
						}
					}
				}
			}
		}
		// Rounds up to a multiple of 8: a header of 12 plus an int and a byte is 17 bytes, which
		// gives 24.
		return (size + 7) / 8 * 8;
	}

	private static int sizeOf (Class<?> type) {
		if (type == long.class || type == double.class) {
			return 8;
		}
		if (type == int.class || type == float.class) {
			return 4;
		}
		if (type == short.class || type == char.class) {
			return 2;
		}
		if (type == byte.class || type == boolean.class) {
			return 1;
		}
		return 4;
	}
}

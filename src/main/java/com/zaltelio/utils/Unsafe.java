/*
 * Exposes the JVM's sun.misc.Unsafe object through static methods. Each call goes through
 * MethodUtils.callMethod with an explicit parameter-type array, boxing primitive arguments and
 * unboxing the result. The instance is fetched once, in the static initializer, and the field is
 * never written again. getObjectAddress reads a raw reference value from an array slot, and the
 * address-based getObject and putObject turn an absolute value into an offset from the unsafe
 * instance itself. Size estimation is delegated to MemoryCounter.
 */
package com.zaltelio.utils;

import java.lang.reflect.Field;

/**
 * @Description 通过反射调用 sun.misc.Unsafe
 */
public class Unsafe {
	/**
	 * Typed as Object, so this class names sun.misc.Unsafe only as a string; it stays null if the
	 * static lookup throws.
	 */
	private static Object unsafe;
	
	static {
		// Any Throwable from the lookup, such as a missing class or refused access, is swallowed
		// and leaves unsafe null.
		try {
			Class<?> type = Class.forName("sun.misc.Unsafe");
			// Reads the static theUnsafe field of the class through FieldUtils rather than calling
			// a constructor.
			unsafe = FieldUtils.getStaticField(type, "theUnsafe");
		} catch (Throwable e) {
		}
	}

	/**
	 * Takes the unsafe instance's own reference value off the address and reads with unsafe as the
	 * base object, so base plus offset lands on the given address. For example, with a base of
	 * 1000 and an address of 1600, the read is at offset 600 from unsafe.
	 */
	public static Object getObject (long address) {
		long temp = getObjectAddress(unsafe);
		return getObject(unsafe, address - temp);
	}
	
	/**
	 * Same base-and-offset split as the address-based getObject, used here for a write.
	 */
	public static void putObject (long address, Object value) {
		long temp = getObjectAddress(unsafe);
		putObject(unsafe, address - temp, value);
	}

	/**
	 * Passes both arguments unchanged to a new MemoryCounter and returns its estimate.
	 */
	public static long getObjectSize (Object e, boolean filed) {
		MemoryCounter obj =  new MemoryCounter();
		long result = obj.estimate(e, filed);
		return result;
	}
	
	public static long getObjectAddress (Object value) {
		// Places the reference in a one-element array and reads its slot: an 8-byte slot whole, a
		// 4-byte slot as an unsigned int. The result is the reference value held in that slot.
		Object[] temp = new Object[]{value};
		
		// The slot layout of Object[] decides both where the single element sits and how wide it
		// is.
		Class<?> type = Object[].class;
		
		// A 4-byte slot is masked with 0xFFFFFFFFL to zero-extend it, so a slot holding the int -1
		// yields 4294967295 rather than -1.
		long result = arrayIndexScale(type) == 8 ? getLong(temp, arrayBaseOffset(type)) : getInt(temp, arrayBaseOffset(type)) & 0xFFFFFFFFL;
		return result;
	}

	public static Object allocateInstance (Class<?> type) {
		// The parameter types are given explicitly so the reflective lookup matches Unsafe's
		// declared signature.
		return MethodUtils.callMethod(unsafe, "allocateInstance", new Class[]{Class.class}, new Object[]{type});
	}

	public static int arrayBaseOffset (Class<?> type) {
		// The Integer returned by the reflective call is unboxed, as are the Integer, Long and
		// Boolean results of the methods below.
		return (Integer)MethodUtils.callMethod(unsafe, "arrayBaseOffset", new Class[]{Class.class}, new Object[]{type});
	}

	public static int arrayIndexScale (Class<?> type) {
		return (Integer)MethodUtils.callMethod(unsafe, "arrayIndexScale", new Class[]{Class.class}, new Object[]{type});
	}

	public static boolean compareAndSwapInt (Object type, long offset, int expected, int update) {
		// Primitive arguments are boxed into Long and Integer for the call, while the Class array
		// keeps int.class and long.class so the lookup matches the primitive signature. The call
		// returns true only when the value at the offset equalled expected and was replaced by
		// update.
		return (Boolean)MethodUtils.callMethod(unsafe, "compareAndSwapInt", new Class[]{Object.class, long.class, int.class, int.class}, new Object[]{type, new Long(offset), new Integer(expected), new Integer(update)});
	}

	public static boolean compareAndSwapLong (Object type, long offset, long expected, long update) {
		return (Boolean)MethodUtils.callMethod(unsafe, "compareAndSwapLong", new Class[]{Object.class, long.class, long.class, long.class}, new Object[]{type, new Long(offset), new Long(expected), new Long(update)});
	}

	public static boolean compareAndSwapObject (Object type, long offset, Object expected, Object update) {
		return (Boolean)MethodUtils.callMethod(unsafe, "compareAndSwapObject", new Class[]{Object.class, long.class, Object.class, Object.class}, new Object[]{type, new Long(offset), expected, update});
	}

	public static int getInt (Object type, long offset) {
		return (Integer)MethodUtils.callMethod(unsafe, "getInt", new Class[]{Object.class, long.class}, new Object[]{type, new Long(offset)});
	}

	public static int getIntVolatile (Object type, long offset) {
		// The volatile variant reads with volatile semantics; the plain getInt above does not.
		return (Integer)MethodUtils.callMethod(unsafe, "getIntVolatile", new Class[]{Object.class, long.class}, new Object[]{type, new Long(offset)});
	}

	public static long getLong (Object type, long offset) {
		return (Long)MethodUtils.callMethod(unsafe, "getLong", new Class[]{Object.class, long.class}, new Object[]{type, new Long(offset)});
	}

	public static long getLongVolatile (Object type, long offset) {
		return (Long)MethodUtils.callMethod(unsafe, "getLongVolatile", new Class[]{Object.class, long.class}, new Object[]{type, new Long(offset)});
	}

	public static Object getObject (Object type, long offset) {
		return MethodUtils.callMethod(unsafe, "getObject", new Class[]{Object.class, long.class}, new Object[]{type, new Long(offset)});
	}

	public static Object getObjectVolatile (Object type, long offset) {
		return MethodUtils.callMethod(unsafe, "getObjectVolatile", new Class[]{Object.class, long.class}, new Object[]{type, new Long(offset)});
	}

	public static long objectFieldOffset (Field type) {
		return (Long)MethodUtils.callMethod(unsafe, "objectFieldOffset", new Class[]{Field.class}, new Object[]{type});
	}

	public static void park (boolean arg1, long arg2) {
		// Follows Unsafe.park: the flag chooses between an absolute deadline and a relative time,
		// both given by the long argument.
		MethodUtils.callMethod(unsafe, "park", new Class[]{boolean.class, long.class}, new Object[]{new Boolean(arg1), new Long(arg2)});
	}

	public static void putInt (Object o, long offset, int newValue) {
		MethodUtils.callMethod(unsafe, "putInt", new Class[]{Object.class, long.class, int.class}, new Object[]{o, new Long(offset), new Integer(newValue)});
	}

	public static void putIntVolatile (Object o, long offset, int newValue) {
		MethodUtils.callMethod(unsafe, "putIntVolatile", new Class[]{Object.class, long.class, int.class}, new Object[]{o, new Long(offset), new Integer(newValue)});
	}

	public static void putLong (Object o, long offset, long newValue) {
		MethodUtils.callMethod(unsafe, "putLong", new Class[]{Object.class, long.class, long.class}, new Object[]{o, new Long(offset), new Long(newValue)});
	}

	public static void putLongVolatile (Object o, long offset, long newValue) {
		MethodUtils.callMethod(unsafe, "putLongVolatile", new Class[]{Object.class, long.class, long.class}, new Object[]{o, new Long(offset), new Long(newValue)});
	}

	public static void putObject (Object o, long offset, Object newValue) {
		MethodUtils.callMethod(unsafe, "putObject", new Class[]{Object.class, long.class, Object.class}, new Object[]{o, new Long(offset), newValue});
	}

	public static void putObjectVolatile (Object o, long offset, Object newValue) {
		MethodUtils.callMethod(unsafe, "putObjectVolatile", new Class[]{Object.class, long.class, Object.class}, new Object[]{o, new Long(offset), newValue});
	}

	public static void putOrderedInt (Object o, long offset, int newValue) {
		// An ordered store, which Unsafe documents as a lazily published write that is weaker than
		// putIntVolatile.
		MethodUtils.callMethod(unsafe, "putOrderedInt", new Class[]{Object.class, long.class, int.class}, new Object[]{o, new Long(offset), new Integer(newValue)});
	}

	public static void putOrderedLong (Object o, long offset, long newValue) {
		MethodUtils.callMethod(unsafe, "putOrderedLong", new Class[]{Object.class, long.class, long.class}, new Object[]{o, new Long(offset), new Long(newValue)});
	}

	public static void putOrderedObject (Object o, long offset, Object newValue) {
		MethodUtils.callMethod(unsafe, "putOrderedObject", new Class[]{Object.class, long.class, Object.class}, new Object[]{o, new Long(offset), newValue});
	}

	public static void unpark (Object t) {
		MethodUtils.callMethod(unsafe, "unpark", new Class[]{Object.class}, new Object[]{t});
	}

	public static int getArrayBaseOffsetForComponentType (Class<?> type) {
		// Looked up by name on the Unsafe instance with a single Class parameter, like
		// arrayBaseOffset.
		return (Integer)MethodUtils.callMethod(unsafe, "getArrayBaseOffsetForComponentType", new Class[]{Class.class}, new Object[]{type});
	}

	public static int getArrayIndexScaleForComponentType (Class<?> type) {
		return (Integer)MethodUtils.callMethod(unsafe, "getArrayIndexScaleForComponentType", new Class[]{Class.class}, new Object[]{type});
	}
}

/*
 * Exercises a static Unsafe wrapper: it allocates without running constructors, reads, writes and
 * swaps fields and array elements through raw offsets, measures shallow and deep object sizes, and
 * parks and unparks a thread. Each test checks raw access against ordinary Java field or element
 * access.
 */
package com.zaltelio.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class UnsafeTest {

	/**
	 * Field initialisers and the constructor run only on new, so count is 99 after new but 0 after
	 * allocateInstance; data and next start null for the size test.
	 */
	static class Holder {
		int count = 5;
		long total = 10;
		Object ref = "a";
		long[] data;
		Object next;

		Holder () {
			count = 99;
		}
	}

	@Test
	void allocateInstanceSkipsTheConstructor() {
		Holder h = (Holder) Unsafe.allocateInstance(Holder.class);
		assertEquals(0, h.count);
		assertNull(h.ref);
	}

	@Test
	void fieldOffsetsReadWriteAndSwap() throws Exception {
		Holder h = new Holder();
		long count = Unsafe.objectFieldOffset(Holder.class.getDeclaredField("count"));
		long total = Unsafe.objectFieldOffset(Holder.class.getDeclaredField("total"));
		long ref = Unsafe.objectFieldOffset(Holder.class.getDeclaredField("ref"));

		assertEquals(99, Unsafe.getInt(h, count));
		Unsafe.putInt(h, count, 1);
		assertEquals(1, h.count);
		// The value is now 1, not 99, so this swap fails and leaves it unchanged; the next swap,
		// expecting 1, succeeds.
		assertFalse(Unsafe.compareAndSwapInt(h, count, 99, 2));
		assertTrue(Unsafe.compareAndSwapInt(h, count, 1, 2));
		assertEquals(2, Unsafe.getIntVolatile(h, count));

		assertEquals(10, Unsafe.getLong(h, total));
		Unsafe.putLong(h, total, 1L << 40);
		assertTrue(Unsafe.compareAndSwapLong(h, total, 1L << 40, 3));
		// total already holds 3, so expecting 1L << 40 fails and total stays 3.
		assertFalse(Unsafe.compareAndSwapLong(h, total, 1L << 40, 4));
		assertEquals(3, h.total);

		assertEquals("a", Unsafe.getObject(h, ref));
		Unsafe.putObject(h, ref, "b");
		assertTrue(Unsafe.compareAndSwapObject(h, ref, "b", "c"));
		assertFalse(Unsafe.compareAndSwapObject(h, ref, "b", "d"));
		assertEquals("c", h.ref);
	}

	@Test
	void arrayOffsetAndScaleAddressElements() {
		int[] array = {1, 2, 3};
		int base = Unsafe.arrayBaseOffset(int[].class);
		int scale = Unsafe.arrayIndexScale(int[].class);
		assertEquals(4, scale);
		// Element 2 sits at base plus 2 * 4 bytes.
		assertEquals(3, Unsafe.getInt(array, base + 2L * scale));
		Unsafe.putInt(array, base + scale, 20);
		assertEquals(20, array[1]);
		assertEquals(8, Unsafe.arrayIndexScale(long[].class));
		assertTrue(Unsafe.getObjectAddress(array) > 0);
	}

	@Test
	void objectSizeGrowsWithTheObjectAndTheFlag() {
		assertTrue(Unsafe.getObjectSize(new long[10], false) > Unsafe.getObjectSize(new long[1], false));
		Holder h = new Holder();
		long alone = Unsafe.getObjectSize(h, false);
		assertTrue(alone > Unsafe.getObjectSize(new Object(), false));
		// Before data is set, h's only reachable object is the string "a", so deep size minus that
		// string's deep size gives the shallow size.
		assertEquals(alone, Unsafe.getObjectSize(h, true) - Unsafe.getObjectSize("a", true));
		h.data = new long[100];
		assertEquals(alone, Unsafe.getObjectSize(h, false));
		long deep = Unsafe.getObjectSize(h, true);
		// 100 longs at 8 bytes each add at least 800 bytes.
		assertTrue(deep >= alone + 800);
		// An object reached twice, or a cycle back to the start, is counted once.
		h.next = h;
		h.ref = h.data;
		// ref now points at the already counted array, so only the string's share disappears.
		assertEquals(deep - Unsafe.getObjectSize("a", true), Unsafe.getObjectSize(h, true));
	}

	@Test
	void unparkThenParkReturns() {
		Unsafe.unpark(Thread.currentThread());
		long start = System.nanoTime();
		// Relative wait of 5 s, ended at once by the permit given above.
		Unsafe.park(false, 5000000000L);
		assertTrue(System.nanoTime() - start < 2000000000L);
	}
}

/*
 * Checks that every BitUtils conversion between primitives, or primitive arrays, and bytes gives
 * back the original value, using edge values such as negatives, MIN/MAX, NaN and -0.0.
 */
package com.zaltelio.utils;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BitUtilsTest {

	@Test
	void everyConversionRoundTrips() {
		// The bytes come out most significant first: 0x12345678 becomes 12 34 56 78.
		assertArrayEquals(new byte[]{0x12, 0x34, 0x56, 0x78}, BitUtils.int2Bytes(0x12345678));
		assertTrue(BitUtils.bytes2Boolean(BitUtils.boolean2Bytes(true)));
		assertFalse(BitUtils.bytes2Boolean(BitUtils.boolean2Bytes(false)));
		assertEquals((short) -2, BitUtils.bytes2Short(BitUtils.short2Bytes((short) -2)));
		assertEquals('\uFFFE', BitUtils.bytes2Char(BitUtils.char2Bytes('\uFFFE')));
		assertEquals(Integer.MIN_VALUE, BitUtils.bytes2Int(BitUtils.int2Bytes(Integer.MIN_VALUE)));
		assertEquals(-1234567890123L, BitUtils.bytes2Long(BitUtils.long2Bytes(-1234567890123L)));
		assertEquals(-1.5f, BitUtils.bytes2Float(BitUtils.float2Bytes(-1.5f)));
		assertEquals(Math.PI, BitUtils.bytes2Double(BitUtils.double2Bytes(Math.PI)));

		short[] shorts = {0, -1, Short.MAX_VALUE, 0x80};
		assertArrayEquals(shorts, BitUtils.bytes2Shorts(BitUtils.shorts2Bytes(shorts)));
		char[] chars = {'a', '中', '\u00FF'};
		assertArrayEquals(chars, BitUtils.bytes2Chars(BitUtils.chars2Bytes(chars)));
		int[] ints = {-1, 0, 255, Integer.MAX_VALUE};
		assertArrayEquals(ints, BitUtils.bytes2Ints(BitUtils.ints2Bytes(ints)));
		long[] longs = {Long.MIN_VALUE, 0x80L, -1};
		assertArrayEquals(longs, BitUtils.bytes2Longs(BitUtils.longs2Bytes(longs)));
		// JUnit compares float arrays by bit pattern, so NaN must come back as NaN and -0.0f must
		// not turn into 0.0f.
		float[] floats = {Float.NaN, -0.0f, 1e30f};
		assertArrayEquals(floats, BitUtils.bytes2Floats(BitUtils.floats2Bytes(floats)));
		double[] doubles = {Double.NEGATIVE_INFINITY, 1e-300, -7.25};
		assertArrayEquals(doubles, BitUtils.bytes2Doubles(BitUtils.doubles2Bytes(doubles)));
		boolean[] booleans = {true, false, true};
		assertArrayEquals(booleans, BitUtils.bytes2Booleans(BitUtils.booleans2Bytes(booleans)));
		// One long gives exactly 8 bytes, so the array form adds no length header before the
		// element bytes.
		assertEquals(8, BitUtils.longs2Bytes(new long[1]).length);
	}
}

/*
 * Round-trips object graphs through BugSerialize in every form it offers: gzip on and off, with a
 * password, over streams, and with plain top-level values. graph() builds one instance covering
 * primitives, boxes, strings, arrays with null elements, enums, a Class, nested objects, a shared
 * reference and collections. assertGraph checks each of those fields after every round trip.
 */
package com.zaltelio.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

class BugSerializeTest {

	/**
	 * BLUE has a body, so its runtime class is an anonymous subclass of Color; the round trip must
	 * still give back the same constant.
	 */
	enum Color { RED, GREEN, BLUE { } }

	static class Node {
		String name;
		int weight;
	}

	static class Graph {
		int i = -7;
		long l = 1L << 40;
		double d = 2.5;
		float f = -0.25f;
		short s = 300;
		byte b = -2;
		/**
		 * A char and a string outside ASCII check that text is not narrowed to single bytes.
		 */
		char c = '中';
		boolean z = true;
		Integer boxed = 123456;
		Boolean flag = Boolean.FALSE;
		String text = "héllo";
		// "Aa" and "BB" have one hashCode: objects are told apart by identity.
		String aa = "Aa";
		String bb = "BB";
		int[] ints = {1, -2, 3};
		byte[] bytes = {9, 8};
		double[] doubles = {0.5};
		Long[] longs = {4L, 5L};
		String[] strings = {"x", null, "y"};
		Node[] nodes;
		Color color = Color.GREEN;
		/**
		 * Declared as Object, so the serialized form itself must record the enum type.
		 */
		Object blue = Color.BLUE;
		Class<?> type = HashMap.class;
		Node nested;
		/**
		 * same1 and same2 receive one Node in graph(), and assertGraph checks with assertSame that
		 * this sharing survives.
		 */
		Node same1;
		Node same2;
		ArrayList<String> list = new ArrayList<String>(Arrays.asList("p", "q"));
		HashMap<String, Integer> map = new HashMap<String, Integer>();
	}

	static Graph graph() {
		Graph g = new Graph();
		g.nested = new Node();
		g.nested.name = "nested";
		g.nested.weight = 3;
		Node shared = new Node();
		shared.name = "shared";
		g.same1 = shared;
		g.same2 = shared;
		Node element = new Node();
		element.name = "element";
		g.nodes = new Node[]{element, null};
		g.map.put("one", 1);
		g.map.put("two", 2);
		return g;
	}

	static void assertGraph(Graph g) {
		assertEquals(-7, g.i);
		assertEquals(1L << 40, g.l);
		assertEquals(2.5, g.d);
		assertEquals(-0.25f, g.f);
		assertEquals(300, g.s);
		assertEquals(-2, g.b);
		assertEquals('中', g.c);
		assertTrue(g.z);
		assertEquals(123456, g.boxed);
		assertEquals(Boolean.FALSE, g.flag);
		assertEquals("héllo", g.text);
		assertEquals("Aa", g.aa);
		assertEquals("BB", g.bb);
		assertArrayEquals(new int[]{1, -2, 3}, g.ints);
		assertArrayEquals(new byte[]{9, 8}, g.bytes);
		assertArrayEquals(new double[]{0.5}, g.doubles);
		assertArrayEquals(new Long[]{4L, 5L}, g.longs);
		assertArrayEquals(new String[]{"x", null, "y"}, g.strings);
		assertEquals(2, g.nodes.length);
		assertEquals("element", g.nodes[0].name);
		assertNull(g.nodes[1]);
		assertEquals(Color.GREEN, g.color);
		assertSame(Color.BLUE, g.blue);
		assertEquals(HashMap.class, g.type);
		assertEquals("nested", g.nested.name);
		assertEquals(3, g.nested.weight);
		assertEquals("shared", g.same1.name);
		// One object in, one object out: the two fields must point at the same instance, not two
		// equal copies.
		assertSame(g.same1, g.same2);
		assertEquals(Arrays.asList("p", "q"), g.list);
		assertEquals(2, g.map.size());
		assertEquals(1, g.map.get("one"));
		assertEquals(2, g.map.get("two"));
	}

	@Test
	void graphRoundTripsWithAndWithoutGzip() throws Throwable {
		byte[] zipped = BugSerialize.serialize(graph());
		byte[] plain = BugSerialize.serialize(graph(), false);
		// 0x1f 0x8b is the gzip header, so serialize without a flag compresses.
		assertEquals(0x1f, zipped[0] & 0xff);
		assertEquals(0x8b, zipped[1] & 0xff);
		assertGraph(BugSerialize.<Graph>deserialize(zipped));
		assertGraph(BugSerialize.<Graph>deserialize(plain, false));

		// Two distinct strings can share an identity hash as well.
		HashMap<Integer, String> seen = new HashMap<Integer, String>();
		String first = null, s = null;
		// Builds "v0", "v1", ... and keeps each in seen, so all stay alive, until one has the
		// identity hash of an earlier string; put then returns that earlier string as first, with
		// s as the newer one.
		for (int i = 0; first == null; i++) {
			s = "v" + i;
			first = seen.put(System.identityHashCode(s), s);
		}
		Graph g = graph();
		g.aa = first;
		g.bb = s;
		// Both strings must come back as they were, not merged into one reference because of the
		// shared hash.
		Graph back = BugSerialize.deserialize(BugSerialize.serialize(g));
		assertEquals(g.aa, back.aa);
		assertEquals(g.bb, back.bb);
	}

	@Test
	void passwordOverBytesAndStreams() throws Throwable {
		byte[] bytes = BugSerialize.serialize(graph(), "secret");
		// The password changes the output compared with the unprotected gzip form of the same
		// graph.
		assertFalse(Arrays.equals(BugSerialize.serialize(graph()), bytes));
		// Each call gets its own copy of the bytes, so the wrong-password attempt sees the same
		// input whatever a call does to its array.
		assertGraph(BugSerialize.<Graph>deserialize(bytes.clone(), "secret"));
		assertThrows(Throwable.class, () -> BugSerialize.deserialize(bytes.clone(), "wrong!"));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// false turns gzip off for the stream form; the password is applied either way.
		BugSerialize.serialize(graph(), out, false, "secret");
		byte[] streamed = out.toByteArray();
		assertGraph(BugSerialize.<Graph>deserialize(new ByteArrayInputStream(streamed), false, "secret"));

		out = new ByteArrayOutputStream();
		BugSerialize.serialize(graph(), out, "secret");
		byte[] zipped = out.toByteArray();
		assertGraph(BugSerialize.<Graph>deserialize(new ByteArrayInputStream(zipped), "secret"));
		assertThrows(Throwable.class, () -> BugSerialize.deserialize(new ByteArrayInputStream(zipped), "wrong!"));
	}

	@Test
	void topLevelValues() throws Throwable {
		assertEquals("text", BugSerialize.deserialize(BugSerialize.serialize("text")));
		assertEquals(42L, (Long) BugSerialize.deserialize(BugSerialize.serialize(42L)));
		assertArrayEquals(new char[]{'a', 'b'}, BugSerialize.<char[]>deserialize(BugSerialize.serialize(new char[]{'a', 'b'})));
		assertNull(BugSerialize.deserialize(BugSerialize.serialize(null)));
		// An enum constant at top level comes back as the same instance.
		assertSame(Color.BLUE, BugSerialize.deserialize(BugSerialize.serialize(Color.BLUE)));
	}
}

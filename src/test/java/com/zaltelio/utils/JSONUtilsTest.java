/*
 * Tests JSONUtils in both directions. toJson walks an object's fields, maps, collections, arrays
 * and scalars, and org.json parses the result back so single keys can be checked. fromJson must
 * rebuild typed fields from that text, including generic lists, nested and boxed arrays, and
 * untyped maps. The last two tests cover the error raised for text that is not JSON and the
 * two-space layout formatJson produces.
 */
package com.zaltelio.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class JSONUtilsTest {

	static class Item {
		String name;
		int count;

		Item () {
		}

		Item (String name, int count) {
			this.name = name;
			this.count = count;
		}
	}

	/**
	 * Holds at least one field of each shape the conversions handle: primitives, boxes, arrays of
	 * primitives, strings, boxes and arrays, generic lists and maps, a nested object, an enum,
	 * BigDecimal and Object.
	 */
	static class Order {
		/**
		 * A static field, which toJson must not write.
		 */
		static String IGNORED = "static";
		String id;
		int number;
		long big;
		double price;
		boolean paid;
		String note;
		Map<String, Object> extra;
		List<Item> items;
		List<String> tags;
		int[] codes;
		String[] names;
		Item main;
		Long total;
		Short[] levels;
		List<Long> ids;
		int[][] grid;
		List<Map<String, Integer>> rows;
		Set<String> labels;
		Thread.State state;
		BigDecimal sum;
		Object any;
	}

	static Order order() {
		Order o = new Order();
		o.id = "A-1";
		o.number = 7;
		o.big = 1L << 40;
		o.price = 9.5;
		o.paid = true;
		o.extra = new HashMap<String, Object>();
		o.extra.put("k", "v");
		o.extra.put("n", 3);
		o.items = new ArrayList<Item>(Arrays.asList(new Item("pen", 2), new Item("ink", 1)));
		o.tags = new ArrayList<String>(Arrays.asList("x", "y"));
		o.codes = new int[]{4, 5};
		o.names = new String[]{"a", "b"};
		o.main = new Item("box", 1);
		// A nested immutable map inside the untyped extra map; it is compared by equals after
		// reading back.
		o.extra.put("m", Map.of("e", 2));
		o.total = 5L;
		o.levels = new Short[]{3};
		o.ids = Arrays.asList(6L);
		o.grid = new int[][]{{1, 2}, {3}};
		o.rows = Arrays.asList(Map.of("r", 1));
		return o;
	}

	@Test
	void toJsonOfObjectMapListAndArray() throws Throwable {
		Order order = order();
		// Set only in this test; the fromJson test leaves these four null, so their keys are
		// absent there.
		order.labels = Set.of("q");
		order.state = Thread.State.NEW;
		order.sum = new BigDecimal("1.25");
		order.any = "s";
		JSONObject json = new JSONObject(JSONUtils.toJson(order));
		assertEquals("[\"q\"]", json.getJSONArray("labels").toString());
		assertEquals("NEW", json.getString("state"));
		// BigDecimal is written as a number, not a quoted string.
		assertEquals(1.25, json.getDouble("sum"));
		assertEquals("s", json.getString("any"));
		assertEquals("A-1", json.getString("id"));
		assertEquals(1L << 40, json.getLong("big"));
		assertTrue(json.getBoolean("paid"));
		// Null fields and static fields leave no key.
		assertFalse(json.has("note"));
		assertFalse(json.has("IGNORED"));
		assertEquals("v", json.getJSONObject("extra").getString("k"));
		assertEquals("ink", json.getJSONArray("items").getJSONObject(1).getString("name"));
		assertEquals(5, json.getJSONArray("codes").getInt(1));
		assertEquals(1, json.getJSONObject("main").getInt("count"));

		Map<Object, Object> map = new LinkedHashMap<Object, Object>();
		map.put("a", 1);
		// A non-String key and a null value are both left out; LinkedHashMap fixes the key order
		// so the whole text can be compared.
		map.put(2, "dropped");
		map.put("list", Arrays.asList(1, 2));
		map.put("null", null);
		assertEquals("{\"a\":1,\"list\":[1,2]}", JSONUtils.toJson(map));
		// The null element is dropped, int[] becomes a nested array, and Item becomes an object
		// with its fields in declaration order.
		assertEquals("[\"a\",[1,2],{\"name\":\"c\",\"count\":0}]", JSONUtils.toJson(Arrays.asList("a", null, new int[]{1, 2}, new Item("c", 0))));
		assertEquals("[1,2]", JSONUtils.toJson(new Integer[]{1, null, 2}));
		// The TreeSet iterates in sorted order, so [2, 1] is written as [1,2].
		assertEquals("[1,2]", JSONUtils.toJson(new TreeSet<Integer>(Arrays.asList(2, 1))));
		assertEquals("1.25", JSONUtils.toJson(new BigDecimal("1.25")));
		assertEquals("\"NEW\"", JSONUtils.toJson(Thread.State.NEW));
		assertThrows(Throwable.class, () -> JSONUtils.toJson(null));
	}

	@Test
	void fromJsonRebuildsFieldsOfEachKind() throws Throwable {
		Order o = JSONUtils.fromJson(JSONUtils.toJson(order()), Order.class);
		assertEquals("A-1", o.id);
		assertEquals(7, o.number);
		assertEquals(1L << 40, o.big);
		assertEquals(9.5, o.price);
		assertTrue(o.paid);
		assertNull(o.note);
		assertEquals("v", o.extra.get("k"));
		// The JSON number 3 reads back as an Integer, which equals 3.
		assertEquals(3, o.extra.get("n"));
		// A Map field is filled with a HashMap.
		assertEquals(HashMap.class, o.extra.getClass());
		assertEquals(2, o.items.size());
		assertEquals("ink", o.items.get(1).name);
		assertEquals(2, o.items.get(0).count);
		assertEquals(Arrays.asList("x", "y"), o.tags);
		assertArrayEquals(new int[]{4, 5}, o.codes);
		assertArrayEquals(new String[]{"a", "b"}, o.names);
		assertEquals("box", o.main.name);
		assertEquals(Map.of("e", 2), o.extra.get("m"));
		assertEquals(5L, o.total);
		assertArrayEquals(new Short[]{3}, o.levels);
		assertEquals(Arrays.asList(6L), o.ids);
		assertArrayEquals(new int[][]{{1, 2}, {3}}, o.grid);
		assertEquals(Arrays.asList(Map.of("r", 1)), o.rows);
		// A JSON null leaves the field unset.
		o = JSONUtils.fromJson("{\"note\":null,\"main\":null}", Order.class);
		assertNull(o.note);
		assertNull(o.main);

		// Surrounding spaces are accepted; a JSON array with Item.class yields Item[], and the
		// missing count stays 0.
		Item[] items = JSONUtils.fromJson(" [{\"name\":\"a\",\"count\":1},{\"name\":\"b\"}] ", Item.class);
		assertEquals(2, items.length);
		assertEquals("b", items[1].name);
		assertEquals(0, items[1].count);

		// Inside an untyped map, nested objects and arrays become Maps and Lists that compare
		// equal to Map.of and Arrays.asList.
		Map<String, Object> map = JSONUtils.fromJson("{\"a\":1,\"b\":\"x\",\"c\":{\"d\":[{\"e\":2}]}}", HashMap.class);
		assertEquals(1, map.get("a"));
		assertEquals("x", map.get("b"));
		assertEquals(Map.of("d", Arrays.asList(Map.of("e", 2))), map.get("c"));
	}

	@Test
	void fromJsonRejectsTextThatIsNoJson() {
		// Empty text, a bare word, an unclosed object and an unclosed array all fail with the same
		// message.
		for (String text : new String[]{"", "hello", "{\"a\":1", "[1,2"}) {
			Throwable e = assertThrows(Throwable.class, () -> JSONUtils.fromJson(text, Item.class));
			assertEquals("Not Is Json String.", e.getMessage());
		}
		assertThrows(Throwable.class, () -> JSONUtils.fromJson("{}", null));
	}

	@Test
	void formatJsonIndentsByTwoSpaces() {
		String formatted = JSONUtils.formatJson("{\"a\":[1,2],\"b\":{\"c\":\"x, {y}\"}}");
		// Each { or [ ends its line and adds two spaces of indent, each comma between values
		// starts a new line, and each closing bracket drops back; braces and the comma inside the
		// string "x, {y}" are left in place.
		assertEquals("{\n  \"a\":[\n    1,\n    2\n  ],\n  \"b\":{\n    \"c\":\"x, {y}\"\n  }\n}", formatted);
		// The escaped quote does not end the string, so the comma after it stays on the line.
		assertEquals("[\n  \"q\\\",\"\n]", JSONUtils.formatJson("[\"q\\\",\"]"));
		// Text that opens like JSON but does not parse comes back as it is.
		assertEquals("{\"a\":1, ", JSONUtils.formatJson("{\"a\":1, "));
		assertNull(JSONUtils.formatJson(null));
	}
}

/*
 * Tests RegexUtils helpers. These are: split with an optional limit, first and all replacement,
 * whole-input matching that returns false for a null argument, regex returning matched texts or
 * per-match group lists as MyList, the error string given for a bad pattern, and the Match
 * iterator with named groups and positions.
 */
package com.zaltelio.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.LinkedList;

import com.zaltelio.getpost.MyList;
import org.junit.jupiter.api.Test;

class RegexUtilsTest {

	@Test
	void splitReplaceAndMatches() {
		assertArrayEquals(new String[]{"a", "b", "c"}, RegexUtils.split("a1b22c33", "\\d+"));
		// Limit 2 splits once, so "b22c33" stays whole.
		assertArrayEquals(new String[]{"a", "b22c33"}, RegexUtils.split("a1b22c33", "\\d+", 2));
		assertEquals("a#b22c", RegexUtils.replaceFirst("a1b22c", "\\d+", "#"));
		assertEquals("a<1>b<22>c", RegexUtils.replaceAll("a1b22c", "(\\d+)", "<$1>"));
		assertTrue(RegexUtils.matches("2024-01", "\\d{4}-\\d{2}"));
		// matches needs the entire input to match, so a trailing "x" fails.
		assertFalse(RegexUtils.matches("2024-01x", "\\d{4}-\\d{2}"));
		assertFalse(RegexUtils.matches(null, "x"));
		assertFalse(RegexUtils.matches("x", null));
	}

	@Test
	void regexWholeAndGrouped() {
		assertEquals(Arrays.asList("1", "22"), RegexUtils.regex("a1b22c", "\\d+"));
		assertEquals(0, RegexUtils.regex("abc", "\\d+").size());
		// An empty pattern matches an empty string at each position, and those empty matches are
		// not returned.
		assertEquals(0, RegexUtils.regex("abc", "", true).size());
		assertEquals(0, RegexUtils.regex("abc", "").size());

		// With true, each match gives a list of its capture groups, without the whole match.
		MyList<MyList<String>> groups = RegexUtils.regex("a1 b22 c", "([a-z])(\\d+)", true);
		assertEquals(Arrays.asList(Arrays.asList("a", "1"), Arrays.asList("b", "22")), groups);
		// Groups that took no part are left out.
		assertEquals(Arrays.asList(Arrays.asList("b")), RegexUtils.regex("b", "(a)|(b)", true));
	}

	@Test
	void badPatternGivesTheErrorText() {
		// A bad pattern does not throw: the list holds one string that begins with a fixed prefix
		// and names the exception.
		MyList<String> result = RegexUtils.regex("x", "(unclosed");
		assertEquals(1, result.size());
		assertTrue(result.get(0).startsWith("正则表达式有误："));
		assertTrue(result.get(0).contains("PatternSyntaxException"));
		// A null pattern in the grouped form gives the same error string, nested one level deeper.
		assertTrue(RegexUtils.regex("x", null, true).get(0).get(0).startsWith("正则表达式有误："));
	}

	@Test
	void matchReadsNamedAndNumberedGroups() {
		// The escaped "\\(", the class "[(]" and the lookbehind open no group; "(\\w)" is group 1
		// and "num" group 2.
		RegexUtils.Match match = RegexUtils.match("k:x(42) k:y(7)", "(?<=:)(\\w)\\((?<num>[(\\d]+)\\)");
		assertTrue(match.hasNext());
		RegexUtils.MatchResult first = match.next();
		assertArrayEquals(new String[]{"num"}, first.getGroupNames());
		assertTrue(first.containsGroupName("num"));
		// getCount counts capture groups only, and getGroup(n) is zero-based over them, so 0 is
		// "(\\w)"; getGroup() without an index is the whole match.
		assertEquals(2, first.getCount());
		assertEquals("x(42)", first.getGroup());
		assertEquals("x", first.getGroup(0));
		assertEquals("42", first.getGroup(1));
		assertEquals("42", first.getGroup("num"));
		// In "k:x(42)" the 'x' is at 2, '(' at 3, "42" at 4 to 6 and ')' at 6, so the whole match
		// spans 2 to 7 and num spans 4 to 6, ends exclusive.
		assertEquals(2, first.getStart());
		assertEquals(7, first.getEnd());
		assertEquals(4, first.getStart("num"));
		assertEquals(first.getStart(1), first.getStart("num"));
		assertEquals(6, first.getEnd("num"));
		assertThrows(RuntimeException.class, () -> first.getGroup("none"));
		// Only indexes 0 and 1 exist, and an unknown name throws too.
		assertThrows(RuntimeException.class, () -> first.getGroup(2));

		// nextAll collects the remaining match "y(7)" and leaves the iterator empty.
		LinkedList<RegexUtils.MatchResult> rest = match.nextAll();
		assertEquals(1, rest.size());
		assertEquals("7", rest.get(0).getGroup("num"));
		assertFalse(match.hasNext());
	}
}

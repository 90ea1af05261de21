package com.zaltelio.regex;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * @Description 正则表达式，交给 java.util.regex.Pattern 处理
 */
public final class Pattern {
	private final java.util.regex.Pattern pattern;
	/**
	 * This is built on first use and kept; two threads that race build equal maps.
	 */
	private Map<String, Integer> namedGroups;

	private Pattern (java.util.regex.Pattern pattern) {
		this.pattern = pattern;
	}

	public static Pattern compile (String regex) {
		return new Pattern(java.util.regex.Pattern.compile(regex));
	}

	public static boolean matches (String regex, CharSequence input) {
		return java.util.regex.Pattern.matches(regex, input);
	}

	/**
	 * A limit of 0 drops trailing empty strings, and a negative limit keeps them.
	 */
	public String[] split (CharSequence input, int limit) {
		return pattern.split(input, limit);
	}

	public Matcher matcher (CharSequence input) {
		return new Matcher(this, pattern.matcher(input));
	}

	/**
	 * 命名捕获组的组名和组号
	 * java.util.regex.Pattern keeps this map out of reach on Java 17, so it is read from the
	 * pattern text: every unescaped "(" outside a character class that is not followed by "?"
	 * opens a capturing group, and so does "(?<name>", but not the lookbehinds "(?<=" and "(?<!".
	 */
	public Map<String, Integer> namedGroups () {
		if (namedGroups != null) {
			return namedGroups;
		}
		Map<String, Integer> map = new LinkedHashMap<String, Integer>();
		String regex = pattern.pattern();
		int count = 0;
		int classDepth = 0;
		for (int i = 0; i < regex.length(); i++) {
			char c = regex.charAt(i);
			if (c == '\\') {
				// \Q...\E quotes everything up to \E.
				if (i + 1 < regex.length() && regex.charAt(i + 1) == 'Q') {
					int e = regex.indexOf("\\E", i + 2);
					// Pointing at the "E" lets the loop step past it; an unclosed \Q quotes the
					// rest of the pattern.
					i = e < 0 ? regex.length() : e + 1;
				} else {
					// This skips the escaped character, so "\(" opens no group.
					i++;
				}
			} else if (c == '[') {
				// The depth counts nested classes such as "[a[b]]".
				classDepth++;
				// A "]" right after "[" or "[^" is a literal, not the end of the class.
				if (regex.startsWith("^", i + 1)) {
					i++;
				}
				if (regex.startsWith("]", i + 1)) {
					i++;
				}
			} else if (c == ']' && classDepth > 0) {
				classDepth--;
			} else if (c == '(' && classDepth == 0) {
				// Other "(?" forms, such as "(?:", "(?=" and "(?i)", capture nothing.
				if (!regex.startsWith("?", i + 1)) {
					count++;
				} else if (regex.startsWith("?<", i + 1) && !regex.startsWith("?<=", i + 1) && !regex.startsWith("?<!", i + 1)) {
					count++;
					int e = regex.indexOf('>', i + 3);
					// The name runs from after "(?<" to ">", e.g. "(a)(?<n>b)" maps n to 2.
					map.put(regex.substring(i + 3, e), Integer.valueOf(count));
					// This jumps past the name, so nothing inside it is read as syntax.
					i = e;
				}
			}
		}
		namedGroups = map;
		return map;
	}
}

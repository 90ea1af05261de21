/*
 * Pairs a JDK matcher with the wrapper Pattern that created it, so pattern() returns that wrapper;
 * every other method forwards to the JDK matcher and shares its match state, so find must succeed
 * before group, start or end are read.
 */
package com.zaltelio.regex;

/**
 * @Description 匹配器，交给 java.util.regex.Matcher 处理
 */
public final class Matcher {
	private final Pattern pattern;
	private final java.util.regex.Matcher matcher;

	/**
	 * Package-private, so instances come from Pattern.matcher.
	 */
	Matcher (Pattern pattern, java.util.regex.Matcher matcher) {
		this.pattern = pattern;
		this.matcher = matcher;
	}

	public Pattern pattern () {
		return pattern;
	}

	public boolean find () {
		return matcher.find();
	}

	public String group () {
		return matcher.group();
	}

	public String group (int group) {
		return matcher.group(group);
	}

	/**
	 * A name not in the pattern makes the JDK matcher throw IllegalArgumentException.
	 */
	public String group (String name) {
		return matcher.group(name);
	}

	public int groupCount () {
		return matcher.groupCount();
	}

	public int start () {
		return matcher.start();
	}

	public int start (int group) {
		return matcher.start(group);
	}

	public int start (String name) {
		return matcher.start(name);
	}

	public int end () {
		return matcher.end();
	}

	public int end (int group) {
		return matcher.end(group);
	}

	public int end (String name) {
		return matcher.end(name);
	}

	public String replaceFirst (String replacement) {
		return matcher.replaceFirst(replacement);
	}

	public String replaceAll (String replacement) {
		return matcher.replaceAll(replacement);
	}
}

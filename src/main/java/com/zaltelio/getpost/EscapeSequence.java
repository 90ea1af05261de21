package com.zaltelio.getpost;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named HTML entities and the text each stands for, in the order HtmlDecoder replaces them.
 * "&amp;" comes last, so that "&amp;lt;" gives "&lt;".
 */
public class EscapeSequence{
	/**
	 * LinkedHashMap keeps insertion order, and that order is the order of replacement.
	 */
	private static LinkedHashMap<String,String> map=new LinkedHashMap<String,String>();
	static{
		map.put("&lt;","<");
		map.put("&gt;",">");
		map.put("&quot;","\"");
		map.put("&apos;","'");
		map.put("&nbsp;","\u00A0");
		map.put("&copy;","\u00A9");
		map.put("&reg;","\u00AE");
		map.put("&trade;","\u2122");
		map.put("&times;","\u00D7");
		map.put("&divide;","\u00F7");
		map.put("&middot;","\u00B7");
		map.put("&hellip;","\u2026");
		map.put("&ndash;","\u2013");
		map.put("&mdash;","\u2014");
		map.put("&lsquo;","\u2018");
		map.put("&rsquo;","\u2019");
		map.put("&ldquo;","\u201C");
		map.put("&rdquo;","\u201D");
		map.put("&laquo;","\u00AB");
		map.put("&raquo;","\u00BB");
		map.put("&yen;","\u00A5");
		map.put("&euro;","\u20AC");
		// This entry must stay last; moved first, "&amp;lt;" would become "<".
		map.put("&amp;","&");
	}
	/**
	 * The shared map itself is returned, so any change to it affects every later decode.
	 */
	public static Map<String,String> getMap(){
		return map;
	}
}

package com.zaltelio.utils;

import com.zaltelio.getpost.MyList;
import com.zaltelio.regex.Matcher;
import com.zaltelio.regex.Pattern;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * @Description 正则表达式工具类
 */

public class RegexUtils {

	/**
	 * 用正则表达式把字符串根据给定的限制分隔成子字符串。
	 * @param input 需要分隔的字符串
	 * @param regex 正则表达式
	 * @param max 结果数组的长度限制
	 * @return 分隔后的字符串数组
	 */
	public static String[] split (String input, String regex, int max) {
		// The regex is compiled again on every call; callers splitting many inputs with one
		// pattern pay that cost each time.
		return Pattern.compile(regex).split(input, max);
	}
	
	/**
	 * 用正则表达式把字符串分隔成子字符串。
	 * @param input 需要分隔的字符串
	 * @param regex 正则表达式
	 * @return 分隔后的字符串数组
	 */
	public static String[] split (String input, String regex) {
		return split(input, regex, 0);
	}
	
	/**
	 * 替换字符串中匹配正则表达式的第一个子字符串。
	 * @param input 需要替换的字符串
	 * @param regex 正则表达式
	 * @param replace 替换的字符串
	 * @return 替换后的字符串
	 */
	public static String replaceFirst (String input, String regex, String replace) {
		// Like replaceAll below, this compiles the pattern on every call and passes null input or
		// regex straight through; only matches() guards against null.
		return Pattern.compile(regex).matcher(input).replaceFirst(replace);
	}

	/**
	 * 替换字符串中所有匹配正则表达式的子字符串。
	 * @param input 需要替换的字符串
	 * @param regex 正则表达式
	 * @param replace 替换的字符串
	 * @return 替换后的字符串
	 */
	public static String replaceAll (String input, String regex, String replace) {
		return Pattern.compile(regex).matcher(input).replaceAll(replace);
	}
	 
	/**
	 * 验证整个字符串是否匹配正则表达式
	 * @param input 需要验证的字符串
	 * @param regex 正则表达式
	 * @return true匹配成功;false匹配失败，任一参数为null时也返回false
	 */
	public static boolean matches (String input, String regex) {
		// Only this method returns false on null; the other helpers hand null on to Pattern.
		if (input == null || regex == null) {
			return false;
		}
		return Pattern.matches(regex, input);
	}
	
	/**
	 * 用正则表达式取出感兴趣的分组
	 * @param input 需要匹配的字符串
	 * @param regex 正则表达式
	 * @return 返回内部容器对象
	 */
	public static Match match (String input, String regex) {
		return new Match(input, regex);
	}
	
	/**
	 * 提取出字符串中所有匹配的子字符串
	 * @param input 需要提取的字符串
	 * @param regex 正则表达式
	 * @return 返回提取出得字符串
	 */
	public static MyList<String> regex (String input, String regex) {
		// The non-grouped form adds exactly one inner list, and the error path does too, so index 0
		// holds either all whole-match texts or the error message. An empty regex adds none and
		// gives an empty list.
		MyList<MyList<String>> sou = regex(input, regex, false);
		return sou.size() > 0 ? sou.get(0) : new MyList<String>();
	}

	/**
	 * 提取出字符串中的子字符串
	 * @param input 需要提取的字符串
	 * @param regex 正则表达式
	 * @param group 是否分组表示
	 * @return 返回提取出得子字符串
	 */
	public static MyList<MyList<String>> regex (String input, String regex, boolean group) {
		try {
			MyList<MyList<String>> sou = new MyList<MyList<String>>();

			// An empty regex skips matching and returns an empty outer list. A null regex throws
			// here and is answered by the catch block below.
			if (!regex.equals("")) {
				Matcher m = Pattern.compile(regex).matcher(input);

				if (group) {
					while (m.find()) {
						MyList<String> tem = new MyList<String>();

						for (int z = 1; z <= m.groupCount(); z++) {
							String str = m.group(z);
							// Groups that took no part in the match are skipped. Positions in tem
							// therefore do not follow group numbers: "(a)|(b)" on "b" gives ["b"],
							// not [null, "b"].
							if (str != null) {
								tem.add(str);
							}
						}

						// A match whose groups were all null adds nothing, so the outer list can
						// be shorter than the number of matches.
						if (tem.size() > 0) {
							sou.add(tem);
						}
					}
				} else {
					MyList<String> tem = new MyList<String>();

					while (m.find()) {
						String str = m.group();
						if (str != null) {
							tem.add(str);
						}
					}

					// Added even when empty, so the two-argument regex() can take element 0.
					sou.add(tem);
				}
			}

			return sou;
		} catch (Throwable e) {
			MyList<MyList<String>> sou = new MyList<MyList<String>>();
			MyList<String> temp = new MyList<String>();
			temp.add(new StringBuffer("正则表达式有误：").append(readerror(e)).toString());
			sou.add(temp);
			return sou;
		}
	}

	/**
	 * Renders the full stack trace as text using the platform default charset. If that fails, it
	 * falls back to the throwable's toString().
	 */
	private static String readerror (Throwable throwable) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(bos);
			throwable.printStackTrace(ps);
			bos.close();
			byte[] byt = bos.toByteArray();
			return new String(byt);
		} catch (Throwable e) {
			return throwable.toString();
		}
	}
	
	/*
	 * 取出想要的内容
	 */
	public static class Match {
		private Matcher sou;

		Match (String input, String regex) {
			// One matcher serves this object for its whole life. Matching state advances only
			// through hasNext().
			sou = Pattern.compile(regex).matcher(input);
		}

		/**
		 * 尝试查找与该模式匹配的输入序列的下一个子序列
		 * @return 当且仅当匹配的子序列时才为 true
		 */
		public boolean hasNext () {
			// Each call moves to the next match, so calling it twice skips one. next() does not
			// advance and reads the match found by the last hasNext().
			return sou.find();
		}

		/**
		 * 返回此匹配器找到的前一个匹配项
		 * @return 内容数组
		 */
		public MatchResult next () {
			// Values are copied out of the matcher, so the result stays valid after later find()
			// calls.
			return new MatchResult(sou);
		}

		/**
		 * 尝试从对象下一个顺序查找与该模式匹配，并将匹配保存到该类的对象
		 * @return 内容数组
		 */
		public LinkedList<MatchResult> nextAll () {
			LinkedList<MatchResult> list = new LinkedList<MatchResult>();
			try {
				// Any failure ends collection quietly. The list then holds the matches gathered
				// before the failure.
				while (this.hasNext()) {
					list.add(this.next());
				}
			} catch (Throwable e) {}
			return list;
		}
	}
	
	public static class MatchResult {
		private LinkedHashMap<Object, Integer> starts;
		private LinkedHashMap<Object, Integer> ends;
		private LinkedHashMap<Object, String> groups;
		private String[] groupNames;
		private int count;
		private int start;
		private int end;
		private String group;

		MatchResult (Matcher temp) {
			starts = new LinkedHashMap<Object, Integer>();
			ends = new LinkedHashMap<Object, Integer>();
			groups = new LinkedHashMap<Object, String>();
			
			count = temp.groupCount();
			start = temp.start();
			end = temp.end();
			group = temp.group();

			// Group names come from a method named "namedGroups" on the pattern, found by
			// reflection. The map keys are taken to be Strings by the toArray below.
			Map<?, ?> map = (Map<?, ?>) MethodUtils.callMethod(temp.pattern(), "namedGroups", new Class[0], new Object[0]);

			groupNames = map.keySet().toArray(new String[map.size()]);

			for (int z = 0; z < groupNames.length; z++) {
				String name = groupNames[z];
				// Named entries use String keys and numbered entries use Integer keys in the same
				// maps, so a name and a number never collide.
				starts.put(name, new Integer(temp.start(name)));
				ends.put(name, new Integer(temp.end(name)));
				groups.put(name, temp.group(name));
			}

			for (int z = 1; z <= temp.groupCount(); z++) {
				// Numbered keys are shifted down by one, so key 0 is capture group 1 and the whole
				// match is reached only through getGroup(). Example: "(\d+)-(\d+)" on "12-34"
				// gives getGroup(0)="12", getGroup(1)="34", getGroup()="12-34".
				starts.put(new Integer(z - 1), new Integer(temp.start(z)));
				ends.put(new Integer(z - 1), new Integer(temp.end(z)));
				groups.put(new Integer(z - 1), temp.group(z));
			}
		}

		/**
		 * 取出正则表达式里面标识的组名
		 * @return 返回组名
		 */
		public String[] getGroupNames () {
			return groupNames;
		}

		/**
		 * 取出正则表达式中捕获组的个数
		 * @return 返回个数
		 */
		public int getCount () {
			return count;
		}

		/**
		 * 返回以前匹配的初始索引
		 * @return 返回索引
		 */
		public int getStart () {
			return start;
		}

		/**
		 * 返回以前匹配的初始索引
		 * @param group 组索引，从0开始，0对应第一个捕获组
		 * @return 子序列中所拥有的索引
		 */
		public int getStart (int group) {
			return this._getStart(new Integer(group));
		}

		/**
		 * 返回以前匹配的初始索引
		 * @param group 组名
		 * @return 子序列中所拥有的索引
		 */
		public int getStart (String group) {
			return this._getStart(group);
		}

		/*
		 * 返回以前匹配的初始索引
		 */
		private int _getStart (Object temp) {
			// An unknown index or name throws instead of returning -1. A group that did not take
			// part still has an entry.
			if (starts.containsKey(temp)) {
				return starts.get(temp).intValue();
			} else {
				throw new RuntimeException("Wrong operation.");
			}
		}

		/**
		 * 返回匹配的最后一个字符之后的偏移量
		 * @return 返回索引
		 */
		public int getEnd () {
			return end;
		}

		/**
		 * 返回匹配的最后一个字符之后的偏移量
		 * @param group 组索引，从0开始，0对应第一个捕获组
		 * @return 子序列中所拥有的索引
		 */
		public int getEnd (int group) {
			return this._getEnd(new Integer(group));
		}

		/**
		 * 返回匹配的最后一个字符之后的偏移量
		 * @param group 组名
		 * @return 子序列中所拥有的索引
		 */
		public int getEnd (String group) {
			return this._getEnd(group);
		}

		/*
		 * 返回匹配的最后一个字符之后的偏移量
		 */
		private int _getEnd (Object temp) {
			if (ends.containsKey(temp)) {
				return ends.get(temp).intValue();
			} else {
				throw new RuntimeException("Wrong operation.");
			}
		}

		/**
		 * 返回匹配的字符串
		 * @return 返回字符串
		 */
		public String getGroup () {
			return group;
		}

		/**
		 * 返回匹配的字符串
		 * @param group 组索引，从0开始，0对应第一个捕获组
		 * @return 字符串
		 */
		public String getGroup (int group) {
			return this._getGroup(new Integer(group));
		}

		/**
		 * 返回匹配的字符串
		 * @param group 组名
		 * @return 字符串
		 */
		public String getGroup (String group) {
			return this._getGroup(group);
		}

		/*
		 * 返回匹配的字符串
		 */
		private String _getGroup (Object temp) {
			if (groups.containsKey(temp)) {
				// A known group that did not take part returns null. An unknown key throws.
				return groups.get(temp);
			} else {
				throw new RuntimeException("Wrong operation.");
			}
		}

		/**
		 * 返回是否存在已命名捕获组名
		 * @param group 组名
		 * @return true 存在; false不存在
		 */
		public boolean containsGroupName (String group) {
			String[] names = this.getGroupNames();

			for (int z = 0; z < names.length; z++) {
				if (names[z].equals(group)) return true;
			}

			return false;
		}
	}
}

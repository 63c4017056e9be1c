package com.elvefen.faces.android.utility.e164;

/**
 * <p>
 * 仅封装一些简单的处理函数.
 * </p>
 * 
 */
class ConvertFunction {
	
	/**
	 * Codes chosen by the name prefix in the constructor; -1 means unset and makes the constructor
	 * throw.
	 */
	public static final int FUNC_REPLACE_FIRST = 0;
	public static final int FUNC_REPLACE_ALL = 1;
	
	private int m_function = -1;
	private String m_param1 = null;
	private String m_param2 = null;
	
	private String m_rawFunction = null;
	
	/**
	 * <p>
	 * ConvertFunction 支持如下格式的字符串
	 * </p>
	 * <ul>
	 * <li>FUNC_REPLACE_FIRST($0,$1)
	 * <li>FUNC_REPLACE_ALL($0,$1)
	 * </ul>
	 * @param data
	 * @throws IllegalArgumentException 函数格式不合法时抛出.
	 */
	ConvertFunction(String data) {
		if (data.startsWith("FUNC_REPLACE_FIRST")) {
			m_function = FUNC_REPLACE_FIRST;
		} else if (data.startsWith("FUNC_REPLACE_ALL")) {
			m_function = FUNC_REPLACE_ALL;
		}
		// Text from the first "(" to the last "," is param1 and the rest up to the last ")" is
		// param2, so a comma inside param1 is kept, e.g. "FUNC_REPLACE_ALL(a,b,c)" gives "a,b" and
		// "c".
		int first = data.indexOf('(');
		int last = data.lastIndexOf(',');
		int end = data.lastIndexOf(')');
		if (m_function < 0 || first < 0 || last < 0 || end < 0) {
			throw new IllegalArgumentException("Illegal function: "+data);
		}
		// Throws StringIndexOutOfBoundsException rather than IllegalArgumentException when the
		// comma comes before "(" or after ")".
		m_param1 = data.substring(first+1, last).trim();
		m_param2 = data.substring(last+1, end).trim();
		this.m_rawFunction = data;
	}
	
	/**
	 * <p>
	 * 执行函数: 先将两个参数中的 $CC 替换为 cc, 再用 param1 匹配 source 并替换为 param2
	 * (只替换第一个或全部替换).
	 * </p>
	 * @param source
	 * @param cc
	 * @return
	 */
	public String doFunction(String source, String cc) {
		String param1 = replaceCCToCCode(m_param1, cc);
		String param2 = replaceCCToCCode(m_param2, cc);

		if (m_function == FUNC_REPLACE_FIRST) {
			// param1 is a regular expression and param2 a replacement string, so "$1" refers to
			// groups and a literal "$" must be escaped.
			return source.replaceFirst(param1, param2);
		} else if (m_function == FUNC_REPLACE_ALL) {
			return source.replaceAll(param1, param2);
		} else {
			return null;
		}
	}
	
	private String replaceCCToCCode(String input, String cc) {
		if (input.contains("$CC")) {
			return input.replace("$CC", cc);
		}
		return input;
	}
	
	/**
	 * 返回 ConvertFunction 的 字符串，格式为：
	 * <ul>
	 * 	<li>FUNC_REPLACE_FIRST(m_param1,m_param2)</li>
	 * 	<li>FUNC_REPLACE_ALL(m_param1,m_param2)</li>
	 * </ul>
	 */
	@Override
	public String toString() {
		return m_rawFunction;
	}
	
}

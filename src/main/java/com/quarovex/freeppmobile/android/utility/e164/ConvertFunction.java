/*
 * Parses a rule's output text of the form FUNC_REPLACE_FIRST(a, b) or FUNC_REPLACE_ALL(a, b) and
 * applies it to a number as a regex replacement. Before use, $CC in either argument is swapped for
 * the country code.
 */
package com.quarovex.freeppmobile.android.utility.e164;

class ConvertFunction {

	public final static int FUNC_REPLACE_FIRST = 0;
	public final static int FUNC_REPLACE_ALL = 1;

	private int m_function = -1;
	private String m_param1 = null;
	private String m_param2 = null;
	private String m_rawFunction = null;

	ConvertFunction(String func) {
		if (func.startsWith("FUNC_REPLACE_FIRST"))
			m_function = FUNC_REPLACE_FIRST;
		else if (func.startsWith("FUNC_REPLACE_ALL"))
			m_function = FUNC_REPLACE_ALL;
		int idx1 = func.indexOf('(');
		int idx2 = func.lastIndexOf(',');
		int idx3 = func.lastIndexOf(')');
		if (m_function < 0 || idx1 < 0 || idx2 < 0 || idx3 < 0) {
			throw new IllegalArgumentException("Illegal function: " + func);
		}
		// The first argument runs from after the first '(' to the last comma, and the second from
		// there to the last ')'; so for FUNC_REPLACE_FIRST(^0, +$CC) with code 886, doFunction
		// turns 0912 into +886912.
		m_param1 = func.substring(idx1 + 1, idx2).trim();
		m_param2 = func.substring(idx2 + 1, idx3).trim();
		m_rawFunction = func;
	}

	public String doFunction(String raw, String countryCode) {
		String res = null;
		if (m_function == FUNC_REPLACE_FIRST) {
			res = raw.replaceFirst(replaceCCToCCode(m_param1, countryCode), replaceCCToCCode(m_param2, countryCode));
		} else if (m_function == FUNC_REPLACE_ALL) {
			res = raw.replaceAll(replaceCCToCCode(m_param1, countryCode), replaceCCToCCode(m_param2, countryCode));
		}
		return res;
	}

	private String replaceCCToCCode(String original, String countryCode) {
		if (original.contains("$CC")) {
			return original.replace("$CC", countryCode);
		} else {
			return original;
		}
	}

	@Override
	public String toString() {
		return m_rawFunction;
	}

}

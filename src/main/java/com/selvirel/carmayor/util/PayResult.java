/*
 * Parses the raw answer once, in the constructor, into resultStatus and result; the memo part is
 * not kept. A null input, or one without a part, leaves that field null.
 */
package com.selvirel.carmayor.util;

/**
 * The payment SDK's answer, "resultStatus={..};memo={..};result={..}", split into its parts.
 */
public class PayResult {

	private String resultStatus;
	private String result;

	public PayResult(String rawResult) {
		if (rawResult == null) {
			return;
		}
		int s = rawResult.indexOf("resultStatus={");
		if (s >= 0) {
			// 14 is the length of "resultStatus={", so the value runs from just after that brace
			// to the next "}".
			resultStatus = rawResult.substring(s + 14, rawResult.indexOf("}", s));
		}
		// result comes last and may itself hold braces, so it runs to the last '}'
		int r = rawResult.indexOf("result={");
		if (r >= 0) {
			// 8 is the length of "result={"; the end is the last "}" in the whole string.
			result = rawResult.substring(r + 8, rawResult.lastIndexOf("}"));
		}
	}

	/** "9000" success, "6001"/"6002" cancel or network failure. */
	public String getResultStatus() {
		return resultStatus;
	}

	/** The raw result string, holding &amp;trade_no="…" and &amp;out_trade_no="…". */
	public String getResult() {
		return result;
	}
}

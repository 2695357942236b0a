package com.mivenex.payment;

import java.util.Map;

/** The map PayTask.payV2 answers with: resultStatus (9000 paid, 6001 cancelled...), result, memo. */
public class PayResult {
	private String resultStatus = "";
	private String result = "";
	private String memo = "";

	public PayResult(Map<String, String> rawResult) {
		// A null map leaves all three fields empty.
		if (rawResult == null)
			return;
		for (Map.Entry<String, String> e : rawResult.entrySet()) {
			// Null values also become "", so the getters never return null; keys must match
			// exactly and others are ignored.
			String v = e.getValue() == null ? "" : e.getValue();
			if ("resultStatus".equals(e.getKey()))
				resultStatus = v;
			else if ("result".equals(e.getKey()))
				result = v;
			else if ("memo".equals(e.getKey()))
				memo = v;
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}

	public String getMemo() {
		return memo;
	}
}

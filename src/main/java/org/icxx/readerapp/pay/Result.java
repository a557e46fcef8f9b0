package org.icxx.readerapp.pay;

/**
 * A payment result string of the form resultStatus={..};memo={..};result={..}. A null or empty
 * string leaves every part null.
 */
public class Result {
	private String resultStatus;
	private String memo;
	private String result;

	public Result(String rawResult) {
		if (rawResult == null) {
			return;
		}
		for (String part : rawResult.split(";")) {
			int eq = part.indexOf("={");
			if (eq < 0 || !part.endsWith("}")) {
				continue;
			}
			String name = part.substring(0, eq).trim();
			String value = part.substring(eq + 2, part.length() - 1);
			if ("resultStatus".equals(name)) {
				resultStatus = value;
			} else if ("memo".equals(name)) {
				memo = value;
			} else if ("result".equals(name)) {
				result = value;
			}
		}
	}
}

/*
 * Static string helpers for null or empty defaults and for escaping text placed in XML.
 */
package common.utils;

public class Utils
{
	/**
	 * Both null and "" count as absent here, while nullToSpace maps only null.
	 */
	public static String nullToDefault(String value, String def) {
		return (value == null || value.equals("")) ? def : value;
	}

	public static String nullToSpace(String value) {
		return value == null ? "" : value;
	}

	/**
	 * & < > " ' as XML entities.
	 */
	public static String specialCharForXml(String value) {
		// null escapes to "" rather than to the text null.
		if (value == null)
			return "";
		// Sized to the input; it grows past that whenever an entity is added.
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}

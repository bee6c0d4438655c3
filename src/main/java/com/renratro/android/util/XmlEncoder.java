package com.renratro.android.util;

/**
 * Escapes text for hand-built XML.
 */
public class XmlEncoder
{
	/**
	 * Escapes the characters that would break out of a double-quoted attribute value or of
	 * element text: &amp;, &lt;, &gt; and &quot;. Escaping &gt; also keeps a value from ending a
	 * CDATA section with "]]&gt;". Other characters are left as they are. For example, a&lt;"b
	 * gives a&amp;lt;&amp;quot;b.
	 * 
	 * @param value
	 *            the text to escape
	 * @return the escaped text, or "" for <code>null</code>
	 */
	public static String encode(String value)
	{
		if (value == null)
		{
			return "";
		}

		// & is replaced first so the entities added next are not escaped again.
		return value.replace("&", "&amp;")
				.replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}
}

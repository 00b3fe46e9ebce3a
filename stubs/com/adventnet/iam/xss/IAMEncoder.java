// Stand-in for the sign-in framework's output encoder: HTML-escapes text for pages.
package com.adventnet.iam.xss;

public class IAMEncoder {

    /** The text with &amp;, &lt;, &gt;, &quot; and &#39; escaped, so it shows as text in HTML and in attributes. */
    public static String encodeHTML(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length() + 16);
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&':
                    out.append("&amp;");
                    break;
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                case '\'':
                    out.append("&#39;");
                    break;
                default:
                    out.append(c);
            }
        }
        return out.toString();
    }
}

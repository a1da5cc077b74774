/*
 * Escapes text character by character, replacing the four characters that would end an element or
 * a double-quoted attribute and copying all other characters unchanged.
 */
package app.text;

/**
 * Escaping of text put into HTML, as element text or as a double-quoted attribute value.
 */
public abstract class HtmlEscape {

    /** Replaces &amp;, &lt;, &gt; and &quot; with their entities; null gives "". */
    public static String escape(String text) {
        if (text == null) {
            return "";
        }
        // The builder is sized to the input length; each entity adds characters, so it grows past
        // that size when anything is replaced.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String escapeHtml(String text) {
        return escape(text);
    }
}

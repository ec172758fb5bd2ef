/*
 * Makes text XML-safe by replacing each special character with its entity, one char at a time.
 */
package jp.velvofen.zplayer;

public class XmlUtil {
    /**
     * Escapes the five characters that XML text and attribute values can't hold as they are.
     */
    public static String escape(String text) {
        StringBuilder builder = new StringBuilder();
        // Tom & "Jerry" becomes Tom &amp; &quot;Jerry&quot;. Every other character, non-ASCII
        // included, passes through unchanged.
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': builder.append("&amp;"); break;
                case '<': builder.append("&lt;"); break;
                case '>': builder.append("&gt;"); break;
                case '"': builder.append("&quot;"); break;
                case '\'': builder.append("&apos;"); break;
                default: builder.append(c);
            }
        }
        return builder.toString();
    }
}

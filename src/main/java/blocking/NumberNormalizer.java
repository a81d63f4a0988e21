/*
 * Trims the number, strips one leading +86 or 0086, then drops every non-digit; null gives an
 * empty string. For example, "+86 138-0013-8000" becomes "13800138000".
 */
package blocking;

/**
 * 号码归一化：去掉 +86 / 0086 国家码，只保留数字。
 */
public class NumberNormalizer {

    public static String normalize(String number) {
        if (number == null) {
            return "";
        }
        String trimmed = number.trim();
        if (trimmed.startsWith("+86")) {
            trimmed = trimmed.substring(3);
        } else if (trimmed.startsWith("0086")) {
            trimmed = trimmed.substring(4);
        }
        return trimmed.replaceAll("\\D", "");
    }
}

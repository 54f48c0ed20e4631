package com.sankuai.security.sdk.core.sql;

/**
 * Encodes a value to sit inside a single-quoted SQL string literal (MySQL rules). A single quote
 * is doubled, which closes nothing whether or not the server treats backslash as an escape.
 * A null input gives null.
 */
public class SqliSanitiser {

    public static String encodeForSQL(String content) {
        if (content == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(content.length() + 8);
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            switch (c) {
                case '\'':
                    sb.append("''");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\0':
                    sb.append("\\0");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\032':
                    sb.append("\\Z");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}

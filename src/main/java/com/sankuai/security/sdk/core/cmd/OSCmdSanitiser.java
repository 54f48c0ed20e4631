package com.sankuai.security.sdk.core.cmd;

/**
 * Encodes one argument for a POSIX shell command line: every ASCII character other than letters,
 * digits and "-_./,:@+=" gets a backslash, so ";", "|", "`", "$", quotes, spaces and the like
 * lose their meaning. A newline is quoted ('\n'), since a backslash before it would join the lines.
 * NUL, which no argument can hold, is dropped. A null input gives null.
 */
public class OSCmdSanitiser {

    private static final String PLAIN = "-_./,:@+=";

    public static String encodeForOS(String content) {
        if (content == null) {
            return null;
        }
        // Twice the length covers the worst case, where every character gets a backslash.
        StringBuilder sb = new StringBuilder(content.length() * 2);
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            // NUL is dropped silently: "a\0b" becomes "ab".
            if (c == '\0') {
                continue;
            }
            if (c == '\n') {
                // The newline is wrapped in single quotes, as quote, newline, quote.
                sb.append("'\n'");
                continue;
            }
            // Characters from 0x80 up pass unchanged. For example, "a b;c" becomes "a\ b\;c".
            boolean plain = c >= 0x80 || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || PLAIN.indexOf(c) >= 0;
            if (!plain) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }
}

package com.sankuai.security.sdk.core.sql;

import java.util.regex.Pattern;

/**
 * A table or column name that may be put into SQL text as is: letters, digits and underscores,
 * not starting with a digit, at most 64 characters, optionally qualified once ("db.table").
 */
public class SqlChecker {

    private static final Pattern IDENTIFIER =
            Pattern.compile("[A-Za-z_][A-Za-z0-9_]{0,63}(\\.[A-Za-z_][A-Za-z0-9_]{0,63})?");

    public static boolean isValidSqlIdentifier(String content) {
        return content != null && IDENTIFIER.matcher(content).matches();
    }
}

package com.sankuai.security.sdk.filter.xss;

/**
 * Sanitization rule for one request parameter, matched by exact name.
 */
public class Parameter {

    private String name;
    /**
     * 1, int/number strong guarantee
     * 2, if any choice, 'a'|'b'|'c' need user to configure
     * 3, if any pattern, regx need user to configure
     * 4, input contains "html tag" but safe; action: html escape
     * 5, input contains "javascript" but safe; action: javascript escape
     * 6, input contains "html" rich text; action: get safe html
     */
    private ParameterSanitizePolicyEnum sanitizePolicy;

    // detail info, like pattern
    private String sanitizePolicyContent;

    // if pattern not matches, use default value
    private String defaultValue;

    /**
     * With a null default, a failed number, pattern or choice check yields an empty string. Escape
     * policies never read it.
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Holds the regex for PATTERN_GUARANTEE or the "|"-separated options for CHOICE_GUARANTEE.
     */
    public String getSanitizePolicyContent() {
        return sanitizePolicyContent;
    }

    public void setSanitizePolicyContent(String sanitizePolicyContent) {
        this.sanitizePolicyContent = sanitizePolicyContent;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ParameterSanitizePolicyEnum getSanitizePolicy() {
        return sanitizePolicy;
    }

    public void setSanitizePolicy(ParameterSanitizePolicyEnum sanitizePolicy) {
        this.sanitizePolicy = sanitizePolicy;
    }
}

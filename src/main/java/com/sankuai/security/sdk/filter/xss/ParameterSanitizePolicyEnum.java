package com.sankuai.security.sdk.filter.xss;

/**
 * Config refers to these by constant name, as the JSON in the wrapper's main shows, so renaming
 * one breaks existing configs.
 */
public enum ParameterSanitizePolicyEnum {
    /**
     * 1, int/number strong guarantee
     * 2, if any choice, 'a'|'b'|'c' need user to configure
     * 3, if any pattern, regx need user to configure
     * 4, input contains "html tag" but safe; action: html escape
     * 5, input contains "javascript" but safe; action: javascript escape
     * 6, input contains "html" rich text; action: get safe html
     */
    NUMBER_GUARANTEE, PATTERN_GUARANTEE, CHOICE_GUARANTEE,
    HTML_ESCAPE, JAVASCRIPT_ESCAPE, RICH_TEXT_ESCAPE,
}

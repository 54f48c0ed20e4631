/*
 * Wraps a servlet request so that parameter reads come from a private HashMap copied from the
 * request, which code in the same package can then rewrite. sanitizeParameters walks the copied
 * keys, finds the Parameter rule with the same name, passes the first value through
 * sanitizeUsingPolicy and stores the array back. The pattern, choice and number policies keep a
 * passing value or substitute the rule's default, while the escape policies call SecSdk encoders.
 * All four parameter getters read the copy, so they reflect sanitizing only after
 * sanitizeParameters has run. A main method parses a JSON literal of path configurations with
 * fastjson and prints a few fields.
 */
package com.sankuai.security.sdk.filter.xss;

import com.alibaba.fastjson.JSONObject;
import com.sankuai.security.sdk.SecSdk;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class SanitizedParameterHttpRequestWrapper extends HttpServletRequestWrapper {

    /**
     * Returned for a value that fails the pattern check when its rule has no default value; the
     * two constants below do the same for the choice and number checks.
     */
    private static final String PATTERN_NOT_MATCHES_DEFAULT_STRING = "";

    private static final String CHOICE_NOT_CONTAINS_DEFAULT_STRING = "";

    private static final String NUMBER_NOT_MATCHES_DEFAULT_STRING = "";

    //使用map来存储参数
    private Map<String, String[]> paramsMap = new HashMap<>();

    //初始化时将复制参数列表到map中
    @SuppressWarnings("unchecked")
    public SanitizedParameterHttpRequestWrapper(HttpServletRequest request) {
        super(request);

        // putAll copies the entries but not the String[] arrays, so the map holds the very arrays
        // the request returned, and writing valueSet[0] later changes those arrays too.
        this.paramsMap.putAll(request.getParameterMap());
    }

    @Override
    public String getParameter(String name) {
        // Returns only the first value, and null both for an unknown name and for a null or
        // zero-length array; for a=1&a=2 it gives 1.
        String[] values = paramsMap.get(name);
        if (values == null || values.length == 0) {
            return null;
        }

        return values[0];
    }

    @Override
    public String[] getParameterValues(String name) {
        // Hands back the stored array itself, so a caller that writes into it changes what later
        // getParameter calls return.
        return paramsMap.get(name);
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return new Enumeration<String>() {

            // Iterates the live key set; adding or removing a key while a caller is still
            // enumerating makes the next call throw ConcurrentModificationException, as HashMap
            // iterators fail fast.
            private Iterator<String> iterator = paramsMap.keySet().iterator();

            @Override
            public boolean hasMoreElements() {
                return iterator.hasNext();
            }

            @Override
            public String nextElement() {
                return iterator.next();
            }
        };
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        // Returns the internal mutable map, not the request's, so writes by callers go straight
        // into the parameters this wrapper serves.
        return this.paramsMap;
    }

    //重置一个参数
    private void resetParamMap(String key, String[] value) {
        this.paramsMap.put(key, value);
    }

    /**
     * Package-private, so only code in this package can trigger sanitizing, and it must run before
     * downstream code reads parameters. A null or empty rule list leaves every value untouched.
     */
    void sanitizeParameters(List<Parameter> toSanitizeParamList) {
        if (null == toSanitizeParamList || 0 == toSanitizeParamList.size()) {
            return;
        }

        for (final String key : paramsMap.keySet()) {
            // Keys without a rule of the same name are skipped; the lookup is a linear scan, so
            // the work grows with keys times rules.
            Parameter parameter = findParameterWithNameFromList(key, toSanitizeParamList);
            if (parameter == null) {
                continue;
            }

            String[] valueSet = paramsMap.get(key);
            if (null == valueSet || 0 >= valueSet.length) {
                continue;
            }
            // Only index 0 is rewritten: for id=5&id=x under a number rule, getParameter gives 5
            // while getParameterValues still holds x as the second entry.
            valueSet[0] = sanitizeUsingPolicy(valueSet[0], parameter);

            // The key already exists, so put only replaces a value and is not a structural change;
            // that is why calling it inside the keySet loop does not throw
            // ConcurrentModificationException.
            resetParamMap(key, valueSet);
        }

        return;
    }

    private String sanitizeUsingPolicy(String val, Parameter parameter) {
        // isBlank treats null, empty and whitespace-only strings alike, so three spaces pass
        // through unchanged under every policy, NUMBER_GUARANTEE included; a rule with no policy
        // also leaves the value as it is.
        if (StringUtils.isBlank(val) || parameter == null || parameter.getSanitizePolicy() == null) {
            return val;
        }

        ParameterSanitizePolicyEnum parameterSanitizePolicyEnum = parameter.getSanitizePolicy();
        if (ParameterSanitizePolicyEnum.PATTERN_GUARANTEE == parameterSanitizePolicyEnum) {
            String pattern = parameter.getSanitizePolicyContent();
            // String.matches must match the whole value: with pattern [0-9]{1,3}, 42 is kept while
            // 42a or 1234 is replaced by the default value. A malformed pattern makes matches
            // throw PatternSyntaxException out of this method.
            if (isMatchesGivenPattern(val, pattern)) {
                // 配置正确情况下，不会出现配置正则本身就不正确的情况
                return val;
            } else if (parameter.getDefaultValue() == null) {
                return PATTERN_NOT_MATCHES_DEFAULT_STRING;
            } else {
                return parameter.getDefaultValue();
            }

        } else if (ParameterSanitizePolicyEnum.CHOICE_GUARANTEE == parameterSanitizePolicyEnum) {
            // The bar is escaped because split takes a regular expression, and a bare | would
            // split between every character. A null policy content throws NullPointerException
            // here, while the pattern branch accepts a blank pattern.
            String[] choices = parameter.getSanitizePolicyContent().split("\\|");
            if (isChoicesContainsValue(val, choices)) {
                // 配置正确情况下，不会出现choice本身就不正确的情况
                return val;
            } else if (parameter.getDefaultValue() == null) {
                return CHOICE_NOT_CONTAINS_DEFAULT_STRING;
            } else {
                return parameter.getDefaultValue();
            }
        } else {
            // The two earlier branches handle PATTERN_GUARANTEE and CHOICE_GUARANTEE, so the
            // switch covers the other four; its three escape cases always return a transformed
            // value and never use the default value.
            switch (parameterSanitizePolicyEnum) {
                case NUMBER_GUARANTEE:
                    // NumberUtils.isNumber accepts valid Java number literals with signs,
                    // decimals, exponents, 0x hex and type suffixes, so -3.5, 1e3, 0x1F and 123L
                    // pass while 12abc does not.
                    if (NumberUtils.isNumber(val)) {
                        return val;
                    } else if (parameter.getDefaultValue() == null) {
                        return NUMBER_NOT_MATCHES_DEFAULT_STRING;
                    } else {
                        return parameter.getDefaultValue();
                    }
                case HTML_ESCAPE:
                    return SecSdk.encodeForHTML(val);
                case JAVASCRIPT_ESCAPE:
                    return SecSdk.encodeForJavaScript(val);

                case RICH_TEXT_ESCAPE:
                    return SecSdk.getCleanHTML(val);
            }
        }
        // Reached only for a policy without a case in the switch, which then keeps the value
        // unchanged; the compiler also requires it because the switch has no default.
        return val;
    }

    private boolean isMatchesGivenPattern(String value, String pattern) {
        if (StringUtils.isBlank(value)) {
            return true;
        }

        if (StringUtils.isBlank(pattern)) {
            // 配置错误默认匹配
            return true;
        }
        return value.matches(pattern);
    }

    private boolean isChoicesContainsValue(String value, String[] choices) {
        if (StringUtils.isBlank(value)) {
            return true;
        }

        if (choices == null || choices.length == 0) {
            // 配置错误默认匹配
            return true;
        }

        for (String choice : choices) {
            // Each choice is trimmed but the value is not, and the comparison is case-sensitive:
            // with content a| b |c, b matches, while B or b with a leading space does not.
            if (value.equals(choice.trim())) {
                return true;
            }
        }

        return false;
    }

    private Parameter findParameterWithNameFromList(String name, List<Parameter> paramList) {
        if (StringUtils.isBlank(name) || paramList == null || paramList.size() == 0) {
            return null;
        }

        for (Parameter p : paramList) {
            // The first rule with an equal name wins, so a later rule with the same name is never
            // used, and a rule whose name is null never matches.
            if (name.equals(p.getName())) {
                return p;
            }
        }

        return null;
    }

    /**
     * Parses a JSON array of path configurations with fastjson and prints a few fields and the
     * parse time; none of the wrapper's instance methods are called.
     */
    public static void main(String[] args) {
        String strObj = "[{\"path\":\"/api/v2/userinfo\",\"parameters\":[{\"name\":\"name\",\"sanitizePolicy\":\"HTML_ESCAPE\",\"sanitizePolicyContent\":\"\",\"defaultValue\":\"\"},{\"name\":\"id\",\"sanitizePolicy\":\"NUMBER_GUARANTEE\",\"sanitizePolicyContent\":\"\",\"defaultValue\":\"\"}]},{\"path\":\"/api/v2/search\",\"parameters\":[{\"name\":\"keyword\",\"sanitizePolicy\":\"JAVASCRIPT_ESCAPE\",\"sanitizePolicyContent\":\"\",\"defaultValue\":\"\"},{\"name\":\"startDate\",\"sanitizePolicy\":\"HTML_ESCAPE\",\"sanitizePolicyContent\":\"\",\"defaultValue\":\"\"},{\"name\":\"endDate\",\"sanitizePolicy\":\"JAVASCRIPT_ESCAPE\",\"sanitizePolicyContent\":\"\",\"defaultValue\":\"\"},{\"name\":\"catory\",\"sanitizePolicy\":\"JAVASCRIPT_ESCAPE\",\"sanitizePolicyContent\":\"\",\"defaultValue\":\"\"}]},{\"path\":\"/api/v2/push\",\"parameters\":[{\"name\":\"name\",\"sanitizePolicy\":\"HTML_ESCAPE\",\"sanitizePolicyContent\":\"\",\"defaultValue\":\"\"},{\"name\":\"age\",\"sanitizePolicy\":\"NUMBER_GUARANTEE\",\"sanitizePolicyContent\":\"\",\"defaultValue\":\"\"}]},{\"path\":\"/api/v2/push\",\"parameters\":[{\"name\":\"name\",\"sanitizePolicy\":\"HTML_ESCAPE\",\"sanitizePolicyContent\":\"\",\"defaultValue\":\"\"},{\"name\":\"age\",\"sanitizePolicy\":\"NUMBER_GUARANTEE\",\"sanitizePolicyContent\":\"\",\"defaultValue\":\"\"}]},{\"path\":\"/api/v2/push\",\"parameters\":[{\"name\":\"name\",\"sanitizePolicy\":\"HTML_ESCAPE\",\"sanitizePolicyContent\":\"\",\"defaultValue\":\"\"},{\"name\":\"age\",\"sanitizePolicy\":\"NUMBER_GUARANTEE\",\"sanitizePolicyContent\":\"\",\"defaultValue\":\"\"}]},{\"path\":\"/api/v2/push\",\"parameters\":[{\"name\":\"name\",\"sanitizePolicy\":\"HTML_ESCAPE\",\"sanitizePolicyContent\":\"\",\"defaultValue\":\"\"},{\"name\":\"age\",\"sanitizePolicy\":\"NUMBER_GUARANTEE\",\"sanitizePolicyContent\":\"\",\"defaultValue\":\"\"}]},{\"path\":\"/api/v2/push\",\"parameters\":[{\"name\":\"name\",\"sanitizePolicy\":\"HTML_ESCAPE\",\"sanitizePolicyContent\":\"\",\"defaultValue\":\"\"},{\"name\":\"age\",\"sanitizePolicy\":\"NUMBER_GUARANTEE\",\"sanitizePolicyContent\":\"\",\"defaultValue\":\"\"}]},{\"path\":\"/api/v2/push\",\"parameters\":[{\"name\":\"name\",\"sanitizePolicy\":\"HTML_ESCAPE\",\"sanitizePolicyContent\":\"\",\"defaultValue\":\"\"},{\"name\":\"age\",\"sanitizePolicy\":\"NUMBER_GUARANTEE\",\"sanitizePolicyContent\":\"\",\"defaultValue\":\"\"}]},{\"path\":\"/api/v2/push\",\"parameters\":[{\"name\":\"name\",\"sanitizePolicy\":\"HTML_ESCAPE\",\"sanitizePolicyContent\":\"\",\"defaultValue\":\"\"},{\"name\":\"age\",\"sanitizePolicy\":\"NUMBER_GUARANTEE\",\"sanitizePolicyContent\":\"\",\"defaultValue\":\"\"}]},{\"path\":\"/api/v2/push\",\"parameters\":[{\"name\":\"name\",\"sanitizePolicy\":\"HTML_ESCAPE\",\"sanitizePolicyContent\":\"\",\"defaultValue\":\"\"},{\"name\":\"age\",\"sanitizePolicy\":\"NUMBER_GUARANTEE\",\"sanitizePolicyContent\":\"\",\"defaultValue\":\"\"}]},{\"path\":\"/api/v2/push\",\"parameters\":[{\"name\":\"name\",\"sanitizePolicy\":\"HTML_ESCAPE\",\"sanitizePolicyContent\":\"\",\"defaultValue\":\"\"},{\"name\":\"age\",\"sanitizePolicy\":\"NUMBER_GUARANTEE\",\"sanitizePolicyContent\":\"\",\"defaultValue\":\"\"}]},{\"path\":\"/api/v2/push\",\"parameters\":[{\"name\":\"name\",\"sanitizePolicy\":\"HTML_ESCAPE\",\"sanitizePolicyContent\":\"\",\"defaultValue\":\"\"},{\"name\":\"age\",\"sanitizePolicy\":\"NUMBER_GUARANTEE\",\"sanitizePolicyContent\":\"\",\"defaultValue\":\"\"}]},{\"path\":\"/api/v2/push\",\"parameters\":[{\"name\":\"name\",\"sanitizePolicy\":\"HTML_ESCAPE\",\"sanitizePolicyContent\":\"\",\"defaultValue\":\"\"},{\"name\":\"age\",\"sanitizePolicy\":\"NUMBER_GUARANTEE\",\"sanitizePolicyContent\":\"\",\"defaultValue\":\"\"}]},{\"path\":\"/api/v2/push\",\"parameters\":[{\"name\":\"name\",\"sanitizePolicy\":\"HTML_ESCAPE\",\"sanitizePolicyContent\":\"\",\"defaultValue\":\"\"},{\"name\":\"age\",\"sanitizePolicy\":\"NUMBER_GUARANTEE\",\"sanitizePolicyContent\":\"\",\"defaultValue\":\"\"}]},{\"path\":\"/api/v2/push\",\"parameters\":[{\"name\":\"name\",\"sanitizePolicy\":\"HTML_ESCAPE\",\"sanitizePolicyContent\":\"\",\"defaultValue\":\"\"},{\"name\":\"age\",\"sanitizePolicy\":\"NUMBER_GUARANTEE\",\"sanitizePolicyContent\":\"\",\"defaultValue\":\"\"}]},{\"path\":\"/api/v2/push\",\"parameters\":[{\"name\":\"name\",\"sanitizePolicy\":\"HTML_ESCAPE\",\"sanitizePolicyContent\":\"\",\"defaultValue\":\"\"},{\"name\":\"age\",\"sanitizePolicy\":\"NUMBER_GUARANTEE\",\"sanitizePolicyContent\":\"\",\"defaultValue\":\"\"}]},{\"path\":\"/api/v2/push\",\"parameters\":[{\"name\":\"name\",\"sanitizePolicy\":\"HTML_ESCAPE\",\"sanitizePolicyContent\":\"\",\"defaultValue\":\"\"},{\"name\":\"age\",\"sanitizePolicy\":\"NUMBER_GUARANTEE\",\"sanitizePolicyContent\":\"\",\"defaultValue\":\"\"}]},{\"path\":\"/api/v2/push\",\"parameters\":[{\"name\":\"name\",\"sanitizePolicy\":\"HTML_ESCAPE\",\"sanitizePolicyContent\":\"\",\"defaultValue\":\"\"},{\"name\":\"age\",\"sanitizePolicy\":\"NUMBER_GUARANTEE\",\"sanitizePolicyContent\":\"\",\"defaultValue\":\"\"}]},{\"path\":\"/api/v2/push\",\"parameters\":[{\"name\":\"name\",\"sanitizePolicy\":\"HTML_ESCAPE\",\"sanitizePolicyContent\":\"\",\"defaultValue\":\"\"},{\"name\":\"age\",\"sanitizePolicy\":\"NUMBER_GUARANTEE\",\"sanitizePolicyContent\":\"\",\"defaultValue\":\"\"}]},{\"path\":\"/api/v2/push\",\"parameters\":[{\"name\":\"name\",\"sanitizePolicy\":\"HTML_ESCAPE\",\"sanitizePolicyContent\":\"\",\"defaultValue\":\"\"},{\"name\":\"age\",\"sanitizePolicy\":\"NUMBER_GUARANTEE\",\"sanitizePolicyContent\":\"\",\"defaultValue\":\"\"}]},{\"path\":\"/api/v2/push\",\"parameters\":[{\"name\":\"name\",\"sanitizePolicy\":\"HTML_ESCAPE\",\"sanitizePolicyContent\":\"\",\"defaultValue\":\"\"},{\"name\":\"age\",\"sanitizePolicy\":\"NUMBER_GUARANTEE\",\"sanitizePolicyContent\":\"\",\"defaultValue\":\"\"}]},{\"path\":\"/api/v2/push\",\"parameters\":[{\"name\":\"name\",\"sanitizePolicy\":\"HTML_ESCAPE\",\"sanitizePolicyContent\":\"\",\"defaultValue\":\"\"},{\"name\":\"age\",\"sanitizePolicy\":\"NUMBER_GUARANTEE\",\"sanitizePolicyContent\":\"\",\"defaultValue\":\"\"}]}]";
        long start = System.currentTimeMillis();
        List<APIConfig> apiConfigList = JSONObject.parseArray(strObj, APIConfig.class);
        long end = System.currentTimeMillis();
        // Prints the first entry's path, then the policy of the second entry's second parameter,
        // which in the string above is startDate with HTML_ESCAPE; with fewer entries or
        // parameters get throws IndexOutOfBoundsException.
        System.out.println(apiConfigList.get(0).getPath());
        System.out.println(apiConfigList.get(1).getParameters().get(1).getSanitizePolicy());
        // The measured span covers parsing alone, and currentTimeMillis counts whole milliseconds
        // at best, so a fast parse can print 0.
        System.out.println(end - start);
    }
}

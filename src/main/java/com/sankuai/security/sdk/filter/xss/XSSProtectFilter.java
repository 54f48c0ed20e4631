/*
 * A servlet filter that sanitizes chosen request parameters against XSS for configured URI paths.
 * init reads an on/off switch and a JSON path-to-parameters config from Lion, using keys named by
 * the filter's init parameters. On each HTTP request the config is parsed and the first entry
 * whose path equals the request URI is looked up. If that entry lists parameters and the request
 * has any, a sanitizing wrapper goes down the chain in place of the request. Otherwise the request
 * passes through untouched.
 */
package com.sankuai.security.sdk.filter.xss;

import com.alibaba.fastjson.JSONObject;
import com.dianping.lion.client.Lion;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class XSSProtectFilter implements Filter {
    /**
     * These init-param names hold Lion keys, not the settings themselves.
     */
    private static final String XSS_FILTER_SWITCH_CONFIG_KEY = "xssFilterSwitchLionKey";
    private static final String XSS_FILTER_PATH_AND_PARAMETER_CONFIG_KEY = "xssFilterPathAndParameterConfigLionKey";
    private String pathAndParameterConfig;
    /**
     * Stays false unless the Lion switch resolves to true, so the filter is a pass-through by
     * default.
     */
    private boolean isOpen = false;

    @Override
    public void init(FilterConfig fConfig) throws ServletException {
        String switchLionKey = fConfig.getInitParameter(XSS_FILTER_SWITCH_CONFIG_KEY);
        // 白名单进行XSS过滤
        isOpen = Lion.getBooleanValue(switchLionKey, false);
        String configLionKey = fConfig.getInitParameter(XSS_FILTER_PATH_AND_PARAMETER_CONFIG_KEY);
        // Kept as a raw string and parsed again on every filtered request.
        pathAndParameterConfig = Lion.get(configLionKey);
    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // 如果是对http和https的请求才进行处理
        if ((false == isOpen) || StringUtils.isBlank(pathAndParameterConfig) || !(request instanceof HttpServletRequest)) {
            chain.doFilter(request, response);
        } else {
            // Records whether the chain has already run, so the catch block never invokes it a
            // second time.
            boolean chained = false;
            try {
                String uri = ((HttpServletRequest)request).getRequestURI();
                List<APIConfig> apiConfigList = JSONObject.parseArray(pathAndParameterConfig, APIConfig.class);
                APIConfig apiConfig = findAPIConfigWithURIFromList(uri, apiConfigList);

                if ((null == apiConfig) || (null == apiConfig.getParameters()) || (0 == apiConfig.getParameters().size())) {
                    chained = true;
                    chain.doFilter(request, response);
                } else {
                    // 开始过滤
                    Map<String, String[]> requestParameterMap = request.getParameterMap();
                    if ((null == requestParameterMap) || (0 == requestParameterMap.size())) {
                        chained = true;
                        chain.doFilter(request, response);
                    } else {
                        // 使用HttpServletRequestWrapper进行XSS的过滤
                        // 注意：将原生HttpServletRequest中的参数过滤后放在HttpServletRequestWrapper中
                        SanitizedParameterHttpRequestWrapper requestWrapper = new SanitizedParameterHttpRequestWrapper((HttpServletRequest)request);
                        // Only the parameters listed for this path are sanitized.
                        requestWrapper.sanitizeParameters(apiConfig.getParameters());
                        chained = true;
                        chain.doFilter(requestWrapper, response);
                    }
                }

            } catch (Exception e) {
                // Errors thrown downstream are rethrown, while earlier ones, such as malformed
                // JSON, fall back to passing the original request on.
                if (chained) {
                    throw e;
                }
                chain.doFilter(request, response);
            }
        }
    }

    private APIConfig findAPIConfigWithURIFromList(String uri, List<APIConfig> apiConfigList) {
        if (StringUtils.isBlank(uri) || (apiConfigList == null) || (apiConfigList.size() == 0)) {
            return null;
        } else {
            for (APIConfig apiConfig: apiConfigList) {
                // Exact, case-sensitive match against getRequestURI, which includes the context
                // path but not the query string. With duplicate paths, the first entry wins.
                if (uri.equals(apiConfig.getPath())) {
                    return apiConfig;
                }
            }
        }
        return null;
    }
}

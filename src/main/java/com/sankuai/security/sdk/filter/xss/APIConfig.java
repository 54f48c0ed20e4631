package com.sankuai.security.sdk.filter.xss;

import java.util.List;

/**
 * Sanitization rules for one request path, matched by exact request URI.
 */
public class APIConfig {

    private String path;

    private List<Parameter> parameters;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public List<Parameter> getParameters() {
        return parameters;
    }

    public void setParameters(List<Parameter> parameters) {
        this.parameters = parameters;
    }
}

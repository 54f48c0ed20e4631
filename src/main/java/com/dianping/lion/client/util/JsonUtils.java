package com.dianping.lion.client.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON through one shared Jackson mapper; fields the client does not know are ignored. Failures
 * come out as IllegalArgumentException, not as IOException, so they are not mistaken for
 * transport errors.
 */
public class JsonUtils {

    /**
     * Jackson mappers are thread-safe once configured, so all calls share this one. It must not be
     * reconfigured after use.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static String toJson(Object object) {
        try {
            return mapper.writeValueAsString(object);
        } catch (Exception e) {
            throw new IllegalArgumentException("failed to write json of " + object.getClass().getName() + ": " + e.getMessage(), e);
        }
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            return mapper.readValue(json, clazz);
        } catch (Exception e) {
            throw new IllegalArgumentException("failed to parse json as " + clazz.getName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * A TypeReference keeps generic parameters such as HttpResult<String>, which a Class cannot.
     */
    public static <T> T fromJson(String json, TypeReference<T> type) {
        try {
            // The JSON text "null" yields null rather than an exception.
            return mapper.readValue(json, type);
        } catch (Exception e) {
            throw new IllegalArgumentException("failed to parse json as " + type.getType() + ": " + e.getMessage(), e);
        }
    }

}

package com.sankuai.security.sdk.core.xml;

import org.owasp.encoder.Encode;

/**
 * Encodes text for XML content and attribute values (OWASP Java Encoder). A null input gives null.
 */
public class XmlSanitiser {

    public static String encodeForXML(String content) {
        return content == null ? null : Encode.forXml(content);
    }
}
